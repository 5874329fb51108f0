/*
 * Describes one workout log file for display: kind, group, side, name prefix, start time and
 * formatted date and time. The file constructor strips an optional localized group word, side word
 * and kind label, then reads a trailing _yyyyMMdd_HHmmss stamp, with or without a +hhmm/-hhmm
 * offset. Names that don't parse fall back to the file's last-modified time. The labels and date
 * formats are static and shared by all instances; the labels are loaded from resources on the
 * first file-based construction. Distance, duration, power and heart-rate fields keep their
 * defaults here for callers to fill.
 */
package com.dev.biorower.api.request;

import android.content.Context;
import android.content.res.Resources;

import com.dev.biorower.R;
import com.dev.biorower.app.AppUtils;
import com.dev.biorower.util.ParseUtils;

import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class WorkoutFileInfo {
    /**
     * File.hashCode widened to long; -1 when built without a file.
     */
    public long fileHash;
    public String fileName;
    /**
     * Set from the label after the group and side words: 1 row (also the default), 2 pace, 3
     * workout, 101 group, 102 team, 103 race.
     */
    public int kind;
    public int groupIndex;
    public String prefix;
    public String tag;
    public String dateText;
    public String timeText;
    public long timestamp;
    public double distance;
    public double duration;
    public double powerAvg;
    public double hrAvg;
    public String comment;
    public boolean uploadedToStrava;
    public boolean uploadedToTrainingPeaks;
    public boolean leftSide;
    public File file;

    /**
     * Defaults for an entry without a file: both upload flags true, left side, group 0.
     */
    public WorkoutFileInfo() {
        fileHash = -1;
        fileName = "";
        kind = 1;
        dateText = "";
        timeText = "";
        timestamp = 0;
        distance = 0;
        duration = 0;
        powerAvg = 0;
        uploadedToStrava = true;
        uploadedToTrainingPeaks = true;
        file = null;
        prefix = "";
        groupIndex = 0;
        leftSide = true;
    }

    //logFile_11020800_20151102_080038.biorower
    //logFile TestGroup Blue_11020800_20151102_080038.biorower
    public WorkoutFileInfo(File f, Context context) {
        // A null rowLabel means the labels aren't loaded yet; this block also sets the shared date
        // and time formats to the device's default time zone.
        if (rowLabel == null) {
            Resources res = context.getResources();
            rowLabel = res.getString(R.string.Row);
            paceLabel = res.getString(R.string.Pace);
            workoutLabel = res.getString(R.string.Workout);
            groupLabel = res.getString(R.string.Group);
            teamLabel = res.getString(R.string.Team);
            raceLabel = res.getString(R.string.Race);

            TimeZone tz = TimeZone.getDefault();
            dateFormat.setTimeZone(tz);
            timeFormat.setTimeZone(tz);
        }

        file = f;
        // Set before parsing so the fallback below can use file even when parsing fails.
        fileHash = file.hashCode();
        fileName = file.getName();

        boolean success = false;
        try {
            // Only names ending in a stamp plus .biorower are parsed; anything else goes straight
            // to the last-modified fallback.
            if (fileName.matches(fileNamePatternWithOffset) || fileName.matches(fileNamePattern)) {
                String tempFileName = fileName;

                groupIndex = AppUtils.DeviceModeConfig.sideIndexOf(fileName, context);
                // A negative index means no group word was recognized; the full name is kept and
                // groupIndex reset to 0.
                if (groupIndex >= 0) {
                    Resources res = context.getResources();
                    //+1 for space in between file name words, ie. logFile OneRow RY
                    tempFileName = fileName.substring(res.getString(AppUtils.DeviceModeConfig.fileNameRes(groupIndex)).length() + 1);
                    // The side word is stripped only when isNotSweepOrScull is false for this
                    // group; leftSide records which side was found.
                    if (!AppUtils.DeviceModeConfig.isNotSweepOrScull(groupIndex)) {
                        leftSide = AppUtils.DeviceModeConfig.startsWithSide(tempFileName, context);
                        tempFileName = tempFileName.substring(res.getString(AppUtils.DeviceModeConfig.leftRightString(leftSide)).length() + 1);
                    }

                    // Labels are tried in this order and the first match wins; with no match kind
                    // is 1 and the text is left as is.
                    if (tempFileName.startsWith(rowLabel)) {
                        kind = 1;
                        tempFileName = tempFileName.substring(rowLabel.length() + 1);
                    } else if (tempFileName.startsWith(paceLabel)) {
                        kind = 2;
                        tempFileName = tempFileName.substring(paceLabel.length() + 1);
                    } else if (tempFileName.startsWith(workoutLabel)) {
                        kind = 3;
                        tempFileName = tempFileName.substring(workoutLabel.length() + 1);
                    } else if (tempFileName.startsWith(groupLabel)) {
                        kind = 101;
                        tempFileName = tempFileName.substring(groupLabel.length() + 1);
                    } else if (tempFileName.startsWith(teamLabel)) {
                        kind = 102;
                        tempFileName = tempFileName.substring(teamLabel.length() + 1);
                    } else if (tempFileName.startsWith(raceLabel)) {
                        kind = 103;
                        tempFileName = tempFileName.substring(raceLabel.length() + 1);
                    } else {
                        kind = 1;
                    }

                } else {
                    groupIndex = 0;
                }

                // Offset names end in _yyyyMMdd_HHmmss+hhmm.biorower, where the '_' before the
                // time sits 21 characters from the end (9 + 5 + 6 + 1); in a legacy name that spot
                // is a date digit. A name shorter than 21 characters throws and falls back.
                boolean isNewName = tempFileName.charAt(tempFileName.length() - 21) == '_';
                // skip the '_' in front of the date
                String startTime = tempFileName.substring(tempFileName.length() - (isNewName ? 30 : 25) + 1, tempFileName.length() - (isNewName ? 30 : 25) + (isNewName ? 21 : 16));
                // Example: logFile_11020800_20151102_080038.biorower (41 characters) yields prefix
                // logFile_11020800.
                prefix = tempFileName.substring(0, tempFileName.length() - (isNewName ? 30 : 25));
                // The Z pattern reads the +hhmm offset, so offset names give a UTC instant; legacy
                // stamps are read in the device's default time zone.
                timestamp = (isNewName ? zonedDateFormat : legacyDateFormat).parse(startTime).getTime();
                // Copies of the shared formats, so setting a per-file time zone doesn't change the
                // static instances.
                SimpleDateFormat dateFormat0 = (SimpleDateFormat) dateFormat.clone();
                SimpleDateFormat timeFormat0 = (SimpleDateFormat) timeFormat.clone();

                String dbgMessage = "";
                // Offset names are shown in their own recorded offset, e.g. +0300 gives zone id
                // +03:00 and so GMT+03:00; legacy names use the device's zone.
                TimeZone tz = isNewName ? TimeZone.getTimeZone("GMT" + zonedFormatter.withOffsetParsed().parseDateTime(startTime).getZone().getID()) : TimeZone.getDefault();
                if (isNewName) {
                    dbgMessage = tempFileName + " " + startTime + " " + zonedFormatter.withOffsetParsed().parseDateTime(startTime).getZone().getID() + " '" + zonedFormatter.withOffsetParsed().parseDateTime(startTime).getZone().getName(0L) + "' '" + tz.getID() + "'";
                }
                dateFormat0.setTimeZone(tz);
                timeFormat0.setTimeZone(tz);
                dateText = dateFormat0.format(timestamp);
                timeText = timeFormat0.format(timestamp);
                if (isNewName) {
                    // The parsed pieces and formatted results are broadcast through ParseUtils for
                    // offset names only.
                    ParseUtils.sendBroadcastMessage(dbgMessage + " " + dateText + " " + timeText);
                }

                success = true;
            }
        } catch (Exception e) {
        }

        if (!success) {
            // Fallback for any name or parse failure: last-modified time in the shared formats'
            // default zone.
            timestamp = file.lastModified();
            dateText = dateFormat.format(timestamp);
            timeText = timeFormat.format(timestamp);
        }
    }

    /**
     * Localized kind labels matched at the start of the remaining name; shared by all instances
     * once loaded.
     */
    public static String paceLabel;
    public static String rowLabel;
    public static String workoutLabel;
    public static String groupLabel;
    public static String teamLabel;
    public static String raceLabel;

    //logFile_11020800_20151102_080038.biorower
    //logFile_11020800_20151102_080038+0300.biorower
    static String fileNamePattern = ".*_(\\d{8})_(\\d{6})\\.biorower";
    /**
     * Same stamp followed by a sign and four offset digits, e.g. _20151102_080038+0300.biorower.
     */
    static String fileNamePatternWithOffset = ".*_(\\d{8})_(\\d{6})[+-](\\d{4})\\.biorower";
    static SimpleDateFormat legacyDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
    static SimpleDateFormat zonedDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmssZ");
    static DateTimeFormatter zonedFormatter = DateTimeFormat.forPattern("yyyyMMdd_HHmmssZ");
    /**
     * Large screens show the full month name, e.g. November 2, 2015, others the short form Nov 2,
     * 2015.
     */
    static SimpleDateFormat dateFormat = new SimpleDateFormat(AppUtils.ScreenSize.isLarge ? "MMMM d, yyyy" : "MMM d, yyyy");
    static SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");
}
