/*
 * Holds 24 float summary figures for a workout and moves them between memory, JSON and a fixed
 * binary layout. writeJson wraps writeFields in braces, and readJson expects the same short keys
 * back; readBinary and writeBinary walk the fields in one fixed order, 4 bytes each, so both sides
 * must keep that order. copyFrom duplicates every field from another instance, and getField
 * returns a field chosen by a numeric id.
 */
package com.dev.biorower.app.workout;

public class WorkoutStats implements com.dev.biorower.util.Listener, com.dev.biorower.util.Marker {
    /**
     * Every field is a float, counts included, so each one takes exactly 4 bytes in the binary
     * form.
     */
    public float strokeCount;
    public float time;
    public float distance;
    public float strokeDistAvg;
    public float strokeDistMax;
    public float speedAvg;
    public float speedMax;
    public float pace500Avg;
    public float pace500Max;
    public float pace2kAvg;
    public float pace2kMax;
    public float heartRateAvg;
    public float heartRateMax;
    public float strokeRateAvg;
    public float strokeRateMax;
    public float calories;
    public float forceAvg;
    public float forceMax;
    public float powerAvg;
    public float powerMax;
    public float angleAvg;
    public float angleMax;
    /**
     * mml2 and mml4 travel under keys of the same names and answer to ids 2038 and 2039 in
     * getField.
     */
    public float mml2;
    public float mml4;

    // Binary size: 24 floats of 4 bytes each.
    public int getSize(int i) {
        // The argument is ignored: unlike the signal classes, this layout has no part that depends
        // on the version.
        return 96;
    }

    @Override
    public void writeJson(int version, java.io.PrintStream out, java.text.DecimalFormat format) {
        out.append("{");
        // writeFields adds no braces of its own, so its key-value pairs can also be placed inside
        // another object.
        writeFields(version, out, format);
        out.append("}");
    }

    public void readJson(int version, org.json.JSONObject obj) throws org.json.JSONException {
        // Every key is required: getDouble throws JSONException at the first missing or
        // non-numeric one, and fields read before it keep their new values. Each value is narrowed
        // from double to float.
        strokeCount = (float)obj.getDouble("scnt");
        time = (float)obj.getDouble("time");
        distance = (float)obj.getDouble("dist");
        strokeDistAvg = (float)obj.getDouble("sdist_avg");
        strokeDistMax = (float)obj.getDouble("sdist_max");
        speedAvg = (float)obj.getDouble("spd_avg");
        speedMax = (float)obj.getDouble("spd_max");
        pace500Avg = (float)obj.getDouble("pace500_avg");
        pace500Max = (float)obj.getDouble("pace500_max");
        pace2kAvg = (float)obj.getDouble("pace2k_avg");
        pace2kMax = (float)obj.getDouble("pace2k_max");
        heartRateAvg = (float)obj.getDouble("hr_avg");
        heartRateMax = (float)obj.getDouble("hr_max");
        strokeRateAvg = (float)obj.getDouble("srate_avg");
        strokeRateMax = (float)obj.getDouble("srate_max");
        calories = (float)obj.getDouble("cal");
        forceAvg = (float)obj.getDouble("frc_avg");
        forceMax = (float)obj.getDouble("frc_max");
        powerAvg = (float)obj.getDouble("pwr_avg");
        powerMax = (float)obj.getDouble("pwr_max");
        angleAvg = (float)obj.getDouble("ang_avg");
        angleMax = (float)obj.getDouble("ang_max");
        mml2 = (float)obj.getDouble("mml2");
        mml4 = (float)obj.getDouble("mml4");
    }

    /**
     * Copies all 24 fields by value; a field added to the class must be added here as well, or
     * copies keep its old value.
     */
    public void copyFrom(WorkoutStats src) {
        strokeCount = src.strokeCount;
        time = src.time;
        distance = src.distance;
        strokeDistAvg = src.strokeDistAvg;
        strokeDistMax = src.strokeDistMax;
        speedAvg = src.speedAvg;
        speedMax = src.speedMax;
        pace500Avg = src.pace500Avg;
        pace500Max = src.pace500Max;
        pace2kAvg = src.pace2kAvg;
        pace2kMax = src.pace2kMax;
        heartRateAvg = src.heartRateAvg;
        heartRateMax = src.heartRateMax;
        strokeRateAvg = src.strokeRateAvg;
        strokeRateMax = src.strokeRateMax;
        calories = src.calories;
        forceAvg = src.forceAvg;
        forceMax = src.forceMax;
        powerAvg = src.powerAvg;
        powerMax = src.powerMax;
        angleAvg = src.angleAvg;
        angleMax = src.angleMax;
        mml2 = src.mml2;
        mml4 = src.mml4;
    }

