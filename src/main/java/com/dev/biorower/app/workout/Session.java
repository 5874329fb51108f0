/*
 * Holds one recorded session (header metadata, a summary, force/angle averages and an ordered list
 * of laps) and converts it to and from gzip-compressed JSON, a versioned binary layout and TCX
 * XML. The field dataVersion decides which fields each format carries: mode and side from version
 * 2, session type, workout and force averages from 3, time zone from 4. Readers for versions below
 * 3 rebuild the force averages from each stroke's raw signal. For binary output, getSerializedSize
 * must add up exactly the bytes writeBinary emits, because toBytes allocates that many bytes up
 * front. Every lap read is handed the same splitContext.
 */
package com.dev.biorower.app.workout;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.dev.biorower.R;
import com.dev.biorower.app.AppUtils;
import com.dev.biorower.app.DeviceStatusChecker;
import com.dev.biorower.app.PulseAnalyzer;
import com.dev.biorower.app.SessionController2;
import com.dev.biorower.app.UserAccount;
import com.dev.biorower.connection.ConnectionKey;
import com.dev.biorower.connection.DeviceTypes;
import com.dev.biorower.connection.ProtocolCommand;
import com.dev.biorower.util.ByteUtils;
import com.dev.biorower.util.ByteWriter;
import com.dev.biorower.util.KeyedByteBuffer;
import com.dev.biorower.util.Listener;
import com.dev.biorower.util.ParseUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implementing LapData lets the session itself stand in as a lap, which getSplit uses for index
 * -1.
 */
public class Session implements LapData, Listener {
    public String description;
    public String name;
    public long startTimeUnused;
    public String dateString;
    public String userAgentName;
    public String userAgentType;
    /**
     * Lap currently being appended to: set by addSplit, reset to the first lap after a read, and
     * cleared by removeLastSplitIfEmpty.
     */
    public Lap currentSplit;
    public String userAgentApplication;
    public String userAgentSerialNumber;
    public DeviceStatusChecker account;
    /**
     * Mapped to a label by getTypeLabel; 1 is the default and also what JSON readers assume for
     * versions below 3.
     */
    public int sessionType;
    public ConnectionKey device;
    public TimeZone timeZone;
    /**
     * Mode 0 carries two-sided signals with separate left and right averages, and modes 1 and 2
     * carry one-sided signals. The mode also picks the summary type and the track point factory.
     */
    public int deviceTypeMode;
    public boolean deviceSideLeftNotRight;
    public WorkoutStats summary;
    /**
     * Kept in milliseconds in memory and in binary, but JSON stores whole seconds.
     */
    public long startTimeMillis;
    public boolean uploadedToStrava;
    public boolean uploadedToTrainingPeaks;
    public long sessionId;
    /**
     * In one-sided modes this is the only force/angle average series read or written.
     */
    public DataSeries frcLeft;
    public DataSeries frcRight;
    public int firmwareVersion;
    public ArrayList<Lap> splits;
    /**
     * Written as the first value of every JSON and binary output, and compared against 2, 3 and 4
     * to gate optional fields.
     */
    public int dataVersion;
    public int appVersion;
    /**
     * Passed to every lap's reader, so all laps of a session share this one list.
     */
    public TrackPointList splitContext;
    public WorkoutData workout;

    /**
     * Returns the left series, which is the only one filled in modes 1 and 2.
     */
    @Override // com.dev.biorower.app.workout.LapData
    public DataSeries getFrc() {
        return getFrcLeft();
    }

    /**
     * The summary may be null here: parse passes null and readJson replaces it with a
     * mode-specific instance before use.
     */
    public Session(WorkoutStats workoutStats) {
        this.startTimeUnused = -1L;
        this.dataVersion = 0;
        this.sessionId = -1L;
        this.name = "";
        this.sessionType = 1;
        this.device = null;
        this.deviceTypeMode = AppUtils.DeviceModeConfig.modeIndex;
        this.deviceSideLeftNotRight = true;
        this.firmwareVersion = 0;
        this.userAgentType = "";
        this.userAgentName = "";
        this.userAgentSerialNumber = "";
        this.userAgentApplication = "";
        this.appVersion = 0;
        this.account = null;
        this.startTimeMillis = 0L;
        this.dateString = "";
        this.description = "";
        this.uploadedToStrava = false;
        this.uploadedToTrainingPeaks = false;
        this.workout = null;
        this.summary = workoutStats;
        this.splitContext = new TrackPointList();
        this.splits = new ArrayList<>();
        this.currentSplit = null;
        this.frcLeft = new DataSeries();
        this.frcRight = new DataSeries();
        this.timeZone = TimeZone.getDefault();
    }

    /**
     * A single degenerate lap also counts as empty, for example when restampStart has opened a lap
     * that has no data yet.
     */
    public boolean isEmpty() {
        if (this.splits.size() == 0) {
            return true;
        }
        return this.splits.size() == 1 && this.splits.get(0).isDegenerate();
    }

