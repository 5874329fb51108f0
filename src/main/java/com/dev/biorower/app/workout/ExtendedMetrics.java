/*
 * Extends a track point with left and right force, power and angle values, plus force and power
 * balances. The extra values come in through readJson, where the force keys are optional, and go
 * out as JSON pairs through writeFields. writeBinary and readBinary move the base fields and the
 * extra fields in one fixed order, followed by the signal data, so the two methods must stay in
 * step. getFieldById maps numeric ids to the extra values and passes any other id to the base
 * class.
 */
package com.dev.biorower.app.workout;

import java.io.PrintStream;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

import com.dev.biorower.util.ByteSkipper;
import com.dev.biorower.util.ByteUtils;
import com.dev.biorower.util.ByteWriter;
import com.dev.biorower.util.KeyedByteBuffer;

public class ExtendedMetrics extends TrackPoint {

    public float frcLeft;
    public float frcRight;
    public float frcBalance;

    public float powerLeft;
    public float powerRight;
    public float powerBalance;

    public float angleLeft;
    public float angleRight;

    public ExtendedMetrics(){
        super();
        frcLeft=0f;
        frcRight=0f;
        frcBalance=0f;
        powerLeft=0f;
        powerRight=0f;
        powerBalance=0f;
        angleLeft=0f;
        angleRight=0f;
    }

    @Override
    protected SignalBase newSignal(){ return new DualSignal(); }

    @Override
    public int getSignalOffset(int offset) {
        // The signal offset is the signal size plus a fixed 89. Changing the fields written before
        // signalData in writeBinary moves where the signal starts.
        return signalData.getSize(offset) + 89;
    }

    @Override
    public void readJson(int index, JSONObject json) throws JSONException {
        // The three force keys share one try block, so a missing key stops the block at that
        // point. For example, if frc_l is present and frc_r is missing, frcLeft is updated while
        // frcRight and frcBalance keep their previous values.
        super.readJson(index, json);
        // force fields are optional
        try {
            frcLeft = (float)json.getDouble("frc_l");
            frcRight = (float)json.getDouble("frc_r");
            frcBalance = (float)json.getDouble("frc_bal");
        }  catch(JSONException ignored) { }

        // The power and angle keys are required. A missing key throws JSONException to the caller,
        // and any fields assigned before it stay assigned.
        powerLeft = (float)json.getDouble("pwr_l");
        powerRight = (float)json.getDouble("pwr_r");
        powerBalance = (float)json.getDouble("pwr_bal");

        angleLeft = (float)json.getDouble("ang_l");
        angleRight = (float)json.getDouble("ang_r");
    }
    @Override
    public float getFieldById(int id){
        // Ids that are not listed here, including the gaps at 1010 and 1014, are resolved by the
        // base class.
        switch(id) {
            case 1008: return frcLeft;
            case 1009: return frcRight;
            case 1011: return frcBalance;

            case 1012: return powerLeft;
            case 1013: return powerRight;
            case 1015: return powerBalance;

            case 1016: return angleLeft;
            case 1017: return angleRight;

            default: return super.getFieldById(id);
        }
    }
    @Override
    public void writeFields(int id, PrintStream out, DecimalFormat df) {
        // The extra values use String.valueOf rather than the DecimalFormat that is passed in, so
        // they are not formatted by it. Each pair starts with a comma so that it follows the
        // fields the base class writes.
        super.writeFields(id, out, df);
        out.append(",\"frc_l\":");
        out.append(String.valueOf(frcLeft));
        out.append(",\"frc_r\":");
        out.append(String.valueOf(frcRight));
        out.append(",\"frc_bal\":");
        out.append(String.valueOf(frcBalance));
        out.append(",\"pwr_l\":");
        out.append(String.valueOf(powerLeft));
        out.append(",\"pwr_r\":");
        out.append(String.valueOf(powerRight));
        out.append(",\"pwr_bal\":");
        out.append(String.valueOf(powerBalance));
        out.append(",\"ang_l\":");
        out.append(String.valueOf(angleLeft));
        out.append(",\"ang_r\":");
        out.append(String.valueOf(angleRight));
    }
    @Override
    public boolean writeBinary(KeyedByteBuffer kbb) {
        // The field order must match readBinary exactly. The totals force, power and angle sit
        // between the side values and the balance.
        ByteWriter.writeLong(kbb, timestampUtc);
        ByteWriter.writeFloat(kbb, distanceTotal);
        // Always written as false; readBinary skips it without reading the value.
        ByteWriter.writeBoolean(kbb, false); // placeholder flag, skipped on read
        ByteWriter.writeFloat(kbb, time);
        ByteWriter.writeFloat(kbb, distance);
        ByteWriter.writeFloat(kbb, speed);
        ByteWriter.writeFloat(kbb, pace500);
        ByteWriter.writeFloat(kbb, pace2k);
        ByteWriter.writeFloat(kbb, heartRate);
        ByteWriter.writeFloat(kbb, strokeRate);
        ByteWriter.writeFloat(kbb, calories);
        ByteWriter.writeFloat(kbb, frcLeft);
        ByteWriter.writeFloat(kbb, frcRight);
        ByteWriter.writeFloat(kbb, force);
        ByteWriter.writeFloat(kbb, frcBalance);
        ByteWriter.writeFloat(kbb, powerLeft);
        ByteWriter.writeFloat(kbb, powerRight);
        ByteWriter.writeFloat(kbb, power);
        ByteWriter.writeFloat(kbb, powerBalance);
        ByteWriter.writeFloat(kbb, angleLeft);
        ByteWriter.writeFloat(kbb, angleRight);
        ByteWriter.writeFloat(kbb, angle);
        signalData.writeBinary(kbb);
        return true;
    }
    @Override
    public boolean readBinary(KeyedByteBuffer kbb) {
        // Each read mirrors one write in writeBinary: a little-endian long, then floats.
        // ByteSkipper consumes the boolean flag without keeping its value.
        timestampUtc = ByteUtils.readLongLE(kbb);
        distanceTotal = ByteUtils.readFloat(kbb);
        ByteSkipper.skip(kbb);
        time = ByteUtils.readFloat(kbb);
        distance = ByteUtils.readFloat(kbb);
        speed = ByteUtils.readFloat(kbb);
        pace500 = ByteUtils.readFloat(kbb);
        pace2k = ByteUtils.readFloat(kbb);
        heartRate = ByteUtils.readFloat(kbb);
        strokeRate = ByteUtils.readFloat(kbb);
        calories = ByteUtils.readFloat(kbb);

        frcLeft = ByteUtils.readFloat(kbb);
        frcRight = ByteUtils.readFloat(kbb);
        force = ByteUtils.readFloat(kbb);
        frcBalance = ByteUtils.readFloat(kbb);

        powerLeft = ByteUtils.readFloat(kbb);
        powerRight = ByteUtils.readFloat(kbb);
        power = ByteUtils.readFloat(kbb);
        powerBalance = ByteUtils.readFloat(kbb);

        angleLeft = ByteUtils.readFloat(kbb);
        angleRight = ByteUtils.readFloat(kbb);
        angle = ByteUtils.readFloat(kbb);

        // The signal data is read last, after every scalar, matching its position in writeBinary.
        signalData.readBinary(kbb);
        return true;
    }

}
