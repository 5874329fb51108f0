/*
 * Static helpers and process-wide settings for the rowing app. DeviceNames parses and builds the
 * "BiorowerSC…" Bluetooth name strings, which carry serial digits, an optional letter and a
 * two-digit 01/02 suffix. DeviceModeConfig turns a mode index into the matching workout objects,
 * preference keys and string resources, and the other nested classes hold cached fonts, storage
 * paths, date formats, screen-size flags and mutable defaults. Most of the state is public and
 * static, so assigning a flag or DeviceModeConfig.modeIndex changes the answer of every method
 * that reads it. The name checks are full-string regular expressions, and the fixed character
 * offsets used elsewhere hold only for strings that pass one of them.
 */
package com.dev.biorower.app;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Environment;
import android.text.TextUtils;

import com.dev.biorower.R;
import com.dev.biorower.app.workout.DualWorkoutCalculator;
import com.dev.biorower.app.workout.ExtendedSummary;
import com.dev.biorower.app.workout.MonoSampleBuffer;
import com.dev.biorower.app.workout.PulseTracker;
import com.dev.biorower.app.workout.SampleBuffer;
import com.dev.biorower.app.workout.ScaledSeries;
import com.dev.biorower.app.workout.Session;
import com.dev.biorower.app.workout.StereoSampleBuffer;
import com.dev.biorower.app.workout.TrackPointFactory;
import com.dev.biorower.app.workout.WindowedPulseTracker;
import com.dev.biorower.app.workout.WorkoutCalculator;
import com.dev.biorower.app.workout.WorkoutStats;
import com.dev.biorower.connection.ProtocolCommand;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.UUID;

public class AppUtils {
    public static boolean isDemo = false;
    public static boolean isLogging = false;
    public static boolean isSimulated = false;
    public static boolean isVerbose = false;

    /**
     * UTC as a fixed zero-offset zone; DateFormats.setUtc applies it to dateFormatUtc.
     */
    public static TimeZone utcZone = new SimpleTimeZone(0, "");

    /**
     * An 18-character name that matches isNewFormat is read as the 8 digits after "BiorowerSC". It
     * gives 2 for 10000801, 10000802 or anything above 10004002, and 1 otherwise, so
     * "BiorowerSC10004101" is 2 and "BiorowerSC10004001" is 1. A 19-character name that matches
     * isAlnumFormat gives 4 when its 11th character is 'I' and 3 for any other letter or digit.
     * Every other input, null and empty included, gives 2.
     */
    public static int getDeviceType(String seriesString) {
        int type;
        if (DeviceNames.isNewFormat(seriesString)) {
            // The 8 digits always fit in an int, so the cast from long loses nothing.
            int value = (int) Long.parseLong(seriesString.substring(10));
            type = (value == 10000801 ||
                    value == 10000802 ||
                    value > 10004002) ? 2 : 1;
        } else if (DeviceNames.isAlnumFormat(seriesString)) {
            char prefix = seriesString.charAt(10);
            type = (prefix == 'I') ? 4 : 3;
        } else {
            type = 2;
        }
        return type;
    }

    public static boolean isMetric = false;
    public static boolean isEnabledByDefault = true;

    /**
     * True only for names in the 19-character layout whose extra character is 'I'.
     */
    public static boolean isTypeFour(String serialString) {
        return getDeviceType(serialString) == 4;
    }

    public static boolean isDebugOnly = false;
    public static PackageInfo packageInfo;









    /**
     * Name strings come in two layouts: "BiorowerSC" + 6 digits + suffix (18 characters), and
     * "BiorowerSC" + one letter or digit + 6 digits + suffix (19 characters). The helpers that
     * slice by offset use 10/16 when isNewFormat holds and assume the 19-character layout (11/17)
     * otherwise.
     */
    public static class DeviceNames {
        // Byte 2 of the first record of type 22, or -1 if there is none or it is too short
        public static int findVersionByte(List<DataRecord> records) {
            for (DataRecord record : records) {
                if (record.type != 22) {
                    continue;
                }
                byte[] data = record.payload;
                if (data.length >= 6) {
                    // Masked to 0..255, so a negative signed byte comes back as its unsigned
                    // value.
                    return data[2] & 0xff;
                }
                // Only the first type-22 record is examined; if it has fewer than 6 bytes the
                // search ends with -1, even when later records of that type exist.
                break;
            }
            return -1;
        }