    @Override
    public long getStartTime() {
        return this.startTimeMillis;
    }

    @Override
    public TrackPointList getSplitContext() {
        return this.splitContext;
    }

    @Override
    public WorkoutStats getSummary() {
        return this.summary;
    }

    /**
     * The per-split accessors below all go through getSplit, so index -1 gives the session-level
     * value and an out-of-range index gives null.
     */
    public TrackPointList getSplitContextAt(int i) {
        LapData split = getSplit(i);
        if (split != null) {
            return split.getSplitContext();
        }
        return null;
    }

    public WorkoutStats getSplitSummary(int i) {
        LapData split = getSplit(i);
        if (split != null) {
            return split.getSummary();
        }
        return null;
    }

    /**
     * Unlike the other accessors, an out-of-range index yields 0 here rather than null.
     */
    public long getSplitTime(int i) {
        LapData split = getSplit(i);
        if (split != null) {
            return split.getStartTime();
        }
        return 0L;
    }

    @Override
    public DataSeries getFrcLeft() {
        return this.frcLeft;
    }

    @Override
    public DataSeries getFrcRight() {
        return this.frcRight;
    }

    public DataSeries getSplitFrcLeft(int i) {
        LapData split = getSplit(i);
        if (split != null) {
            return split.getFrcLeft();
        }
        return null;
    }

    public DataSeries getSplitFrcRight(int i) {
        LapData split = getSplit(i);
        if (split != null) {
            return split.getFrcRight();
        }
        return null;
    }

    public DataSeries getSplitMetrics(int i) {
        LapData split = getSplit(i);
        if (split != null) {
            return split.getFrc();
        }
        return null;
    }

    /**
     * Index -1 means the whole session; any other negative index or one at or past the lap count
     * gives null.
     */
    public LapData getSplit(int i) {
        if (i == -1) {
            return this;
        }
        if (i < 0 || i >= this.splits.size()) {
            return null;
        }
        return this.splits.get(i);
    }

    /**
     * Builds "<mode name>[ <side>] <Session word>[ - name]". For example, a single-sided mode with
     * side left and name "Test" gives something like "<mode> <left> Session - Test".
     */
    public String getDisplayName(Context context) {
        Resources resources = context.getResources();
        String sessionApplicationNameWithDevice = resources.getString(AppUtils.DeviceModeConfig.nameRes(this.deviceTypeMode));
        // single-sided modes also name the side in use
        if (!AppUtils.DeviceModeConfig.isNotSweepOrScull(this.deviceTypeMode)) {
            sessionApplicationNameWithDevice = sessionApplicationNameWithDevice + " " + resources.getString(AppUtils.DeviceModeConfig.leftRightString(this.deviceSideLeftNotRight));
        }
        StringBuilder sb = new StringBuilder();
        sb.append(sessionApplicationNameWithDevice);
        sb.append(" ");
        sb.append(resources.getString(R.string.Session));
        String sb2 = sb.toString();
        if (!TextUtils.isEmpty(this.name)) {
            sb2 = sb2 + " - " + this.name;
        }
        return sb2;
    }

    /**
     * Maps 2 to Pace, 3 to Workout, 101 to Group, 102 to Team and 103 to Race; every other value,
     * including the default 1, falls through to Row.
     */
    public static String getTypeLabel(int i, Resources resources) {
        int i2;
        if (i != 2) {
            if (i != 3) {
                if (i == 101) {
                    i2 = R.string.Group;
                } else if (i == 102) {
                    i2 = R.string.Team;
                } else if (i != 103) {
                    i2 = R.string.Row;
                } else {
                    i2 = R.string.Race;
                }
            } else {
                i2 = R.string.Workout;
            }
        } else {
            i2 = R.string.Pace;
        }
        return resources.getString(i2);
    }

    /**
     * Opens a new lap stamped with the session's current start time; the start time itself is left
     * unchanged.
     */
    public void restampStart() {
        addSplit(this.startTimeMillis);
    }

    /**
     * Keeps dateString in step with the timestamp, formatted in this.timeZone, so the time zone
     * has to be set before calling this.
     */
    public void setStartTime(long j) {
        this.startTimeMillis = j;
        this.dateString = formatTimestamp(j, this.timeZone);
    }

