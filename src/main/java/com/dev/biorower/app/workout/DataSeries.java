/*
 * Builds an averaged curve of values sampled at a fixed grid of angles, one segment at a time, and
 * tracks the average start angle, the average end angle and the peak of the averaged curve. The
 * constructor fills the 31-point grid and then calls reset. Each accumulate call adds one segment
 * and recomputes every average from the running sums. The JSON, binary and copy methods move only
 * angles, avgs, maxValue, avgStart and avgEnd, so sums, count, startSum and endSum stay local to
 * the instance that accumulated them.
 */
package com.dev.biorower.app.workout;

import com.dev.biorower.util.ByteUtils;
import com.dev.biorower.util.ByteWriter;
import com.dev.biorower.util.KeyedByteBuffer;
import com.dev.biorower.util.Listener;
import com.dev.biorower.util.Marker;

import java.io.PrintStream;
import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataSeries implements Listener, Marker {

    public int[] angles;
    public float[] sums;
    public int startSum;
    public int endSum;
    public int count;
    public float avgStart;
    public float avgEnd;

    public float[] avgs;
    public float maxValue;

    public DataSeries(){
        angles = new int[31];
        sums = new float[angles.length];
        avgs = new float[angles.length];
        initAngles();
        reset();
    }

    /**
     * Linear interpolation at x between (x0, y0) and (x1, y1); for example y0=10 at x0=-5 and
     * y1=20 at x1=5 gives 15 at x=0.
     */
    protected float interpolate(float y0, short x0, float y1, short x1, int x){
        return y0 + (y1-y0)/(x1-x0)*(x-x0);
    }

    /**
     * Byte count of the writeBinary layout: one int and one float per entry, one length int and
     * three trailing floats, so 31 entries give 8*31+4+12 = 264 bytes; the result does not depend
     * on version.
     */
    public int getSize(int version){
        return ((Integer.SIZE + Float.SIZE)/8)*avgs.length + (Integer.SIZE / 8) + (Float.SIZE/8)*3;
    }

    public void reset(){

        for(int ind = 0; ind < sums.length; ind ++){
            sums[ind] = 0;
            avgs[ind] = 0;
        }
        maxValue = 0;
        startSum = 0;
        endSum = 0;
        avgStart = 0;
        avgEnd = 0;
        count = 0;
    }

    // Adds one segment of samples, resampled at the fixed angles, and updates the averages.
    public void accumulate(float[] data, short[] angs, int start, int end){
        // A segment is ignored, and does not count, when data is null, start is -1 or past the
        // data, or end runs past the data.
        if(data == null || start == -1 || start >= data.length || end > data.length){
            return ;
        }

        // The count rises before any grid angle is matched, so a segment that covers no grid angle
        // still divides every average.
        count ++;
        short angStart = angs[start];
        // End may equal data.length, so the end angle is clamped to the last entry of angs.
        short angEnd = angs[end < angs.length ? end : angs.length - 1];
        startSum += angStart;
        endSum += angEnd;
        avgStart = startSum/(float)count;
        avgEnd = endSum/(float)count;

        int angInd = 0;
        while(angInd < angles.length){
            // Skips grid angles below the segment's first sample angle.
            if(angles[angInd] >= angStart){
                break;
            }
            angInd ++;
        }
        while(angInd < angles.length){
            int curAng = angles[angInd];
            if(curAng > angEnd){
                break;
            }

            // The sample position carries over to the next angle.
            while(start < end){
                short curInd = angs[start];
                if(curInd == curAng){
                    float curVal = data[start];
                    sums[angInd] += curVal;
                    break;
                }
                else if(curInd > curAng){
                    // With no earlier sample (start 0), the first value is taken as it is;
                    // otherwise a grid angle of -90 between samples at -92 and -88 gets the
                    // midpoint of their values.
                    sums[angInd] += start == 0 ? data[start] : interpolate(data[start-1], angs[start-1], data[start], angs[start], curAng);
                    break;
                }
                start ++;
            }
            angInd ++;
        }
        float sumValue = 0;

        // Grid angles that a segment did not cover add nothing to the sums but are still divided
        // by the full count.
        for(int ind = 0; ind < avgs.length; ind ++){
            float avg = sums[ind] / count;
            avgs[ind] = avg;
            // The running maximum starts at 0, so maxValue never goes below 0.
            sumValue = sumValue < avg ? avg : sumValue;
        }
        maxValue = sumValue;
    }

    @Override
    public void writeJson(int version, PrintStream stream,DecimalFormat decimalFormat){
        // The JSON is written by hand with String.valueOf; the key names must match those read by
        // readJson.
        stream.append("{");

        stream.append("\"frc_avgs\":[");
        if(avgs.length > 0){
            stream.append(String.valueOf(avgs[0]));
            for(int ind = 1; ind < avgs.length; ind ++){
                stream.append(", ");
                stream.append(String.valueOf(avgs[ind]));
            }
        }
        stream.append("],\"angs\":[");
        if(angles.length > 0){
            stream.append(String.valueOf(angles[0]));
            for(int ind = 1; ind < angles.length; ind ++){
                stream.append(", ");
                stream.append(String.valueOf(angles[ind]));
            }
        }
        stream.append("],\"frc_max\":");
        stream.append(String.valueOf(maxValue));
        stream.append(",\"ang_avg_start\":");
        stream.append(String.valueOf(avgStart));
        stream.append(",\"ang_avg_end\":");
        stream.append(String.valueOf(avgEnd));
        stream.append("}");
    }

    public void readJson(int version, JSONObject json) throws JSONException {
        JSONArray array = json.getJSONArray("frc_avgs");
        if(array != null){
            // Arrays take the lengths found in the JSON, so after this they may no longer hold 31
            // entries.
            avgs = new float[array.length()];
            for(int ind=0; ind < avgs.length; ind ++){
                avgs[ind] = (float)array.getDouble(ind);
            }
        }
        array = json.getJSONArray("angs");
        if(array != null){
            angles = new int[array.length()];
            for(int ind=0; ind < angles.length; ind ++){
                angles[ind] = array.getInt(ind);
            }
        }
        maxValue = (float)json.getDouble("frc_max");
        avgStart = (float)json.getDouble("ang_avg_start");
        avgEnd = (float)json.getDouble("ang_avg_end");
    }

    @Override
    public boolean writeBinary(KeyedByteBuffer buffer) {
        // Layout: entry count, then one pair of angle and average per entry, then maxValue,
        // avgStart and avgEnd; readBinary reads in the same order. Requires angles to be at least
        // as long as avgs.
        ByteWriter.writeInt(buffer, avgs.length);

        for(int ind = 0; ind < avgs.length; ind ++){
            ByteWriter.writeInt(buffer, angles[ind]);
            ByteWriter.writeFloat(buffer, avgs[ind]);
        }
        ByteWriter.writeFloat(buffer, maxValue);
        ByteWriter.writeFloat(buffer, avgStart);
        ByteWriter.writeFloat(buffer, avgEnd);
        return true;
    }

    public boolean readBinary(KeyedByteBuffer buffer) {
        int len = (int)ByteUtils.readInt(buffer);

        // Arrays are reallocated only when the stored length differs; otherwise they are
        // overwritten in place.
        if(avgs.length != len ){
            angles = new int[len];
            avgs = new float[len];
        }

        for(int ind = 0; ind < avgs.length; ind ++){
            angles[ind] = (int)ByteUtils.readInt(buffer);
            avgs[ind] = ByteUtils.readFloat(buffer);
        }
        maxValue = ByteUtils.readFloat(buffer);
        avgStart = ByteUtils.readFloat(buffer);
        avgEnd = ByteUtils.readFloat(buffer);
        return true;
    }

    public void copyFrom(DataSeries other){
        // The arrays are reallocated when the lengths differ, so afterwards this series holds
        // exactly as many entries as other.
        if(avgs.length != other.avgs.length){
            angles = new int[other.avgs.length];
            avgs = new float[other.avgs.length];
        }

        for(int ind = 0; ind < other.avgs.length; ind ++){
            angles[ind] = other.angles[ind];
            avgs[ind] = other.avgs[ind];
        }
        maxValue = other.maxValue;
        avgStart = other.avgStart;
        avgEnd = other.avgEnd;
    }

    // Spreads the angles evenly from -90 to 60.
    protected void initAngles(){
        // With 31 angles the step is 150/30 = 5, giving -90, -85, and so on up to 60; rounding
        // keeps other lengths on whole degrees, and both ends are set exactly.
        float slope = 150f/(angles.length-1);
        angles[0] = -90;
        int indLen = angles.length - 1;
        for(int ind = 1; ind < indLen; ind ++){
            angles[ind] = Math.round(ind*slope + -90f);
        }
        angles[angles.length-1] = 60;
    }

}