        /**
         * Versions 2 and below give the digits-only layout, version 4 inserts 'I', and every other
         * version inserts 'K', so serial 12345601 with version 4 gives "BiorowerSCI12345601". The
         * serial is printed without padding, so leading zeros are not restored.
         */
        public static String formatName(int serial, int deviceVersion) {
            return deviceVersion <= 2
                    ? String.format("BiorowerSC%d", (serial))
                    : deviceVersion == 4
                    ? String.format("BiorowerSC%c%d", ('I'), (serial))
                    : String.format("BiorowerSC%c%d", ('K'), (serial));
        }

        /**
         * Follows the same version rules as formatName, with "Dfu" put in front.
         */
        public static String formatDfuName(int serial, int deviceVersion) {
            return deviceVersion <= 2
                    ? String.format("DfuBiorowerSC%d", (serial))
                    : deviceVersion == 4
                    ? String.format("DfuBiorowerSC%c%d", ('I'), (serial))
                    : String.format("DfuBiorowerSC%c%d", ('K'), (serial));
        }

        /**
         * Falls back to the hardware address when the device reports a null or empty name; a null
         * device gives an empty string.
         */
        public static String deviceName(BluetoothDevice device) {
            if (device == null) return "";
            String nameFromDevice = device.getName();
            return TextUtils.isEmpty(nameFromDevice)
                    ? device.getAddress()
                    : nameFromDevice;
        }

        /**
         * Flips the two-character suffix between "01" and "02", turning anything other than "01"
         * into "01", and keeps the rest, so "BiorowerSC12345601" becomes "BiorowerSC12345602". A
         * string that fails isNewFormat is sliced as the 19-character layout, so it must have at
         * least 19 characters.
         */
        public static String toggleVersionSuffix(String serialString) {
            String updatedSuffix = isNewFormat(serialString)
                    ? serialString.substring(16, 18).equals("01")
                    ? "02"
                    : "01"
                    : serialString.substring(17, 19).equals("01")
                    ? "02"
                    : "01";
            return isNewFormat(serialString)
                    ? serialString.substring(0, 16) + updatedSuffix
                    : serialString.substring(0, 17) + updatedSuffix;
        }

        /**
         * Strips "BiorowerSC", and the extra character in the 19-character layout, leaving the
         * serial digits and suffix; "BiorowerSCK12345602" gives "12345602".
         */
        public static String serialPart(String serialString) {
            int prefixLength = isNewFormat(serialString) ? 10 : 11;
            return serialString.substring(prefixLength);
        }

        /**
         * Expands a 16-bit Bluetooth assigned number into the standard Bluetooth base UUID. Only
         * the low 16 bits are used, so 0x1180D and 0x180D both give
         * "0000180D-0000-1000-8000-00805F9B34FB".
         */
        public static UUID uuidFromStandard(int code) {
            return UUID.fromString(String.format("0000%04X-0000-1000-8000-00805F9B34FB", (code & 0x0000FFFF)));
        }

        /**
         * Works the same way with a different fixed 128-bit base: the low 16 bits fill the four
         * hex digits after "6ee6".
         */
        public static UUID uuidFromShort(int code) {
            return UUID.fromString(String.format("6ee6%04X-e05a-460d-920a-054f8248d7a0", (code & 0x0000FFFF)));
        }

        /**
         * Returns only the 6 serial digits between the prefix and the suffix:
         * "BiorowerSCI65432101" gives "654321".
         */
        public static String shortSerial(String serialString) {
            int startIndex = isNewFormat(serialString) ? 10 : 11;
            int endIndex = isNewFormat(serialString) ? 16 : 17;
            return serialString.substring(startIndex, endIndex);
        }

        /**
         * Joins the 6 serial digits with the opposite suffix, the one toggleVersionSuffix would
         * produce, and parses the result as a number, so "BiorowerSC12345601" gives 12345602.
         * Leading zeros vanish in the parse: "BiorowerSC00012301" gives 12302.
         */
        public static int versionCode(String serialString) {
            String serialPart = shortSerial(serialString);
            StringBuilder combined = new StringBuilder().append(serialPart);

            combined.append(
                    isNewFormat(serialString)
                            ? serialString.substring(16, 18).equals("01") ? "02" : "01"
                            : serialString.substring(17, 19).equals("01") ? "02" : "01"
            );

            return (int) Long.parseLong(combined.toString());
        }