    /**
     * Reads 96 bytes, one float per field, in the same order writeBinary writes them, and always
     * returns true.
     */
    public boolean readBinary(com.dev.biorower.util.KeyedByteBuffer buf) {
        strokeCount = com.dev.biorower.util.ByteUtils.readFloat(buf);
        time = com.dev.biorower.util.ByteUtils.readFloat(buf);
        distance = com.dev.biorower.util.ByteUtils.readFloat(buf);
        strokeDistAvg = com.dev.biorower.util.ByteUtils.readFloat(buf);
        strokeDistMax = com.dev.biorower.util.ByteUtils.readFloat(buf);
        speedAvg = com.dev.biorower.util.ByteUtils.readFloat(buf);
        speedMax = com.dev.biorower.util.ByteUtils.readFloat(buf);
        pace500Avg = com.dev.biorower.util.ByteUtils.readFloat(buf);
        pace500Max = com.dev.biorower.util.ByteUtils.readFloat(buf);
        pace2kAvg = com.dev.biorower.util.ByteUtils.readFloat(buf);
        pace2kMax = com.dev.biorower.util.ByteUtils.readFloat(buf);
        heartRateAvg = com.dev.biorower.util.ByteUtils.readFloat(buf);
        heartRateMax = com.dev.biorower.util.ByteUtils.readFloat(buf);
        strokeRateAvg = com.dev.biorower.util.ByteUtils.readFloat(buf);
        strokeRateMax = com.dev.biorower.util.ByteUtils.readFloat(buf);
        calories = com.dev.biorower.util.ByteUtils.readFloat(buf);
        forceAvg = com.dev.biorower.util.ByteUtils.readFloat(buf);
        forceMax = com.dev.biorower.util.ByteUtils.readFloat(buf);
        powerAvg = com.dev.biorower.util.ByteUtils.readFloat(buf);
        powerMax = com.dev.biorower.util.ByteUtils.readFloat(buf);
        angleAvg = com.dev.biorower.util.ByteUtils.readFloat(buf);
        angleMax = com.dev.biorower.util.ByteUtils.readFloat(buf);
        mml2 = com.dev.biorower.util.ByteUtils.readFloat(buf);
        mml4 = com.dev.biorower.util.ByteUtils.readFloat(buf);
        return true;
    }

    // Returns the value for a field id, or -2 for an unknown id.
    public float getField(int marker) {
        // Ids 2000 to 2015 map in field order from strokeCount through calories; any other id goes
        // on to the inner switch.
        switch (marker) {
            case 2000:
                return strokeCount;
            case 2001:
                return time;
            case 2002:
                return distance;
            case 2003:
                return strokeDistAvg;
            case 2004:
                return strokeDistMax;
            case 2005:
                return speedAvg;
            case 2006:
                return speedMax;
            case 2007:
                return pace500Avg;
            case 2008:
                return pace500Max;
            case 2009:
                return pace2kAvg;
            case 2010:
                return pace2kMax;
            case 2011:
                return heartRateAvg;
            case 2012:
                return heartRateMax;
            case 2013:
                return strokeRateAvg;
            case 2014:
                return strokeRateMax;
            case 2015:
                return calories;
            default: {
                // Only eight ids beyond the first block are known: 2020, 2021, 2028, 2029 and 2036
                // to 2039. Example: 2028 returns powerAvg, while 2016 matches neither switch and
                // reaches the final return.
                switch (marker) {
                    case 2020:
                        return forceAvg;
                    case 2021:
                        return forceMax;
                    case 2028:
                        return powerAvg;
                    case 2029:
                        return powerMax;
                    case 2036:
                        return angleAvg;
                    case 2037:
                        return angleMax;
                    case 2038:
                        return mml2;
                    case 2039:
                        return mml4;
                }
            }
        }
        // Reached by every id not matched above, including those in the gaps such as 2016 to 2019
        // and 2022 to 2027.
        return -2.0f;
    }

