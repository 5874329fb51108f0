/*
 * Holds a workout plan as a name, a type code, a repeat count and an ordered list of WorkoutStep
 * intervals, and moves it between memory, JSON and a keyed binary buffer. Writers emit the
 * version, the header fields and then each step in order; the readers expect that same order and
 * append steps to the list. getInterval maps a growing step index onto the list according to
 * repeat. updateType derives the type code from the steps, and describe builds a short text
 * summary.
 */
package com.dev.biorower.app.workout;

import android.content.Context;

import com.dev.biorower.R;
import com.dev.biorower.app.AppUtils;
import com.dev.biorower.util.ByteUtils;
import com.dev.biorower.util.ByteWriter;
import com.dev.biorower.util.KeyedByteBuffer;
import com.dev.biorower.util.Listener;
import com.dev.biorower.util.Marker;

import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WorkoutData implements Listener, Marker {
    public int dataVersion = AppUtils.AppPaths.CodeFour.valueFour;
    public int type, repeat;
    public String name;
    public ArrayList<WorkoutStep> intervals;

    public WorkoutData() {
        // Defaults are an empty name, type 1 (Time) and a single run.
        this("", 1, 1);
    }

    public WorkoutData(WorkoutData from) {
        this(from.name, from.type, from.repeat);
        dataVersion = from.dataVersion;
        int count = from.intervals.size();

        // Each step is rebuilt with WorkoutStep's copy constructor, so the copy gets its own list
        // and step objects.
        for (int i=0; i<count; i++)
            intervals.add(new WorkoutStep(from.intervals.get(i)));
    }

    public WorkoutData(String name, int type, int repeat) {
        this.name = name;
        this.type = type;
        this.repeat = repeat;
        intervals = new ArrayList<>();
    }

    public static String getTypeLabel(Context context, int type) {
        // Codes 1, 2, 101 and 102 map to string resources; any other code gives an empty label.
        switch (type) {
            default: return "";
            case 1: return context.getResources().getString( R.string.Time);
            case 2: return context.getResources().getString( R.string.Distance);
            case 101: return context.getResources().getString( R.string.Lap);
            case TYPE_VARIED: return context.getResources().getString( R.string.Varied);
        }
    }

    /**
     * Type assigned by updateType when the steps differ in type; it is labelled Varied.
     */
    private static final int TYPE_VARIED = 102;

    public String describe() {
        return describe(0);
    }

    public String describe(int limit) {
        StringBuilder builder = new StringBuilder();

        // A repeat of 0 means endless and prints ∞, and 1 prints nothing; e.g. repeat 3 prints
        // "Repeat ×3 ".
        if (repeat != 1) {
            builder.append(repeat == 0 ? "Repeat ∞ " : "Repeat ×" + repeat + " ");
        }

        int count = intervals.size();
        if (count > 0) {
            intervals.get(0).appendDescription(builder);

            // The limit is checked only before each further step. The first step always appears,
            // and the text may run past the limit by one step plus the ellipsis; a limit of 0
            // disables truncation.
            for (int i = 1; i < count; i++) {
                if (limit > 0 && builder.length() > limit) {
                    builder.append(",…");
                    break;
                }
                builder.append(", ");
                intervals.get(i).appendDescription(builder);
            }
        }

        return builder.toString();
    }

    public String getLabel(Context context) {
        return getTypeLabel(context, type);
    }

    public String getFullLabel(Context context, int limit) {
        return getLabel(context) + " " + describe(limit);
    }

    public void writeJsonFields(int code, PrintStream out, DecimalFormat df) {
        // The given code, not necessarily dataVersion, is written as the version and passed to
        // every step, so the JSON can be produced in a chosen format version.
        out.append("\"dataVersion\":").append(String.valueOf(code));
        out.append(",\"name\":").append(JSONObject.quote(name));
        out.append(",\"type\":").append(String.valueOf(type));
        out.append(",\"repeat\":").append(String.valueOf(repeat));
        out.append(",\"intervals\":").append("[");

        int count = intervals.size();
        if (count > 0) {
            intervals.get(0).writeJson(code, out, df);
            for (int i = 1; i < count; i++) {
                out.append(",");
                intervals.get(i).writeJson(code, out, df);
            }
        }

        out.append("]");
    }



    public void writeJson(PrintStream out, DecimalFormat df) {
        writeJson(dataVersion, out, df);
    }

    /**
     * Steps are appended to the existing list, so reading into an instance that already holds
     * steps keeps those steps in front.
     */
    public void readJson(int code, JSONObject json) throws JSONException {
        name = json.getString("name");
        type = json.getInt("type");
        repeat = json.getInt("repeat");

        JSONArray array = json.getJSONArray("intervals");
        int count = array.length();

        intervals.ensureCapacity(count);
        for (int i = 0; i < count; i++) {
            WorkoutStep interval = new WorkoutStep();
            interval.readJson(code, array.getJSONObject(i));
            intervals.add(interval);
        }
    }

    public void readJson(JSONObject json) throws JSONException {
        dataVersion = json.getInt("dataVersion");
        readJson(dataVersion, json);
    }

    public boolean readBinary(KeyedByteBuffer buffer) {
        // The version is read first and stored as the buffer key before the steps are read through
        // the same buffer; the field order mirrors writeBinary.
        dataVersion = (int) ByteUtils.readInt(buffer);
        buffer.key = dataVersion;
        name = ByteUtils.readString(buffer);
        type = (int) ByteUtils.readInt(buffer);
        repeat = (int) ByteUtils.readInt(buffer);

        int count = (int) ByteUtils.readInt(buffer);
        intervals.ensureCapacity(count);

        for (int i = 0; i < count; i++) {
            WorkoutStep interval = new WorkoutStep();
            interval.readBinary(buffer);
            intervals.add(interval);
        }

        return true;
    }

    public WorkoutStep getInterval(int index) {
        int count = intervals.size();

        if (index < count) {
            return intervals.get(index);
        } else if (count > 0 && repeat != 1 && (repeat == 0 || index < repeat * count)) {
            return intervals.get(index % count);
        } else {
            return null;
        }
    }
    public void updateType() {
        int count = intervals.size();

        // If all steps share one type, the workout takes that type. The first mismatch gives
        // TYPE_VARIED, and an empty list falls back to 1.
        if (count > 0) {
            this.type = intervals.get(0).type;

            for (int i = 1; i < count; i++) {
                if (intervals.get(i).type != type) {
                    type = TYPE_VARIED;
                    return;
                }
            }
        } else this.type = 1;
    }

    public void writeJson(int code, PrintStream out, DecimalFormat df) {
        out.append("{");
        writeJsonFields(code, out, df);
        out.append("}");
    }

    @Override
    public boolean writeBinary(KeyedByteBuffer buffer) {
        ByteWriter.writeInt(buffer, dataVersion);
        ByteWriter.writeString(buffer, name);
        ByteWriter.writeInt(buffer, type);
        ByteWriter.writeInt(buffer, repeat);

        int count = intervals.size();

        ByteWriter.writeInt(buffer, count);
        for (int i = 0; i < count; i++)
            intervals.get(i).writeBinary(buffer);

        return true;
    }

    public int measureSize(int code) {
        // The size is a fixed 16 plus the encoded name length plus each step's getMaxLength for
        // the given code.
        int length = 16;
        length += ByteWriter.encodedLength(name);

        int count = intervals.size();
        for (int i = 0; i < count; i++)
            length += intervals.get(i).getMaxLength(code);

        return length;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof WorkoutData) {
            WorkoutData data = (WorkoutData) obj;

            // Two plans are equal only when version, name, type and repeat match and every step
            // matches position by position.
            if (this.dataVersion == data.dataVersion
                    && this.name.equals(data.name)
                    && this.type == data.type
                    && this.repeat == data.repeat
                    && this.intervals.size() == data.intervals.size()) {
                int count = intervals.size();

                for (int i = 0; i < count; i++)
                    if (!this.intervals.get(i).equals(data.intervals.get(i)))
                        return false;

                return true;
            }
        }

        return false;
    }
}
