/*
 * Builds each settings page's entries from the current app state on every rebuild, and handles the
 * results of the screens those entries open. Page supplies the helpers: plain entries, entries
 * that start a screen for a request code, and stored check boxes. An entry starts its screen from
 * the activity, and ActivityMDList passes the result back to the shown page. That page's
 * onActivityResult then opens the next screen, usually after a sensor connection check returned
 * RESULT_OK. Flags in AppUtils and values in service().settings decide which entries appear.
 */
package com.dev.biorower.activities.master_detail;

import android.app.Activity;
import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.view.View;

import com.dev.biorower.R;
import com.dev.biorower.activities.ActivityCalibration;
import com.dev.biorower.activities.ActivityConfig;
import com.dev.biorower.activities.ActivityConnsCheck;
import com.dev.biorower.activities.ActivityConnsCheckCalib;
import com.dev.biorower.activities.ActivityFirmwareUpdate;
import com.dev.biorower.activities.ActivityFirmwareUpload;
import com.dev.biorower.activities.ActivitySensorReport;
import com.dev.biorower.activities.ActivitySensorReportCalib;
import com.dev.biorower.activities.ActivitySignInMenu;
import com.dev.biorower.activities.ActivityStravaConnect;
import com.dev.biorower.activities.ActivityTPConnect;
import com.dev.biorower.activities.ActivityUserDetails;
import com.dev.biorower.activities.ActivityUserPicEdit;
import com.dev.biorower.app.AppUtils;
import com.dev.biorower.app.DeviceController;
import com.dev.biorower.app.DeviceStatusChecker;
import com.dev.biorower.app.ServiceApp;
import com.dev.biorower.dialogs2.FileChooserDialog;
import com.dev.biorower.views.PreferenceButtonConnectStrava;
import com.dev.biorower.views.PreferenceCheckBox;
import com.dev.biorower.views.PreferenceCheckBoxPersistant;
import com.dev.biorower.views.PreferenceLabel;
import com.dev.biorower.views.PreferencePopupMenu;

import java.io.File;

/**
 * The settings pages. Each holds the settings the app reads, stored where the code reads them
 * (the pref_key_ entries in the default preferences, the others through DeviceController and
 * app_settings), and the entries that open the screens settings lead to.
 */
public class SettingsPages {

    /**
     * Base of the pages: the service, and entries that open a screen.
     */
    public static class Page extends ActivityMDList.SettingsFragment {
        /**
         * The cast needs the page attached to an ActivityMDList or a subclass such as
         * ActivityMDDetail; while detached, getActivity is null.
         */
        protected ServiceApp service() {
            return ((ActivityMDList) getActivity()).app.service;
        }

        /**
         * A null listener makes an entry that does nothing when clicked, like the account's user
         * name. The entry is returned so a caller can set more on it, such as a summary.
         */
        protected PreferenceLabel addEntry(PreferenceScreen screen, int titleId, CharSequence summary, Preference.OnPreferenceClickListener listener) {
            PreferenceLabel entry = new PreferenceLabel(getActivity());
            entry.setTitle(titleId);
            entry.setSummary(summary);
            entry.setOnPreferenceClickListener(listener);
            screen.addPreference(entry);
            return entry;
        }

