/*
 * Groups one AppInfo per tracked app. Gson writes each field under the key given in its
 * @SerializedName rather than the field name. Any entry may be null, and null entries are compared
 * and printed as null. equals, hashCode and toString delegate to AppInfo, so two Apps are equal
 * only when all four entries hold the same version and log file name.
 */
package com.solvilio.dataman.quicksetup.devicesettings.diagnostics.model;

import com.google.gson.annotations.SerializedName;

import java.util.Objects;

public class Apps {

    @SerializedName("QuickSetupApp") private AppInfo quickSetupAppInfo;
    @SerializedName("MXConnect") private AppInfo mxConnectAppInfo;
    @SerializedName("MXKeyboard") private AppInfo mxKeyboardAppInfo;
    @SerializedName("MXBrowser") private AppInfo mxBrowserAppInfo;

    /**
     * Arguments are stored in the order given, with no checks. Swapping two arguments of the same
     * type silently files an app under the wrong key.
     */
    public Apps(AppInfo quickSetupAppInfo, AppInfo mxConnectAppInfo, AppInfo mxKeyboardAppInfo, AppInfo mxBrowserAppInfo) {
        this.quickSetupAppInfo = quickSetupAppInfo;
        this.mxConnectAppInfo = mxConnectAppInfo;
        this.mxKeyboardAppInfo = mxKeyboardAppInfo;
        this.mxBrowserAppInfo = mxBrowserAppInfo;
    }

    public AppInfo getMxBrowserAppInfo() {
        return mxBrowserAppInfo;
    }

    public AppInfo getMxConnectAppInfo() {
        return mxConnectAppInfo;
    }

    public AppInfo getMxKeyboardAppInfo() {
        return mxKeyboardAppInfo;
    }

    public AppInfo getQuickSetupAppInfo() {
        return quickSetupAppInfo;
    }

    @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || Apps.class != o.getClass()) return false;
        Apps apps = (Apps) o;
        // Each comparison is null-safe via Objects.equals. Two Apps whose fields are all null are
        // equal.
        return Objects.equals(quickSetupAppInfo, apps.quickSetupAppInfo) && Objects.equals(mxConnectAppInfo, apps.mxConnectAppInfo) && Objects.equals(mxKeyboardAppInfo, apps.mxKeyboardAppInfo) && Objects.equals(mxBrowserAppInfo, apps.mxBrowserAppInfo);
    }

    @Override public int hashCode() {
        return Objects.hash(quickSetupAppInfo, mxConnectAppInfo, mxKeyboardAppInfo, mxBrowserAppInfo);
    }

    /**
     * The nested values print through AppInfo.toString, or as "null" when missing.
     */
    @Override public String toString() {
        return "Apps{" +
                "quickSetupAppInfo=" + quickSetupAppInfo +
                ", mxConnectAppInfo=" + mxConnectAppInfo +
                ", mxKeyboardAppInfo=" + mxKeyboardAppInfo +
                ", mxBrowserAppInfo=" + mxBrowserAppInfo +
                '}';
    }
}
