/*
 * Wires the app's shared services into its activities, fragments, proxy service and preference
 * binder. Construction first builds a chain of providers from the AppModule, each provider taking
 * the ones built before it. After that, every inject call pulls finished objects from those
 * providers and hands each to an injector that sets the target's fields. Wrapped providers give
 * one instance per component, so all targets injected by one component share the same
 * DeviceSession, Gson and FirmwareManager. Broadcast managers, preferences and WifiManager are
 * fetched anew for each injection.
 */
package com.solvilio.dataman.quicksetup;

import okhttp3.OkHttpClient;
import dagger.internal.DoubleCheck;
import dagger.internal.Preconditions;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import com.solvilio.dataman.quicksetup.camera.CameraFragment;
import com.solvilio.dataman.quicksetup.camera.CameraFragmentInjector;
import com.solvilio.dataman.quicksetup.connect.ConnectActivity;
import com.solvilio.dataman.quicksetup.connect.ConnectActivityMembersInjector;
import com.solvilio.dataman.quicksetup.connect.ConnectFieldInjector;
import com.solvilio.dataman.quicksetup.connect.ConnectFragment;
import com.solvilio.dataman.quicksetup.connect.DeviceTypeDialogFragment;
import com.solvilio.dataman.quicksetup.connect.DeviceTypeFieldInjector;
import com.solvilio.dataman.quicksetup.connect.ForceIpDialogFragment;
import com.solvilio.dataman.quicksetup.connect.ForceIpDialogGsonInjector;
import com.solvilio.dataman.quicksetup.connect.NetworkDeviceInfoFragment;
import com.solvilio.dataman.quicksetup.connect.NetworkDeviceInfoGsonInjector;
import com.solvilio.dataman.quicksetup.device2.DeviceSession;
import com.solvilio.dataman.quicksetup.device2.DeviceSessionFactory;
import com.solvilio.dataman.quicksetup.firmware.FirmwareManager;
import com.solvilio.dataman.quicksetup.history.HistoryStore;
import com.solvilio.dataman.quicksetup.history.HistoryStoreFactory;
import com.solvilio.dataman.quicksetup.deviceproxy.ActivitySessionInjector;
import com.solvilio.dataman.quicksetup.deviceproxy.DeviceProxyService;
import com.solvilio.dataman.quicksetup.deviceproxy.ProxyActivity;
import com.solvilio.dataman.quicksetup.deviceproxy.ServiceSessionInjector;
import com.solvilio.dataman.quicksetup.fragments.AppSettingsFragment;
import com.solvilio.dataman.quicksetup.fragments.AppSettingsInjector;
import com.solvilio.dataman.quicksetup.history2.HistoryFragment;
import com.solvilio.dataman.quicksetup.history2.HistoryFragmentInjector;
import com.solvilio.dataman.quicksetup.preference.PreferenceBinder;
import com.solvilio.dataman.quicksetup.preference.PreferenceBinderInjector;
import com.solvilio.dataman.quicksetup.readsetup.ReadSetupsDialog;
import com.solvilio.dataman.quicksetup.readsetup.ReadSetupsInjector;
import com.solvilio.dataman.quicksetup.devicesettings.DeviceSettingsFragment;
import com.solvilio.dataman.quicksetup.devicesettings.FragmentInjector;
import com.solvilio.dataman.quicksetup.miroria.MiroRiaFragment;
import com.solvilio.dataman.quicksetup.miroria.MiroRiaInjector;
import com.solvilio.dataman.quicksetup.devicelog.DeviceLogFragment;
import com.solvilio.dataman.quicksetup.devicelog.DeviceLogFragmentInjector;
import com.solvilio.dataman.quicksetup.diagnostics.DiagnosticsCollector;
import com.solvilio.dataman.quicksetup.diagnostics.DiagnosticsCollectorFactory;
import com.solvilio.dataman.quicksetup.diagnostics.DiagnosticsDetailsFragment;
import com.solvilio.dataman.quicksetup.diagnostics.DiagnosticsDetailsInjector;
import com.solvilio.dataman.quicksetup.diagnostics.DiagnosticsFragment;
import com.solvilio.dataman.quicksetup.diagnostics.DiagnosticsFragmentInjector;
import com.solvilio.dataman.quicksetup.firmwareupdate.FirmwareDetailsFragment;
import com.solvilio.dataman.quicksetup.firmwareupdate.FirmwareDetailsFragmentInjector;
import com.solvilio.dataman.quicksetup.firmwareupdate.FirmwareUpdateFragment;
import com.solvilio.dataman.quicksetup.firmwareupdate.FirmwareUpdateFragmentInjector;
import com.solvilio.dataman.quicksetup.settings.focus.FocusSettingsFragment;
import com.solvilio.dataman.quicksetup.settings.focus.FocusSettingsInjector;
import com.solvilio.dataman.quicksetup.settings.multicode.MulticodeSettingsFragment;
import com.solvilio.dataman.quicksetup.settings.multicode.MulticodeSettingsInjector;
import com.solvilio.dataman.quicksetup.symbology.SymbologyPreferencesFragment;
import com.solvilio.dataman.quicksetup.symbology.SymbologyPreferencesInjector;
import com.solvilio.dataman.quicksetup.targetdecoding.TargetDecodingFragment;
import com.solvilio.dataman.quicksetup.targetdecoding.TargetDecodingInjector;
import com.solvilio.dataman.quicksetup.share.ShareFragment;
import com.solvilio.dataman.quicksetup.share.ShareFragmentInjector;
import com.solvilio.dataman.quicksetup.statistics.StatisticsFragment;
import com.solvilio.dataman.quicksetup.statistics.StatisticsInjector;
import com.google.gson.Gson;