    /**
     * Expects gzip-compressed JSON text: it reads every line, rejoins the lines with '\n' and
     * hands the result to readJson. Any failure to open, read or parse is printed and yields null
     * instead of a partial session.
     */
    public static Session parse(InputStream inputStream) {
        StringBuilder sb = new StringBuilder();
        String readLine;
        BufferedReader bufferedReader = null;
        try {
            try {
                bufferedReader = new BufferedReader(new InputStreamReader(new GZIPInputStream(inputStream)));
                while (true) {
                    try {
                        readLine = bufferedReader.readLine();
                        if (readLine == null) {
                            break;
                        }
                        sb.append(readLine);
                        sb.append('\n');
                    } catch (Exception e) {
                        e.printStackTrace();
                        bufferedReader.close();
                        return null;
                    }
                }
                // A null summary is enough here because readJson always builds one for the stored
                // mode.
                Session session = new Session(null);
                session.readJson(new JSONObject(sb.toString()));
                return session;
            } catch (Exception e2) {
                e2.printStackTrace();
                return null;
            }
        } finally {
            try {
                bufferedReader.close();
            } catch (Exception e3) {
                e3.printStackTrace();
            }
        }
    }

    /**
     * Emits one complete JSON object: the header fields from writeJson, then a "splits" array. The
     * array's contents are copied byte for byte from file when one is given, so the file must hold
     * comma-separated lap objects without the surrounding brackets. When file is null, or opening
     * it throws before anything is copied, the in-memory laps are serialised instead.
     */
    public void writeJsonWithSplitsFile(PrintStream printStream, File file) {
        printStream.append("{");
        writeJson(this.dataVersion, printStream, SessionController2.DECIMAL_FORMAT);
        printStream.append(",\"splits\":");
        printStream.append("[");
        boolean z = true;
        if (file != null) {
            try {
                FileInputStream fileInputStream = new FileInputStream(file);
                byte[] bArr = new byte[4096];
                while (true) {
                    int read = fileInputStream.read(bArr);
                    if (read <= 0) {
                        break;
                    }
                    printStream.write(bArr, 0, read);
                }
                fileInputStream.close();
                z = false;
            } catch (Exception unused) {
            }
        }
        // z is still true here only when no file contents were copied in full.
        if (z) {
            int size = this.splits.size();
            if (size > 0) {
                this.splits.get(0).writeJson(this.dataVersion, printStream, SessionController2.DECIMAL_FORMAT);
                // Laps after the first are each preceded by ", ", so the array never gets a
                // leading or trailing comma.
                for (int i = 1; i < size; i++) {
                    printStream.append(", ");
                    this.splits.get(i).writeJson(this.dataVersion, printStream, SessionController2.DECIMAL_FORMAT);
                }
            }
        }
        printStream.append("]");
        printStream.append("}");
    }

