/*
 * Holds one lap of a workout: start time, date string, a summary built for the lap's type,
 * force/angle signal averages and the strokes recorded in it. The type fixed at construction
 * decides which series exist and are serialized: type 0 has left and right series, types 1 and 2
 * one series in leftSignalAvgs. A version number (the int argument for JSON, keyedByteBuffer.key
 * for binary) decides whether the header is included; from 3 up, start time, date, summary and
 * series precede the strokes. measureSize counts the same parts that writeBinary writes, and the
 * readers add each new stroke both to this lap and to a caller-supplied shared list.
 */
package com.dev.biorower.app.workout;

import com.dev.biorower.app.AppUtils;
import com.dev.biorower.util.ByteUtils;
import com.dev.biorower.util.ByteWriter;
import com.dev.biorower.util.KeyedByteBuffer;
import com.dev.biorower.util.Listener;
import com.dev.biorower.util.Marker;

import java.io.PrintStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Lap implements LapData, Listener, Marker {
    /**
     * Set once in the constructor and read by every serializer; the series were allocated for this
     * value, so it must not change afterwards.
     */
    public int type;
    /**
     * Milliseconds since the epoch; JSON keeps it only as whole seconds.
     */
    public long startTime;
    public String date;
    public WorkoutStats summary;
    public DataSeries leftSignalAvgs;
    public DataSeries rightSignalAvgs;
    public TrackPointList strokes;
    public int firstIndex;
    public int lastIndex;

    public Lap(int i) {
        this.type = i;
        this.startTime = 0;
        this.date = "";
        this.summary = AppUtils.DeviceModeConfig.createBaseProtocol(this.type);
        // type 0 keeps separate left and right averages, types 1 and 2 a single set
        int i2 = this.type;
        // Any type other than 0, 1 or 2 leaves both series null, and the getFrc accessors then
        // return null.
        if (i2 == 0) {
            this.leftSignalAvgs = new DataSeries();
            this.rightSignalAvgs = new DataSeries();
        } else if (i2 == 1 || i2 == 2) {
            this.leftSignalAvgs = new DataSeries();
        }
        this.strokes = new TrackPointList();
        this.firstIndex = -1;
        this.lastIndex = -1;
    }

    /**
     * Sized to follow writeBinary's branches. Below version 3 only the 4-byte stroke count is
     * counted; from 3 up it is 8 for the start time, the encoded date, the summary size and 4 for
     * the count, plus the series for the lap's type. Each stroke then adds getSignalOffset(i).
     * Example: version 3, type 1, a date of encoded length 12 and a 160-byte summary give 8 + 12 +
     * 160 + 4 = 184, before the series and strokes.
     */
    public int measureSize(int i) {
        int i2 = 4;
        if (i >= 3) {
            i2 = 8 + ByteWriter.encodedLength(this.date) + this.summary.getSize(i) + 4;
            int i3 = this.type;
            if (i3 == 0) {
                i2 = i2 + this.leftSignalAvgs.getSize(i) + this.rightSignalAvgs.getSize(i);
            } else if (i3 == 1 || i3 == 2) {
                i2 += this.leftSignalAvgs.getSize(i);
            }
        }
        int size = this.strokes.size();
        for (int i4 = 0; i4 < size; i4++) {
            i2 += this.strokes.get(i4).getSignalOffset(i);
        }
        return i2;
    }

    @Override
    public TrackPointList getSplitContext() {
        return this.strokes;
    }

    @Override
    public long getStartTime() {
        return this.startTime;
    }

    @Override
    public WorkoutStats getSummary() {
        return this.summary;
    }

    @Override
    public DataSeries getFrcLeft() {
        return this.leftSignalAvgs;
    }

    @Override
    public DataSeries getFrcRight() {
        return this.rightSignalAvgs;
    }

    @Override
    public DataSeries getFrc() {
        // For types 1 and 2 the single series lives in leftSignalAvgs, so this is the accessor for
        // it.
        return getFrcLeft();
    }

    /**
     * True when there are no strokes, or when there is exactly one stroke and its
     * isSignalEmpty() holds.
     */
    public boolean isDegenerate() {
        return this.strokes.isEmpty() || (this.strokes.size() == 1 && this.strokes.get(0).isSignalEmpty());
    }

    /**
     * From version 3 the lap becomes an object: UTC in whole seconds, then date, summary, the
     * series named for the type, and strokes. startTime / 1000 truncates, so 1234567 ms is written
     * as 1234. Below 3 the output is only the stroke array, with no time, date or summary.
     */
    public void writeJson(int i, PrintStream printStream, DecimalFormat decimalFormat) {
        if (i >= 3) {
            printStream.append("{");
            printStream.append("\"UTC\":");
            printStream.append(String.valueOf(this.startTime / 1000));
            printStream.append(",\"date\":\"");
            printStream.append(this.date);
            printStream.append("\",\"summary\":");
            this.summary.writeJson(i, printStream, decimalFormat);
            if (this.type == 0) {
                printStream.append(",\"frc_ang_signal_avgs_l\":");
                this.leftSignalAvgs.writeJson(i, printStream, decimalFormat);
                printStream.append(",\"frc_ang_signal_avgs_r\":");
                this.rightSignalAvgs.writeJson(i, printStream, decimalFormat);
            } else {
                int i2 = this.type;
                if (i2 == 1 || i2 == 2) {
                    printStream.append(",\"frc_ang_signal_avgs\":");
                    this.leftSignalAvgs.writeJson(i, printStream, decimalFormat);
                }
            }
            printStream.append(",\"strokes\":");
            writeStrokesJson(i, printStream, decimalFormat);
            printStream.append("}");
            return;
        }
        writeStrokesJson(i, printStream, decimalFormat);
    }

    public void writeStrokesJson(int i, PrintStream printStream, DecimalFormat decimalFormat) {
        // Strokes are separated by a comma and space; an empty lap writes [].
        printStream.append("[");
        int size = this.strokes.size();
        if (size > 0) {
            this.strokes.get(0).writeJson(i, printStream, decimalFormat);
            for (int i2 = 1; i2 < size; i2++) {
                printStream.append(", ");
                this.strokes.get(i2).writeJson(i, printStream, decimalFormat);
            }
        }
        printStream.append("]");
    }

    /**
     * Each entry becomes a new TrackPoint from the factory, and that same object is appended both
     * to this lap and to trackPointList, so the two lists share stroke instances. Existing strokes
     * are kept, not replaced. A non-object entry makes getJSONObject throw, leaving the strokes
     * before it already added.
     */
    public void readStrokesJson(int i, JSONArray jSONArray, TrackPointFactory trackPointFactory, TrackPointList trackPointList) throws JSONException {
        int length = jSONArray.length();
        this.strokes.ensureCapacity(length);
        for (int i2 = 0; i2 < length; i2++) {
            TrackPoint createTrackPoint = trackPointFactory.createTrackPoint();
            createTrackPoint.readJson(i, jSONArray.getJSONObject(i2));
            this.strokes.add(createTrackPoint);
            trackPointList.add(createTrackPoint);
        }
    }

    public void readJson(int i, JSONObject jSONObject, TrackPointFactory trackPointFactory, TrackPointList trackPointList) throws JSONException {
        // Below version 3 nothing is read, and the lap, including its strokes, is left unchanged.
        if (i >= 3) {
            // Seconds are scaled back to milliseconds, so a lap written at 1234567 ms reads back
            // as 1234000 ms.
            this.startTime = jSONObject.getLong("UTC") * 1000;
            this.date = jSONObject.getString("date");
            this.summary.readJson(i, jSONObject.getJSONObject("summary"));
            if (this.type == 0) {
                this.leftSignalAvgs.readJson(i, jSONObject.getJSONObject("frc_ang_signal_avgs_l"));
                this.rightSignalAvgs.readJson(i, jSONObject.getJSONObject("frc_ang_signal_avgs_r"));
            } else {
                int i2 = this.type;
                if (i2 == 1 || i2 == 2) {
                    this.leftSignalAvgs.readJson(i, jSONObject.getJSONObject("frc_ang_signal_avgs"));
                }
            }
            readStrokesJson(i, jSONObject.getJSONArray("strokes"), trackPointFactory, trackPointList);
        }
    }

    /**
     * Writes one TCX Lap element. The start time is always formatted in UTC; the timeZone argument
     * is only passed on to each stroke's writeTcx.
     */
    public void writeTcx(PrintStream printStream, TimeZone timeZone) {
        GregorianCalendar gregorianCalendar = new GregorianCalendar();
        gregorianCalendar.setTimeInMillis(this.startTime);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        printStream.append("<Lap StartTime=\"");
        printStream.append(simpleDateFormat.format(gregorianCalendar.getTime()));
        printStream.append("\"><TotalTimeSeconds>");
        printStream.append(String.valueOf(this.summary.time));
        printStream.append("</TotalTimeSeconds><DistanceMeters>");
        // Scaled by 1000 for the DistanceMeters element, for example 2.5 becomes 2500.0.
        printStream.append(String.valueOf(this.summary.distance * 1000.0f));
        printStream.append("</DistanceMeters><MaximumSpeed>");
        printStream.append(String.valueOf(this.summary.speedMax));
        printStream.append("</MaximumSpeed><Calories>");
        // Math.round on a float yields an int, so 312.5 calories is written as 313.
        printStream.append(String.valueOf(Math.round(this.summary.calories)));
        printStream.append("</Calories>");
        // Both heart-rate elements are left out whenever the maximum is zero or negative.
        if (this.summary.heartRateMax > 0.0f) {
            printStream.append("<AverageHeartRateBpm><Value>");
            printStream.append(String.valueOf(Math.round(this.summary.heartRateAvg)));
            printStream.append("</Value></AverageHeartRateBpm><MaximumHeartRateBpm><Value>");
            printStream.append(String.valueOf(Math.round(this.summary.heartRateMax)));
            printStream.append("</Value></MaximumHeartRateBpm>");
        }
        printStream.append("<Intensity>Active</Intensity><Cadence>");
        printStream.append(String.valueOf(Math.round(this.summary.strokeRateAvg)));
        printStream.append("</Cadence><TriggerMethod>Time</TriggerMethod><Track>");
        int size = this.strokes.size();
        for (int i = 0; i < size; i++) {
            this.strokes.get(i).writeTcx(printStream, timeZone);
        }
        printStream.append("</Track></Lap>");
    }

    /**
     * readBinary must consume this layout in the same order, and measureSize must count it. For
     * key 3 or above it is start time, date, summary and the type's series; then, for every key, a
     * stroke count followed by each stroke. Returns true on every path.
     */
    public boolean writeBinary(KeyedByteBuffer keyedByteBuffer) {
        if (keyedByteBuffer.key >= 3) {
            ByteWriter.writeLongDirect(keyedByteBuffer, this.startTime);
            ByteWriter.writeString(keyedByteBuffer, this.date);
            this.summary.writeBinary(keyedByteBuffer);
            int i = this.type;
            if (i == 0) {
                this.leftSignalAvgs.writeBinary(keyedByteBuffer);
                this.rightSignalAvgs.writeBinary(keyedByteBuffer);
            } else if (i == 1 || i == 2) {
                this.leftSignalAvgs.writeBinary(keyedByteBuffer);
            }
        }
        int size = this.strokes.size();
        ByteWriter.writeInt(keyedByteBuffer, size);
        for (int i2 = 0; i2 < size; i2++) {
            this.strokes.get(i2).writeBinary(keyedByteBuffer);
        }
        return true;
    }

    public boolean readBinary(KeyedByteBuffer keyedByteBuffer, TrackPointFactory trackPointFactory, TrackPointList trackPointList) {
        if (keyedByteBuffer.key >= 3) {
            this.startTime = ByteUtils.readLong(keyedByteBuffer);
            this.date = ByteUtils.readString(keyedByteBuffer);
            this.summary.readBinary(keyedByteBuffer);
            int i = this.type;
            if (i == 0) {
                this.leftSignalAvgs.readBinary(keyedByteBuffer);
                this.rightSignalAvgs.readBinary(keyedByteBuffer);
            } else if (i == 1 || i == 2) {
                this.leftSignalAvgs.readBinary(keyedByteBuffer);
            }
        }
        // The count decides how many strokes follow. As in readStrokesJson, each new stroke goes
        // into both this lap and trackPointList, after any strokes already held.
        int readInt = (int) ByteUtils.readInt(keyedByteBuffer);
        this.strokes.ensureCapacity(readInt);
        for (int i2 = 0; i2 < readInt; i2++) {
            TrackPoint createTrackPoint = trackPointFactory.createTrackPoint();
            createTrackPoint.readBinary(keyedByteBuffer);
            this.strokes.add(createTrackPoint);
            trackPointList.add(createTrackPoint);
        }
        return true;
    }
}
