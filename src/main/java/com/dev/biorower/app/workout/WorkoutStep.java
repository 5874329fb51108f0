/*
 * One interval of a workout: a main value of some type, an optional target and a rest duration.
 * The five fields become short text through appendDescription and formatValue, go to and from JSON
 * through writeJsonFields and readJson, and to and from binary through writeBinary and readBinary.
 * Both formats write the fields in the same order and read them back into the same fields, and
 * equals compares all five.
 */
package com.dev.biorower.app.workout;

import android.content.Context;

import com.dev.biorower.util.ByteUtils;
import com.dev.biorower.util.ByteWriter;
import com.dev.biorower.util.KeyedByteBuffer;
import com.dev.biorower.util.Listener;
import com.dev.biorower.util.Marker;
import com.dev.biorower.util.ParseUtils;

import java.io.PrintStream;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents a workout interval within a workout.
 */
public class WorkoutStep implements Listener, Marker {

    /**
     * Type 2 formats value as a distance; any other type formats it as a duration.
     */
    public int type;
    public float value;
    /**
     * targetType 2 prints targetValue as a duration with "p", 3 as a number with "W", and 1 or any
     * other value prints nothing.
     */
    public int targetType;
    public float targetValue;
    /**
     * Rest passed to formatDurationShort; 0 means no rest.
     */
    public int rest;

    /**
     * Create a workout interval with default settings:
     * value = 0, no rest.
     */
    public WorkoutStep() {
        // Type 101 falls to the duration branch when formatted; targetType 1 means no target.
        this(101, 0.0F, 1, 0.0F, 0);
    }

    public WorkoutStep(int type, float value, int targetType,  float targetValue,
                       int rest) {
        this.type = type;
        this.value = value;
        this.targetType = targetType;
        this.targetValue = targetValue;
        this.rest = rest;
    }

    public WorkoutStep(WorkoutStep other) {
        this.type = other.type;
        this.value = other.value;
        this.targetType = other.targetType;
        this.targetValue = other.targetValue;
        this.rest = other.rest;
    }

    /**
     * Returns 20 whatever viewColumns is.
     */
    public int getMaxLength(int viewColumns) {
        return 20;
    }

    public String describe() {
        StringBuilder builder = new StringBuilder();
        appendDescription(builder);
        return builder.toString();
    }

    public String toLabel(Context context) {
        String label = WorkoutData.getTypeLabel(context, type) + " " + describe();
        return label;
    }

    /**
     * value is rounded first; type 2 is the bare integer in metric and goes through formatDistance
     * in imperial, while other types go through formatDurationShort.
     */
    public String formatValue(boolean imperial) {
        String formatted;
        int intValue = Math.round(value);
        switch (type) {
            case 2:
                formatted = (imperial) ? ParseUtils.formatDistance(intValue, imperial) :
                        String.valueOf(intValue);
                break;
            case 1:
            default:
                formatted = ParseUtils.formatDurationShort(intValue);
                break;
        }
        return formatted;
    }

    public String formatRest() {
        return ParseUtils.formatDurationShort(rest);
    }

    public String formatTargetValue() {
        return ParseUtils.formatDurationShort(Math.round(targetValue));
    }

    public void writeJson(int indent, PrintStream writer, DecimalFormat format) {
        writer.append("{");
        writeJsonFields(indent, writer, format);
        writer.append("}");
    }


    /**
     * Keys written here must match the ones readJson reads; numbers go through String.valueOf, so
     * a float value of 500 is written as 500.0.
     */
    public void writeJsonFields(int indent, PrintStream writer, DecimalFormat format) {
        writer.append("\"type\":");
        writer.append(String.valueOf(type));
        writer.append(",\"value\":");
        writer.append(String.valueOf(value));
        writer.append(",\"target_type\":");
        writer.append(String.valueOf(targetType));
        writer.append(",\"target_value\":");
        writer.append(String.valueOf(targetValue));
        writer.append(",\"rest\":");
        writer.append(String.valueOf(rest));
    }

    /**
     * version is not consulted; a missing key makes the JSONObject getter throw JSONException.
     */
    public void readJson(int version, JSONObject json) throws JSONException {
        type = json.getInt("type");
        value = (float) json.getDouble("value");
        targetType = json.getInt("target_type");
        targetValue = (float) json.getDouble("target_value");
        rest = json.getInt("rest");
    }

    /**
     * For type 1, value 120, targetType 3, targetValue 200 and rest 60 this builds the duration
     * text of 120, then " 200W", then a space, the duration text of 60 and "r". A target that
     * rounds to 0 or less is left out.
     */
    public void appendDescription(StringBuilder builder) {
        int value = Math.round(this.value);
        switch (type) {
            default:
            case 1:
                builder.append(ParseUtils.formatDurationShort(value));
                break;
            case 2:
                builder.append(ParseUtils.formatDistance(value, true));
                break;
        }

        if (targetType != 1) {
            int targetValue = Math.round(this.targetValue);
            if (targetValue > 0) {
                switch (targetType) {
                    case 2:
                        builder.append(" ").append(ParseUtils.formatDurationShort(targetValue)).
                                append("p");
                        break;
                    case 3:
                        builder.append(" ").append(targetValue).append("W");
                        break;
                    case 1:
                    default:
                        // no target
                }
            }
        }

        // Rest text is appended only for a positive rest.
        if (rest > 0) {
            builder.append(" ").append(ParseUtils.formatDurationShort(rest)).append("r");
        }
    }

    /**
     * Always takes the imperial branch of formatValue.
     */
    public String valueText() {
        return formatValue(true);
    }

    /**
     * Writes int, float, int, float, int; readBinary must read the same sequence.
     */
    @Override
    public boolean writeBinary(KeyedByteBuffer buffer) {
        ByteWriter.writeInt(buffer, type);
        ByteWriter.writeFloat(buffer, value);
        ByteWriter.writeInt(buffer, targetType);
        ByteWriter.writeFloat(buffer, targetValue);
        ByteWriter.writeInt(buffer, rest);
        return true;
    }

    public boolean readBinary(KeyedByteBuffer buffer) {
        // Reads fields in the same order writeBinary writes them.
        type = (int) ByteUtils.readInt(buffer);
        value = ByteUtils.readFloat(buffer);
        targetType = (int) ByteUtils.readInt(buffer);
        targetValue = ByteUtils.readFloat(buffer);
        rest = (int) ByteUtils.readInt(buffer);
        return true;
    }

    /**
     * True only for targetType 2 with a positive targetValue.
     */
    public boolean hasDistanceTarget() {
        return (targetType == 2) && (targetValue > 0);
    }

    public boolean hasRest() {
        return rest > 0;
    }

    /**
     * All five fields must match, with floats compared by ==.
     */
    @Override
    public boolean equals(Object object) {
        boolean equals = false;
        if (object instanceof WorkoutStep) {
            WorkoutStep other = (WorkoutStep) object;
            equals = (this.type == other.type) &&
                    (this.value == other.value) &&
                    (this.targetType == other.targetType) &&
                    (this.targetValue == other.targetValue) &&
                    (this.rest == other.rest);
        }
        return equals;
    }
}