    /**
     * Reverses writeJson and gates fields on the stored dataVersion read first. getInt, getString
     * and similar calls throw JSONException when a key is missing; only "workout" is optional. A
     * device type name that DeviceTypes cannot find leaves device null.
     */
    public void readJson(JSONObject jSONObject) throws JSONException {
        this.dataVersion = jSONObject.getInt("dataVersion");
        this.sessionId = jSONObject.getLong("ID");
        this.name = jSONObject.getString("name");
        if (this.dataVersion >= 3) {
            this.sessionType = jSONObject.getInt("type");
        } else {
            this.sessionType = 1;
        }
        String string = jSONObject.getString("deviceType");
        int i = jSONObject.getInt("serialNumber");
        ConnectionKey connectionKey = null;
        ProtocolCommand findByName = DeviceTypes.findByName(string);
        if (findByName != null) {
            connectionKey = new ConnectionKey(findByName, i);
        }
        this.device = connectionKey;
        if (this.dataVersion >= 2) {
            this.deviceTypeMode = jSONObject.getInt("deviceTypeMode");
            this.deviceSideLeftNotRight = jSONObject.getBoolean("deviceTypeSideLNotR");
        } else {
            this.deviceTypeMode = 0;
            this.deviceSideLeftNotRight = true;
        }
        this.firmwareVersion = jSONObject.getInt("firmwareVersion");
        JSONObject jSONObject2 = jSONObject.getJSONObject("userAgent");
        this.userAgentType = jSONObject2.getString("type");
        this.userAgentName = jSONObject2.getString("name");
        this.userAgentSerialNumber = jSONObject2.getString("serialNumber");
        this.userAgentApplication = jSONObject2.getString("application");
        this.appVersion = jSONObject2.getInt("appVersion");
        // The account string is always read, but a DeviceStatusChecker is built from it only when
        // AppUtils.isEnabledByDefault is set.
        String string2 = jSONObject.getString("account");
        if (AppUtils.isEnabledByDefault) {
            this.account = new DeviceStatusChecker(UserAccount.forGuest(string2));
        }
        // Converts stored seconds back to milliseconds, e.g. 90 becomes 90000, so any sub-second
        // part lost by writeJson stays lost.
        this.startTimeMillis = jSONObject.getLong("UTC") * 1000;
        this.dateString = jSONObject.getString("date");
        if (this.dataVersion >= 4) {
            this.timeZone = ParseUtils.timeZoneOrDefault(jSONObject.getString("time_zone_id"));
        }
        this.description = jSONObject.getString("description");
        JSONObject jSONObject3 = jSONObject.getJSONObject("summary");
        // The summary's concrete type depends on the mode, so deviceTypeMode has to be known
        // before the summary is parsed.
        this.summary = AppUtils.DeviceModeConfig.createBaseProtocol(this.deviceTypeMode);
        this.summary.readJson(this.dataVersion, jSONObject3);
        if (this.dataVersion >= 3) {
            JSONObject jSONObject4 = jSONObject.optJSONObject("workout");
            if (jSONObject4 != null) {
                this.workout = new WorkoutData();
                this.workout.readJson(jSONObject4);
            }
            // Mode 0 reads separate left and right averages, modes 1 and 2 read a single series
            // into frcLeft, and any other mode reads none.
            int i2 = this.deviceTypeMode;
            if (i2 != 0) {
                if (i2 == 1 || i2 == 2) {
                    this.frcLeft.readJson(this.dataVersion, jSONObject.getJSONObject("frc_ang_signal_avgs"));
                }
            } else {
                this.frcLeft.readJson(this.dataVersion, jSONObject.getJSONObject("frc_ang_signal_avgs_l"));
                this.frcRight.readJson(this.dataVersion, jSONObject.getJSONObject("frc_ang_signal_avgs_r"));
            }
        }
        if (AppUtils.isEnabledByDefault) {
            this.uploadedToStrava = jSONObject.getBoolean("uploaded_strava");
            this.uploadedToTrainingPeaks = jSONObject.getBoolean("uploaded_tp");
        }
        JSONArray jSONArray = jSONObject.getJSONArray("splits");
        int length = jSONArray.length();
        this.splits.ensureCapacity(length);
        // One factory and one PulseAnalyzer serve all laps. The analyzer's startIndex and endIndex
        // are read right after each detectRange call, before the next call can overwrite them.
        TrackPointFactory createConfig = AppUtils.DeviceModeConfig.createConfig(this.deviceTypeMode);
        PulseAnalyzer pulseAnalyzer = new PulseAnalyzer();
        for (int i3 = 0; i3 < length; i3++) {
            Lap lap = new Lap(this.deviceTypeMode);
            int i4 = this.dataVersion;
            // Version 3 and later store each lap as an object; older versions store each lap as a
            // bare array of strokes.
            if (i4 >= 3) {
                lap.readJson(i4, jSONArray.getJSONObject(i3), createConfig, this.splitContext);
            } else {
                lap.readStrokesJson(i4, jSONArray.getJSONArray(i3), createConfig, this.splitContext);
            }
            this.splits.add(lap);
            // Older formats have no stored averages, so each stroke's force signal within the
            // detected pulse range is accumulated to rebuild them. Strokes whose range is not
            // detected add nothing.
            if (this.dataVersion < 3) {
                int size = lap.strokes.size();
                for (int i5 = 0; i5 < size; i5++) {
                    SignalBase signalBase = lap.strokes.get(i5).signalData;
                    int i6 = this.deviceTypeMode;
                    if (i6 != 0) {
                        if (i6 == 1 || i6 == 2) {
                            SingleSignal singleSignal = (SingleSignal) signalBase;
                            if (pulseAnalyzer.detectRange(singleSignal.frc)) {
                                this.frcLeft.accumulate(singleSignal.frc, singleSignal.angle, pulseAnalyzer.startIndex, pulseAnalyzer.endIndex);
                            }
                        }
                    } else {
                        // In mode 0, strokes are assumed to carry a DualSignal, and in modes 1 and
                        // 2 a SingleSignal; a different signal type would fail at this cast.
                        DualSignal dualSignal = (DualSignal) signalBase;
                        if (pulseAnalyzer.detectRange(dualSignal.frcLeft)) {
                            this.frcLeft.accumulate(dualSignal.frcLeft, dualSignal.angleLeft, pulseAnalyzer.startIndex, pulseAnalyzer.endIndex);
                        }
                        if (pulseAnalyzer.detectRange(dualSignal.frcRight)) {
                            this.frcRight.accumulate(dualSignal.frcRight, dualSignal.angleRight, pulseAnalyzer.startIndex, pulseAnalyzer.endIndex);
                        }
                    }
                }
            }
        }
        // The first lap becomes current. Older formats have no per-lap summary, so the session
        // summary is copied into that lap.
        if (this.splits.size() > 0) {
            this.currentSplit = this.splits.get(0);
            if (this.dataVersion < 3) {
                this.currentSplit.summary.copyFrom(this.summary);
            }
        }
    }