import javax.inject.Provider;

/**
 * Built only through Builder, since the constructor is private. Each public inject(X) hands off to
 * a private injectX that fills that type's fields. The DeviceSession from deviceSessionProvider goes
 * to nearly every screen.
 */
public final class DaggerAppComponent implements AppComponent {
    /**
     * The provider fields are assigned once, in inject(AppModule) during construction, and no
     * later code reassigns them.
     */
    private Provider<Context> contextProvider;
    /**
     * Wrapped, so every target that takes Gson gets the same instance from this component.
     */
    private Provider<Gson> gsonProvider;
    private Provider<OkHttpClient> clientProvider;
    /**
     * Read only by the firmware-check factory.
     */
    private Provider<PowerManager> powerManagerProvider;
    /**
     * Feeds only the firmware-check and history-store factories; injected targets get their
     * manager from localBroadcastManager() instead.
     */
    private Provider<LocalBroadcastManager> localBroadcastManagerProvider;
    /**
     * Named for the firmware check but typed as FirmwareManager; device settings and both firmware
     * screens receive its value.
     */
    private Provider<FirmwareManager> firmwareCheckProvider;
    private Provider<HistoryStore> historyStoreProvider;
    /**
     * Every target except the Gson-only fragments and HistoryFragment receives its value.
     */
    private Provider<DeviceSession> deviceSessionProvider;
    private Provider<DiagnosticsCollector> diagnosticsCollectorProvider;
    /**
     * The module is kept so the helpers below can ask it for the Context on every call.
     */
    private final AppModule module;

    /**
     * The only way to start building; build() throws unless appModule(...) was called first.
     */
    public static Builder builder() {
        return new Builder() ;
    }

    /**
     * The broadcast manager, shared preferences and WifiManager are not held in provider fields.
     * Every injection that needs one calls its factory method again with the module's Context.
     */
    private LocalBroadcastManager localBroadcastManager() {
        // Screens get their manager from this helper, never from localBroadcastManagerProvider,
        // and this component keeps no copy of the result.
        return LocalBroadcastManagerFactory.provideLocalBroadcastManager(ContextFactory.provideContext(this.module)) ;
    }

    private SharedPreferences sharedPreferences() {
        // Used only by ConnectFragment and DeviceTypeDialogFragment.
        return ProvidePreferencesFactory.providePreferences(ContextFactory.provideContext(this.module)) ;
    }

    private WifiManager wifiManager() {
        // Only ConnectFragment receives a WifiManager.
        return WifiManagerFactory.provideWifiManager(ContextFactory.provideContext(this.module)) ;
    }

