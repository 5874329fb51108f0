/*
 * Static helpers for an Android client: rounding and formatting of times, durations, distances and
 * ordinals; calendar counts between two dates; parsing of time and hex strings; file, asset and
 * UTF-8 byte handling; cookie, launcher, text-measure and Bluetooth GATT calls; and debug UDP
 * datagrams and logcat output. Most methods stand alone. formatTime builds on roundTo and
 * fractionDigits, the calendar counters call clearTimeOfDay, writeFileBytes chains
 * createUtf8PrintStream and scanMediaFile, and the datagram senders funnel into sendDatagram,
 * which checks isMainThread. The public static formats, strings and debug target are read at call
 * time, so reassigning them changes later calls.
 */
package com.dev.biorower.util;

import android.bluetooth.BluetoothGatt;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.os.Looper;
import android.text.TextPaint;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.dev.biorower.activities.ActivityLauncher;
import com.dev.biorower.activities.ActivityLauncherDummy;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class ParseUtils {
    private static SimpleDateFormat iso8601_date_format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private static SimpleDateFormat iso8601_date_format_millis = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    private static GregorianCalendar iso8601_cal = new GregorianCalendar();
    private  static final char hexArray[]         = "0123456789ABCDEF".toCharArray();

    /**
     * Groups digits by thousands with no fraction, using the default locale's symbols, e.g.
     * 1234567 becomes 1,234,567 in an English locale.
     */
    public static DecimalFormat integerFormat = new DecimalFormat("#,###,###,###");
    /**
     * Up to three fraction digits with trailing zeros dropped, e.g. 3.5 for 3500 / 1000 in
     * formatDistance.
     */
    public static DecimalFormat decimalFormat = new DecimalFormat("#,###.###");

    /* String forms of boolean and null values. */
    public static String TRUE_STRING = "true";
    public static String FALSE_STRING = "false";
    public static String NULL_STRING = "null";

    /* Round to the given number of decimal places. */
    public static double roundTo(double num, byte precision)
    {
        // Rounds half up by adding .5 after scaling and then casting to long, which truncates;
        // e.g. 1.234 at precision 2 gives 123.4 + .5 = 123.9, cut to 123, then 1.23. Precisions 0
        // to 5 use fixed factors.
        if (precision == 0)
        {
            return (long) (num + .5);
        }
        else if (precision == 1)
        {
            return (long) (num * 10 + .5) / 10.;
        }
        else if (precision == 2)
        {
            return (long) (num * 100 + .5) / 100.;
        }
        else if (precision == 3)
        {
            return (long) (num * 1000 + .5) / 1000.;
        }
        else if (precision == 4)
        {
            return (long) (num * 10000 + .5) / 10000.;
        }
        else if (precision == 5)
        {
            return (long) (num * 100000 + .5) / 100000.;
        }
        else if (precision > 0)
        {
            // Precision above 5 builds the factor 10^precision by repeated multiplication.
            double n = 1;
            for (int i = 0; i < precision; i++)
            {
                n *= 10;
            }
            return (long) (num * n + .5) / n;
        }
        // Only negative precision reaches this line, and it rounds to a whole number.
        return (long) (num + .5);
    }
    
    /** Leading digits of the fraction of t (whole part t2), truncated, without binary error. */
    private static int fractionDigits(double t, long t2, int nDigits)
    {
        // BigDecimal.valueOf goes through the double's shortest decimal string, so 75.3 minus 75
        // is exactly 0.3 and moving two places gives 30 rather than 29; intValue truncates any
        // further digits.
        return BigDecimal.valueOf(t).subtract(BigDecimal.valueOf(t2)).movePointRight(nDigits).intValue();
    }

    /** Find width of the widest line in a multiline string. */
	public static float maxLineWidth(String str, TextPaint paint)
	{
		float w = 0f;
		// Splitting on newline yields one element for text without breaks and drops trailing empty
		// lines; the result stays 0 when every line is empty.
		String[] lines = str.split("\n");
		if (lines != null)
		{
			for (int i = 0; i < lines.length; i++)
			{
				float l = paint.measureText(lines[i]);
				if (w < l)
				{
					w = l;
				}
			}
		}
		return w;
	}

	/**
	 * Formats a signed hour count with one truncated fraction digit, e.g. 5.25 gives +5.2, -3.5
	 * gives -3.5 and 0 gives 0.0; the sign is split off first so floor works on a non-negative
	 * value.
	 */
	public static String formatSignedHours(double nHours) {
		String sign;
		if (nHours > 0.0) {
			sign = "+";
		}
		else if (nHours < 0.0) {
			sign = "-";
			nHours = -nHours;
		}
		else {
			sign = "";
		}

		String hour;
		int hour_int = (int) Math.floor(nHours);
		if (hour_int < 60) {
			hour = String.valueOf(hour_int);
		}
		else {
			hour = formatClock(hour_int);
		}
		double minute_int = (nHours - hour_int);
		// The fraction is floored to tenths, not rounded, so .29 gives .2.
		String minute = "." + String.format("%01d", (int) Math.floor(minute_int * 10));
		String timezone = sign + hour + minute;
		return timezone;
	}

	/**
	 * Counts week steps from dt1 until reaching dt2, so a partial week counts as a whole one: nine
	 * days apart gives 2, equal dates give 0. Either argument order gives the same count, and both
	 * caller calendars have their time of day cleared in place.
	 */
	public static int weeksBetween(GregorianCalendar dt1, GregorianCalendar dt2) {
		if (dt1.getTimeInMillis() <= dt2.getTimeInMillis()) {
			int n = 0;
            clearTimeOfDay(dt1);
            clearTimeOfDay(dt2);
			long time2 = dt2.getTimeInMillis();
			// Cloned so that stepping does not move the caller's dt1.
			GregorianCalendar dt = (GregorianCalendar) dt1.clone();
			while (dt.getTimeInMillis() < time2) {
				n++;
				dt.add(GregorianCalendar.WEEK_OF_YEAR, 1);
			}
			return n;

		}
		else {
			return weeksBetween(dt2, dt1);
		}
	}

	/**
	 * Counts first days of months within the span, starting at dt1 if it is the 1st, else at the
	 * next month's 1st. With dt1 Jan 15 and dt2 Mar 1 at midnight, Feb 1 counts and Mar 1 counts
	 * only with alwaysRoundUp, giving 1 or 2; dt2's time is not cleared, so a dt2 at noon counts
	 * Mar 1 in both modes.
	 */
	public static int monthsBetween(GregorianCalendar dt1, GregorianCalendar dt2, boolean alwaysRoundUp) {
		if (dt1.getTimeInMillis() <= dt2.getTimeInMillis()) {
			GregorianCalendar dt = (GregorianCalendar) dt1.clone();
            clearTimeOfDay(dt);
			// first day of the first month
			if (dt.get(GregorianCalendar.DAY_OF_MONTH) != 1) {
				// Moving a month ahead before setting day 1 skips the start of dt1's own month,
				// which lies before dt1.
				dt.add(GregorianCalendar.MONTH, 1);
				dt.set(GregorianCalendar.DAY_OF_MONTH, 1);
			}

			int n = 0;
			long time2 = dt2.getTimeInMillis();
			while (alwaysRoundUp ? (dt.getTimeInMillis() <= time2) : (dt.getTimeInMillis() < time2)) {
				n++;
				dt.add(GregorianCalendar.MONTH, 1);
			}
			return n;
		}
		else {
			return monthsBetween(dt2, dt1, alwaysRoundUp);
		}
	}

	/**
	 * Works like monthsBetween but counts January 1 dates: dt1 on Jan 1 counts its own year, any
	 * later day starts from the next Jan 1.
	 */
	public static int yearsBetween(GregorianCalendar dt1, GregorianCalendar dt2, boolean alwaysRoundUp) {
		if (dt1.getTimeInMillis() <= dt2.getTimeInMillis()) {
			GregorianCalendar dt = (GregorianCalendar) dt1.clone();
            clearTimeOfDay(dt);
			// first day of the first year
			if (dt.get(GregorianCalendar.DAY_OF_YEAR) != 1) {
				dt.add(GregorianCalendar.YEAR, 1);
				dt.set(GregorianCalendar.DAY_OF_YEAR, 1);
			}

			int n = 0;
			long time2 = dt2.getTimeInMillis();
			while (alwaysRoundUp ? (dt.getTimeInMillis() <= time2) : (dt.getTimeInMillis() < time2)) {
				n++;
				dt.add(GregorianCalendar.YEAR, 1);
			}
			return n;
		}
		else {
			return yearsBetween(dt2, dt1, alwaysRoundUp);
		}
	}

	/**
	 * Counts Mondays from dt1's date on, up to dt2 exclusive or, with alwaysRoundUp, inclusive;
	 * reversed arguments are swapped first.
	 */
	public static int mondaysBetween(GregorianCalendar dt1, GregorianCalendar dt2, boolean alwaysRoundUp) {
		if (dt1.getTimeInMillis() <= dt2.getTimeInMillis()) {
			// first Monday of the first week
			GregorianCalendar dt = (GregorianCalendar) dt1.clone();
            clearTimeOfDay(dt);
			// Days to the next Monday, zero when dt1 is a Monday: with MONDAY = 2, a Wednesday (4)
			// gives (2 + 7 - 4) % 7 = 5 and a Sunday (1) gives 1.
			int nDayDelta = (GregorianCalendar.MONDAY + 7 - dt1.get(GregorianCalendar.DAY_OF_WEEK)) % 7;
			if (nDayDelta != 0) {
				dt.add(GregorianCalendar.DAY_OF_YEAR, nDayDelta);
			}

			int n = 0;
			long time2 = dt2.getTimeInMillis();
			while (alwaysRoundUp ? (dt.getTimeInMillis() <= time2) : (dt.getTimeInMillis() < time2)) {
				n++;
				dt.add(GregorianCalendar.WEEK_OF_YEAR, 1);	// Next week.
			}
			return n;
		}
		else {
			return mondaysBetween(dt2, dt1, alwaysRoundUp);
		}
	}

	/**
	 * Formats seconds by type code, with each branch's layout noted in its comment; unknown codes
	 * give an empty string and infinite or NaN input gives "-". Rounding happens before splitting
	 * into fields, so 59.996 at precision 2 becomes 60.00 and carries into the minute.
	 */
	public static String formatTime(double x, byte type, byte precision) {
	    if (Double.isInfinite(x) || Double.isNaN(x)) {
	        return "-";
        }
		// String.format uses the default locale, so a decimal comma is turned back into a dot;
		// precision 0 rounds half up to a whole number.
		if (type == 1) {
			// Seconds
			return (precision > 0) ? String.format("%." + (int) precision + "f", x).replace(",", ".") : String.valueOf((long) (x + 0.5));
		} else if (type == 3) {
			// h:mm:ss.dd
			double t = roundTo(x, precision);
			// Whole seconds. Example: 3725.456 at precision 2 rounds to 3725.46, giving hr 1, min
			// 62 % 60 = 2, sec 5 and dec 46, so 1:02:05.46.
			long t2 = (long) t;
			int hr = (int) (t2 / 3600);
			int min = (int) ((t2 / 60) % 60);
			int sec = (int) (t2 % 60);
			// Only two fraction digits are kept, so any digits beyond them left by a higher
			// precision are cut off, not rounded.
			int dec = fractionDigits(t, t2, 2);
			StringBuilder sb = new StringBuilder(String.valueOf(hr));
			sb.append(":");
			if (min < 10) {
                sb.append("0");
            }
			sb.append(min);
			sb.append(":");
			if (sec < 10) {
                sb.append("0");
            }
			sb.append(sec);
			sb.append(".");
			if (dec < 10) {
                sb.append("0");
            }
			sb.append(dec);
			String time = sb.toString();
			return time;
		} else if (type == 2) {
		    // h:mm:ss.d
            double t = roundTo(x, precision);
            long t2 = (long) t;
            int hr = (int) (t2 / 3600);
            int min = (int) ((t2 / 60) % 60);
            int sec = (int) (t2 % 60);
            // A single tenths digit needs no padding, and hours stay unpadded.
            int dec = fractionDigits(t, t2, 1);
            StringBuilder sb = new StringBuilder(String.valueOf(hr));
            sb.append(":");
            if (min < 10) {
                sb.append("0");
            }
            sb.append(min);
            sb.append(":");
            if (sec < 10) {
                sb.append("0");
            }
            sb.append(sec);
            sb.append(".");
            sb.append(dec);
            String time = sb.toString();
            return time;
        } else if (type == 4) {
			// hh:mm:ss.ddd
			double t = roundTo(x, precision);
			long t2 = (long) t;
			int hr = (int) (t2 / 3600);
			int min = (int) ((t2 / 60) % 60);
			int sec = (int) (t2 % 60);
			int dec = fractionDigits(t, t2, 3);
			StringBuilder sb = new StringBuilder();
			// Hours are padded to two digits only in this layout; 100 hours or more simply grow
			// wider.
			if (hr < 10) {
                sb.append("0");
            }
			sb.append(hr);
			sb.append(":");
			if (min < 10) {
                sb.append("0");
            }
			sb.append(min);
			sb.append(":");
			if (sec < 10) {
                sb.append("0");
            }
			sb.append(sec);
			sb.append(".");
			// Pads milliseconds to three digits, e.g. 7 becomes 007 and 45 becomes 045.
			if (dec < 10) {
                sb.append("00");
            }
			else if (dec < 100) {
                sb.append("0");
            }
			sb.append(dec);
			String time = sb.toString();
			return time;
		}
		else if (type == 5) {
			// h:mm:ss
			long x2 = (long) roundTo(x, precision);
			int hr = (int) (x2 / 3600);
			int min = (int) ((x2 / 60) % 60);
			int sec = (int) (x2 % 60);
			StringBuilder sb = new StringBuilder(String.valueOf(hr));
			sb.append(":");
			if (min < 10) {
                sb.append("0");
            }
			sb.append(min);
			sb.append(":");
			if (sec < 10) {
                sb.append("0");
            }
			sb.append(sec);
			String time = sb.toString();
			return time;
		} else if (type == 6) {
			// mm:ss.dd
			double t = roundTo(x, precision);
			long t2 = (long) t;
			// Minutes are taken modulo 60, so hours are dropped: 3725 s shows as 02:05.00.
			int min = (int) ((t2 / 60) % 60);
			int sec = (int) (t2 % 60);
			int dec = fractionDigits(t, t2, 2);
			StringBuilder sb = new StringBuilder();
			if (min < 10) {
                sb.append("0");
            }
			sb.append(min);
			sb.append(":");
			if (sec < 10) {
                sb.append("0");
            }
			sb.append(sec);
			sb.append(".");
			if (dec < 10) {
                sb.append("0");
            }
			sb.append(dec);
			String time = sb.toString();
			return time;
		} else if (type == 7) {
			// mm:ss
			long x2 = (long) roundTo(x, precision);
			int min = (int) ((x2 / 60) % 60);
			int sec = (int) (x2 % 60);
			StringBuilder sb = new StringBuilder();
			if (min < 10) {
                sb.append("0");
            }
			sb.append(min);
			sb.append(":");
			if (sec < 10) {
                sb.append("0");
            }
			sb.append(sec);
			String time = sb.toString();
			return time;
		} else if (type == 8) {
			// ss.dd
			double t = roundTo(x, precision);
			long t2 = (long) t;
			// Seconds modulo 60 drop minutes and hours: 75.3 s shows as 15.30.
			int sec = (int) (t2 % 60);
			int dec = fractionDigits(t, t2, 2);
			StringBuilder sb = new StringBuilder();
			if (sec < 10) {
                sb.append("0");
            }
			sb.append(sec);
			sb.append(".");
			if (dec < 10) {
                sb.append("0");
            }
			sb.append(dec);
			String time = sb.toString();
			return time;
		} else if (type == 11) {
			// h:mm
			long x2 = (long) roundTo(x, precision);
			// Leftover seconds are discarded, not rounded: 3719 s gives 1:01.
			int hr = (int) (x2 / 3600);
			int min = (int) ((x2 / 60) % 60);
			StringBuilder sb = new StringBuilder(String.valueOf(hr));
			sb.append(":");
			if (min < 10) {
                sb.append("0");
            }
			sb.append(min);
			String time = sb.toString();
			return time;
		}
		return "";
	}

	/** Compute English ordinal suffix from number (e.g. st, nd, rd, th). */
	public static String ordinalSuffix(int nDay) {
		String suffix;
		// Days outside 1 to 31 get no suffix; 11 to 13 take th despite their last digit, while 21
		// gives st, 22 nd and 23 rd.
		if (nDay < 1 || nDay > 31) {
			suffix = "";
		}
		else if (nDay >= 11 && nDay <= 13) {
			suffix = "th";
		}
		else {
			switch (nDay % 10) {
				case 1: suffix = "st"; break;
				case 2: suffix = "nd"; break;
				case 3: suffix = "rd"; break;
				default: suffix = "th"; break;
			}
		}
		return suffix;

	}

	/** Wrap the ordinal suffix in an HTML small tag. */
	public static String ordinalSuffixHtml(int nDay) {
		String suffix = ordinalSuffix(nDay);
		// An empty suffix is returned as is, so no empty tag is produced.
		return !TextUtils.isEmpty(suffix) ? "<small>" + suffix + "</small>" : suffix;

	}

	/** Format a distance in meters, as kilometers from 3000 m on,
	 * optionally followed by the unit (km or m). */
	public static String formatDistance(int nMeters, boolean bApappendUnits) {
		StringBuilder sb = new StringBuilder();
		// From 3000 m on the value is shown in kilometres: 3500 gives 3.5 through decimalFormat
		// and 4000 gives 4 by integer division; below that meters stay whole, e.g. 2999.
		if (nMeters >= 3000) {
			if ((nMeters % 1000) > 0) {
				//Keep up to 3 decimal places
				sb.append(decimalFormat.format((double)nMeters / 1000));
			} else {
				sb.append(nMeters / 1000);
			}
			if (bApappendUnits) {
                sb.append("km");
            }
		}
		else {
			sb.append(nMeters);
			if (bApappendUnits) {
                sb.append("m");
            }
		}
		return sb.toString();
	}

    /** Monotonic milliseconds derived from System.nanoTime(). */
    public static long getElapsedMillis() {
        // Based on a monotonic clock, so only differences between calls mean anything; the value
        // does not follow wall-clock changes.
        return System.nanoTime() / 1000000;
    }

    /**
     * Hours appear only when nonzero, and minutes get a leading zero when hours show or
     * bAlwaysDisplay0h0m is set: 3725 gives 1:02:05, and 125 gives 2:05, or 02:05 with the flag.
     */
    public static String formatDuration(int nSeconds, boolean bAlwaysDisplay0h0m) {
        int n1 = nSeconds / 3600;
        int n2 = nSeconds / 60 % 60;
        int n3 = nSeconds % 60;
        StringBuilder sb = new StringBuilder();
        if (n1 > 0) {
            sb.append(n1);
            sb.append(":");
        }
        if (n2 < 10 && (n1 > 0 || bAlwaysDisplay0h0m)) {
            sb.append("0");
        }
        sb.append(n2);
        sb.append(":");
        if (n3 < 10) {
            sb.append("0");
        }
        sb.append(n3);
        return sb.toString();
    }

    /** Format [h:]mm:ss from seconds. */
    public static String formatDurationShort(int nSeconds) {
        return formatDuration(nSeconds, false);
    }

	/** Format seconds as m:ss, or as h:mm:ss from one hour on. Empty for negative input. */
	public static String formatClock(int nSeconds) {
		if (nSeconds < 0) {
			return "";
		}
		if (nSeconds < 3600) {
			// Under an hour the minutes are unpadded, so 125 gives 2:05; 3725 takes the longer
			// form as 1:02:05.
			return String.format("%d:%02d", nSeconds / 60, nSeconds % 60);
		}
		return String.format("%d:%02d:%02d", nSeconds / 3600, nSeconds % 3600 / 60, nSeconds % 60);
	}

	/** Parse a duration in seconds from "s", "m:ss" or "h:mm:ss". */
	public static int parseTimeToSeconds(String sTime) {
		// sTime must not be null. Blank input gives 0, and digits alone are read as seconds with
		// no range limit, e.g. 90 gives 90.
		String s = sTime.trim();
		int n = 0;
		if (!TextUtils.isEmpty(s)) {
			if (TextUtils.isDigitsOnly(s)) {
				n = Integer.parseInt(s);
			}
			else {
				// Any other input needs a colon, so signs, decimals or letters without one throw
				// here.
				if (s.indexOf(":") == -1) {
					throw new NumberFormatException("sTime does not have the required format.");
				}
				// split drops trailing empty parts, so "5:" leaves one part and the whole string
				// then fails to parse.
				String[] parts = s.split(":");
				if (parts.length > 0) {
					if (parts.length == 1) {
						n = Integer.parseInt(s);
					}
					else if (parts.length == 2) {
						int min = Integer.parseInt(parts[0]);
						int sec = Integer.parseInt(parts[1]);
						// Minutes and seconds must each be under 60: 1:30 gives 90 while 1:60
						// throws.
						if (min >= 60 || sec >= 60) {
							throw new NumberFormatException("sTime does not have the required format.");
						}
						n = min * 60 + sec;
					}
					else if (parts.length == 3) {
						int hr = Integer.parseInt(parts[0]);
						int min = Integer.parseInt(parts[1]);
						int sec = Integer.parseInt(parts[2]);
						if (min >= 60 || sec >= 60) {
							throw new NumberFormatException("sTime does not have the required format.");
						}
						// Hours are unbounded: 1:02:05 gives 3725.
						n = hr * 3600 + min * 60 + sec;
					}
					else {
						throw new NumberFormatException("sTime does not have the required format.");
					}
				}
			}
		}
		return n;
	}

	public static int parseHexInt(String sx)
	{
		int res;
		try
		{
			// Parsed as long and then cast, so FFFFFFFF becomes -1, the same as the failure value
			// below; longer inputs keep only their low 32 bits.
			res = (int) Long.parseLong(sx, 16);
		}
		catch (Exception e)
		{
			res = -1;
		}
		return res;
	}

	public static byte[] readFileBytes(String sPath) throws IOException {
		File file = new File(sPath);
		return readFileBytes(file);
	}

	/** Read all bytes of a file. */
	public static byte[] readFileBytes(File file) throws IOException {
		RandomAccessFile f = new RandomAccessFile(file, "r");
		try {
			long longlength = f.length();
			// A file of 2 GB or more has a length that does not fit in an int, which the cast
			// detects when compared back.
			int length = (int) longlength;
			if (length != longlength) {
                throw new IOException("File size >= 2 GB");
            }
			byte[] data = new byte[length];
			// readFully throws if the file ends before the array is filled; the finally block
			// closes the file on every path.
			f.readFully(data);
			return data;
		}
		finally {
			f.close();
		}
	}

	/** Create a file for output with UTF-8 encoding,
	 * suitable for use with the PrintStream class. */
	public static PrintStream createUtf8PrintStream(File file) {
        try {
            // Any failure, such as a missing folder, is swallowed and null is returned, so callers
            // must check for null.
            PrintStream ps = new PrintStream(file, "UTF-8");
            return ps;
        }
        catch (Exception x) {
        }
        return null;
	}

	/** Create a file for output with UTF-8 encoding,
	 * suitable for use with the PrintStream class. */
	public static PrintStream createUtf8PrintStream(File folder, String sFileName) {
		File file = new File(folder, sFileName);
		return createUtf8PrintStream(file);
	}

	/** Scan a file for the Android Media manager. */
	public static void scanMediaFile(Context ctx, File file) {
		// Asks the media scanner to index the path, with no MIME type and no completion callback.
		MediaScannerConnection.scanFile(ctx,
    			new String[] { file.toString(), },
    			null,
    			null);
	}


	/** Returns the result of replacing all characters that are
	 * not ASCII letters, digits, or hyphen "-" with underscore "_". */
	public static String sanitizeFileName(String file_name) {
		// The dot is replaced too, e.g. "run 1.csv" becomes "run_1_csv", so add extensions after
		// sanitizing.
		return file_name.replaceAll("[^a-zA-Z0-9-]", "_");
	}

	/** Get local time since the epoch. */
	public static long getLocalTimeMillis() {
        long t = System.currentTimeMillis();
        TimeZone tz = TimeZone.getDefault();
        // The offset includes daylight saving at that instant, so the result is wall-clock time
        // encoded as epoch milliseconds rather than a UTC instant.
        int offset = tz.getOffset(t);
		return t + offset;
	}
	
	public static String booleanToString(boolean b) {		
		// Reads the public strings at call time, so reassigning them changes the output.
		return b ? TRUE_STRING : FALSE_STRING;
	}
	
	/**
	 * Returns the text after the last dot: "a.b.c" gives "c", text without a dot comes back whole,
	 * and "." splits into an empty array and so gives an empty string.
	 */
	public static String lastSegment(String name) {
		String ls = "";
		String[] names = name.split("\\.");
		if (names.length > 0) {
			ls = names[names.length - 1];
		}
		return ls;
	}

	public static boolean isValidEmail(String target) {
		// Null or empty input is rejected before the platform email pattern is applied.
		return !TextUtils.isEmpty(target) && android.util.Patterns.EMAIL_ADDRESS.matcher(target).matches();
	}

	/** Read asset as a list of strings, trimmed, empty lines and // comments removed. */
	public static ArrayList<String> readAssetLines(Context ctx, String sFileName) {
		ArrayList<String> list = new ArrayList<String>();
		try {
			AssetManager assmgr = ctx.getAssets();
			if (assmgr != null) {
				InputStream is  = assmgr.open(sFileName);
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
				String line;
				// The first line is handled on its own because only it can begin with a byte order
				// mark, which trim does not remove.
				String line1 = reader.readLine();
				if (line1 != null) {
					line = line1.trim();
					if (line.startsWith("\uFEFF")) {
						line = line.substring(1);// UTF-8 BOM.
					}
					// Blank lines and lines starting with // are skipped; a line with text before
					// // is kept whole.
					if (!line.equals("") && !line.startsWith("//")) {
						list.add(line);
					}
				}
				while (null != (line = reader.readLine())) {
					line = line.trim();
					if (!line.equals("") && !line.startsWith("//")) {
						list.add(line);
					}
				}
			}
		}
		catch (Exception x) {
			// On failure the lines read so far are returned, possibly none.
			x.printStackTrace();
		}
		return list;
	}

	/** Read an asset with UTF8 as a String. */
	public static String readAssetText(Context ctx, String sFileName) {
		 String text = null;
		 try {
			AssetManager assmgr = ctx.getAssets();
			if (assmgr != null) {
	            InputStream is  = assmgr.open(sFileName);
				BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));// Open file in UTF-8.
				StringBuilder sb = new StringBuilder();
				String line;
				while (null != (line = reader.readLine())) {
					// Every line, the last one included, gets a newline appended, so any original
					// line endings come out as single newlines.
					sb.append(line).append("\n");
				}
				return sb.toString();
	        }
		 }
		 catch (Exception x) {
		 }
		 // Reached only without an asset manager or after an exception, so callers get null in
		 // those cases.
		 return text;
	}

	/** Remove first and last characters from String. */
	public static String stripOuterChars(String s) {
	    int n = s.length();
	    // Strings of two characters or fewer give an empty string; longer ones lose the first and
	    // last characters, so abc gives b.
	    return n > 2 ? s.substring(1, n - 1) : "";
	}

	public static String formatGroupedInteger(int n) {
		return integerFormat.format(n);
	}

	/** Read a file with UTF8 as a String. */
	public static String readFileText(File file) {
		 try {
			 // Prints any exception and returns null; each line gains a trailing newline as in
			 // readAssetText.
			 FileInputStream fInputStream = new FileInputStream(file);
             BufferedReader reader = new BufferedReader(new InputStreamReader(
                     fInputStream, "UTF-8"));
             StringBuilder content = new StringBuilder();
             String line;
             while ((line = reader.readLine()) != null) {
            	 content.append(line).append("\n");
 	        }
	         return content.toString();
		 }
		 catch (Exception x) {
	         x.printStackTrace();
		 }
		 return null;
	}

	/** Truncate UTF-8 bytes to a max number of bytes,
	 * without truncating in the middle of a character. */
	public static byte[] truncateUtf8Bytes(byte[] data, int nLimit) {
		// Null or empty input or a limit of zero or less gives a new empty array; every other case
		// returns a new copy.
		if (data != null && data.length > 0 && nLimit > 0) {
			int nFull = data.length;
			if (data.length > nLimit) {
				int n = nLimit;
				// data[nLimit] is the first byte cut off; if it is a continuation byte (10xxxxxx),
				// the character it belongs to began earlier and is dropped whole.
				if ((data[n] & 0xC0) == 0x80) {
					// Not the first byte of a character. Move back to start of character.
					do {
						// Steps back to a byte without the top bit, to a lead byte (11xxxxxx) or
						// to index 0, and that index becomes the kept length, so the lead byte
						// goes too. Example: bytes 41 C3 A9 with limit 2 stop at index 1, keeping
						// only 41.
						n--;
					} while ((data[n] & 0x80) != 0 && (data[n] & 0xC0) != 0xC0 && n > 0);
				}
				// When data[nLimit] begins a character, the first nLimit bytes are whole
				// characters and all are kept.
				nFull = n;
			}

			if (nFull < data.length) {
				// Truncate at character break.
				byte[] data2;
				if (nFull > 0) {
					data2 = new byte[nFull];
					System.arraycopy(data, 0, data2, 0, nFull);
				}
				else {
					data2 = new byte[0];// Zero bytes.
				}
				return data2;
			}
			else {
				// The whole input data fits.
				byte[] data2 = new byte[data.length];
				System.arraycopy(data, 0, data2, 0, data.length);
				return data2;
			}

		}
		return new byte[0];
	}

	/** Create a local TimeZone with the given name,
	 * or the default TimeZone if not available. */
	public static TimeZone timeZoneOrDefault(String sName) {
        boolean bFound = false;
        // Names are matched against the installed IDs ignoring case; with no match the device
        // default zone is used rather than the GMT that TimeZone.getTimeZone gives for unknown
        // IDs.
        String[] tz = TimeZone.getAvailableIDs();
        for (int i = 0; i < tz.length; i++) {
            if (sName.compareToIgnoreCase(tz[i]) == 0) {
                bFound = true;
                break;
            }
        }
		return bFound ? TimeZone.getTimeZone(sName) : TimeZone.getDefault();
	}

	/** Clear hour, minute, second, millisecond in a GregorianCalendar. */
	public static void clearTimeOfDay(GregorianCalendar dt) {
		// Only the time fields are reset; date and zone stay, and the calendar is changed in
		// place.
		dt.set(GregorianCalendar.HOUR_OF_DAY, 0);
		dt.set(GregorianCalendar.MINUTE, 0);
		dt.set(GregorianCalendar.SECOND, 0);
		dt.set(GregorianCalendar.MILLISECOND, 0);
	}

    /**
     * Formats in the device default zone.
     */
    public static String formatDate(long m64_millis_local, String sFormat) {
        return formatDateInZone(m64_millis_local, sFormat, TimeZone.getDefault());
    }

    /** Format a time in a given formatted date for given timezone. */
    public static String formatDateInZone(long m64_millis_local, String sFormat, TimeZone tz) {
        // A new formatter is made for each call, so none is shared between threads; sFormat is a
        // SimpleDateFormat pattern, and an invalid one throws IllegalArgumentException.
        SimpleDateFormat sdf = new SimpleDateFormat(sFormat);
        sdf.setTimeZone(tz);
        return sdf.format(m64_millis_local);
    }

	/** Remove all browser cookies. */
	public static void clearCookies(Context ctx) {
		// API 21 and later remove all cookies and flush them to storage; older versions wrap the
		// removal in a CookieSyncManager sync.
		if (Build.VERSION.SDK_INT >= 21) {// API 21, i.e. Android 5.0 Lollipop
			CookieManager.getInstance().removeAllCookies(null);
			CookieManager.getInstance().flush();
		}
		else {
			CookieSyncManager csm = CookieSyncManager.createInstance(ctx);
			csm.startSync();
			CookieManager cmgr = CookieManager.getInstance();
			cmgr.removeAllCookie();
			cmgr.removeSessionCookie();
			csm.stopSync();
			csm.sync();
		}
	}

	/** Set whether this app activity appears on the launcher. */
	public static void setLauncherEnabled(Context ctx, boolean bEnabled) {
		PackageManager pm = ctx.getPackageManager();
		// The dummy component is enabled before the launcher activity is toggled and disabled
		// again at the end; DONT_KILL_APP keeps the process running through each change.
		ComponentName compName1 = new ComponentName(ctx, ActivityLauncherDummy.class);
		pm.setComponentEnabledSetting(compName1, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
		ComponentName compName2 = new ComponentName(ctx, ActivityLauncher.class);
		pm.setComponentEnabledSetting(compName2, bEnabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
		// Starts the home screen in a new task, as the context need not be an activity, so the
		// user lands on the launcher after the change.
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		ctx.startActivity(intent);
		pm.setComponentEnabledSetting(compName1, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);// Dummy icon.
	}

	/** Measure text bounds using the given Paint. */
	public static void measureTextBounds(String s, float sizePx, Typeface tf, Rect rectOut) {
		// Null or empty text clears rectOut instead of measuring; rectOut must not be null, and
		// the bounds are relative to a baseline origin at 0, 0.
		if (!TextUtils.isEmpty(s)) {
			android.graphics.Paint paint = new android.graphics.Paint();
			paint.setTypeface(tf);
			paint.setTextSize(sizePx);
			paint.setTextAlign(android.graphics.Paint.Align.LEFT);
			paint.getTextBounds(s, 0, s.length(), rectOut);
		}
		else {
			rectOut.setEmpty();
		}
	}

	/** Return whether the calling thread is the main user interface thread,
	 * which affects whether or not network connections are permitted or not. */
	public static boolean isMainThread() {
		// myLooper is null on threads without a looper, which then count as not main.
		Looper looper = Looper.myLooper();
		return (looper == Looper.getMainLooper());
	}

	/** Call bluetoothGatt.refresh() via Java reflection. */
	public static boolean refreshGatt(BluetoothGatt gatt) {
		boolean success = false;
		try {
			// refresh is not in the public BluetoothGatt API, so it is looked up by name; a
			// missing method or a failed call is caught and gives false.
			Method localMethod = gatt.getClass().getMethod("refresh");
			if(localMethod != null) {
				success = (Boolean) localMethod.invoke(gatt);
			}
		}
		catch(Exception localException) {
			localException.printStackTrace();
		}

		return success;
	}

	/** Write bytes into a file. Scan for the Android media manager. Return true on success. */
	public static boolean writeFileBytes(Context ctxIn, File file, byte[] data) {
		boolean b = false;
		// The folder (e.g. Documents/Biorower files/Calibration) may not exist yet.
		file.getParentFile().mkdirs();
		// A null stream means the file could not be opened; the method then returns false without
		// scanning.
		PrintStream ps = ParseUtils.createUtf8PrintStream(file);
		if (ps != null) {
			try {
				ps.write(data);
				b = true;
			}
			catch (Exception x) {
			}
			finally {
				ps.close();
			}
			// The media scan runs only after the stream is closed.
			ParseUtils.scanMediaFile(ctxIn, file);
		}
		return b;
	}

	/** Returns true if packageName is the package of the default home screen app. */
	public static boolean isHomePackage(Context ctxIn, String packageName){
		if(TextUtils.isEmpty(packageName)) {
            return false;
        }

		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		// MATCH_DEFAULT_ONLY resolves the user's default home app; when there is none, the result
		// comes from the system package android and the method returns false.
		ResolveInfo resolveInfo = ctxIn.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		return resolveInfo.activityInfo != null && !"android".equals(resolveInfo.activityInfo.packageName) && packageName.equals(resolveInfo.activityInfo.packageName);
	}

	/** Write an InputStream to a File. */
	public static boolean copyStreamToFile(InputStream inputStream, File file) throws IOException {
		// Creates missing folders and the file; opening without append then replaces any existing
		// content.
		if (!file.getParentFile().exists()) {
            file.getParentFile().mkdirs();
        }
		if (!file.exists()) {
            file.createNewFile();
        }

		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);

			byte[] buf = new byte[1024];
			int len;
			// Copies in 1 KB chunks until the end of the stream; the input stream is not closed
			// here, and read or write errors propagate as IOException.
			while((len = inputStream.read(buf)) != -1){
				out.write(buf, 0, len);
			}
			return true;
		}
		finally {
			if (out != null) {
                out.close();
            }
		}
	}

	/**
	 * Target of the debug datagrams; ServiceApp sets them from the debug_host and debug_port
	 * settings.
	 */
	public static String debugHost = "192.168.0.24";
	/**
	 * Read on each call of the one-argument sendBroadcastMessage, so changes apply to later
	 * messages.
	 */
	public static int debugPort = 4444;

	/** Send a broadcast datagram. Return true if success. */
	public static boolean sendBroadcastMessage(String sMessage) {
		return sendBroadcastMessage(debugHost, debugPort, sMessage);
	}

	/** Send a broadcast datagram. Return true if success. */
	public static boolean sendBroadcastMessage(String hostname, int nPort, String sMessage) {
		byte[] data = null;
		try {
			// US-ASCII encoding turns each character outside ASCII into a question mark.
			data = sMessage.getBytes("US-ASCII");
		}
		catch (Exception x) {
		}
		return sendBroadcastPacket(hostname, nPort, data, 0, data.length);
	}

	/** Send a broadcast datagram. Return true if success. */
	public static boolean sendBroadcastPacket(String hostname, int nPort, byte[] data, int offset, int length) {
		boolean success = false;
		// offset plus length must fit within data; otherwise, or when the host name does not
		// resolve, the result is false.
		if (data != null && data.length >= offset + length) {
			try {
				InetAddress group = InetAddress.getByName(hostname);
				return sendDatagram(group, nPort, data, offset, length);
			}
			catch (Exception x) {
			}
		}
		return success;
	}

	/** Send a broadcast datagram, asynchronously if on main thread, directly otherwise. */
	public static boolean sendDatagram(final InetAddress group, final int nPort, final byte[] data, final int offset, final int length) {
		boolean success = false;
		if (data != null && data.length >= offset + length) {
			// On the main thread the send moves to a new thread and true only means that thread
			// was started; on other threads true means send returned without error.
			if (isMainThread()) {
				Thread t1 = new Thread() {
					@Override
					public void run() {
						// Network access is not allowed on the main thread.
						try {
							DatagramSocket socket = new DatagramSocket();
							// The broadcast option lets the socket send to a broadcast address as
							// well as a single host.
							socket.setBroadcast(true);
							DatagramPacket datagram = new DatagramPacket(data, offset, length, group, nPort);
							socket.send(datagram);
						}
						catch (Exception x) {
						}
					}
				};
				t1.start();
				success = true;
			}
			else {
				try {
					DatagramSocket socket = new DatagramSocket();
					socket.setBroadcast(true);
					DatagramPacket datagram = new DatagramPacket(data, offset, length, group, nPort);
					socket.send(datagram);
					success = true;
				}
				catch (Exception x) {
				}
			}
		}
		return success;
	}

	/**
	 * Debug log.
	 */
	public static void log(String message) {
		// Logged at debug level under the tag Biorower.
		android.util.Log.d("Biorower", message);
	}

}