    /**
     * Allocates exactly getSerializedSize bytes and writes into them, with the buffer key set to
     * dataVersion so the writer's gates match the size estimate. A size of zero or less yields
     * null.
     */
    public byte[] toBytes() {
        int serializedSize = getSerializedSize(this.dataVersion);
        if (serializedSize <= 0) {
            return null;
        }
        byte[] bArr = new byte[serializedSize];
        if (!writeBinary(new KeyedByteBuffer(this.dataVersion, bArr))) {
            return null;
        }
        return bArr;
    }

    /**
     * The key starts at -1 and is replaced by the stored version once that version is read, so
     * every later gate uses the data's own version.
     */
    public boolean readBinary(byte[] bArr) {
        return readBinary(new KeyedByteBuffer(-1, bArr));
    }

    /**
     * Must read fields in exactly the order writeBinary writes them, since nothing in the stream
     * marks field boundaries. The parse always returns true; a short or malformed buffer surfaces
     * only through what the ByteUtils readers do. Unlike readJson, a version below 3 leaves
     * sessionType at its current value.
     */
    public boolean readBinary(KeyedByteBuffer keyedByteBuffer) {
        this.dataVersion = (int) ByteUtils.readInt(keyedByteBuffer);
        keyedByteBuffer.key = this.dataVersion;
        this.name = ByteUtils.readString(keyedByteBuffer);
        if (keyedByteBuffer.key >= 3) {
            this.sessionType = ByteUtils.readShort(keyedByteBuffer);
        }
        String readString = ByteUtils.readString(keyedByteBuffer);
        int readInt = (int) ByteUtils.readInt(keyedByteBuffer);
        ConnectionKey connectionKey = null;
        ProtocolCommand findByName = DeviceTypes.findByName(readString);
        if (findByName != null) {
            connectionKey = new ConnectionKey(findByName, readInt);
        }
        this.device = connectionKey;
        if (keyedByteBuffer.key >= 2) {
            this.deviceTypeMode = (int) ByteUtils.readInt(keyedByteBuffer);
            this.deviceSideLeftNotRight = ByteUtils.readBoolean(keyedByteBuffer);
        } else {
            this.deviceTypeMode = 0;
            this.deviceSideLeftNotRight = true;
        }
        this.firmwareVersion = (int) ByteUtils.readInt(keyedByteBuffer);
        this.userAgentType = ByteUtils.readString(keyedByteBuffer);
        this.userAgentName = ByteUtils.readString(keyedByteBuffer);
        this.userAgentSerialNumber = ByteUtils.readString(keyedByteBuffer);
        this.userAgentApplication = ByteUtils.readString(keyedByteBuffer);
        this.appVersion = (int) ByteUtils.readInt(keyedByteBuffer);
        // The account string is read in every case so that later reads stay aligned, even when no
        // account object is built from it.
        String readString2 = ByteUtils.readString(keyedByteBuffer);
        if (AppUtils.isEnabledByDefault) {
            this.account = new DeviceStatusChecker(UserAccount.forGuest(readString2));
        }
        this.startTimeMillis = ByteUtils.readLong(keyedByteBuffer);
        this.dateString = ByteUtils.readString(keyedByteBuffer);
        if (keyedByteBuffer.key >= 4) {
            this.timeZone = ParseUtils.timeZoneOrDefault(ByteUtils.readString(keyedByteBuffer));
        }
        this.description = ByteUtils.readString(keyedByteBuffer);
        this.summary = AppUtils.DeviceModeConfig.createBaseProtocol(this.deviceTypeMode);
        this.summary.readBinary(keyedByteBuffer);
        if (keyedByteBuffer.key >= 3) {
            // A presence flag precedes the workout, matching the boolean writeBinary emits.
            if (ByteUtils.readBoolean(keyedByteBuffer)) {
                this.workout = new WorkoutData();
                this.workout.readBinary(keyedByteBuffer);
            }
            int i = this.deviceTypeMode;
            if (i != 0) {
                if (i == 1 || i == 2) {
                    this.frcLeft.readBinary(keyedByteBuffer);
                }
            } else {
                this.frcLeft.readBinary(keyedByteBuffer);
                this.frcRight.readBinary(keyedByteBuffer);
            }
        }
        // Lap count followed by the laps; versions below 3 rebuild force averages from strokes
        // exactly as readJson does.
        int readInt2 = (int) ByteUtils.readInt(keyedByteBuffer);
        this.splits.ensureCapacity(readInt2);
        TrackPointFactory createConfig = AppUtils.DeviceModeConfig.createConfig(this.deviceTypeMode);
        PulseAnalyzer pulseAnalyzer = new PulseAnalyzer();
        for (int i2 = 0; i2 < readInt2; i2++) {
            Lap lap = new Lap(this.deviceTypeMode);
            lap.readBinary(keyedByteBuffer, createConfig, this.splitContext);
            this.splits.add(lap);
            if (keyedByteBuffer.key < 3) {
                int size = lap.strokes.size();
                for (int i3 = 0; i3 < size; i3++) {
                    SignalBase signalBase = lap.strokes.get(i3).signalData;
                    int i4 = this.deviceTypeMode;
                    if (i4 != 0) {
                        if (i4 == 1 || i4 == 2) {
                            SingleSignal singleSignal = (SingleSignal) signalBase;
                            if (pulseAnalyzer.detectRange(singleSignal.frc)) {
                                this.frcLeft.accumulate(singleSignal.frc, singleSignal.angle, pulseAnalyzer.startIndex, pulseAnalyzer.endIndex);
                            }
                        }
                    } else {
                        DualSignal dualSignal = (DualSignal) signalBase;
                        if (pulseAnalyzer.detectRange(dualSignal.frcLeft)) {
                            this.frcLeft.accumulate(dualSignal.frcLeft, dualSignal.angleLeft, pulseAnalyzer.startIndex, pulseAnalyzer.endIndex);
                        }
                        if (pulseAnalyzer.detectRange(dualSignal.frcRight)) {
                            this.frcRight.accumulate(dualSignal.frcRight, dualSignal.angleRight, pulseAnalyzer.startIndex, pulseAnalyzer.endIndex);
                        }
                    }
                }
            }
        }
        if (this.splits.size() > 0) {
            this.currentSplit = this.splits.get(0);
            if (keyedByteBuffer.key < 3) {
                this.currentSplit.summary.copyFrom(this.summary);
            }
        }
        return true;
    }