        /**
         * Full-string match, so only 18-character digit names ending in "01" pass; every such name
         * also passes isNewFormat.
         */
        public static boolean isOldFormatV1(String serialString) {
            return !TextUtils.isEmpty(serialString) &&
                    serialString.matches("BiorowerSC\\p{Digit}{6}01");
        }

        /**
         * The whole string must be "BiorowerSC", 6 digits and "01" or "02", which is exactly 18
         * characters. The offset helpers use this check to tell the two layouts apart.
         */
        public static boolean isNewFormat(String serialString) {
            return !TextUtils.isEmpty(serialString) &&
                    serialString.matches("BiorowerSC\\p{Digit}{6}0[12]");
        }

        /**
         * Matches the 19-character layout: one letter or digit after "BiorowerSC", then 6 digits
         * and "01" or "02".
         */
        public static boolean isAlnumFormat(String serialString) {
            return !TextUtils.isEmpty(serialString) &&
                    serialString.matches("BiorowerSC\\p{Alnum}{1}\\p{Digit}{6}0[12]");
        }

        /**
         * A narrower isAlnumFormat that accepts only the "01" suffix.
         */
        public static boolean isAlnumFormatV1(String serialString) {
            return !TextUtils.isEmpty(serialString) &&
                    serialString.matches("BiorowerSC\\p{Alnum}{1}\\p{Digit}{6}01");
        }

        /**
         * The scanned name must carry the same 6 serial digits at the offsets of serialString's
         * layout. Its suffix must then be "02" when modelFlag is set and "01" when it is not. The
         * device name is cut at those same offsets, so it must be non-null and at least as long as
         * that layout.
         */
        public static boolean matchesDevice(String serialString, boolean modelFlag, BluetoothDevice device) {
            String serialFragment = AppUtils.DeviceNames.shortSerial(serialString);
            String deviceName = device.getName();
            String scanVersion;

            if (AppUtils.DeviceNames.isNewFormat(serialString)) {
                if (!serialFragment.equals(deviceName.substring(10, 16))) {
                    return false;
                }
                scanVersion = deviceName.substring(16, 18);
            } else {
                if (!serialFragment.equals(deviceName.substring(11, 17))) {
                    return false;
                }
                scanVersion = deviceName.substring(17, 19);
            }

            return modelFlag ? scanVersion.equals("02") : scanVersion.equals("01");
        }
    }

    /**
     * Every factory and lookup here branches on the mode index: 1 and 2 get their own entries,
     * while 0 and every other value fall through to the default case.
     */
    public static class DeviceModeConfig {


        public static boolean isNotSweepOrScull(int modeIndex) {
            return (modeIndex != 1 && modeIndex != 2);
        }

        /**
         * Modes 1 and 2 each get their own calculator and every other mode gets
         * DualWorkoutCalculator; the given session is passed to whichever is built.
         */
        public static WorkoutCalculator createProtocol(int modeIndex, Session session) {
            switch (modeIndex) {
                case 1:
                    return new WorkoutCalculator(session);
                case 2:
                    return new ScaledSeries(session);
                default:
                    return new DualWorkoutCalculator(session);
            }
        }

        public static PulseTracker createCommand(int modeIndex, int width) {
            switch (modeIndex) {
                case 1:
                case 2:
                    return new PulseTracker(width);
                default:
                    return new WindowedPulseTracker(width);
            }
        }

        public static WorkoutStats createBaseProtocol(int modeIndex) {
            switch (modeIndex) {
                case 1:
                case 2:
                    return new WorkoutStats();
                default:
                    return new ExtendedSummary();
            }
        }

        /**
         * Pairs the session with the same stats type that createBaseProtocol returns for this
         * mode, and records the mode in session.deviceTypeMode.
         */
        public static Session createFactory(int modeIndex) {
            Session session;
            switch (modeIndex) {
                case 1:
                case 2:
                    session = new Session(new WorkoutStats());
                    break;
                default:
                    session = new Session(new ExtendedSummary());
                    break;
            }
            session.deviceTypeMode = modeIndex;
            return session;
        }

