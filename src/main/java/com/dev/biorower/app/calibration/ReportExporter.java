/*
 * Runs report command 32 and exports its result. exportSensorReport and exportReport store the
 * sensor name and call begin, but only from state 1. The useFirst and useSecond flags set by begin
 * then decide the report type. When useFirst is set or useSecond is not, the file name, file text
 * and mail subject describe a sensor report made of leftReport alone. Otherwise they describe a
 * device report that nests the left and right texts. Finish and done cancel or schedule the report
 * timeout, and state changes go out as app event 82.
 */
package com.dev.biorower.app.calibration;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.app.AppUtils;
import com.dev.biorower.app.calibration.session.AlternateSession;
import com.dev.biorower.util.ParseUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Calibration report step (command code 32). Holds the report text of the
 * left and right sensor and can write it to a text file and build an
 * intent to share it by e-mail. With only the second flag set the report
 * combines both sensors (device report); otherwise it is a sensor report.
 */
public class ReportExporter extends AlternateSession {
    /**
     * Reset to empty by reset; buildReportText reads them.
     */
    public String leftReport;
    public String rightReport;
    /**
     * reset does not clear this, so the name from the last export call stays in place.
     */
    public String sensorName;

    public ReportExporter(BiorowerApp _app) {
        super(_app);
        sensorName = "";
    }

    /**
     * begin(true, false) sets useFirst, so this always produces a sensor report.
     */
    public void exportSensorReport(String _name) {
        if (state == 1) {
            sensorName = _name;
            begin(true, false);
        }
    }

    /**
     * With second true this is a device report; with second false, useSecond is false too, so it
     * still yields a sensor report.
     */
    public void exportReport(String _name, boolean second) {
        if (state == 1) {
            sensorName = _name;
            begin(false, second);
        }
    }

    @Override
    public void reset() {
        super.reset();
        leftReport = "";
        rightReport = "";
    }

    @Override
    public byte getCode() {
        return 32;
    }

    @Override
    public void onFinish() {
        app.service.deviceListener.cancelReportTimeout();
    }

    @Override
    public void onDone() {
        app.service.deviceListener.scheduleReportTimeout();
    }

    @Override
    public void onStateChanged() {
        app.dispatchEvent(new int[]{82});
    }

    public String buildReportFileName() {
        // The cases are: first set gives the "sensor_report_" prefix, only second set gives
        // "device_report_", and neither set gives "sensor_report_".
        final boolean doLeft = useFirst || !useSecond;

        if (!TextUtils.isEmpty(sensorName)) {
            return (doLeft ? "sensor_report_" : "device_report_") + ParseUtils.sanitizeFileName(sensorName.toLowerCase()) +
                    "_" + ParseUtils.formatDate(System.currentTimeMillis(), "yyyyMMdd_HHmmss") + ".txt";
        }

        // Without a sensor name there is no file name to build.
        return "";
    }

    /**
     * Returns the left report alone, or both reports nested in one JSON-like object.
     */
    public String buildReportText() {
        StringBuilder strBuff = new StringBuilder();

        final boolean singleTxt = useFirst || !useSecond;
        if (singleTxt) {
            strBuff.append(leftReport);
        } else {
            strBuff.append("{\n\t\"Sensor left\":\n\t");
            // Every line break gets two tabs, and then a closing brace at the start of a line is
            // pulled back to one tab. For example "{\n\"a\": 1\n}" becomes "{\n\t\t\"a\": 1\n\t}",
            // so each report is indented under its key.
            strBuff.append(leftReport.replace("\n", "\n\t\t").replace("\n\t\t}", "\n\t}"));

            strBuff.append(",\n\t\"Sensor right\":\n\t");
            strBuff.append(rightReport.replace("\n", "\n\t\t").replace("\n\t\t}", "\n\t}"));

            // The result is one object with the keys "Sensor left" and "Sensor right", each
            // holding a re-indented report.
            strBuff.append("\n" + "}");
        }

        return strBuff.toString();
    }

    /**
     * Writes the report to a text file and builds an intent to send it
     * by e-mail. Returns null on failure.
     */
    public Intent buildReportEmailIntent() {
        // This uses the same test as buildReportText and buildReportFileName, so the text, file
        // prefix and subject always agree.
        final boolean singleTxt = useFirst || !useSecond;
        String sensorName2, date;
        String reportTxt = buildReportText();
        OutputStreamWriter outWriter = null;
        Intent intent = null;

        // In combined mode the wrapper text is never empty. There, only a missing sensor name
        // stops the export; in single mode an empty leftReport stops it too.
        if (!TextUtils.isEmpty(sensorName) && !TextUtils.isEmpty(reportTxt)) {
            try {
                final String path = AppUtils.AppPaths.documentsPath() + File.separator + "Calibration";
                File directory = new File(path);
                if (!directory.exists()) {
                    directory.mkdirs();
                    ParseUtils.scanMediaFile(app, directory);
                }

                // This value is used only for the "S/N" line of the mail body, not for the file
                // name.
                sensorName2 = singleTxt ? AppUtils.DeviceNames.shortSerial(sensorName) :
                        AppUtils.DeviceNames.serialPart(sensorName);

                // A single timestamp feeds both the file name and the body's date line, so they
                // agree.
                long calibTime = System.currentTimeMillis();

                String fileName = (singleTxt ? "sensor_report_" : "device_report_") +
                        ParseUtils.sanitizeFileName(sensorName.toLowerCase()) +
                        "_" + ParseUtils.formatDate(calibTime, "yyyyMMdd_HHmmss") + ".txt";

                File reportFile = new File(path, fileName);

                // The text is encoded with the platform default charset.
                outWriter = new OutputStreamWriter(new FileOutputStream(reportFile));
                outWriter.write(reportTxt);
                // Closing early flushes the file before it is shared, and nulling the writer stops
                // a second close in finally.
                try {
                    outWriter.close();
                    outWriter = null;
                } catch (Exception ex) {
                }

                // An invalid provider path throws here, before the intent exists, so the method
                // returns null.
                Uri pdfUri = FileProvider.getUriForFile(app, app.getApplicationContext().getPackageName() + ".provider", reportFile);

                GregorianCalendar calib = new GregorianCalendar();
                calib.setTimeInMillis(calibTime);

                // The pattern gives a short month name, the day and year, a line break, and then
                // 24-hour hours and minutes, all in the default locale.
                SimpleDateFormat sdf = new SimpleDateFormat("MMM dd. yyyy.\nHH:mm");
                sdf.setTimeZone(TimeZone.getDefault());
                date = sdf.format(calib.getTime());

                String subject = (singleTxt ? "Sensor Report " : "Device Report ") + sensorName;

                StringBuilder strBuff = new StringBuilder();
                // Unlike the attached file, the body starts with an "S/N" block and a "Date"
                // block, each followed by a blank line, before the report text.
                strBuff.append("S/N\n" + sensorName2 + "\n\n");
                strBuff.append("Date\n" + date + "\n\n");
                strBuff.append(reportTxt);
                strBuff.append("\n\n");

                intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"calibration.reports@mail.example"});
                intent.putExtra(Intent.EXTRA_SUBJECT, subject);
                if (pdfUri != null)
                    intent.putExtra(Intent.EXTRA_STREAM, pdfUri);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, strBuff.toString());

            } catch (Exception e) {
                // An exception is logged and the intent stays null if it has not been created yet.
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