    /**
     * Must mirror writeBinary field for field under the same version i. The fixed 28 bytes are
     * five 4-byte ints plus one 8-byte long. For example, version 4 adds 28 + 5 + 3 fixed bytes,
     * plus the encoded length of every string (including the time zone ID), the summary, the
     * averages, the workout and each lap.
     */
    public int getSerializedSize(int i) {
        String str;
        // 28 bytes of fixed fields: version, serial number, firmware, app version, start time and split count
        int encodedLength = ByteWriter.encodedLength(this.name) + 28 + ByteWriter.encodedLength(this.device != null ? this.device.protocol.label : "") + ByteWriter.encodedLength(this.userAgentType) + ByteWriter.encodedLength(this.userAgentName) + ByteWriter.encodedLength(this.userAgentSerialNumber) + ByteWriter.encodedLength(this.userAgentApplication);
        if (this.account != null) {
            // The account text must be chosen the same way as in writeBinary, or the size will not
            // match the bytes written.
            str = AppUtils.isEnabledByDefault ? this.account.status.getDisplayName() : this.account.status.getBiorowerIdentifier();
        } else {
            str = "";
        }
        int encodedLength2 = encodedLength + ByteWriter.encodedLength(str) + ByteWriter.encodedLength(this.dateString) + ByteWriter.encodedLength(this.description) + this.summary.getSize(i);
        if (i >= 2) {
            // Accounts for the mode int and the side boolean written from version 2.
            encodedLength2 += 5;
        }
        if (i >= 3) {
            int i2 = this.deviceTypeMode;
            if (i2 != 0) {
                if (i2 == 1 || i2 == 2) {
                    encodedLength2 += this.frcLeft.getSize(i);
                }
            } else {
                encodedLength2 += this.frcLeft.getSize(i) + this.frcRight.getSize(i);
            }
            // Accounts for the 2-byte session type and the 1-byte workout presence flag written
            // from version 3.
            encodedLength2 += 3;
            if (this.workout != null) {
                encodedLength2 += this.workout.measureSize(i);
            }
        }
        if (i >= 4) {
            encodedLength2 += ByteWriter.encodedLength(this.timeZone.getID());
        }
        int size = this.splits.size();
        int i3 = encodedLength2;
        for (int i4 = 0; i4 < size; i4++) {
            i3 += this.splits.get(i4).measureSize(i);
        }
        return i3;
    }

