/*
 * Runs calibration command -13, and can export the sensor configuration text held in the
 * calibration manager's info field. Finish cancels the listener's reset timeout, done schedules
 * it, and each state change is reported as app event 83. buildConfigEmailIntent writes the info
 * text to a timestamped .txt file in the documents "Calibration" folder. It then wraps that file
 * in a FileProvider URI inside an ACTION_SEND intent. Both the file name and the export need the
 * sensor name stored in settings under "curr_sensor_calib_bt_name".
 */
package com.dev.biorower.app.calibration;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.app.AppUtils;
import com.dev.biorower.app.calibration.session.BaseSession;
import com.dev.biorower.util.ParseUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

/**
 * Calibration step for the sensor configuration (command code -13).
 * Can write the received configuration to a text file and build an
 * intent to share it by e-mail.
 */
public class ConfigExporter extends BaseSession {
    public ConfigExporter(BiorowerApp _app) {
        super(_app);
    }

    @Override
    public void reset() {
        // Clearing info here means a later export cannot pick up configuration text from an
        // earlier session; the check skips this when the service is not set.
        super.reset();
        if (app.service != null) {
            app.service.deviceListener.calibrationManager.info = "";
        }
    }

    @Override
    public byte getCode() {
        // As an unsigned byte, -13 is 243 (0xF3).
        return -13;
    }

    @Override
    public void onFinish() {
        app.service.deviceListener.cancelResetTimeout();
    }

    @Override
    public void onDone() {
        app.service.deviceListener.scheduleResetTimeout();
    }

    @Override
    public void onStateChanged() {
        app.dispatchEvent(new int[]{83});
    }

    /**
     * Builds the same name pattern as buildConfigEmailIntent, for example "config_" plus the
     * sanitized lowercase sensor name plus "_yyyyMMdd_HHmmss.txt", but writes nothing. The time is
     * read on each call, so the name matches a written file only when both calls fall in the same
     * second.
     */
    public String buildConfigFileName() {
        String sensorName = app.service.settings.getString2("curr_sensor_calib_bt_name", "");

        if (!TextUtils.isEmpty(sensorName)) {
            return "config_" +
                    ParseUtils.sanitizeFileName(sensorName.toLowerCase()) +
                    "_" + ParseUtils.formatDate(System.currentTimeMillis(), "yyyyMMdd_HHmmss") + ".txt";
        }

        // An empty sensor name gives an empty string rather than a name with no sensor part.
        return "";
    }

    /**
     * Writes the configuration received from the sensor to a text file and
     * builds an intent to send it by e-mail. Returns null on failure.
     */
    public Intent buildConfigEmailIntent() {
        String sensorName = app.service.settings.getString2("curr_sensor_calib_bt_name", "");
        String configTxt = app.service.deviceListener.calibrationManager.info;
        OutputStreamWriter outWriter = null;
        Intent intent = null;

        // With no sensor name or no configuration text, nothing is written and the method returns
        // null.
        if (!TextUtils.isEmpty(sensorName) && !TextUtils.isEmpty(configTxt)) {
            try {
                final String path = AppUtils.AppPaths.documentsPath() + File.separator + "Calibration";
                File directory = new File(path);
                // Only a newly created directory is passed to ParseUtils.scanMediaFile.
                if (!directory.exists()) {
                    directory.mkdirs();
                    ParseUtils.scanMediaFile(app, directory);
                }

                long calibTime = System.currentTimeMillis();
                String fileName = "config_" + ParseUtils.sanitizeFileName(sensorName.toLowerCase()) +
                        "_" + ParseUtils.formatDate(calibTime, "yyyyMMdd_HHmmss") + ".txt";

                File configFile = new File(path, fileName);

                // Without an explicit charset, OutputStreamWriter encodes with the platform
                // default charset.
                outWriter = new OutputStreamWriter(new FileOutputStream(configFile));
                outWriter.write(configTxt);
                // The file is closed before the URI is built, so its contents are flushed before
                // another app reads it. Setting the writer to null stops the finally block from
                // closing it twice; if this close throws, the finally block tries again.
                try {
                    outWriter.close();
                    outWriter = null;
                } catch (Exception ex) {
                }

                // The authority is the package name plus ".provider" and must match a declared
                // FileProvider. If the file is outside that provider's paths, getUriForFile
                // throws, and the catch leaves intent null.
                Uri pdfUri = FileProvider.getUriForFile(app, app.getApplicationContext().getPackageName() + ".provider", configFile);

                intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                // Without this flag, the receiving app could not open the attached content URI.
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"calibration.reports@mail.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, "Config " + sensorName);
                if (pdfUri != null)
                    intent.putExtra(Intent.EXTRA_STREAM, pdfUri);
                intent.setType("text/plain");
                // The configuration text also goes into the message body, so the body carries the
                // data even if the attachment is dropped.
                intent.putExtra(Intent.EXTRA_TEXT, configTxt);

            } catch (Exception e) {
                // An exception here is only logged; if it happens before the intent is created,
                // the caller gets null.
                e.printStackTrace();
            } finally {
                if (outWriter != null) {
                    try {
                        outWriter.close();
                    } catch (Exception ex) {
                    }
                }
            }
        }

        return intent;
    }
}