    /**
     * inject(module) has to run here. Every injectX reads the provider fields, and those are still
     * null until it completes.
     */
    private DaggerAppComponent(AppModule module) {
        // module is final, so it is set here exactly once; inject(module) receives the same object
        // as its parameter.
        this.module = module ;
        this.inject(module) ;
    }

    /**
     * Line order is required. Each create call receives providers assigned on earlier lines, and
     * Java passes a field's current value. Moving a line above the fields it uses therefore hands
     * null to that factory. The chain runs: firmware check needs context, client, power manager,
     * broadcast manager and gson; the session needs the firmware check and history store;
     * diagnostics needs the session.
     */
    private void inject(final AppModule module) {
        // Root of the chain; every later provider except Gson and the HTTP client takes it as
        // input.
        this.contextProvider = ContextFactory.create(module) ;
        // Gson, client, firmware check, history store, session and diagnostics providers are
        // wrapped with DoubleCheck.provider. The context, power manager and broadcast manager providers are
        // used exactly as created.
        this.gsonProvider = DoubleCheck.provider(GsonFactory.getInstance()) ;
        // Gson and the client take no inputs, so they only need to sit above the firmware-check
        // line.
        this.clientProvider = DoubleCheck.provider(HttpClientFactory.getInstance()) ;
        this.powerManagerProvider = PowerManagerFactory.create(this.contextProvider) ;
        this.localBroadcastManagerProvider = LocalBroadcastManagerFactory.create(this.contextProvider) ;
        // Example of the order rule: moved above the clientProvider line, this call would pass a
        // null clientProvider into FirmwareCheckFactory.
        this.firmwareCheckProvider = DoubleCheck.provider(FirmwareCheckFactory.create(this.contextProvider, this.clientProvider, this.powerManagerProvider, this.localBroadcastManagerProvider, this.gsonProvider)) ;
        this.historyStoreProvider = DoubleCheck.provider(HistoryStoreFactory.create(this.contextProvider, this.gsonProvider, this.localBroadcastManagerProvider)) ;
        // DoubleCheck makes the session a per-component singleton: the first get() builds it and
        // every later get(), from any target, returns that same object.
        this.deviceSessionProvider = DoubleCheck.provider(DeviceSessionFactory.create(this.contextProvider, this.gsonProvider, this.firmwareCheckProvider, this.historyStoreProvider)) ;
        // Last in the chain because it is the only provider that depends on the session.
        this.diagnosticsCollectorProvider = DoubleCheck.provider(DiagnosticsCollectorFactory.create(this.contextProvider, this.gsonProvider, this.deviceSessionProvider)) ;
    }

    /**
     * The service and ProxyActivity use different injector classes, but both receive the same
     * cached session.
     */
    private DeviceProxyService injectDeviceProxyService(DeviceProxyService instance) {
        ServiceSessionInjector.injectSession(instance, this.deviceSessionProvider.get()) ;
        return instance ;
    }

    private ProxyActivity injectProxyActivity(ProxyActivity instance) {
        ActivitySessionInjector.injectSession(instance, this.deviceSessionProvider.get()) ;
        return instance ;
    }

    private ConnectActivity injectConnectActivity(ConnectActivity instance) {
        ConnectActivityMembersInjector.injectBroadcastManager(instance, localBroadcastManager()) ;
        // Despite the setter's name, the value set is the shared DeviceSession.
        ConnectActivityMembersInjector.injectConnectionManager(instance, this.deviceSessionProvider.get()) ;
        ConnectActivityMembersInjector.injectGson(instance, this.gsonProvider.get()) ;
        return instance ;
    }

    private ForceIpDialogFragment injectForceIpDialogFragment(ForceIpDialogFragment instance) {
        // Needs only Gson, so injecting this dialog never builds the session.
        ForceIpDialogGsonInjector.setGson(instance, this.gsonProvider.get()) ;
        return instance ;
    }

    private NetworkDeviceInfoFragment injectNetworkDeviceInfoFragment(NetworkDeviceInfoFragment instance) {
        NetworkDeviceInfoGsonInjector.setGson(instance, this.gsonProvider.get()) ;
        return instance ;
    }