    /**
     * Gates on the buffer's key rather than dataVersion; toBytes makes the two equal, and the
     * version value written first is always dataVersion. Always returns true.
     */
    public boolean writeBinary(KeyedByteBuffer keyedByteBuffer) {
        String str;
        ByteWriter.writeInt(keyedByteBuffer, this.dataVersion);
        ByteWriter.writeString(keyedByteBuffer, this.name);
        if (keyedByteBuffer.key >= 3) {
            ByteWriter.writeShort(keyedByteBuffer, this.sessionType);
        }
        ByteWriter.writeString(keyedByteBuffer, this.device != null ? this.device.protocol.label : "");
        // A session with no device writes an empty type label and serial number 0, which
        // readBinary turns back into a null device.
        ByteWriter.writeInt(keyedByteBuffer, this.device != null ? (long) this.device.numericId : 0L);
        if (keyedByteBuffer.key >= 2) {
            ByteWriter.writeInt(keyedByteBuffer, this.deviceTypeMode);
            ByteWriter.writeBoolean(keyedByteBuffer, this.deviceSideLeftNotRight);
        }
        ByteWriter.writeInt(keyedByteBuffer, this.firmwareVersion);
        ByteWriter.writeString(keyedByteBuffer, this.userAgentType);
        ByteWriter.writeString(keyedByteBuffer, this.userAgentName);
        ByteWriter.writeString(keyedByteBuffer, this.userAgentSerialNumber);
        ByteWriter.writeString(keyedByteBuffer, this.userAgentApplication);
        ByteWriter.writeInt(keyedByteBuffer, this.appVersion);
        if (this.account != null) {
            str = AppUtils.isEnabledByDefault ? this.account.status.getDisplayName() : this.account.status.getBiorowerIdentifier();
        } else {
            str = "";
        }
        ByteWriter.writeString(keyedByteBuffer, str);
        // Written as a raw long, which the 8 bytes counted in getSerializedSize assume.
        ByteWriter.writeLongDirect(keyedByteBuffer, this.startTimeMillis);
        ByteWriter.writeString(keyedByteBuffer, this.dateString);
        if (keyedByteBuffer.key >= 4) {
            ByteWriter.writeString(keyedByteBuffer, this.timeZone.getID());
        }
        ByteWriter.writeString(keyedByteBuffer, this.description);
        this.summary.writeBinary(keyedByteBuffer);
        if (keyedByteBuffer.key >= 3) {
            boolean z = this.workout != null;
            ByteWriter.writeBoolean(keyedByteBuffer, z);
            if (z) {
                this.workout.writeBinary(keyedByteBuffer);
            }
            int i = this.deviceTypeMode;
            if (i != 0) {
                if (i == 1 || i == 2) {
                    this.frcLeft.writeBinary(keyedByteBuffer);
                }
            } else {
                this.frcLeft.writeBinary(keyedByteBuffer);
                this.frcRight.writeBinary(keyedByteBuffer);
            }
        }
        int size = this.splits.size();
        ByteWriter.writeInt(keyedByteBuffer, size);
        for (int i2 = 0; i2 < size; i2++) {
            this.splits.get(i2).writeBinary(keyedByteBuffer);
        }
        return true;
    }

    /**
     * Writes the header fields without enclosing braces, so the caller must supply "{" and "}"
     * (writeJsonWithSplitsFile does). Gates use i, while the dataVersion value itself is written
     * unchanged. Name and description pass through escapeJson; the other strings are written as
     * they are.
     */
    public void writeJson(int i, PrintStream printStream, DecimalFormat decimalFormat) {
        String str;
        printStream.append("\"dataVersion\":");
        printStream.append(String.valueOf(this.dataVersion));
        printStream.append(",\"ID\":");
        printStream.append(String.valueOf(this.sessionId));
        printStream.append(",\"name\":\"");
        printStream.append(escapeJson(this.name));
        // The closing quote of the name is written in both branches, together with the type field
        // from version 3.
        if (i >= 3) {
            printStream.append("\",\"type\":");
            printStream.append(String.valueOf(this.sessionType));
        } else {
            printStream.append("\"");
        }
        printStream.append(",\"deviceType\":\"");
        printStream.append(this.device != null ? this.device.protocol.label : "");
        printStream.append("\",\"serialNumber\":");
        printStream.append(String.valueOf(this.device != null ? this.device.numericId : 0));
        if (i >= 2) {
            printStream.append(",\"deviceTypeMode\":");
            printStream.append(String.valueOf(this.deviceTypeMode));
            printStream.append(",\"deviceTypeSideLNotR\":");
            printStream.append(String.valueOf(this.deviceSideLeftNotRight));
        }
        printStream.append(",\"firmwareVersion\":");
        printStream.append(String.valueOf(this.firmwareVersion));
        printStream.append(",\"userAgent\":{");
        printStream.append("\"type\":\"");
        printStream.append(this.userAgentType);
        printStream.append("\",\"name\":\"");
        printStream.append(this.userAgentName);
        printStream.append("\",\"serialNumber\":\"");
        printStream.append(this.userAgentSerialNumber);
        printStream.append("\",\"application\":\"");
        printStream.append(this.userAgentApplication);
        printStream.append("\",\"appVersion\":");
        printStream.append(String.valueOf(this.appVersion));
        printStream.append("},\"account\":");
        printStream.append('\"');
        if (this.account != null) {
            str = AppUtils.isEnabledByDefault ? this.account.status.getDisplayName() : this.account.status.getBiorowerIdentifier();
        } else {
            str = "";
        }
        printStream.append(str);
        printStream.append('\"');
        printStream.append(",\"UTC\":");
        // Integer division drops milliseconds, e.g. 1500 ms is written as 1.
        printStream.append(String.valueOf(this.startTimeMillis / 1000));
        printStream.append(",\"date\":\"");
        printStream.append(this.dateString);
        if (i >= 4) {
            printStream.append("\",\"time_zone_id\":\"");
            printStream.append(this.timeZone.getID());
        }
        printStream.append("\",\"description\":\"");
        printStream.append(escapeJson(this.description));
        printStream.append("\",\"summary\":");
        this.summary.writeJson(i, printStream, decimalFormat);
        if (i >= 3) {
            printStream.append(",\"workout\":");
            if (this.workout != null) {
                this.workout.writeJson(i, printStream, decimalFormat);
            } else {
                // A missing workout is written as ParseUtils.NULL_STRING, so the "workout" key is
                // always present from version 3.
                printStream.append(ParseUtils.NULL_STRING);
            }
            int i2 = this.deviceTypeMode;
            if (i2 != 0) {
                if (i2 == 1 || i2 == 2) {
                    printStream.append(",\"frc_ang_signal_avgs\":");
                    this.frcLeft.writeJson(i, printStream, decimalFormat);
                }
            } else {
                printStream.append(",\"frc_ang_signal_avgs_l\":");
                this.frcLeft.writeJson(i, printStream, decimalFormat);
                printStream.append(",\"frc_ang_signal_avgs_r\":");
                this.frcRight.writeJson(i, printStream, decimalFormat);
            }
        }
        // Upload flags appear only under the same flag that makes readJson require them.
        if (AppUtils.isEnabledByDefault) {
            printStream.append(",\"uploaded_strava\":");
            printStream.append(AppUtils.BoolText.toText(this.uploadedToStrava));
            printStream.append(",\"uploaded_tp\":");
            printStream.append(AppUtils.BoolText.toText(this.uploadedToTrainingPeaks));
        }
    }

