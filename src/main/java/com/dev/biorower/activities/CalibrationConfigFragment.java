/*
 * Shows the connected sensor's calibration config text, four coefficients and a flags value, all
 * read from the shared calibration manager on the active device listener, and lets the user act on
 * them. The user can ask the device for the config again, save the edited text to a file, restart
 * the device, program new text into it, or send one of four one-byte commands. Incoming events
 * route through onEvent to updateConfigText or updateValues, while reloadData refreshes both and
 * sends a request. The edit box's watcher keeps the manager's infoReceived flag true only while
 * the text matches the stored config, and that flag gates saving to file. onCreateView must bind
 * every view before calling reloadData, because reloadData writes straight into the bound widgets.
 */
package com.dev.biorower.activities;

import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.R;
import com.dev.biorower.connection.FramedConnection;
import com.dev.biorower.util.ParseUtils;
import com.dev.biorower.util.IntBitSet;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class CalibrationConfigFragment extends BaseCalibFragment {
    EditText configEdit;
    Button refreshButton;
    Button toFileButton;
    Button restartButton;
    Button programButton;
    TextView signalLabel;
    TextView value0Label;
    TextView value1Label;
    TextView value2Label;
    TextView value3Label;
    TextView value4Label;
    Button f0Button;
    Button f1Button;
    Button f2Button;
    Button f3Button;

    /**
     * All state comes from the hosting activity once the view is created, so the fragment needs no
     * arguments.
     */
    public static CalibrationConfigFragment newInstance() {
        CalibrationConfigFragment fragment = new CalibrationConfigFragment();
        return fragment;
    }

    /**
     * Does nothing; this screen updates only through onEvent and reloadData.
     */
    @Override
    public void onCalibrationChanged() {

    }

    /**
     * Sends a frame with command byte 241 whose one-byte payload is the given type; with no active
     * link the command is silently dropped.
     */
    public void sendCommand(byte type) {
        // The link is read once into a local so the null check and the send use the same
        // reference.
        FramedConnection connection = activity.app.service.deviceListener.activeLink;
        if (connection != null) {
            connection.send((byte) 241, new byte[]{type});
        }
    }

    /**
     * The base class handles the event first; both checks are independent, so one event carrying
     * both bits refreshes the text and the values.
     */
    @Override
    public void onEvent(IntBitSet type, Object arg) {
        super.onEvent(type, arg);
        if (type.contains(140)) {
            updateConfigText();
        }
        if (type.contains(40)) {
            updateValues();
        }
    }

    /**
     * Shows the cached text and values at once, then sends byte -13, the same request the refresh
     * button sends.
     */
    @Override
    public void reloadData() {
        updateConfigText();
        updateValues();
        activity.app.service.deviceListener.sendToActive((byte) -13);
    }

    /**
     * setText fires onTextChanged below, so loading a non-empty config re-enables the file button,
     * because the trimmed edit text then equals info.
     */
    public void updateConfigText() {
        configEdit.setText(activity.app.service.deviceListener.calibrationManager.info);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View layout = inflater.inflate(R.layout.fragment_calib_config, container, false);
        // initFragment runs before the views are bound; the rest of this method depends on
        // activity fields such as typeface.
        initFragment();
        configEdit = (EditText) layout.findViewById(R.id.etConfig);
        refreshButton = (Button) layout.findViewById(R.id.buRefresh);
        toFileButton = (Button) layout.findViewById(R.id.buToFile);
        restartButton = (Button) layout.findViewById(R.id.buRestart);
        programButton = (Button) layout.findViewById(R.id.buProgram);
        signalLabel = (TextView) layout.findViewById(R.id.tvSignal);
        value0Label = (TextView) layout.findViewById(R.id.tvValue0);
        value1Label = (TextView) layout.findViewById(R.id.tvValue1);
        value2Label = (TextView) layout.findViewById(R.id.tvValue2);
        value3Label = (TextView) layout.findViewById(R.id.tvValue3);
        value4Label = (TextView) layout.findViewById(R.id.tvValue4);
        f0Button = (Button) layout.findViewById(R.id.buF0);
        f1Button = (Button) layout.findViewById(R.id.buF1);
        f2Button = (Button) layout.findViewById(R.id.buF2);
        f3Button = (Button) layout.findViewById(R.id.buF3);
        configEdit.setTypeface(activity.typeface);
        refreshButton.setTypeface(activity.typeface);
        toFileButton.setTypeface(activity.typeface);
        restartButton.setTypeface(activity.typeface);
        programButton.setTypeface(activity.typeface);
        signalLabel.setTypeface(activity.typeface);
        value0Label.setTypeface(activity.typeface);
        value1Label.setTypeface(activity.typeface);
        value2Label.setTypeface(activity.typeface);
        value3Label.setTypeface(activity.typeface);
        value4Label.setTypeface(activity.typeface);
        f0Button.setTypeface(activity.typeface);
        f1Button.setTypeface(activity.typeface);
        f2Button.setTypeface(activity.typeface);
        f3Button.setTypeface(activity.typeface);
        configEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // saving to file is only allowed while the text matches the sensor's config
                boolean flag = false;
                // Example: with info "A=1", typing "A=1 " still matches after trimming and keeps
                // saving allowed, while "A=2" or an empty box sets the flag false and disables the
                // button.
                String curr = s.toString().trim();
                if (!TextUtils.isEmpty(curr) && curr.equals(activity.app.service.deviceListener.calibrationManager.info))
                    flag = true;
                // The flag lives on the shared calibration manager, not on this fragment, so the
                // program button and the file button read the same value.
                activity.app.service.deviceListener.calibrationManager.infoReceived = flag;
                toFileButton.setEnabled(activity.app.service.deviceListener.calibrationManager.infoReceived);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.app.service.deviceListener.sendToActive((byte) -13);
            }
        });
        toFileButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BiorowerApp app = activity.app;
                // Re-checks the flag on click, so a stale enabled state cannot write a file for
                // text that no longer matches.
                if (app.service.deviceListener.calibrationManager.infoReceived) {
                    try {
                        // Example: a stored name "Rower1" gives config_rower1.txt in the app's
                        // external Downloads directory; a missing setting gives config_.txt.
                        String configName = app.service.settings.getString2("curr_sensor_calib_bt_name", "");
                        File file = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS),
                                String.format("config_%s.txt", configName.toLowerCase()));
                        // getBytes with US-ASCII replaces each character outside ASCII with '?',
                        // so the file always holds single-byte characters.
                        ParseUtils.writeFileBytes(app, file, configEdit.getText().toString().trim().getBytes("US-ASCII"));
                    } catch (UnsupportedEncodingException e) {
                        activity.showMessage(R.string.EncodingToASCIIFailed);
                    }
                }
            }
        });
        restartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends byte -11 to the active device; like the refresh button, it goes through
                // sendToActive rather than the link directly.
                activity.app.service.deviceListener.sendToActive((byte) -11);
            }
        });
        programButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without an active link the click does nothing and the stored info is left
                // unchanged.
                if (activity.app.service.deviceListener.activeLink != null) {
                    try {
                        String configText = configEdit.getText().toString().trim();
                        // The text is trimmed before sending, so the device, the stored info and
                        // the watcher's comparison all see the same string.
                        activity.app.service.deviceListener.activeLink.send((byte) -12, configText.getBytes("US-ASCII"));
                        // The sent text is taken as the current config straight after the send,
                        // without waiting for any reply, so saving to file is allowed right away.
                        activity.app.service.deviceListener.calibrationManager.info = configText;
                        activity.app.service.deviceListener.calibrationManager.infoReceived = true;
                        toFileButton.setEnabled(activity.app.service.deviceListener.calibrationManager.infoReceived);
                    } catch (UnsupportedEncodingException e) {
                        activity.showMessage(R.string.EncodingToASCIIFailed);
                    }
                }
            }
        });
        // The four F buttons send payloads 0 to 3 through sendCommand.
        f0Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCommand((byte) 0);
            }
        });
        f1Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCommand((byte) 1);
            }
        });
        f2Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCommand((byte) 2);
            }
        });
        f3Button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendCommand((byte) 3);
            }
        });
        // Called last, because it writes into configEdit and the value labels bound above.
        reloadData();
        return layout;
    }

    /**
     * String.format without a locale uses the default locale, so a coefficient of 1.234 shows as
     * "1.23" or "1,23" depending on device settings.
     */
    public void updateValues() {
        value0Label.setText(String.format("%.2f", activity.app.service.deviceListener.calibrationManager.coeffA));
        value1Label.setText(String.format("%.2f", activity.app.service.deviceListener.calibrationManager.coeffB));
        value2Label.setText(String.format("%.2f", activity.app.service.deviceListener.calibrationManager.coeffC));
        value3Label.setText(String.format("%.2f", activity.app.service.deviceListener.calibrationManager.coeffD));
        // The flags value is printed as a plain integer, not formatted.
        value4Label.setText(String.valueOf(activity.app.service.deviceListener.calibrationManager.calibFlags));
    }
}
