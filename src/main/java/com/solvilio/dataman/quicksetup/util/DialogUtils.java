/*
 * Returns AlertDialog builders for error, message, two-button and three-button dialogs without
 * showing them, so callers can still change them before calling show or create. Each builder gets
 * a title and a message. The one-button kinds use the shared OK string with no listener, and a
 * button with no listener simply closes the dialog when tapped.
 */
package com.solvilio.dataman.quicksetup.util;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.solvilio.dataman.quicksetup.R;

public final class DialogUtils {


    /**
     * The title comes from a fixed error-title resource, so only the message changes from call to
     * call.
     */
    public static AlertDialog.Builder createErrorDialog(final Context ctx, final String message) {
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(ctx);

        builder.setTitle(R.string.error_dialog_title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.dialog_ok, null);

        return builder;
    }

    /**
     * Like the error dialog, except the caller supplies the title as plain text.
     */
    public static AlertDialog.Builder createMessageDialog(final Context ctx, final String title, final String message) {
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(ctx);

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.dialog_ok, null);

        return builder;
    }

    /**
     * The first text and listener become the positive button, and the second pair become the
     * negative button. A null listener leaves that button only closing the dialog.
     */
    public static AlertDialog.Builder createTwoButtonDialog(final Context ctx,
                                                                final String title,
                                                                final String message,
                                                                final String buttonText1,
                                                                final DialogInterface.OnClickListener listener1,
                                                                final String buttonText2,
                                                                final DialogInterface.OnClickListener listener2) {
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(ctx);

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(buttonText1, listener1);
        builder.setNegativeButton(buttonText2, listener2);

        return builder;
    }

    /**
     * Adds the third text and listener as the neutral button. Android places the three buttons by
     * these roles, not by argument order.
     */
    public static AlertDialog.Builder createThreeButtonDialog(final Context ctx,
                                                                  final String title,
                                                                  final String message,
                                                                  final String buttonText1,
                                                                  final DialogInterface.OnClickListener listener1,
                                                                  final String buttonText2,
                                                                  final DialogInterface.OnClickListener listener2,
                                                                  final String buttonText3,
                                                                  final DialogInterface.OnClickListener listener3) {
        final AlertDialog.Builder builder =
                new AlertDialog.Builder(ctx);

        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton(buttonText1, listener1);
        builder.setNegativeButton(buttonText2, listener2);
        builder.setNeutralButton(buttonText3, listener3);

        return builder;
    }
}