        /**
         * The intent and request code are fixed when the page builds. The activity, not the
         * fragment, starts the screen, so the result arrives at ActivityMDList.onActivityResult,
         * which hands it to the shown page. Several entries may share one intent and differ only
         * by code.
         */
        protected PreferenceLabel addScreen(PreferenceScreen screen, int titleId, final Intent intent, final int requestCode) {
            return addEntry(screen, titleId, null, new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    getActivity().startActivityForResult(intent, requestCode);
                    return true;
                }
            });
        }

        /**
         * The key names the pref_key_ setting the box stands for. defaultValue is handed to the
         * box as a field, not through setDefaultValue.
         */
        protected void addCheckBox(PreferenceScreen screen, String key, int titleId, boolean defaultValue) {
            PreferenceCheckBoxPersistant box = new PreferenceCheckBoxPersistant(getActivity());
            box.setKey(key);
            box.setTitle(titleId);
            box.defaultValue = defaultValue;
            screen.addPreference(box);
        }
    }

    /**
     * Screen, sounds, session report, home screen mode and demo mode (once its access is on).
     */
    public static class GeneralPage extends Page {
        @Override
        protected void addPreferences(PreferenceScreen screen) {
            // Four stored switches: keep-screen-on and both sounds default to on, the session
            // report to off.
            addCheckBox(screen, "pref_key_keep_screen_on", R.string.KeepScreenOn, true);
            addCheckBox(screen, "pref_key_audio_notifications_biorower_disconnect", R.string.SoundSensorDisconnected, true);
            addCheckBox(screen, "pref_key_audio_notifications_session_end", R.string.SoundSessionEnd, true);
            addCheckBox(screen, "pref_key_session_send_report", R.string.SessionSendReport, false);

            // The choice closes the app: Main enables (10) or disables (11) the launcher.
            PreferenceCheckBox home = new PreferenceCheckBox(getActivity());
            home.setTitle(R.string.HomeScreenMode);
            home.setChecked(AppUtils.isMetric);
            home.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object value) {
                    // A click that matches the current state does nothing. Only a real change
                    // closes the app, passing the new state as launcherEnabled, so checked gives
                    // 10 and unchecked gives 11.
                    if ((Boolean) value != AppUtils.isMetric)
                        ((ActivityMDList) getActivity()).closeApp((Boolean) value);
                    // Returning true lets the box take the new state even while the activity
                    // finishes.
                    return true;
                }
            });
            screen.addPreference(home);

            // Shown only while AppUtils.isDemo is on. The box reads AppUtils.isLogging and sends a
            // change to setExamMode; showMessage rebuilds the page when either flag's event
            // arrives.
            if (AppUtils.isDemo) {
                PreferenceCheckBox demo = new PreferenceCheckBox(getActivity());
                demo.setTitle(R.string.DemoMode);
                demo.setChecked(AppUtils.isLogging);
                demo.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object value) {
                        if ((Boolean) value != AppUtils.isLogging)
                            service().deviceListener.setExamMode((Boolean) value);
                        return true;
                    }
                });
                screen.addPreference(demo);
            }
        }
    }

    /**
     * Device type and side, firmware update control, the device report and, once its access is
     * on, the manual firmware update from a file.
     */
    public static class DevicePage extends Page {
        /** The firmware file chosen for the manual update, used once the sensors are connected. */
        String firmwarePath;

        @Override
        protected void addPreferences(PreferenceScreen screen) {
            // Items 0 scull, 1 sweep left, 3 sweep right, 2 scull 1x; sweep is mode 1 with a side.
            PreferencePopupMenu type = new PreferencePopupMenu(getActivity());
            type.setTitle(R.string.DeviceType);
            type.addItem(0, R.string.DevTypeModeBiorowerScull_Name);
            type.addItem(1, R.string.SweepLeft);
            type.addItem(3, R.string.SweepRight);
            type.addItem(2, R.string.DevTypeModeBiorowerScull_1X_Name);
            // Worked through: modeIndex 1 with deviceSideLeftNotRight false selects 3 (sweep
            // right), modeIndex 1 on the left side selects 1, and modes 0 and 2 select themselves.
            int mode = AppUtils.DeviceModeConfig.modeIndex;
            type.setSelectedId(mode == 1 && !AppUtils.DeviceModeConfig.deviceSideLeftNotRight ? 3 : mode);
            type.setOnSelectionListener(new PreferencePopupMenu.MenuSelectionListener() {
                @Override
                public void onSelected(int id) {
                    DeviceController dc = service().deviceListener;
                    // Both sweep items call setSideForDevice(1, left), with left true for item 1
                    // and false for item 3. The scull items pass their id to setDeviceMode.
                    if (id == 1 || id == 3)
                        dc.setSideForDevice(1, id == 1);
                    else
                        dc.setDeviceMode(id);
                }
            });
            screen.addPreference(type);

            PreferencePopupMenu update = new PreferencePopupMenu(getActivity());
            update.setTitle(R.string.FirmwareUpdates);
            update.addItem(0, R.string.FirmwareUpdateAsk);
            update.addItem(1, R.string.FirmwareUpdateAlways);
            update.addItem(2, R.string.FirmwareUpdateNever);
            // Stored as an int under firmware_update_control, and the item ids are the stored
            // values; it reads 0 (ask) when unset.
            update.setSelectedId(service().settings.getInt2("firmware_update_control", 0));
            update.setOnSelectionListener(new PreferencePopupMenu.MenuSelectionListener() {
                @Override
                public void onSelected(int id) {
                    service().settings.putInt("firmware_update_control", id);
                }
            });
            screen.addPreference(update);

            // The report entry first runs the connection check with code 10329, and
            // onActivityResult then opens the report.
            addScreen(screen, R.string.SENSORREPORT, connectSensors(), 10329);

            // The entry appears only when this access setting is on; a tap on the DEVICE title
            // that changes it rebuilds the page.
            if (service().settings.getBoolean2("manual_frm_update_access", false))
                addEntry(screen, R.string.FIRMWAREUPDATE, null, new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        FileChooserDialog chooser = new FileChooserDialog(getActivity(), R.string.SelectFirmwareFile, null);
                        // Only zip files are offered.
                        chooser.setExtensionFilter("zip");
                        chooser.setOnFileSelectedListener(new FileChooserDialog.OnFileSelectedListener() {
                            @Override
                            public void onFileSelected(File file) {
                                // The path is kept on this page instance, and then the sensors are
                                // connected with code 10330. The update starts in onActivityResult
                                // only after that check returns RESULT_OK.
                                firmwarePath = file.getPath();
                                getActivity().startActivityForResult(connectSensors(), 10330);
                            }
                        });
                        chooser.show();
                        return true;
                    }
                });
        }

        /**
         * The connection check of the rowing sensors, as the report screen reconnects them.
         */
        Intent connectSensors() {
            // A new intent on each call. The report and the manual update both go through this
            // same check, and the request code tells their results apart.
            return new Intent(getActivity(), ActivityConnsCheck.class).putExtra("extra_mode", 1)
                    .putExtra("extra_check_frmver", true);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            DeviceController dc = service().deviceListener;
            // Nothing happens unless the check returned RESULT_OK and a primary link exists, so a
            // cancelled check or a missing link ends here for both codes.
            if (resultCode != Activity.RESULT_OK || dc.primaryLink == null)
                return;
            if (requestCode == 10329) {
                // The device report of both sensors, or of the one sensor.
                dc.deviceReport.restart();
                // The report is restarted, then exported with the primary link's name and the side
                // flag, before its screen opens.
                dc.deviceReport.exportReport(dc.primaryLink.getDeviceName(), AppUtils.DeviceModeConfig.isLeftSide);
                getActivity().startActivity(new Intent(getActivity(), ActivitySensorReport.class));
            } else if (requestCode == 10330 && firmwarePath != null) {
                getActivity().startActivity(new Intent(getActivity(), ActivityFirmwareUpdate.class).putExtra("extra_firmware_file", firmwarePath));
            }
        }
    }

    /**
     * The user's account on the server (sign-in menu, details, picture) and the Strava and
     * TrainingPeaks links.
     */
    public static class AccountPage extends Page {
        @Override
        protected void addPreferences(PreferenceScreen screen) {
            // Everything below depends on currentUser; with none, only the sign-in entry can
            // appear.
            DeviceStatusChecker user = service().currentUser;
            // Account entries appear only when isEnabledByDefault is false. A user that is missing
            // or not isReady gets the sign-in entry, and a ready one gets its name, details and
            // picture.
            if (!AppUtils.isEnabledByDefault) {
                if (user == null || !user.isReady()) {
                    // This page handles no result for 10333; the rebuild on resume shows the new
                    // sign-in state instead.
                    addScreen(screen, R.string.SIGNIN, new Intent(getActivity(), ActivitySignInMenu.class), 10333);
                } else {
                    addEntry(screen, R.string.USER, user.status.getDisplayName(), null);
                    addScreen(screen, R.string.ACCOUNTDETAILS, new Intent(getActivity(), ActivityUserDetails.class), 10333);
                    addScreen(screen, R.string.PROFILEPICTURE, new Intent(getActivity(), ActivityUserPicEdit.class), 10333);
                }
            }
            // The service links need a user object, even one that is not ready.
            if (user == null)
                return;

            PreferenceButtonConnectStrava strava = new PreferenceButtonConnectStrava(getActivity()) {
                {
                    connected = service().currentUser.hasName();
                    clickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            getActivity().startActivityForResult(new Intent(getActivity(), ActivityStravaConnect.class), 10327);
                        }
                    };
                }
            };
            strava.setTitle(R.string.Strava);
            screen.addPreference(strava);

            // addScreen returns the entry, so the summary is set on it; hasAddress picks Connected
            // or NotConnected.
            addScreen(screen, R.string.TrainingPeaks, new Intent(getActivity(), ActivityTPConnect.class), 10328)
                    .setSummary(user.hasAddress() ? R.string.Connected : R.string.NotConnected);
        }
    }

    /**
     * The single calibration sensor (listed in settings mode): its configuration, report and
     * calibration, each after the sensor is connected, and the firmware upload to the server.
     */
    public static class SensorPage extends Page {
        @Override
        public boolean isListed() {
            // Read on every refreshList, so the page is listed as soon as isVerbose turns on.
            return AppUtils.isVerbose;
        }

        @Override
        protected void addPreferences(PreferenceScreen screen) {
            // One intent serves three entries, and only the request code (10324, 10325 or 10326)
            // says which screen follows the connection check.
            Intent connect = new Intent(getActivity(), ActivityConnsCheckCalib.class).putExtra("extra_calib_mode", true);
            addScreen(screen, R.string.CONFIGURATION, connect, 10324);
            addScreen(screen, R.string.SENSORREPORT, connect, 10325);
            addScreen(screen, R.string.act3_Calibration, connect, 10326);
            addScreen(screen, R.string.FIRMWAREUPLOAD, new Intent(getActivity(), ActivityFirmwareUpload.class), 10333);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only those three codes with RESULT_OK go on; the upload's 10333 and any cancel end
            // here.
            if (resultCode != Activity.RESULT_OK || requestCode < 10324 || requestCode > 10326)
                return;
            // Code 10324 keeps ActivityConfig as the target.
            Class<?> target = ActivityConfig.class;
            if (requestCode == 10325) {
                DeviceController dc = service().deviceListener;
                dc.calibReport.restart();
                // The report is built from the saved calibration sensor name, empty when none is
                // saved, before ActivitySensorReportCalib opens.
                dc.calibReport.exportSensorReport(service().settings.getString2("curr_sensor_calib_bt_name", ""));
                target = ActivitySensorReportCalib.class;
            } else if (requestCode == 10326)
                target = ActivityCalibration.class;
            // Every target opens in calibration mode.
            getActivity().startActivity(new Intent(getActivity(), target).putExtra("extra_calib_mode", true));
        }
    }
}
