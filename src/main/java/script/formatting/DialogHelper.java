/*
 * Builds an AlertDialog with a title, a message and positive and negative buttons with their
 * listeners, returning the builder unshown so callers can still adjust it before calling show.
 */
package script.formatting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public final class DialogHelper {
	public static final AlertDialog.Builder createDialog(Context context, String title, String message,
			String positiveButton, DialogInterface.OnClickListener positiveAction, String negativeButton,
			DialogInterface.OnClickListener negativeAction)
	{
		return new AlertDialog.Builder(context).setTitle(title).setMessage(message)
					.setPositiveButton(positiveButton, positiveAction)
					.setNegativeButton(negativeButton, negativeAction);
	}
}