    public void writeFields(int version, java.io.PrintStream out, java.text.DecimalFormat format) {
        // The first pair has no leading comma and every later key starts with one, so the output
        // is a complete member list with no trailing comma. Keys match those readJson reads, and
        // values are written with String.valueOf.
        out.append("\"scnt\":");
        out.append(String.valueOf(strokeCount));
        out.append(",\"time\":");
        out.append(String.valueOf(time));
        out.append(",\"dist\":");
        out.append(String.valueOf(distance));
        out.append(",\"sdist_avg\":");
        out.append(String.valueOf(strokeDistAvg));
        out.append(",\"sdist_max\":");
        out.append(String.valueOf(strokeDistMax));
        out.append(",\"spd_avg\":");
        out.append(String.valueOf(speedAvg));
        out.append(",\"spd_max\":");
        out.append(String.valueOf(speedMax));
        out.append(",\"pace500_avg\":");
        out.append(String.valueOf(pace500Avg));
        out.append(",\"pace500_max\":");
        out.append(String.valueOf(pace500Max));
        out.append(",\"pace2k_avg\":");
        out.append(String.valueOf(pace2kAvg));
        out.append(",\"pace2k_max\":");
        out.append(String.valueOf(pace2kMax));
        out.append(",\"hr_avg\":");
        out.append(String.valueOf(heartRateAvg));
        out.append(",\"hr_max\":");
        out.append(String.valueOf(heartRateMax));
        out.append(",\"srate_avg\":");
        out.append(String.valueOf(strokeRateAvg));
        out.append(",\"srate_max\":");
        out.append(String.valueOf(strokeRateMax));
        out.append(",\"cal\":");
        out.append(String.valueOf(calories));
        out.append(",\"frc_avg\":");
        out.append(String.valueOf(forceAvg));
        out.append(",\"frc_max\":");
        out.append(String.valueOf(forceMax));
        out.append(",\"pwr_avg\":");
        out.append(String.valueOf(powerAvg));
        out.append(",\"pwr_max\":");
        out.append(String.valueOf(powerMax));
        out.append(",\"ang_avg\":");
        out.append(String.valueOf(angleAvg));
        out.append(",\"ang_max\":");
        out.append(String.valueOf(angleMax));
        out.append(",\"mml2\":");
        out.append(String.valueOf(mml2));
        out.append(",\"mml4\":");
        out.append(String.valueOf(mml4));
    }

    @Override
    public boolean writeBinary(com.dev.biorower.util.KeyedByteBuffer buf) {
        // This order defines the binary layout: a change in order or in field count must be
        // mirrored in readBinary and in the 96 returned by getSize.
        com.dev.biorower.util.ByteWriter.writeFloat(buf, strokeCount);
        com.dev.biorower.util.ByteWriter.writeFloat(buf, time);
        com.dev.biorower.util.ByteWriter.writeFloat(buf, distance);
        com.dev.biorower.util.ByteWriter.writeFloat(buf, strokeDistAvg);
        com.dev.biorower.util.ByteWriter.writeFloat(buf, strokeDistMax);
        com.dev.biorower.util.ByteWriter.writeFloat(buf, speedAvg);
        com.dev.biorower.util.ByteWriter.writeFloat(buf, speedMax);
        com.dev.biorower.util.ByteWriter.writeFloat(buf, pace500Avg);
        com.dev.biorower.util.ByteWriter.writeFloat(buf, pace500Max);
        com.dev.biorower.util.ByteWriter.writeFloat(buf, pace2kAvg);
        com.dev.biorower.util.ByteWriter.writeFloat(buf, pace2kMax);
        com.dev.biorower.util.ByteWriter.writeFloat(buf, heartRateAvg);
        com.dev.biorower.util.ByteWriter.writeFloat(buf, heartRateMax);
        com.dev.biorower.util.ByteWriter.writeFloat(buf, strokeRateAvg);
        com.dev.biorower.util.ByteWriter.writeFloat(buf, strokeRateMax);
        com.dev.biorower.util.ByteWriter.writeFloat(buf, calories);
        com.dev.biorower.util.ByteWriter.writeFloat(buf, forceAvg);
        com.dev.biorower.util.ByteWriter.writeFloat(buf, forceMax);
        com.dev.biorower.util.ByteWriter.writeFloat(buf, powerAvg);
        com.dev.biorower.util.ByteWriter.writeFloat(buf, powerMax);
        com.dev.biorower.util.ByteWriter.writeFloat(buf, angleAvg);
        com.dev.biorower.util.ByteWriter.writeFloat(buf, angleMax);
        com.dev.biorower.util.ByteWriter.writeFloat(buf, mml2);
        com.dev.biorower.util.ByteWriter.writeFloat(buf, mml4);
        return true;
    }
}
