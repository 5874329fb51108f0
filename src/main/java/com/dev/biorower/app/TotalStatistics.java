/*
 * Fills summary totals from one JSON object. load reads a fixed set of keys and keeps time,
 * distance, the speed, pace, heart rate, stroke rate, power, power balance and angle averages, and
 * mml2 in fields that start at 0.
 */
package com.dev.biorower.app;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class TotalStatistics {
    public double time = 0;
    public double distance = 0;
    public double speedAvg = 0;
    public double pace500Avg = 0;
    public double heartRateAvg = 0;
    public double strokeRateAvg = 0;
    public double powerAvg = 0;
    public double powerLeftAvg = 0;
    public double powerRightAvg = 0;
    public double powerBalanceAvg = 0;
    public double angleAvg = 0;
    public double angleLeftAvg = 0;
    public double angleRightAvg = 0;
    public double mml2 = 0;
    /**
     * Every key read is required: a missing or non-numeric value makes getInt or getDouble throw
     * JSONException midway, leaving fields set before that key updated and later ones unchanged. A
     * missing "pace500_avg", for example, keeps the new time, distance and speedAvg but the old
     * pace500Avg onward.
     */
    public void load(JSONObject data) throws JSONException {
        Date date = null;
        long dateTS = 0;
        // The date is parsed before anything else, so a bad or absent date throws before any field
        // changes; ParseException is rethrown as JSONException, letting callers handle one
        // exception type.
        try {
            date = AppUtils.DateFormats.dateFormat.parse(data.getString("date"));
        }
        catch (ParseException ex) {
            throw new JSONException("TotalStatistics ParseException");
        }
        dateTS = date.getTime();
        int sessionsCount = data.getInt("sescnt");
        int strokesCount = data.getInt("scnt");
        time = data.getDouble("time");
        distance = data.getDouble("dist");
        double distanceAvg = data.getDouble("sdist_avg");
        double distanceMax = data.getDouble("sdist_max");
        speedAvg = data.getDouble("spd_avg");
        double speedMax = data.getDouble("spd_max");
        pace500Avg = data.getDouble("pace500_avg");
        double pace500Max = data.getDouble("pace500_max");
        heartRateAvg = data.getDouble("hr_avg");
        double heartRateMax = data.getDouble("hr_max");
        strokeRateAvg = data.getDouble("srate_avg");
        double strokeRateMax = data.getDouble("srate_max");
        double forceAvg = data.getDouble("frc_avg");
        double forceMax = data.getDouble("frc_max");
        double forceLeftAvg = data.getDouble("frc_l_avg");
        double forceLeftMax = data.getDouble("frc_l_max");
        double forceRightAvg = data.getDouble("frc_r_avg");
        double forceRightMax = data.getDouble("frc_r_max");
        double forceBalanceAvg = data.getDouble("frc_bal_avg");
        powerAvg = data.getDouble("pwr_avg");
        double powerMax = data.getDouble("pwr_max");
        powerLeftAvg = data.getDouble("pwr_l_avg");
        double powerLeftMax = data.getDouble("pwr_l_max");
        powerRightAvg = data.getDouble("pwr_r_avg");
        double powerRightMax = data.getDouble("pwr_r_max");
        powerBalanceAvg = data.getDouble("pwr_bal_avg");
        angleAvg = data.getDouble("ang_avg");
        double angleMax = data.getDouble("ang_max");
        angleLeftAvg = data.getDouble("ang_l_avg");
        double angleLeftMax = data.getDouble("ang_l_max");
        angleRightAvg = data.getDouble("ang_r_avg");
        double angleRightMax = data.getDouble("ang_r_max");
        mml2 = data.getDouble("mml2");
        double mml4 = data.getDouble("mml4");
    }
}