    private ConnectFragment injectConnectFragment(ConnectFragment instance) {
        // Preferences and WifiManager are fetched anew for each ConnectFragment instance.
        ConnectFieldInjector.injectPreferences(instance, sharedPreferences()) ;
        ConnectFieldInjector.injectWifiManager(instance, wifiManager()) ;
        // ConnectFragment and DeviceTypeDialogFragment both receive the DeviceSession through
        // injectDeviceSession.
        ConnectFieldInjector.injectDeviceSession(instance, this.deviceSessionProvider.get()) ;
        return instance ;
    }

    @Override
    public void inject(DeviceProxyService service) {
        // Each injectX returns the same instance it was given; the public inject methods discard
        // that return value.
        injectDeviceProxyService(service) ;
    }

    private DeviceTypeDialogFragment injectDeviceTypeDialogFragment(DeviceTypeDialogFragment instance) {
        DeviceTypeFieldInjector.injectPreferences(instance, sharedPreferences()) ;
        DeviceTypeFieldInjector.injectDeviceSession(instance, this.deviceSessionProvider.get()) ;
        return instance ;
    }

    @Override
    public void inject(ProxyActivity activity) {
        injectProxyActivity(activity) ;
    }

    @Override
    public void inject(ConnectActivity activity) {
        injectConnectActivity(activity) ;
    }

    private MainActivity injectMainActivity(MainActivity instance) {
        MainActivityInjector.setLocalBroadcastManager(instance, localBroadcastManager()) ;
        // setDeviceController receives the same session that every other target gets.
        MainActivityInjector.setDeviceController(instance, this.deviceSessionProvider.get()) ;
        MainActivityInjector.setGson(instance, this.gsonProvider.get()) ;
        return instance ;
    }

    @Override
    public void inject(ForceIpDialogFragment activity) {
        injectForceIpDialogFragment(activity) ;
    }

    @Override
    public void inject(NetworkDeviceInfoFragment activity) {
        injectNetworkDeviceInfoFragment(activity) ;
    }

    @Override
    public void inject(ConnectFragment fragment) {
        injectConnectFragment(fragment) ;
    }

    @Override
    public void inject(DeviceTypeDialogFragment dialog) {
        injectDeviceTypeDialogFragment(dialog) ;
    }

    @Override
    public void inject(MainActivity activity) {
        injectMainActivity(activity) ;
    }

    private ReadSetupsDialog injectReadSetupsDialog(ReadSetupsDialog instance) {
        ReadSetupsInjector.setBroadcastManager(instance, localBroadcastManager()) ;
        // The dialog shares the session that the main screen and its pages use.
        ReadSetupsInjector.setDeviceSession(instance, this.deviceSessionProvider.get()) ;
        return instance ;
    }

    @Override
    public void inject(ReadSetupsDialog dialog) {
        injectReadSetupsDialog(dialog) ;
    }

    private CameraFragment injectCameraFragment(CameraFragment instance) {
        CameraFragmentInjector.injectBroadcastManager(instance, localBroadcastManager()) ;
        // The camera page gets a fresh broadcast manager and the shared session.
        CameraFragmentInjector.injectSessionManager(instance, this.deviceSessionProvider.get()) ;
        return instance ;
    }

    @Override
    public void inject(CameraFragment fragment) {
        injectCameraFragment(fragment) ;
    }

    private DeviceSettingsFragment injectDeviceSettingsFragment(DeviceSettingsFragment instance) {
        FragmentInjector.injectBroadcastManager(instance, localBroadcastManager()) ;
        // Outside the firmware screens, only DeviceSettingsFragment also receives the
        // FirmwareManager.
        FragmentInjector.injectFirmwareManager(instance, this.firmwareCheckProvider.get()) ;
        FragmentInjector.injectSession(instance, this.deviceSessionProvider.get()) ;
        return instance ;
    }

    private FocusSettingsFragment injectFocusSettingsFragment(FocusSettingsFragment instance) {
        // Focus and multicode settings both take the session through an injectController setter.
        FocusSettingsInjector.injectController(instance, this.deviceSessionProvider.get()) ;
        return instance ;
    }

