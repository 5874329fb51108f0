/*
 * Bound, sticky service that owns the app's shared objects: settings, database, task scheduler,
 * module manager, device controller, Bluetooth scanner and server connection. init builds them
 * once, copies saved preferences into static AppUtils and ParseUtils configuration, and wires the
 * scanner and server callbacks to forward into deviceListener. Clients reach the instance through
 * LocalBinder.getService. setCurrentUser and the isUser checks work on the current user and,
 * unless AppUtils.isEnabledByDefault is set, persist it through UserDao.
 */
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
import com.dev.biorower.connection.FramedConnection;
import com.dev.biorower.database.DatabaseHelper;
import com.dev.biorower.database.UserDao;
import com.dev.biorower.firmware.PendingRequest;
import com.dev.biorower.firmware.ProfileOptions;
import com.dev.biorower.form.items.ModuleManager;
import com.dev.biorower.util.PackageUtils;
import com.dev.biorower.util.ParseUtils;
import com.dev.biorower.util.TaskScheduler;

import java.util.ArrayList;

public class ServiceApp extends Service {

    private final LocalBinder binder = new LocalBinder();

    /**
     * Same-process binder that hands clients the service object itself.
     */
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
    public DeviceStatusChecker currentUser = null;
    public DeviceStatusChecker defaultUser = null;
    public BluetoothTestLinks bluetooth = null;
    public FramedConnection device0 = null;
    public FramedConnection device1 = null;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to restart the service if its process is killed, calling
        // onStartCommand again with a null intent.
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