        public static SampleBuffer createHandlerFor(int modeIndex) {
            switch (modeIndex) {
                case 1:
                case 2:
                    return new MonoSampleBuffer();
                default:
                    return new StereoSampleBuffer();
            }
        }

        public static TrackPointFactory createConfig(int modeIndex) {
            switch (modeIndex) {
                case 1:
                case 2:
                    return new TrackPointFactory.DefaultFactory();
                default:
                    return new TrackPointFactory.ExtendedFactory();
            }
        }

        /**
         * The current selection is shared by the whole process; modeIndex starts at 0, so until it
         * is assigned, the methods below that read it take their default branches.
         */
        public static ProtocolCommand connection;
        public static int typeIndex = 50;
        public static int modeIndex;
        public static int modeSubIndex;
        public static int maxPower = 50;
        public static boolean isLeftSide;
        public static boolean isRightSide;
        public static boolean deviceSideLeftNotRight;

        static {
            zeroFor(modeIndex);
            // Runs once when the class loads, while modeIndex is still 0, so isLeftSide starts
            // true and deviceSideLeftNotRight starts on the left.
            isLeftSide = isNotSweepOrScull(modeIndex);
            isRightSide = false;
            deviceSideLeftNotRight = true;
        }

        /**
         * Gives the address preference key for the current mode and side; mode 1 on the left gives
         * "curr_sensor_bt_address_biorower_sweep_0".
         */
        public static String currentAddressKey() {
            return addressKeyFor(modeIndex, deviceSideLeftNotRight);
        }

        /**
         * Modes 1 and 2 keep the string as it is. Any other mode drops the two-character suffix by
         * cutting at 16 (18-character layout) or 17 (anything else), so "BiorowerSC12345602"
         * becomes "BiorowerSC123456". Null or empty input gives ""; in the default modes, any
         * other input must have at least 17 characters.
         */
        public static String trimAddress(int modeIndex, String addressString) {
            return !TextUtils.isEmpty(addressString)
                    ? modeIndex == 1 || modeIndex == 2
                    ? addressString

                    : addressString.substring(0, DeviceNames.isNewFormat(addressString) ? 16 : 17)
                    : "";
        }

        /**
         * The single-argument overload returns null in modes 1 and 2 and the "_1" key otherwise;
         * the two-argument overload gives the "_0" key for those same modes.
         */
        public static String addressKeyFor(int modeIndex) {
            switch (modeIndex) {
                case 1:
                case 2:
                    return null;
                default:
                    return "curr_sensor_bt_address_1";
            }
        }

        /**
         * Only mode 1 tells the sides apart (left 1, right 2); every other mode gives 0.
         */
        public static int sideCode(int modeIndex, boolean isLeft) {
            return modeIndex == 1
                    ? isLeft
                    ? 1
                    : 2
                    : 0;
        }

        public static int leftRightString(boolean isLeft) {
            return isLeft ? R.string.Left : R.string.Right;
        }

        /**
         * Returns 50 whatever the mode.
         */
        public static byte defaultByte(int modeIndex) {
            return 50;
        }

        public static int nameRes(int modeIndex) {
            switch (modeIndex) {
                case 1:
                    return R.string.DevTypeModeBiorowerSweep_Name;
                case 2:
                    return R.string.DevTypeModeBiorowerScull_1X_Name;
                default:
                    return R.string.DevTypeModeBiorowerScull_Name;
            }
        }

        /**
         * Only mode 1 gives a different key for each side; mode 2 and the default ignore isLeft.
         */
        public static String nameKeyFor(int modeIndex, boolean isLeft) {
            switch (modeIndex) {
                case 1:
                    return isLeft ? "curr_sensor_bt_name_sweep_0" : "curr_sensor_bt_name_biorower_sweep_1";
                case 2:
                    return "curr_sensor_bt_name_biorower_scull_1x";
                default:
                    return "curr_sensor_bt_name_0";
            }
        }

        public static int zero() {
            return 0;
        }