    private SymbologyPreferencesFragment injectSymbologyPreferencesFragment(SymbologyPreferencesFragment instance) {
        SymbologyPreferencesInjector.setSession(instance, this.deviceSessionProvider.get()) ;
        return instance ;
    }

    @Override
    public void inject(DeviceSettingsFragment fragment) {
        injectDeviceSettingsFragment(fragment) ;
    }

    @Override
    public void inject(FocusSettingsFragment fragment) {
        injectFocusSettingsFragment(fragment) ;
    }

    @Override
    public void inject(SymbologyPreferencesFragment fragment) {
        injectSymbologyPreferencesFragment(fragment) ;
    }

    private MiroRiaFragment injectMiroRiaFragment(MiroRiaFragment instance) {
        MiroRiaInjector.injectBroadcastManager(instance, localBroadcastManager()) ;
        // MiroRiaFragment gets a fresh broadcast manager plus the shared session.
        MiroRiaInjector.injectSession(instance, this.deviceSessionProvider.get()) ;
        return instance ;
    }

    @Override
    public void inject(MiroRiaFragment fragment) {
        injectMiroRiaFragment(fragment) ;
    }

    private MulticodeSettingsFragment injectMulticodeSettingsFragment(MulticodeSettingsFragment instance) {
        MulticodeSettingsInjector.injectController(instance, this.deviceSessionProvider.get()) ;
        return instance ;
    }

    @Override
    public void inject(MulticodeSettingsFragment fragment) {
        injectMulticodeSettingsFragment(fragment) ;
    }

    private TargetDecodingFragment injectTargetDecodingFragment(TargetDecodingFragment instance) {
        TargetDecodingInjector.setBroadcastManager(instance, localBroadcastManager()) ;
        // Target decoding mirrors the MiroRia wiring: a fresh broadcast manager and the shared
        // session.
        TargetDecodingInjector.setSession(instance, this.deviceSessionProvider.get()) ;
        return instance ;
    }

    @Override
    public void inject(TargetDecodingFragment fragment) {
        injectTargetDecodingFragment(fragment) ;
    }

    private DeviceLogFragment injectDeviceLogFragment(DeviceLogFragment instance) {
        // The device log needs only the session.
        DeviceLogFragmentInjector.setDeviceSession(instance, this.deviceSessionProvider.get()) ;
        return instance ;
    }

    @Override
    public void inject(DeviceLogFragment fragment) {
        injectDeviceLogFragment(fragment) ;
    }

    private DiagnosticsFragment injectDiagnosticsFragment(DiagnosticsFragment instance) {
        DiagnosticsFragmentInjector.injectGson(instance, this.gsonProvider.get()) ;
        // This is the first get() on the diagnostics path; the collector built on the next line
        // depends on the same session.
        DiagnosticsFragmentInjector.injectDeviceManager(instance, this.deviceSessionProvider.get()) ;
        // DiagnosticsFragment is the only target that receives diagnosticsCollectorProvider's value.
        DiagnosticsFragmentInjector.injectDiagnosticsSource(instance, this.diagnosticsCollectorProvider.get()) ;
        return instance ;
    }

    private DiagnosticsDetailsFragment injectDiagnosticsDetailsFragment(DiagnosticsDetailsFragment instance) {
        // Needs only Gson, so this injection never builds the session or the collector.
        DiagnosticsDetailsInjector.injectGson(instance, this.gsonProvider.get()) ;
        return instance ;
    }

    @Override
    public void inject(DiagnosticsFragment fragment) {
        injectDiagnosticsFragment(fragment) ;
    }

    @Override
    public void inject(DiagnosticsDetailsFragment fragment) {
        injectDiagnosticsDetailsFragment(fragment) ;
    }

    private FirmwareDetailsFragment injectFirmwareDetailsFragment(FirmwareDetailsFragment instance) {
        // setReader receives the DeviceSession; both firmware screens get one shared
        // FirmwareManager object from the wrapped provider.
        FirmwareDetailsFragmentInjector.setReader(instance, this.deviceSessionProvider.get()) ;
        FirmwareDetailsFragmentInjector.setFirmwareManager(instance, this.firmwareCheckProvider.get()) ;
        FirmwareDetailsFragmentInjector.setGson(instance, this.gsonProvider.get()) ;
        return instance ;
    }