    // escapes a value for use inside an already opened JSON string literal
    private static String escapeJson(String value) {
        // JSONObject.quote wraps the value in quotes and escapes it, and the substring drops those
        // quotes. For example, a"b becomes "a\"b" and then a\"b.
        String quoted = JSONObject.quote(value);
        return quoted.substring(1, quoted.length() - 1);
    }

    /**
     * The new lap becomes currentSplit and is dated in the session's time zone, so later stroke
     * data goes into it.
     */
    public void addSplit(long j) {
        this.currentSplit = new Lap(this.deviceTypeMode);
        this.currentSplit.startTime = j;
        this.currentSplit.date = formatTimestamp(j, this.timeZone);
        this.splits.add(this.currentSplit);
    }

    /**
     * Removes the last lap only when it is both degenerate and still the current lap. Earlier laps
     * are never touched, and an empty list is left as is.
     */
    public void removeLastSplitIfEmpty() {
        int size = this.splits.size();
        if (size > 0) {
            int i = size - 1;
            Lap lap = this.splits.get(i);
            if (lap.isDegenerate() && this.currentSplit == lap) {
                this.currentSplit = null;
                this.splits.remove(i);
            }
        }
    }

    public void trimTrailingSplit() {
        removeLastSplitIfEmpty();
    }

    /**
     * The activity Id is the session start formatted in UTC with a literal Z. Each lap writes its
     * own TCX content using the session's time zone, and an HTML-encoded description is added as
     * Notes after the laps.
     */
    public void writeTcx(PrintStream printStream) {
        GregorianCalendar gregorianCalendar = new GregorianCalendar();
        gregorianCalendar.setTimeInMillis(this.startTimeMillis);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        String activityId = simpleDateFormat.format(gregorianCalendar.getTime());
        printStream.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\" ?>");
        printStream.append("<TrainingCenterDatabase ");
        printStream.append("xmlns=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2\" ");
        printStream.append("xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" ");
        printStream.append("xsi:schemaLocation=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2 http://www.garmin.com/xmlschemas/TrainingCenterDatabasev2.xsd\">");
        printStream.append("<Activities><Activity Sport=\"Other\"><Id>");
        printStream.append(activityId);
        printStream.append("</Id>");
        int size = this.splits.size();
        for (int i = 0; i < size; i++) {
            this.splits.get(i).writeTcx(printStream, this.timeZone);
        }
        if (!TextUtils.isEmpty(this.description)) {
            printStream.append("<Notes>");
            printStream.append(TextUtils.htmlEncode(this.description));
            printStream.append("</Notes>");
        }
        printStream.append("</Activity></Activities></TrainingCenterDatabase>");
    }

    /**
     * Formats with milliseconds and a numeric offset from pattern letter Z (e.g. +0100), so the
     * text carries both local time and offset.
     */
    public static String formatTimestamp(long j, TimeZone timeZone) {
        GregorianCalendar gregorianCalendar = new GregorianCalendar();
        gregorianCalendar.setTimeInMillis(j);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
        simpleDateFormat.setTimeZone(timeZone);
        return simpleDateFormat.format(gregorianCalendar.getTime());
    }
}
