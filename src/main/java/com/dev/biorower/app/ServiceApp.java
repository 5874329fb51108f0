package com.dev.biorower.app;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.R;
import com.dev.biorower.activities.master_detail.ActivityMDList;
import com.dev.biorower.connection.DeviceTypes;
import com.dev.biorower.database.DatabaseHelper;
import com.dev.biorower.database.UserDao;
import com.dev.biorower.firmware.PendingRequest;
import com.dev.biorower.firmware.ProfileOptions;
import com.dev.biorower.form.items.ModuleManager;
import com.dev.biorower.util.PackageUtils;
import com.dev.biorower.util.TaskScheduler;

import java.util.ArrayList;

/**
 * Bound service that holds app-wide shared objects; clients bind and call getService() to reach
 * them. init() fills the fields once.
 */
public class ServiceApp extends Service {

    private final LocalBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public ServiceApp getService() {
            return ServiceApp.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public PreferencesStore settings = null;
    @SuppressWarnings("CanBeFinal")
    public TaskScheduler deviceController = null;
    @SuppressWarnings("CanBeFinal")
    public DatabaseHelper database = null;
    @SuppressWarnings("CanBeFinal")
    public ModuleManager syncManager = null;
    public DeviceController deviceListener = null;
    public BluetoothScanner bleCallback = null;
    public ProfileOptions serverConnection = null;
    @SuppressWarnings("CanBeFinal")
    public ArrayList<ActivityMDList.SettingsFragment> items = null;
    public UserRecord currentUser = null;
    public UserRecord defaultUser = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY: the system recreates the service after killing it and may deliver a null
        // intent.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * 初始化 APP/应用级 共享变量
     */
    public void init(final BiorowerApp application) {

        // The settings null check makes init() run only once; later calls keep the existing
        // objects.
        if (settings == null) {
            settings = new PreferencesStore(application);

            AppUtils.Device.type = settings.getInt2("device_type", 50);
            AppUtils.Device.typeMode = settings.getInt2("device_type_mode", 0);
            // typeMode must be read before the mode option and mode value are resolved from it.
            AppUtils.Device.modeOption = AppUtils.Device.resolveModeOption(AppUtils.Device.typeMode);
            // A stored value counts only in type mode 0; in any other mode hasStoredValue stays
            // false whatever the preference holds.
            AppUtils.Device.hasStoredValue = AppUtils.Device.typeMode == 0 && AppUtils.isValidValue(settings.getString2(AppUtils.Device.storedKey(), ""));
            AppUtils.Device.modeValue = AppUtils.Device.resolveModeValue(AppUtils.Device.typeMode);
            AppUtils.Device.leftSide = settings.getBoolean2("device_side_l_not_r", true);
            AppUtils.examModeAccess = settings.getBoolean2("exam_mode_access", false);
            AppUtils.examMode = settings.getBoolean2("exam_mode", false);
            AppUtils.calibMode = settings.getBoolean2("calib_mode", false);
            AppUtils.settingsMode = settings.getBoolean2("settings_mode", false);
            AppUtils.packageInfo = PackageUtils.getInfo(application, getPackageName());
            AppUtils.signalTest = settings.getBoolean2("signal_test", false);
            UserAccount.anonymousName = application.getResources().getString(R.string.Anonymous);

            AppUtils.ScreenSize.updateScreenSize(application);

            // Devices must be registered before getDevice below. The stored type is narrowed to a
            // byte, so 50 stays 50 but 200 would become -56.
            DeviceTypes.registerDevices(this);
            AppUtils.DateFormats.setUtc();
            AppUtils.Device.typeInfo = DeviceTypes.getDevice((byte) AppUtils.Device.type);
            
            deviceController = new TaskScheduler();
            database = new DatabaseHelper(application);
            syncManager = new ModuleManager();
            // Needs the database created above and typeMode already read from settings.
            syncManager.init(database, AppUtils.Device.typeMode);
            // deviceListener must exist before the scanner and server wrappers below, which
            // forward every callback to it.
            deviceListener = new DeviceController(application, settings);

            deviceController.listeners.add(deviceListener);

            bleCallback = new BluetoothScanner(application) {
                @Override public void onLeDevice(BluetoothDevice device) { deviceListener.onLeDevice(device); }
                @Override public void onClassicDevice(BluetoothDevice device, int signal) { deviceListener.onClassicDevice(device, signal); }
                @Override public void onLeDeviceScan(BluetoothDevice device, int signal, int mode) { deviceListener.onLeDeviceScan(device, signal, mode); }
                @Override public void onScanResult2(BluetoothDevice device, int signal, byte[] data) { deviceListener.onScanResult2(device, signal, data); }
                @Override public void onBluetoothStateChanged(boolean enabled) { deviceListener.onBluetoothStateChanged(enabled); }
                @Override public void onDiscoveryStarted() { deviceListener.onDiscoveryStarted(); }
                @Override public void onDiscoveryFinished() { deviceListener.onDiscoveryFinished(); }
            };

            serverConnection = new ProfileOptions(this) {
                @Override public void onErrorResp(PendingRequest request) {deviceListener.onErrorResp(request);}
                @Override public void onReceived(PendingRequest request) { deviceListener.onReceived(request);}
                @Override public void onExerciseComplete() {  deviceListener.onExerciseComplete();}
            };
            // Each server address part falls back to its AppUtils.Constants default when no
            // preference is stored.
            serverConnection.setScheme(settings.getString2("server_scheme", AppUtils.Constants.defaultScheme));
            serverConnection.setHost(settings.getString2("server_host", AppUtils.Constants.serverHost));
            serverConnection.setPort(settings.getInt2("server_port", AppUtils.Constants.serverPort));
            serverConnection.setPath(settings.getString2("server_path", AppUtils.Constants.serverPath));

            items  = new ArrayList<>();

            // No one is signed in after init; defaultUser wraps the local account.
            currentUser = null;
            defaultUser = new UserRecord(UserAccount.forLocalUser(this));
        }
    }

    /**
     * Unless isEnabledByDefault is set, accounts are synced, the user is saved, and its identifier
     * is stored under "curr_user_account" (an empty string for null). Otherwise only the field
     * changes.
     */
    public void setCurrentUser(UserRecord user) {
        if (!AppUtils.isEnabledByDefault) {
            if(currentUser!=null&&(currentUser.account.accountType==2)&&(user!=null)){
                byte accountType = user.account.accountType;
            }

            // Accounts are synced before the new user replaces the current one.
            UserDao.syncAccounts(database);

            currentUser = user;

            if (currentUser != null) UserDao.saveUser(database, currentUser);
            settings.putString("curr_user_account", currentUser != null ? currentUser.account.getIdentifier() : "");
        } else {
            currentUser = user;
        }
    }

    public boolean isUserValid() {
        // A null user is never valid; sign-in is required only when isEnabledByDefault is false.
        return currentUser!=null && (AppUtils.isEnabledByDefault || currentUser.isSignedIn()) && currentUser.isValid();
    }

    public boolean isUserActive(){
        return currentUser!=null && (AppUtils.isEnabledByDefault || currentUser.isSignedIn()) && currentUser.isActive();
    }

}