        /**
         * Splits the modes the same three ways as nameRes, but returns the file-name string
         * resources that sideIndexOf matches against.
         */
        public static int fileNameRes(int modeIndex) {
            int res;
            switch (modeIndex) {
                case 1:
                    res = R.string.DevTypeModeBiorowerSweep_Filename;
                    break;
                case 2:
                    res = R.string.DevTypeModeBiorowerScull_1X_Filename;
                    break;
                default:
                    res = R.string.DevTypeModeBiorowerScull_Filename;
                    break;
            }
            return res;
        }

        public static int zeroFor(int modeIndex) {
            return 0;
        }

        public static int lrStringRes(boolean isLeft) {
            return isLeft ? R.string.L : R.string.R;
        }

        /**
         * Uses the single-argument nameKeyFor, so the result is null in modes 1 and 2.
         */
        public static String currentNameKeyAlt() {
            return nameKeyFor(modeIndex);
        }

        /**
         * Maps a file name back to the mode whose file-name resource it starts with. It tests
         * modes 2, 0 and 1 in that order, so the first prefix that matches wins, and it returns -1
         * when none match. Mode 0 stands for the default resource, which every mode other than 1
         * and 2 shares.
         */
        public static int sideIndexOf(String filename, Context ctx) {
            Resources res = ctx.getResources();
            return filename.startsWith(res.getString(fileNameRes(2))) ? 2 :
                    filename.startsWith(res.getString(fileNameRes(0))) ? 0 :
                            filename.startsWith(res.getString(fileNameRes(1))) ? 1 : -1;
        }

        public static String addressKeyForSide(boolean isLeft) {
            return addressKeyFor(modeIndex, isLeft);
        }

        /**
         * Returns the single-argument address key for the current mode, which is null in modes 1
         * and 2.
         */
        public static String nameKey() {
            return addressKeyFor(modeIndex);
        }

        public static String nameKeyFor(int modeIndex) {
            switch (modeIndex) {
                case 1:
                case 2:
                    return null;
                default:
                    return "curr_sensor_bt_name_1";
            }
        }

        public static int sideCodeCurrent() {
            return sideCode(modeIndex, deviceSideLeftNotRight);
        }

        /**
         * False only when the name starts with the Right string and not the Left one; a name with
         * neither prefix counts as left.
         */
        public static boolean startsWithSide(String filename, Context ctx) {
            Resources res = ctx.getResources();
            return filename.startsWith(res.getString(leftRightString(true))) ||
                    !filename.startsWith(res.getString(leftRightString(false)));
        }

        public static String trimAddressCurrent(String addressString) {
            return trimAddress(modeIndex, addressString);
        }

        public static String addressKeyFor(int modeIndex, boolean isLeft) {
            switch (modeIndex) {
                case 1:
                    return isLeft ? "curr_sensor_bt_address_biorower_sweep_0" : "curr_sensor_bt_address_biorower_sweep_1";
                case 2:
                    return "curr_sensor_bt_address_biorower_scull_1x";
                default:
                    return "curr_sensor_bt_address_0";
            }
        }

        /**
         * Case 0 is listed but gets the default result.
         */
        public static int shortNameRes(int modeIndex) {
            switch (modeIndex) {
                case 1:
                    return R.string.DevTypeModeBiorowerSweep_ShortName;
                case 2:
                    return R.string.DevTypeModeBiorowerScull_1X_ShortName;
                case 0:
                default:
                    return R.string.DevTypeModeBiorowerScull_ShortName;
            }
        }

        public static String nameKeyForSide(boolean isLeft) {
            return nameKeyFor(modeIndex, isLeft);
        }

        public static String currentNameKey() {
            return nameKeyFor(modeIndex, deviceSideLeftNotRight);
        }
    }

    /**
     * Each typeface is loaded from assets on its first request and kept in these static fields;
     * the context is used only for that first load.
     */
    public static class Fonts {
        public static Typeface light;
        public static Typeface regular;
        public static Typeface medium;

        public static Typeface defaultFont(Context context) {
            return getFont(context, 1);
        }

        /**
         * Style 2 is regular, style 3 is medium, and 1 or any unknown value is light. The light
         * branch ends in break, so an unmatched style never reaches case 3.
         */
        public static Typeface getFont(Context context, int styleType) {
            Typeface selected;
            switch (styleType) {
                case 2:
                    if (regular == null) {
                        regular = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
                    }
                    selected = regular;
                    break;

                case 1:
                default:
                    if (light == null) {
                        light = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
                    }
                    selected = light;
                    break;

                case 3:
                    if (medium == null) {
                        medium = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
                    }
                    selected = medium;
                    break;
            }

            return selected;
        }
    }

