/*
 * Holds the state of a force calibration and of a battery-level history, and turns that state into
 * a text file and into share intents. Calibration points start as eleven fixed forces with no
 * signal, and coefficients, when present, are printed with the letters A, B, C and so on. The
 * limit setters keep lowerLimit not above upperLimit and recompute midIndex after each change.
 * saveCalibrationFile, buildCalibrationIntent and buildReportIntent read the calibration sensor
 * name from settings and the device listener's active link. On an exception they return false or
 * null rather than throwing.
 */
package com.dev.biorower.app;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.app.workout.SampleWindow;
import com.dev.biorower.connection.FramedConnection;
import com.dev.biorower.util.IntBitSet;
import com.dev.biorower.util.ParseUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class CalibrationManager extends BaseController {

    /**
     * Milliseconds value that getDateString formats for the battery report; it is 0 after a reset.
     */
    public long timestamp;
    public boolean enabled;
    /**
     * Battery history with one percentage per entry: getDuration counts its leading positive
     * entries and getLastLevel shows the final one.
     */
    public byte[] batteryLevels;

    public float currentMa;

    /**
     * Per-entry currents, listed in the battery report only when the calibration address name is
     * valid.
     */
    public int[] currents;
    /**
     * Minutes between battery entries, 15 after a reset; getDuration multiplies the entry count by
     * it.
     */
    public int intervalMinutes;
    public int startLevel;

    public SampleWindow data = new SampleWindow();
    public float sumX, sumY, sumXY, sumX2;
    public int sampleTotal;

    /**
     * Both are -1 while unset, and midIndex is only computed while both are set.
     */
    public int lowerLimit, upperLimit;

    public ArrayList<CalibPoint> calibrationPoints = new ArrayList<>();
    /**
     * Coefficients run from the lowest order up, the order evaluatePolynomial reads them in. An
     * empty list leaves out the coefficient block, and in buildCalibrationIntent it also leaves
     * out the image.
     */
    public ArrayList<Double> coefficients = new ArrayList<>();
    public String label;
    public boolean finished;

    public int midIndex;

    public int scanStart, scanEnd, scanCount, scanIndex;

    // Replies of the calibration sensor (activeLink), stored by DeviceController.onFrame:
    // configuration text (-12), the last raw sample (21), stored coefficients and flags (-16),
    // and the pending acknowledgement of a calibration upload (35). The battery history (22) and
    // the consumption current (-17) go to the fields above.
    public String info = "";
    public boolean infoReceived;
    public short rawX, rawY, rawZ, rawW;
    public float coeffA, coeffB, coeffC, coeffD;
    public int calibFlags;
    public boolean awaitingAck;

    public CalibrationManager(BiorowerApp app) {
        super(app);
        resetState();
    }

    @Override
    public void onEvent(IntBitSet events, Object arg) {
    }

    /**
     * A negative value unsets the lower limit. Otherwise, when the upper limit is set and below
     * the new value, the two are swapped. Example: with upper 5, setLowerLimit(9) leaves lower 5
     * and upper 9.
     */
    public void setLowerLimit(int value) {
        if (value >= 0) {
            lowerLimit = value;
            if (upperLimit >= 0 && lowerLimit > upperLimit) {
                int swap = lowerLimit;
                lowerLimit = upperLimit;
                upperLimit = swap;
            }
        } else
            lowerLimit = -1;

        updateMidIndex();
    }

    public void setUpperLimit(int value) {
        if (value >= 0) {
            upperLimit = value;
            // No check on the upper limit being set is needed: value is not negative here, and an
            // unset lower limit of -1 can never exceed it.
            if (lowerLimit > upperLimit) {
                int swap = lowerLimit;
                lowerLimit = upperLimit;
                upperLimit = swap;
            }
        } else
            upperLimit = -1;

        updateMidIndex();
    }

    public void reset() {
        resetState();
    }

    /**
     * Arrays are set to empty rather than null, so getDuration, getLastLevel and buildReportIntent
     * can read their lengths right after a reset.
     */
    public void resetState() {
        resetCalibrationPoints();
        coefficients.clear();

        scanCount = 0;
        scanEnd = scanStart = scanIndex = 0;

        data.reset();
        resetLimits();
        sumX = sumY = sumXY = sumX2 = 0;
        sampleTotal = 0;
        finished = false;

        intervalMinutes = 15;
        startLevel = 0;
        batteryLevels = new byte[0];
        currents = new int[0];
        timestamp = 0;
        currentMa = 0;
    }

    public void resetLimits() {
        midIndex = upperLimit = lowerLimit = -1;
    }

    public static int toPercent(int value) {
        // Example: 512 gives 512 / 1023 = 0.5005, times 100 is 50.05, rounded to 50; 1023 gives
        // 100 and 0 gives 0.
        float ratio = (float) value / 1023f;
        return Math.round(ratio * 100);
    }

    public boolean saveCalibrationFile() {
        boolean written = false;
        try {
            String serialNumber = app.service.settings.getString2("curr_sensor_calib_bt_name", "");
            // Nothing is written without a stored calibration sensor name. Any exception below
            // leaves written false.
            if (!TextUtils.isEmpty(serialNumber)) {


                String path = AppUtils.AppPaths.documentsPath() + File.separator + "Calibration";
                File dooDir = new File(path);
                if (!dooDir.exists()) {
                    dooDir.mkdirs();
                    ParseUtils.scanMediaFile(app, dooDir);
                }

                long time = System.currentTimeMillis();
                // The name carries the sensor name and the local time to the second, so two saves
                // within the same second produce the same file name.
                String fileName = "Calibration_" + serialNumber + "_" +
                        ParseUtils.formatDate(time, "yyyyMMdd_HHmmss") + ".txt";



                StringBuilder builder = new StringBuilder();
                builder.append(serialNumber);
                builder.append("\n\n");
                builder.append(ParseUtils.formatDate(time, "MMMM d, yyyy HH:mm:ss"));

                FramedConnection connection = app.service.deviceListener.activeLink;
                if (connection != null)
                    builder.append(String.format("\n\nBattery level = %d", connection.rangeMin));
                else
                    builder.append("\n\nBattery level = -");


                builder.append(String.format("\n\nInboard = %.2f", app.service.settings.getDouble("calib_inboard", 1.0)));

                builder.append("\n\n\n");
                builder.append("Calibration points:\n");
                builder.append("Force[N]\tSignal");
                for (CalibPoint point : calibrationPoints) {
                    builder.append(String.format("\n%.1f\t\t", point.value));
                    // A signal of -1 means none was recorded for that force, and it prints as a
                    // dash.
                    if (point.intValue != -1)
                        builder.append(String.format("%d", point.intValue));
                    else
                        builder.append("-");
                }

                if (coefficients.size() > 0) {
                    builder.append("\n\n\n");
                    builder.append("Coefficients:");
                    for (int index = 0; index < coefficients.size(); index++)
                        builder.append(String.format("\n%c = %.5f", (char) ('A' + index), coefficients.get(index)));

                }

                File calibFile = new File(path, fileName);
                ParseUtils.writeFileBytes(app, calibFile, builder.toString().getBytes(AppUtils.AppPaths.utf8));
                ParseUtils.scanMediaFile(app, calibFile);

                written = true;
            }

        } catch (Exception e) {

        }
        return written;
    }

    // Evaluates the polynomial (coefficients from lowest order up) at intValue;
    // negative results give 0, a positive divisor scales the result.
    public static double evaluatePolynomial(int intValue, ArrayList<Double> coefficients, double divisor) {
        // temp holds x raised to the current index. Example: coefficients [1, 2, 0.5] at intValue
        // 2 give 1×1 + 2×2 + 0.5×4 = 9; with divisor 2 the result is 4.5, and with divisor 0 it
        // stays 9. A negative total is clamped before any division.
        double x = intValue;
        double total = 0;
        double temp = 1;

        for (int index = 0, count = coefficients.size(); index < count; index++) {
            double a = coefficients.get(index);
            total += a * temp;
            temp *= x;
        }

        if (total < 0)
            return 0;

        return divisor > 0 ? total / divisor : total;
    }

    public void updateMidIndex() {
        // Rounds the midpoint half up: limits 3 and 8 give 5.5, which rounds to 6. Either limit at
        // -1 gives -1.
        midIndex = (upperLimit >= 0 && lowerLimit >= 0) ? (int) Math.round((double) (upperLimit + lowerLimit) / 2) : -1;
    }

    public String getDateString() {
        GregorianCalendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(timestamp);
        // Uses the default time zone and locale, and the pattern puts the date and the time on
        // separate lines.
        SimpleDateFormat format = new SimpleDateFormat("MMM dd. yyyy.\nHH:mm");
        format.setTimeZone(TimeZone.getDefault());
        return format.format(calendar.getTime());
    }

    public String getDuration() {
        int total = 0;
        // Counts only the leading run of positive levels, so the first zero or negative entry ends
        // the count.
        for (int index = 0; index < batteryLevels.length; index++) {
            if (batteryLevels[index] > 0)
                total++;
            else
                break;
        }

        // n entries count as n-1 intervals: 5 entries at 15 minutes give 60 minutes, shown as
        // 1:00. With no leading positive entry the count is -1, so 15-minute steps give -15 and
        // the text reads 0:-15.
        total = (total - 1) * intervalMinutes;

        return String.format("%d:%02d", total / 60, total % 60);
    }

    public String getInterval() {
        return String.format("%dmin", intervalMinutes);
    }

    public String getLastLevel() {
        // Shows a dash when the history is empty.
        return batteryLevels.length > 0 ? String.valueOf(batteryLevels[batteryLevels.length - 1]) + "%" : " - ";
    }

    public String getSerialNumber() {
        String btName = getBtName();
        return !TextUtils.isEmpty(btName) ? AppUtils.DeviceNames.serialPart(btName) : " - ";
    }

    public String getBtName() {
        return app.service.settings.getString2("curr_sensor_calib_bt_name", "");
    }

    public String getCurrentText() {
        return String.format("%.3fmA", currentMa);
    }

    public Intent buildCalibrationIntent(Bitmap bitmap, boolean justCalibrated) {
        Uri calibImageUri = null;
        FileOutputStream fileOutputStream = null;
        File file = null;
        // The image is written and attached only when coefficients exist; otherwise the intent
        // carries text only.
        boolean hasSignal = coefficients.size() > 0;

        try {
            if (hasSignal) {
                String path = AppUtils.AppPaths.documentsPath() +
                        File.separator + "Calibration";
                File dooDir = new File(path);
                if (!dooDir.exists()) {
                    dooDir.mkdirs();
                    ParseUtils.scanMediaFile(app, dooDir);
                }
                // The same temp0.png is opened for writing on each call, so it replaces the
                // previous image.
                file = new File(path, "temp0.png");
                fileOutputStream = new java.io.FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                // a failed close is ignored; the stream is closed again in finally
                try {
                    fileOutputStream.close();
                    fileOutputStream = null;
                } catch (Exception e) {

                }

                calibImageUri = FileProvider.getUriForFile(app,
                        app.getApplicationContext().getPackageName() + ".provider",
                        file);
            }


            String btName = app.service.settings.getString2("curr_sensor_calib_bt_name", "");
            String serialNumber;
            if (!TextUtils.isEmpty(btName))
                serialNumber = AppUtils.DeviceNames.serialPart(btName);
            else
                serialNumber = " - ";

            GregorianCalendar calendar = new GregorianCalendar();
            calendar.setTimeInMillis(System.currentTimeMillis());
            SimpleDateFormat format = new SimpleDateFormat("MMM dd. yyyy.\nHH:mm");
            format.setTimeZone(TimeZone.getDefault());
            String dateString = format.format(calendar.getTime());
            // The subject picks calibration or recalibration wording from justCalibrated and adds
            // the full Bluetooth name, while the body shows only its serial part.
            String subjectText = justCalibrated ? "Calibration Report " : "Recalibration Report ";
            subjectText += btName;

            StringBuilder builder = new StringBuilder();
            // The body is built as HTML with line-break tags, and Html.fromHtml turns it into
            // styled text before it goes into EXTRA_TEXT.
            builder.append("S/N<br />");
            builder.append(serialNumber);
            builder.append("<br /><br />Date<br />");
            builder.append(dateString);


            FramedConnection connection = app.service.deviceListener.activeLink;

            if (connection != null) {
                builder.append("<br /><br />Firmware Version<br />");
                builder.append(connection.protocolVersion);


                builder.append("<br /><br />Battery Level<br />");
                builder.append(connection.rangeMin);
            } else {

                builder.append("<br /><br />Firmware Version<br />-");
                builder.append("<br /><br />Battery Level<br />-");
            }

            builder.append("<br /><br />Inboard<br />");
            builder.append(String.format("%.2f", app.service.settings.getDouble("calib_inboard", 1.0)));


            builder.append("<br /><br />");
            builder.append("Calibration Points<br />");
            builder.append("Force[N] Signal");
            for (CalibPoint point : calibrationPoints) {
                builder.append(String.format("<br />%.1f ", point.value));

                if (point.intValue != -1)
                    builder.append(String.format("%d", point.intValue));
                else
                    builder.append("-");
            }

            if (hasSignal) {

                builder.append("<br /><br />");
                builder.append("Coefficients");

                for (int index = 0; index < coefficients.size(); index++) {
                    builder.append(String.format("<br />%c = %.5f",
                            (char) ('A' + index),
                            coefficients.get(index)));
                }
            }


            builder.append("<br /><br />");

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setAction(Intent.ACTION_SEND);
            // Read permission lets the receiving app open the attached content URI.
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            emailIntent.putExtra(Intent.EXTRA_EMAIL,
                    new String[]{"reports@mail.example"});

            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subjectText);
            if (calibImageUri != null)
                emailIntent.putExtra(Intent.EXTRA_STREAM, calibImageUri);

            emailIntent.setType("text/html");
            emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(builder.toString()));

            return emailIntent;
        } catch (Exception e) {
            // Any exception here, including one from FileProvider or the image write, is printed
            // and turns the result into null.
            e.printStackTrace();

        } finally {

            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Exception e) {

                }
            }
        }

        return null;
    }

    /**
     * Unlike buildCalibrationIntent, this always writes and attaches the image, and its body
     * reports the battery history rather than calibration points.
     */
    public Intent buildReportIntent(Bitmap bitmap) {
        Uri calibImageUri = null;
        java.io.FileOutputStream fileOutputStream = null;
        File file = null;

        try {
            String path = AppUtils.AppPaths.documentsPath() +
                    File.separator + "Calibration";
            File dooDir = new File(path);
            if (!dooDir.exists()) {
                dooDir.mkdirs();
                ParseUtils.scanMediaFile(app, dooDir);
            }

            file = new File(path, "temp0.png");
            fileOutputStream = new java.io.FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
            // a failed close is ignored; the stream is closed again in finally
            try {
                fileOutputStream.close();
                fileOutputStream = null;
            } catch (Exception e) {

            }

            calibImageUri = FileProvider.getUriForFile(app,
                    app.getApplicationContext().getPackageName() + ".provider",
                    file);


            String subjectText = "Battery Level Report " + getBtName();

            StringBuilder builder = new StringBuilder();
            builder.append("S/N<br />");
            builder.append(getSerialNumber());
            builder.append("<br /><br />Date<br />");
            builder.append(getDateString());


            FramedConnection connection = app.service.deviceListener.activeLink;
            // hasCurrent controls both the consumption current line and the list of currents
            // further down.
            boolean hasCurrent = app.service.deviceListener.isCalibAddressNameValid();
            if (connection != null) {
                builder.append("<br /><br />Firmware Version<br />");
                builder.append(connection.protocolVersion);
            } else {

                builder.append("<br /><br />Firmware Version<br />-");
            }

            // The capacity block appears only when the calibration sensor name is valid. The
            // link's offsetX, offsetY and sequence are printed as minimum voltage, maximum voltage
            // and threshold.
            if(app.service.deviceListener.isCalibSensorNameValid()) {
                if (connection != null) {
                    builder.append("<br /><br />Capacity parameters");
                    builder.append(String.format("<br />%.2fV Min voltage", connection.offsetX));
                    builder.append(String.format("<br />%.2fV Max voltage", connection.offsetY));
                    builder.append(String.format("<br />%d%% Threshold", connection.sequence));
                } else
                    builder.append("<br /><br />Capacity parameters<br />-");
            }

            builder.append("<br /><br />Duration<br />");
            builder.append(getDuration());

            builder.append("<br /><br />Last<br />");
            builder.append(getLastLevel());

            builder.append("<br /><br />Interval<br />");
            builder.append(getInterval());

            if(hasCurrent){
                builder.append("<br /><br />Consumption Current<br />");
                builder.append(getCurrentText());
            }


            if (batteryLevels.length > 0) {
                builder.append("<br /><br />Battery Levels[%]<br />");
                for (int index = 0; index < batteryLevels.length; index++) {
                    builder.append(String.format("%d ", batteryLevels[index]));
                    // A line break follows every 48th level, so 100 levels take lines of 48, 48
                    // and 4 values.
                    if ((index + 1) % 48 == 0)
                        builder.append("<br />");
                }
            }

            if (hasCurrent && currents.length > 0) {
                builder.append("<br /><br />Consumption Currents[mA]<br />");
                for (int index = 0; index < currents.length; index++) {
                    builder.append(String.format("%d ", currents[index]));
                    // Currents break after every 24th value in the same way.
                    if ((index + 1) % 24 == 0)
                        builder.append("<br />");
                }
            }

            builder.append("<br /><br />");

            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setAction(Intent.ACTION_SEND);
            emailIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            emailIntent.putExtra(Intent.EXTRA_EMAIL,
                    new String[]{"reports@mail.example"});

            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subjectText);
            emailIntent.putExtra(Intent.EXTRA_STREAM, calibImageUri);

            emailIntent.setType("text/html");
            emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(builder.toString()));

            return emailIntent;
        } catch (Exception e) {
            e.printStackTrace();

        } finally {

            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (Exception e) {

                }
            }
        }

        return null;
    }

    public void resetCalibrationPoints() {
        // Eleven forces in steps of 98.1 from 98.1 to 1079.1, each with signal -1. Clearing first
        // keeps repeated resets from adding duplicates.
        calibrationPoints.clear();
        calibrationPoints.add(new CalibPoint(98.1, -1));
        calibrationPoints.add(new CalibPoint(196.2, -1));
        calibrationPoints.add(new CalibPoint(294.3, -1));
        calibrationPoints.add(new CalibPoint(392.4, -1));
        calibrationPoints.add(new CalibPoint(490.5, -1));
        calibrationPoints.add(new CalibPoint(588.6, -1));
        calibrationPoints.add(new CalibPoint(686.7, -1));
        calibrationPoints.add(new CalibPoint(784.8, -1));
        calibrationPoints.add(new CalibPoint(882.9, -1));
        calibrationPoints.add(new CalibPoint(981.0, -1));
        calibrationPoints.add(new CalibPoint(1079.1, -1));
    }
}
