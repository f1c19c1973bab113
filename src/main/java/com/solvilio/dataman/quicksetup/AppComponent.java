package com.solvilio.dataman.quicksetup;

import com.solvilio.dataman.quicksetup.connect.ConnectActivity;
import com.solvilio.dataman.quicksetup.connect.ConnectFragment;
import com.solvilio.dataman.quicksetup.connect.DeviceTypeDialogFragment;
import com.solvilio.dataman.quicksetup.connect.ForceIpDialogFragment;
import com.solvilio.dataman.quicksetup.connect.NetworkDeviceInfoFragment;
import com.solvilio.dataman.quicksetup.camera.CameraFragment;
import com.solvilio.dataman.quicksetup.miroria.MiroRiaFragment;
import com.solvilio.dataman.quicksetup.deviceproxy.DeviceProxyService;
import com.solvilio.dataman.quicksetup.deviceproxy.ProxyActivity;
import com.solvilio.dataman.quicksetup.devicelog.DeviceLogFragment;
import com.solvilio.dataman.quicksetup.devicesettings.DeviceSettingsFragment;
import com.solvilio.dataman.quicksetup.diagnostics.DiagnosticsDetailsFragment;
import com.solvilio.dataman.quicksetup.diagnostics.DiagnosticsFragment;
import com.solvilio.dataman.quicksetup.fragments.AppSettingsFragment;
import com.solvilio.dataman.quicksetup.firmwareupdate.FirmwareDetailsFragment;
import com.solvilio.dataman.quicksetup.firmwareupdate.FirmwareUpdateFragment;
import com.solvilio.dataman.quicksetup.preference.PreferenceBinder;
import com.solvilio.dataman.quicksetup.history2.HistoryFragment;
import com.solvilio.dataman.quicksetup.readsetup.ReadSetupsDialog;
import com.solvilio.dataman.quicksetup.share.ShareFragment;
import com.solvilio.dataman.quicksetup.settings.focus.FocusSettingsFragment;
import com.solvilio.dataman.quicksetup.settings.multicode.MulticodeSettingsFragment;
import com.solvilio.dataman.quicksetup.statistics.StatisticsFragment;
import com.solvilio.dataman.quicksetup.symbology.SymbologyPreferencesFragment;
import com.solvilio.dataman.quicksetup.targetdecoding.TargetDecodingFragment;

/**
 * Dagger component listing every class that receives field injection. The generated
 * DaggerAppComponent implements it. A new injectable class needs its own inject overload here.
 * Dagger picks the overload by the argument's declared type, so passing a subclass through a
 * supertype method injects only the supertype's fields. Activities, fragments, dialogs, the
 * service and PreferenceBinder are all injected through this one component built in the
 * application.
 */
public interface AppComponent {

    void inject(MainActivity target);

    void inject(ConnectActivity target);

    void inject(ConnectFragment target);

    void inject(DeviceTypeDialogFragment target);

    void inject(ForceIpDialogFragment target);

    void inject(NetworkDeviceInfoFragment target);

    void inject(DeviceProxyService target);

    void inject(ProxyActivity target);

    void inject(AppSettingsFragment target);

    void inject(CameraFragment target);

    void inject(PreferenceBinder target);

    void inject(DeviceSettingsFragment target);

    void inject(MiroRiaFragment target);

    void inject(DeviceLogFragment target);

    void inject(DiagnosticsFragment target);

    void inject(DiagnosticsDetailsFragment target);

    void inject(FirmwareDetailsFragment target);

    void inject(FirmwareUpdateFragment target);

    void inject(FocusSettingsFragment target);

    void inject(MulticodeSettingsFragment target);

    void inject(SymbologyPreferencesFragment target);

    void inject(TargetDecodingFragment target);

    void inject(HistoryFragment target);

    void inject(ShareFragment target);

    void inject(ReadSetupsDialog target);

    void inject(StatisticsFragment target);
}
