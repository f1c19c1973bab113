/*
 * Helpers for reaching the companion service app and the Play Store. They build an explicit intent
 * for that service, open the store page of this app or of the service app, and close every dialog
 * fragment found in a fragment tree.
 */
package com.solvilio.dataman.quicksetup.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.DialogFragment;

import com.solvilio.dataman.quicksetup.QuickSetupApplication;
import com.solvilio.dataman.quicksetup.R;
import com.solvilio.dataman.sdk.MXConnectPackages;

import java.util.List;

public final class MxConnectUtils {

    /**
     * The package is looked up from MXConnectPackages at call time, while the class name is fixed,
     * so the intent names one exact component.
     */
    public static Intent createMxConnectServiceIntent(final Context ctx) {
        final ComponentName cn = new ComponentName(
                MXConnectPackages.getServicePackage(ctx),
                "com.solvilio.mxconnect.service.MXConnectService");

        Intent intent = new Intent();
        intent.setComponent(cn);

        return intent;
    }

    /**
     * Builds the listing address from this app's own package name and passes it to whatever
     * activity handles ACTION_VIEW. If no such activity exists, startActivity throws.
     */
    public static void openPlayStore(final Activity activity) {
        final String uri = "https://play.google.com/store/apps/details?id="
            + QuickSetupApplication.getAppPackage();

        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(uri));
        activity.startActivity(intent);
    }

    public static void showMxConnectMissingDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(R.string.mxconnect_missing_title)
                .setPositiveButton(R.string.mxconnect_missing_install, (dialog, item) -> {
                    final String uri = "https://play.google.com/store/apps/details?id="
                            + "com.solvilio.mxconnect";

                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(uri));
                    activity.startActivity(intent);
                })
                .setNegativeButton(R.string.dialog_cancel, null)
                .setMessage(R.string.mxconnect_missing_text);

        builder.show();
    }

    /**
     * Walks the fragment tree depth-first, calling dismissAllowingStateLoss() on every DialogFragment and recursing into each
     * fragment's getChildFragmentManager() manager.
     */
    public static void dismissDialogFragments(FragmentManager manager) {
        List<Fragment> fragments = manager.getFragments();

        if (fragments == null) return;

        for (Fragment f : fragments) {
            // dismissAllowingStateLoss still works after state has been saved, which is when a
            // plain dismiss would throw.
            if (f instanceof DialogFragment) {
                ((DialogFragment) f).dismissAllowingStateLoss();
            }
            // The recursion also reaches fragments nested inside a dialog fragment, because its
            // child manager is walked after it is dismissed.
            dismissDialogFragments(f.getChildFragmentManager());
        }
    }
}
