/*
 * Extends WorkoutStats with left, right and balance figures for force, power and angle, each kept
 * as an average and a maximum. It moves them through four channels: a JSON object read by key,
 * JSON members appended after the base fields, a copy from another instance, and a fixed binary
 * record of 40 floats. The binary methods do not call the base class: they read and write the base
 * fields themselves, interleaved with the extra ones, so readBinary and writeBinary must keep the
 * identical sequence. getField maps numeric ids to the extra fields and hands every other id to
 * the base class.
 */
package com.dev.biorower.app.workout;

import java.io.PrintStream;
import java.text.DecimalFormat;

import com.dev.biorower.util.KeyedByteBuffer;
import com.dev.biorower.util.ByteUtils;
import com.dev.biorower.util.ByteWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class ExtendedSummary extends WorkoutStats {
    /**
     * The sixteen extra values are plain public floats with no range checks; they stay 0 until one
     * of the read or copy methods fills them.
     */
    public float angLeftAvg;
    public float angLeftMax;
    public float angRightAvg;
    public float angRightMax;
    public float frcBalAvg;
    public float frcBalMax;
    public float frcLeftAvg;
    public float frcLeftMax;
    public float frcRightAvg;
    public float frcRightMax;
    public float pwrBalAvg;
    public float pwrBalMax;
    public float pwrLeftAvg;
    public float pwrLeftMax;
    public float pwrRightAvg;
    public float pwrRightMax;

    /**
     * The fixed size matches the 40 floats that writeBinary emits at four bytes a float (40 × 4 =
     * 160), whatever version i is passed, so adding a value to the binary record means changing
     * this number with it.
     */
    @Override
    public int getSize(int i) {
        return 160;
    }

    @Override
    public void readJson(int i, JSONObject jSONObject) throws JSONException {
        // Base fields are read first, then each extra key; getDouble throws JSONException when a
        // key is absent or not numeric, and fields assigned before that point keep their new
        // values.
        super.readJson(i, jSONObject);
        // Each value is narrowed from double to float, so for example 123.456789012 is stored as
        // the nearest float, not the exact number.
        this.frcLeftAvg = (float) jSONObject.getDouble("frc_l_avg");
        this.frcLeftMax = (float) jSONObject.getDouble("frc_l_max");
        this.frcRightAvg = (float) jSONObject.getDouble("frc_r_avg");
        this.frcRightMax = (float) jSONObject.getDouble("frc_r_max");
        this.frcBalAvg = (float) jSONObject.getDouble("frc_bal_avg");
        this.frcBalMax = (float) jSONObject.getDouble("frc_bal_max");
        this.pwrLeftAvg = (float) jSONObject.getDouble("pwr_l_avg");
        this.pwrLeftMax = (float) jSONObject.getDouble("pwr_l_max");
        this.pwrRightAvg = (float) jSONObject.getDouble("pwr_r_avg");
        this.pwrRightMax = (float) jSONObject.getDouble("pwr_r_max");
        this.pwrBalAvg = (float) jSONObject.getDouble("pwr_bal_avg");
        this.pwrBalMax = (float) jSONObject.getDouble("pwr_bal_max");
        this.angLeftAvg = (float) jSONObject.getDouble("ang_l_avg");
        this.angLeftMax = (float) jSONObject.getDouble("ang_l_max");
        this.angRightAvg = (float) jSONObject.getDouble("ang_r_avg");
        this.angRightMax = (float) jSONObject.getDouble("ang_r_max");
    }

    @Override
    public void copyFrom(WorkoutStats workoutStats) {
        super.copyFrom(workoutStats);
        // The cast throws ClassCastException unless the argument is an ExtendedSummary, and by
        // then super.copyFrom has already overwritten the base fields.
        ExtendedSummary extendedSummary = (ExtendedSummary) workoutStats;
        this.frcLeftAvg = extendedSummary.frcLeftAvg;
        this.frcLeftMax = extendedSummary.frcLeftMax;
        this.frcRightAvg = extendedSummary.frcRightAvg;
        this.frcRightMax = extendedSummary.frcRightMax;
        this.frcBalAvg = extendedSummary.frcBalAvg;
        this.frcBalMax = extendedSummary.frcBalMax;
        this.pwrLeftAvg = extendedSummary.pwrLeftAvg;
        this.pwrLeftMax = extendedSummary.pwrLeftMax;
        this.pwrRightAvg = extendedSummary.pwrRightAvg;
        this.pwrRightMax = extendedSummary.pwrRightMax;
        this.pwrBalAvg = extendedSummary.pwrBalAvg;
        this.pwrBalMax = extendedSummary.pwrBalMax;
        this.angLeftAvg = extendedSummary.angLeftAvg;
        this.angLeftMax = extendedSummary.angLeftMax;
        this.angRightAvg = extendedSummary.angRightAvg;
        this.angRightMax = extendedSummary.angRightMax;
    }

    /**
     * Reads 40 floats in exactly the order writeBinary writes them. Base fields sit between the
     * extra ones (forceAvg and forceMax follow frcRightMax, powerAvg and powerMax follow
     * pwrRightMax), so swapping any two lines here or in writeBinary shifts every later value.
     * Nothing is validated, and the method returns true on every path that does not throw.
     */
    @Override
    public boolean readBinary(KeyedByteBuffer keyedByteBuffer) {
        this.strokeCount = ByteUtils.readFloat(keyedByteBuffer);
        this.time = ByteUtils.readFloat(keyedByteBuffer);
        this.distance = ByteUtils.readFloat(keyedByteBuffer);
        this.strokeDistAvg = ByteUtils.readFloat(keyedByteBuffer);
        this.strokeDistMax = ByteUtils.readFloat(keyedByteBuffer);
        this.speedAvg = ByteUtils.readFloat(keyedByteBuffer);
        this.speedMax = ByteUtils.readFloat(keyedByteBuffer);
        this.pace500Avg = ByteUtils.readFloat(keyedByteBuffer);
        this.pace500Max = ByteUtils.readFloat(keyedByteBuffer);
        this.pace2kAvg = ByteUtils.readFloat(keyedByteBuffer);
        this.pace2kMax = ByteUtils.readFloat(keyedByteBuffer);
        this.heartRateAvg = ByteUtils.readFloat(keyedByteBuffer);
        this.heartRateMax = ByteUtils.readFloat(keyedByteBuffer);
        this.strokeRateAvg = ByteUtils.readFloat(keyedByteBuffer);
        this.strokeRateMax = ByteUtils.readFloat(keyedByteBuffer);
        this.calories = ByteUtils.readFloat(keyedByteBuffer);
        this.frcLeftAvg = ByteUtils.readFloat(keyedByteBuffer);
        this.frcLeftMax = ByteUtils.readFloat(keyedByteBuffer);
        this.frcRightAvg = ByteUtils.readFloat(keyedByteBuffer);
        this.frcRightMax = ByteUtils.readFloat(keyedByteBuffer);
        this.forceAvg = ByteUtils.readFloat(keyedByteBuffer);
        this.forceMax = ByteUtils.readFloat(keyedByteBuffer);
        this.frcBalAvg = ByteUtils.readFloat(keyedByteBuffer);
        this.frcBalMax = ByteUtils.readFloat(keyedByteBuffer);
        this.pwrLeftAvg = ByteUtils.readFloat(keyedByteBuffer);
        this.pwrLeftMax = ByteUtils.readFloat(keyedByteBuffer);
        this.pwrRightAvg = ByteUtils.readFloat(keyedByteBuffer);
        this.pwrRightMax = ByteUtils.readFloat(keyedByteBuffer);
        this.powerAvg = ByteUtils.readFloat(keyedByteBuffer);
        this.powerMax = ByteUtils.readFloat(keyedByteBuffer);
        this.pwrBalAvg = ByteUtils.readFloat(keyedByteBuffer);
        this.pwrBalMax = ByteUtils.readFloat(keyedByteBuffer);
        this.angLeftAvg = ByteUtils.readFloat(keyedByteBuffer);
        this.angLeftMax = ByteUtils.readFloat(keyedByteBuffer);
        this.angRightAvg = ByteUtils.readFloat(keyedByteBuffer);
        this.angRightMax = ByteUtils.readFloat(keyedByteBuffer);
        this.angleAvg = ByteUtils.readFloat(keyedByteBuffer);
        this.angleMax = ByteUtils.readFloat(keyedByteBuffer);
        this.mml2 = ByteUtils.readFloat(keyedByteBuffer);
        this.mml4 = ByteUtils.readFloat(keyedByteBuffer);
        return true;
    }

    @Override
    public float getField(int i) {
        // Ids 2016 to 2035 select the extra fields. The gaps 2020–2021 and 2028–2029, like every
        // id outside that range, fall through to the base class.
        switch (i) {
            case 2032:
                return this.angLeftAvg;
            case 2033:
                return this.angLeftMax;
            case 2034:
                return this.angRightAvg;
            case 2035:
                return this.angRightMax;
            case 2022:
                return this.frcBalAvg;
            case 2023:
                return this.frcBalMax;
            case 2016:
                return this.frcLeftAvg;
            case 2017:
                return this.frcLeftMax;
            case 2018:
                return this.frcRightAvg;
            case 2019:
                return this.frcRightMax;
            case 2030:
                return this.pwrBalAvg;
            case 2031:
                return this.pwrBalMax;
            case 2024:
                return this.pwrLeftAvg;
            case 2025:
                return this.pwrLeftMax;
            case 2026:
                return this.pwrRightAvg;
            case 2027:
                return this.pwrRightMax;
            default:
                return super.getField(i);
        }
    }

    @Override
    public void writeFields(int i, PrintStream printStream, DecimalFormat decimalFormat) {
        // Each key below begins with a comma, so this relies on the base call having already
        // written at least one member of the same JSON object.
        super.writeFields(i, printStream, decimalFormat);
        // The key names are the ones readJson looks up, so output written here can be read back by
        // readJson.
        printStream.append(",\"frc_l_avg\":");
        // The extra values go through String.valueOf, not decimalFormat, which only the superclass
        // uses; 12.5f therefore prints as 12.5 with full float precision.
        printStream.append(String.valueOf(this.frcLeftAvg));
        printStream.append(",\"frc_l_max\":");
        printStream.append(String.valueOf(this.frcLeftMax));
        printStream.append(",\"frc_r_avg\":");
        printStream.append(String.valueOf(this.frcRightAvg));
        printStream.append(",\"frc_r_max\":");
        printStream.append(String.valueOf(this.frcRightMax));
        printStream.append(",\"frc_bal_avg\":");
        printStream.append(String.valueOf(this.frcBalAvg));
        printStream.append(",\"frc_bal_max\":");
        printStream.append(String.valueOf(this.frcBalMax));
        printStream.append(",\"pwr_l_avg\":");
        printStream.append(String.valueOf(this.pwrLeftAvg));
        printStream.append(",\"pwr_l_max\":");
        printStream.append(String.valueOf(this.pwrLeftMax));
        printStream.append(",\"pwr_r_avg\":");
        printStream.append(String.valueOf(this.pwrRightAvg));
        printStream.append(",\"pwr_r_max\":");
        printStream.append(String.valueOf(this.pwrRightMax));
        printStream.append(",\"pwr_bal_avg\":");
        printStream.append(String.valueOf(this.pwrBalAvg));
        printStream.append(",\"pwr_bal_max\":");
        printStream.append(String.valueOf(this.pwrBalMax));
        printStream.append(",\"ang_l_avg\":");
        printStream.append(String.valueOf(this.angLeftAvg));
        printStream.append(",\"ang_l_max\":");
        printStream.append(String.valueOf(this.angLeftMax));
        printStream.append(",\"ang_r_avg\":");
        printStream.append(String.valueOf(this.angRightAvg));
        printStream.append(",\"ang_r_max\":");
        printStream.append(String.valueOf(this.angRightMax));
    }

    /**
     * Emits the same 40-float record that readBinary consumes and getSize counts. Base fields are
     * written here directly instead of through super.writeBinary, so a layout change in the base
     * class does not reach this record by itself.
     */
    @Override
    public boolean writeBinary(KeyedByteBuffer keyedByteBuffer) {
        ByteWriter.writeFloat(keyedByteBuffer, this.strokeCount);
        ByteWriter.writeFloat(keyedByteBuffer, this.time);
        ByteWriter.writeFloat(keyedByteBuffer, this.distance);
        ByteWriter.writeFloat(keyedByteBuffer, this.strokeDistAvg);
        ByteWriter.writeFloat(keyedByteBuffer, this.strokeDistMax);
        ByteWriter.writeFloat(keyedByteBuffer, this.speedAvg);
        ByteWriter.writeFloat(keyedByteBuffer, this.speedMax);
        ByteWriter.writeFloat(keyedByteBuffer, this.pace500Avg);
        ByteWriter.writeFloat(keyedByteBuffer, this.pace500Max);
        ByteWriter.writeFloat(keyedByteBuffer, this.pace2kAvg);
        ByteWriter.writeFloat(keyedByteBuffer, this.pace2kMax);
        ByteWriter.writeFloat(keyedByteBuffer, this.heartRateAvg);
        ByteWriter.writeFloat(keyedByteBuffer, this.heartRateMax);
        ByteWriter.writeFloat(keyedByteBuffer, this.strokeRateAvg);
        ByteWriter.writeFloat(keyedByteBuffer, this.strokeRateMax);
        ByteWriter.writeFloat(keyedByteBuffer, this.calories);
        ByteWriter.writeFloat(keyedByteBuffer, this.frcLeftAvg);
        ByteWriter.writeFloat(keyedByteBuffer, this.frcLeftMax);
        ByteWriter.writeFloat(keyedByteBuffer, this.frcRightAvg);
        ByteWriter.writeFloat(keyedByteBuffer, this.frcRightMax);
        ByteWriter.writeFloat(keyedByteBuffer, this.forceAvg);
        ByteWriter.writeFloat(keyedByteBuffer, this.forceMax);
        ByteWriter.writeFloat(keyedByteBuffer, this.frcBalAvg);
        ByteWriter.writeFloat(keyedByteBuffer, this.frcBalMax);
        ByteWriter.writeFloat(keyedByteBuffer, this.pwrLeftAvg);
        ByteWriter.writeFloat(keyedByteBuffer, this.pwrLeftMax);
        ByteWriter.writeFloat(keyedByteBuffer, this.pwrRightAvg);
        ByteWriter.writeFloat(keyedByteBuffer, this.pwrRightMax);
        ByteWriter.writeFloat(keyedByteBuffer, this.powerAvg);
        ByteWriter.writeFloat(keyedByteBuffer, this.powerMax);
        ByteWriter.writeFloat(keyedByteBuffer, this.pwrBalAvg);
        ByteWriter.writeFloat(keyedByteBuffer, this.pwrBalMax);
        ByteWriter.writeFloat(keyedByteBuffer, this.angLeftAvg);
        ByteWriter.writeFloat(keyedByteBuffer, this.angLeftMax);
        ByteWriter.writeFloat(keyedByteBuffer, this.angRightAvg);
        ByteWriter.writeFloat(keyedByteBuffer, this.angRightMax);
        ByteWriter.writeFloat(keyedByteBuffer, this.angleAvg);
        ByteWriter.writeFloat(keyedByteBuffer, this.angleMax);
        ByteWriter.writeFloat(keyedByteBuffer, this.mml2);
        ByteWriter.writeFloat(keyedByteBuffer, this.mml4);
        return true;
    }
}