        // settings doubles as the initialised flag, so repeated calls do nothing; every field
        // below stays null until the first call.
        if (settings == null) {
            settings = new PreferencesStore(application);
            OAuthApi.configure(settings);
            ParseUtils.debugHost = settings.getString2("debug_host", ParseUtils.debugHost);
            ParseUtils.debugPort = settings.getInt2("debug_port", ParseUtils.debugPort);

            // Device type falls back to 50 and mode to 0 when nothing is stored; the side flags
            // and sub-index below are derived from this mode.
            AppUtils.DeviceModeConfig.typeIndex = settings.getInt2("device_type", 50);
            AppUtils.DeviceModeConfig.modeIndex = settings.getInt2("device_type_mode", 0);
            AppUtils.DeviceModeConfig.isLeftSide = AppUtils.DeviceModeConfig.isNotSweepOrScull(AppUtils.DeviceModeConfig.modeIndex);
            // Right side needs mode 0 and the name stored under the current name key to pass
            // isTypeFour; a missing name is read as an empty string.
            AppUtils.DeviceModeConfig.isRightSide = AppUtils.DeviceModeConfig.modeIndex == 0 && AppUtils.isTypeFour(settings.getString2(AppUtils.DeviceModeConfig.currentNameKey(), ""));
            AppUtils.DeviceModeConfig.modeSubIndex = AppUtils.DeviceModeConfig.zeroFor(AppUtils.DeviceModeConfig.modeIndex);
            AppUtils.DeviceModeConfig.deviceSideLeftNotRight = settings.getBoolean2("device_side_l_not_r", true);
            AppUtils.isDemo = settings.getBoolean2("exam_mode_access", false);
            AppUtils.isLogging = settings.getBoolean2("exam_mode", false);
            AppUtils.isSimulated = settings.getBoolean2("calib_mode", false);
            AppUtils.isVerbose = settings.getBoolean2("settings_mode", false);
            AppUtils.packageInfo = PackageUtils.getInfo(application, getPackageName());
            AppUtils.isDebugOnly = settings.getBoolean2("signal_test", false);
            UserAccount.defaultName = application.getResources().getString(R.string.Anonymous);

            AppUtils.ScreenSize.updateScreenSize(application);

            DeviceTypes.registerDevices(this);
            AppUtils.DateFormats.setUtc();
            // The saved type index is cast to byte for the lookup, so only its low 8 bits count;
            // registerDevices has already run just above.
            AppUtils.DeviceModeConfig.connection = DeviceTypes.findByType((byte) AppUtils.DeviceModeConfig.typeIndex);
            
            deviceController = new TaskScheduler();
            database = new DatabaseHelper(application);
            syncManager = new ModuleManager();
            // Needs the database and the mode loaded above, so it must come after both.
            syncManager.setMode(database, AppUtils.DeviceModeConfig.modeIndex);
            deviceListener = new DeviceController(application, settings);

            deviceController.listeners.add(deviceListener);

            // Each scanner callback forwards straight to deviceListener, which is created just
            // before so it exists when the first scan event arrives.
            bleCallback = new BluetoothScanner(application) {
                @Override public void onLeDevice(BluetoothDevice device) { deviceListener.onDeviceFound(device); }
                @Override public void onClassicDevice(BluetoothDevice device, int signal) { deviceListener.onDeviceBondChanged(device, signal); }
                @Override public void onLeDeviceScan(BluetoothDevice device, int signal, int mode) { deviceListener.onConnectionStateChange(device, signal, mode); }
                @Override public void onScanResult2(BluetoothDevice device, int signal, byte[] data) { deviceListener.onDeviceData(device, signal, data); }
                @Override public void onBluetoothStateChanged(boolean enabled) { deviceListener.sendBooleanEvent(enabled); }
                @Override public void onDiscoveryStarted() { deviceListener.requestListUpdate(); }
                @Override public void onDiscoveryFinished() { deviceListener.requestStatusUpdate(); }
            };

            bluetooth = new BluetoothTestLinks(application);

            serverConnection = new ProfileOptions(this) {
                @Override public void onTimedOut(PendingRequest request) {deviceListener.notifyRequestDone(request);}
                // A cancelled request is reported only when its state is 3 or higher.
                @Override public void onCancelled(PendingRequest request) { if (request.request.getState() >= 3) deviceListener.notifyRequestUpdate(request);}
                @Override public void halt() {  deviceListener.requestViewUpdate();}
            };
            // Each server address part falls back to its AppUtils.ServerConfig default when no
            // preference is stored.
            serverConnection.setScheme(settings.getString2("server_scheme", AppUtils.ServerConfig.defaultScheme));
            serverConnection.setHost(settings.getString2("server_host", AppUtils.ServerConfig.serverHost));
            serverConnection.setPort(settings.getInt2("server_port", AppUtils.ServerConfig.serverPort));
            serverConnection.setPath(settings.getString2("server_path", AppUtils.ServerConfig.serverPath));

            // Starts empty; init adds nothing to it.
            items  = new ArrayList<>();

            // No user is current after init; defaultUser wraps the local account from
            // UserAccount.forLocalUser.
            currentUser = null;
            defaultUser = new DeviceStatusChecker(UserAccount.forLocalUser(this));
        }
    }

    /**
     * Unless isEnabledByDefault is set, stored accounts are synced first, then the new user is
     * saved and its identifier is stored under curr_user_account, or an empty string for null.
     * Otherwise only the field changes.
     */
    public void setCurrentUser(DeviceStatusChecker user) {
        if (!AppUtils.isEnabledByDefault) {
            if(currentUser!=null&&(currentUser.status.accountType==2)&&(user!=null)){
                byte accountType = user.status.accountType;
            }

            // Runs while the previous user is still current.
            UserDao.syncAccounts(database);

            currentUser = user;

            if (currentUser != null) UserDao.saveUser(database, currentUser);
            settings.putString("curr_user_account", currentUser != null ? currentUser.status.getIdentifier() : "");
        } else {
            currentUser = user;
        }
    }

    /**
     * A user counts only when present, ready (skipped when isEnabledByDefault is set) and named.
     * isUserActive differs only in requiring an address instead of a name.
     */
    public boolean isUserValid() {
        return currentUser!=null && (AppUtils.isEnabledByDefault || currentUser.isReady()) && currentUser.hasName();
    }

    public boolean isUserActive(){
        return currentUser!=null && (AppUtils.isEnabledByDefault || currentUser.isReady()) && currentUser.hasAddress();
    }

}
