/*
 * Mirrors a few string resource ids from the app's R class as constants in this package, so code
 * here can use them without importing R; each value is the matching R.string id.
 */
package app.scanner.miroria;

import com.solvilio.dataman.quicksetup.R;

/**
 * String resource ids used by the script update dialogs and toasts.
 */
public final class ResourceStrings {
    public static final int dialog_cancel = R.string.dialog_cancel;
    public static final int dialog_fix = R.string.dialog_fix;
    public static final int dialog_update = R.string.dialog_update;
    public static final int miroria_newer_version = R.string.miroria_newer_version;
    public static final int miroria_script_generated_by_olderversion = R.string.miroria_script_generated_by_olderversion;
    public static final int miroria_script_update_failed = R.string.miroria_script_update_failed;
}