    private FirmwareUpdateFragment injectFirmwareUpdateFragment(FirmwareUpdateFragment instance) {
        FirmwareUpdateFragmentInjector.setLocalBroadcastManager(instance, localBroadcastManager()) ;
        // The same FirmwareManager object as in the details screen and device settings.
        FirmwareUpdateFragmentInjector.setFirmwareManager(instance, this.firmwareCheckProvider.get()) ;
        FirmwareUpdateFragmentInjector.setReader(instance, this.deviceSessionProvider.get()) ;
        return instance ;
    }

    @Override
    public void inject(FirmwareDetailsFragment detailsFragment) {
        injectFirmwareDetailsFragment(detailsFragment) ;
    }

    @Override
    public void inject(FirmwareUpdateFragment instance) {
        injectFirmwareUpdateFragment(instance) ;
    }

    private AppSettingsFragment injectAppSettingsFragment(AppSettingsFragment instance) {
        // App settings take a fresh broadcast manager and the shared session, like the device
        // pages.
        AppSettingsInjector.setBroadcastManager(instance, localBroadcastManager()) ;
        AppSettingsInjector.setDeviceSession(instance, this.deviceSessionProvider.get()) ;
        return instance ;
    }

    @Override
    public void inject(AppSettingsFragment instance) {
        injectAppSettingsFragment(instance) ;
    }

    private PreferenceBinder injectPreferenceBinder(PreferenceBinder instance) {
        // PreferenceBinder is not a screen, yet it is given the same session as the screens.
        PreferenceBinderInjector.injectSession(instance, this.deviceSessionProvider.get()) ;
        return instance ;
    }

    private HistoryFragment injectHistoryFragment(HistoryFragment instance) {
        HistoryFragmentInjector.setBroadcastManager(instance, localBroadcastManager()) ;
        // HistoryFragment is the only target given the HistoryStore directly. The same provider
        // also feeds DeviceSessionFactory.
        HistoryFragmentInjector.setRepository(instance, this.historyStoreProvider.get()) ;
        return instance ;
    }

    @Override
    public void inject(PreferenceBinder binder) {
        injectPreferenceBinder(binder) ;
    }

    @Override
    public void inject(HistoryFragment fragment) {
        injectHistoryFragment(fragment) ;
    }

    private StatisticsFragment injectStatisticsFragment(StatisticsFragment instance) {
        // Statistics take three values: a fresh broadcast manager plus the shared session and
        // Gson.
        StatisticsInjector.setBroadcastManager(instance, localBroadcastManager()) ;
        StatisticsInjector.setSession(instance, this.deviceSessionProvider.get()) ;
        StatisticsInjector.setGson(instance, this.gsonProvider.get()) ;
        return instance ;
    }

    @Override
    public void inject(StatisticsFragment fragment) {
        injectStatisticsFragment(fragment) ;
    }

    private ShareFragment injectShareFragment(ShareFragment instance) {
        // ShareFragment needs only the session, set through setDeviceManager.
        ShareFragmentInjector.setDeviceManager(instance, this.deviceSessionProvider.get()) ;
        return instance ;
    }

    @Override
    public void inject(ShareFragment fragment) {
        injectShareFragment(fragment) ;
    }

    /**
     * Collects the AppModule. Its constructor is private, so builder() is the only way to obtain
     * one.
     */
    public static final class Builder {
        private AppModule module;

        public Builder appModule(AppModule builder) {
            // Stores the module; a later call replaces the earlier one.
            Preconditions.checkNotNull(builder) ;
            this.module = builder;
            return this;
        }

        private Builder() {
        }

        @Deprecated
        public Builder firmwareCheckModule(FirmwareCheckModule builder) {
            Preconditions.checkNotNull(builder) ;
            return this;
        }

        /**
         * Each call returns a new component with its own provider fields. Two build() calls
         * therefore share none of the wrapped instances.
         */
        public AppComponent build() {
            // fails when the app module was never set
            Preconditions.checkBuilderRequirement(this.module, AppModule.class) ;
            // The constructor runs the whole provider chain before returning, so the new component
            // can serve inject calls at once.
            return new DaggerAppComponent(this.module) ;
        }
    }
}
