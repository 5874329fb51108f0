/*
 * One sample of a workout track: timestamp, total distance, rowing metrics and an attached signal
 * object. The same fields move through three formats: JSON in readJson and writeJson, a
 * fixed-order binary record in readBinary and writeBinary, and TCX XML in writeTcx. Each reader
 * must take the fields in the order its writer puts them. The signal part comes from newSignal in
 * the constructor, which subclasses override to attach another signal type, and it follows the
 * fixed fields in both JSON and binary.
 */
package com.dev.biorower.app.workout;

import java.io.PrintStream;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import com.dev.biorower.util.ByteSkipper;
import com.dev.biorower.util.ByteUtils;
import com.dev.biorower.util.ByteWriter;
import com.dev.biorower.util.KeyedByteBuffer;
import com.dev.biorower.util.Listener;
import com.dev.biorower.util.Marker;
import com.dev.biorower.util.ParseUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TrackPoint implements Listener, Marker
{
	public SignalBase signalData;
	public float angle;
	public long timestampUtc;
	public float distanceTotal;   
	public float time;
	public float distance;
	public float speed;
	public float pace500;
	public float pace2k;
	public float heartRate;
	public float strokeRate;
	public float calories;
	public float force;
	public float power;

	public void	readJson(int mask, JSONObject obj) throws JSONException
	{
		try
		{
			// Both keys share one try, so a missing "dt_utc" also skips "dist_tot", and the two
			// keep their earlier values.
			timestampUtc = obj.getLong("dt_utc");
			distanceTotal = (float)obj.getDouble("dist_tot");
		}
		catch (JSONException e)
		{
			// "dt_utc" and "dist_tot" are optional
		}
		
		// The remaining keys are required except "frc"; any missing one throws JSONException to
		// the caller after the earlier fields have already been overwritten.
		time = (float)obj.getDouble("time");
		distance = (float)obj.getDouble("dist");
		speed = (float)obj.getDouble("spd");
		pace500 = (float)obj.getDouble("pace500");
		pace2k = (float)obj.getDouble("pace2k");
		heartRate = (float)obj.getDouble("hr");
		strokeRate = (float)obj.getDouble("srate");
		calories = (float)obj.getDouble("cal");
		try
		{
			force = (float)obj.getDouble("frc");
		}
		catch (JSONException e)
		{
			// "frc" is optional
		}
		power = (float)obj.getDouble("pwr");
		angle = (float)obj.getDouble("ang");
		JSONObject sigObj = obj.getJSONObject("signal");
		// signalData comes from newSignal, so this reads whichever signal type the subclass chose.
		signalData.readJson(mask, sigObj);
	}
	
	public TrackPoint()
	{
		timestampUtc = 0;
		distanceTotal = 0;
		time =  0;
		distance = 0;
		speed = 0;
		pace500 = 0;
		pace2k = 0;
		heartRate = 0;
		strokeRate = 0;
		calories = 0;
		force = 0;
		power = 0;
		angle = 0;
		// Called from the constructor, so an override runs before the subclass's own field
		// initialisers.
		signalData = newSignal();
	}
	
	protected SignalBase newSignal()
	{
		return new SingleSignal();
	}
	
	public void writeTcx(PrintStream os, TimeZone tz)
	{
		// A zero timestamp is only reported; the point is still written, with the epoch as its
		// time.
		if (timestampUtc == 0)
		{
			ParseUtils.sendBroadcastMessage("mlDatetimeUTC == 0");
		}
		GregorianCalendar tpCal = new GregorianCalendar();
		tpCal.setTimeInMillis(timestampUtc);
		// The 'Z' is literal text, so the clock shown must be UTC's.
		SimpleDateFormat fmt1 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		fmt1.setTimeZone(TimeZone.getTimeZone("UTC"));
		
        os.append("<Trackpoint>");
        os.append("<Time>").append(fmt1.format(tpCal.getTime())).append("</Time>");
        // TCX distance is the running total, not the per-point distance field.
        os.append("<DistanceMeters>").append(String.valueOf(distanceTotal)).append("</DistanceMeters>");
        // Heart rate is left out when zero or less; cadence is always written, rounded, so 27.6
        // strokes per minute gives 28.
        if (heartRate > 0)
        {
        	os.append("<HeartRateBpm>");
        	os.append("<Value>").append(String.valueOf(Math.round(heartRate))).append("</Value>");
        	os.append("</HeartRateBpm>");
        }
    	os.append("<Cadence>").append(String.valueOf(Math.round(strokeRate))).append("</Cadence>");
    	os.append("<Extensions><TPX xmlns=\"http://www.garmin.com/xmlschemas/ActivityExtension/v2\">");
        os.append("<Speed>").append(String.valueOf(speed)).append("</Speed>");
        os.append("<Watts>").append(String.valueOf(Math.round(power))).append("</Watts>");
        os.append("</TPX></Extensions>");
        os.append("</Trackpoint>");
	}
	public int getSignalOffset(int mask) {
		// 57 matches the fixed fields in writeBinary if the long takes 8 bytes, each of the 12 floats
		// 4 and the reserved flag 1: 8 + 48 + 1.
		return 57 + signalData.getSize(mask);
	}

	
	@Override
	public void writeJson(int mask, PrintStream os, DecimalFormat fmt)
	{
	    os.append("{");
	    // writeJson only adds the braces, so writeAll can also place the same members inside a
	    // larger object.
	    writeAll(mask, os, fmt);
	    os.append("}");
	}
	
	public void writeAll(int mask, PrintStream os, DecimalFormat fmt)
	{
		writeFields(mask, os, fmt);
		os.append(",");
		signalData.writeJson(mask, os, fmt);
	}
	
	// Looks up a metric by its numeric field id; unknown ids give -2
	public float getFieldById(int id)
	{
		// The ids are not contiguous: 1000 to 1007 map in order, then 1010 is force, 1014 power
		// and 1018 angle.
		switch (id) 
		{
			case 1000:
		    	return time;
			case 1001:
		    	return distance;
			case 1002:
		    	return speed;
        	case 1003:
		    	return pace500;
        	case 1004:
		    	return pace2k;
        	case 1005:
		    	return heartRate;
        	case 1006:
		    	return strokeRate;
        	case 1007:
		    	return calories;
        	case 1010:
		    	return force;
        	case 1014:
		    	return power;
        	case 1018:
		    	return angle;
        
        	default:
        		return -2;
		}
	}

	
    public void writeFields(int mask, PrintStream os, DecimalFormat fmt)
    {
		// Starts with a space rather than a comma because it is the first member; writeAll adds
		// the comma before the signal's output.
		os.append(" \"dt_utc\":").append(String.valueOf(timestampUtc));
		os.append(",\"dist_tot\":").append(String.valueOf(distanceTotal));
		// Always false, matching the reserved byte in the binary record.
		os.append(",\"res_str\":").append(String.valueOf(false));
        os.append(",\"time\":").append(String.valueOf(time));
        os.append(",\"dist\":").append(String.valueOf(distance));
        os.append(",\"spd\":").append(String.valueOf(speed));
        os.append(",\"pace500\":").append(String.valueOf(pace500));
        os.append(",\"pace2k\":").append(String.valueOf(pace2k));
        os.append(",\"hr\":").append(String.valueOf(heartRate));
        os.append(",\"srate\":").append(String.valueOf(strokeRate));
        os.append(",\"cal\":").append(String.valueOf(calories));
        os.append(",\"frc\":").append(String.valueOf(force));
        os.append(",\"pwr\":").append(String.valueOf(power));
        os.append(",\"ang\":").append(String.valueOf(angle));
    }


	public boolean readBinary(KeyedByteBuffer buff) {
		// The read order must mirror writeBinary exactly. The signal comes last, after the fixed
		// fields.
		timestampUtc = ByteUtils.readLongLE(buff);
		distanceTotal = ByteUtils.readFloat(buff);
		ByteSkipper.skip(buff); // skip reserved
		time = ByteUtils.readFloat(buff);
		distance = ByteUtils.readFloat(buff);
		speed = ByteUtils.readFloat(buff);
		pace500 = ByteUtils.readFloat(buff);
		pace2k = ByteUtils.readFloat(buff);
		heartRate = ByteUtils.readFloat(buff);
		strokeRate = ByteUtils.readFloat(buff);
		calories = ByteUtils.readFloat(buff);
		force = ByteUtils.readFloat(buff);
		power = ByteUtils.readFloat(buff);
		angle = ByteUtils.readFloat(buff);
		signalData.readBinary(buff);
		return true;
	}

	@Override
	public boolean writeBinary(KeyedByteBuffer buff) {
		// The order here defines the binary layout that readBinary and getSignalOffset depend on,
		// so adding or moving a field means changing all three.
		ByteWriter.writeLong(buff, timestampUtc);
		ByteWriter.writeFloat(buff, distanceTotal);
		ByteWriter.writeBoolean(buff, false); // reserved
		ByteWriter.writeFloat(buff, time);
		ByteWriter.writeFloat(buff, distance);
		ByteWriter.writeFloat(buff, speed);
		ByteWriter.writeFloat(buff, pace500);
		ByteWriter.writeFloat(buff, pace2k);
		ByteWriter.writeFloat(buff, heartRate);
		ByteWriter.writeFloat(buff, strokeRate);
		ByteWriter.writeFloat(buff, calories);
		ByteWriter.writeFloat(buff, force);
		ByteWriter.writeFloat(buff, power);
		ByteWriter.writeFloat(buff, angle);
		signalData.writeBinary(buff);
		return true;

	}


	public boolean isPrimaryValid() {
    	// Delegates to the signal: the point counts as valid when the signal holds data, whatever
    	// the metric fields say.
    	return signalData.hasData();
    }

     
	public boolean isSignalEmpty() {
    	return signalData.isEmpty();
    }

}