    public static class AppPaths {
        public static final Charset utf8 = StandardCharsets.UTF_8;

        /**
         * Both bounds are inclusive: 20 and 240 pass.
         */
        public static boolean isValidRange(double value) {
            return 20 <= value && value <= 240;
        }

        public static boolean isAtMost10(int value) {
            return value <= 10;
        }

        /**
         * True only when the first time is more than 300000 ms (5 minutes) after the second;
         * exactly 5 minutes, or a negative difference, gives false.
         */
        public static boolean isOlderThan5Min(long lastUpdateMillis, long lastVersionMillis) {
            return lastUpdateMillis - lastVersionMillis > 5L * 60 * 1000;
        }

        public static class CodeOne {
            public static int valueOne = 1;
        }

        // Version of the built-in workout set (asset Workouts/WorkoutSet.json)
        public static class WorkoutSet {
            public static int version = 1;
        }

        /**
         * Builds the path string under the public Documents directory; no directory is created
         * here.
         */
        public static String workoutsPath() {
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getPath() +
                    File.separator +
                    "Biorower files" +
                    File.separator +
                    "Workouts";
        }

        public static class CodeFour {
            public static int valueFour = 4;
        }

        /**
         * Exports path, next to workoutsPath under the same "Biorower files" folder.
         */
        public static String exportsPath() {
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getPath() +
                    File.separator +
                    "Biorower files" +
                    File.separator +
                    "Exports";
        }

        /**
         * Parent folder of the Workouts and Exports paths.
         */
        public static String documentsPath() {
            return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).getPath() +
                    File.separator +
                    "Biorower files";
        }
    }

    public static class Encodings {
        /**
         * Points to the same UTF-8 instance as AppPaths.utf8.
         */
        public static final Charset charset = AppPaths.utf8;
    }

    public static class DateFormats {
        /**
         * dateFormatUtc uses the default time zone until this runs, so call it before relying on
         * UTC output.
         */
        public static void setUtc() {
            dateFormatUtc.setTimeZone(AppUtils.utcZone);
        }

        /**
         * Uses the same pattern as dateFormatUtc but keeps the default time zone.
         */
        public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");
        public static final SimpleDateFormat dateFormatUtc = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss");

        static {
            new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss.S");
            new SimpleDateFormat("HH:mm:ss.SSS");
        }
    }

    public static class ServerConfig {
        public static String httpScheme = "http";
        public static String httpsScheme = "https";
        public static String defaultScheme = "http";
        public static String serverHost = "203.0.113.10";
        public static int serverPort = 80;
        public static String serverPath = "";
        public static int timeoutMs = 5000;
    }

    public static class BoolText {
        public static String toText(boolean isTrue) {
            return (isTrue) ? "true" : "false";
        }
    }

    public static class ScreenSize {
        // Values of Configuration's SCREENLAYOUT_SIZE_* constants: 3 = large, 4 = xlarge
        public static int screenLayout = 2;
        /**
         * Computed from the starting value 2 when the class loads, so both flags stay false until
         * updateScreenSize runs.
         */
        public static boolean isLarge = screenLayout >= 3;
        public static boolean isXLarge = screenLayout >= 4;

        public static void updateScreenSize(Context context) {
            // The low four bits are the SCREENLAYOUT_SIZE_MASK part of Configuration.screenLayout;
            // a size of 4 sets both flags, and 3 sets only isLarge.
            screenLayout = context.getResources().getConfiguration().screenLayout & 0xf;
            isLarge = screenLayout >= 3;
            isXLarge = screenLayout >= 4;
        }
    }

    public static class SerialNumbers {
        // Increments the last hex byte of a 17-character address, wrapping at 0xFF
        public static String nextSerial(String serialString) {
            String next = "";
            if (serialString.length() == 17)
                next = serialString.substring(0, 15) + String.format("%02X", (Long.valueOf(serialString.substring(15), 16) + 1L) % 256L);
            return next;
        }
    }
}
