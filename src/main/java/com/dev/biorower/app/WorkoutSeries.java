/*
 * Holds one value per period for each of 41 metrics plus a date series, all kept as parallel
 * arrays indexed by the same slot. fromJson fills the arrays from a JSON object, and resample
 * rebuilds this instance from another one as a calendar-regular series with one slot per ISO week
 * or per month, writing zero-valued slots for periods with no entry. allocate sizes every array
 * and setSample writes one slot across all of them, so both must cover the same series. seriesMap
 * gives the positional access that copyFrom relies on.
 */
package com.dev.biorower.app;

import java.util.Calendar;
import java.util.GregorianCalendar;

import com.dev.biorower.form.items.ModuleManager;
import com.dev.biorower.util.KeyedList;
import com.dev.biorower.util.ParseUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class WorkoutSeries {

    /**
     * Slot timestamps go in dates.times and the same instants in whole minutes in dates.minutes;
     * resample writes the chosen instant of each period here rather than the source entry's own
     * time.
     */
    public DateSeries dates = new DateSeries(ModuleManager.MetricFormatters.DATES);
    public ScaledChannelData sessionCount = new ScaledChannelData(ModuleManager.MetricFormatters.SESSION_COUNT);
    public ScaledChannelData strokeCount = new ScaledChannelData(ModuleManager.MetricFormatters.STROKE_COUNT);
    /**
     * Declared as ScaledChannelData but built as TimeMetricSeries, so any overrides in that
     * subclass apply to duration.
     */
    public ScaledChannelData duration = new TimeMetricSeries(ModuleManager.MetricFormatters.DURATION);
    public ScaledChannelData distance = new ScaledChannelData(ModuleManager.MetricFormatters.DISTANCE);
    public ChannelData strokeDistanceAvg = new ChannelData(ModuleManager.MetricFormatters.STROKE_DISTANCE_AVG);
    public ChannelData strokeDistanceMax = new ChannelData(ModuleManager.MetricFormatters.STROKE_DISTANCE_MAX);
    public ChannelData speedAvg = new ChannelData(ModuleManager.MetricFormatters.SPEED_AVG);
    public ChannelData speedMax = new ChannelData(ModuleManager.MetricFormatters.SPEED_MAX);
    public ChannelData pace500Avg = new ChannelData(ModuleManager.MetricFormatters.PACE500_AVG);
    public ChannelData pace500Max = new ChannelData(ModuleManager.MetricFormatters.PACE500_MAX);
    public ChannelData pace2kAvg = new ChannelData(ModuleManager.MetricFormatters.PACE2K_AVG);
    public ChannelData pace2kMax = new ChannelData(ModuleManager.MetricFormatters.PACE2K_MAX);
    public ChannelData heartRateAvg = new ChannelData(ModuleManager.MetricFormatters.HEART_RATE_AVG);
    public ChannelData heartRateMax = new ChannelData(ModuleManager.MetricFormatters.HEART_RATE_MAX);
    public ChannelData strokeRateAvg = new ChannelData(ModuleManager.MetricFormatters.STROKE_RATE_AVG);
    public ChannelData strokeRateMax = new ChannelData(ModuleManager.MetricFormatters.STROKE_RATE_MAX);
    public ScaledChannelData calories = new ScaledChannelData(ModuleManager.MetricFormatters.CALORIES);
    public ChannelData forceAvg = new ChannelData(ModuleManager.MetricFormatters.FORCE_AVG);
    public ChannelData forceMax = new ChannelData(ModuleManager.MetricFormatters.FORCE_MAX);
    public ChannelData forceLeftAvg = new ChannelData(ModuleManager.MetricFormatters.FORCE_LEFT_AVG);
    public ChannelData forceLeftMax = new ChannelData(ModuleManager.MetricFormatters.FORCE_LEFT_MAX);
    public ChannelData forceRightAvg = new ChannelData(ModuleManager.MetricFormatters.FORCE_RIGHT_AVG);
    public ChannelData forceRightMax = new ChannelData(ModuleManager.MetricFormatters.FORCE_RIGHT_MAX);
    public ChannelData forceBalanceAvg = new ChannelData(ModuleManager.MetricFormatters.FORCE_BALANCE_AVG);
    public ChannelData forceBalanceMax = new ChannelData(ModuleManager.MetricFormatters.FORCE_BALANCE_MAX);
    public ChannelData powerAvg = new ChannelData(ModuleManager.MetricFormatters.POWER_AVG);
    public ChannelData powerMax = new ChannelData(ModuleManager.MetricFormatters.POWER_MAX);
    public ChannelData powerLeftAvg = new ChannelData(ModuleManager.MetricFormatters.POWER_LEFT_AVG);
    public ChannelData powerLeftMax = new ChannelData(ModuleManager.MetricFormatters.POWER_LEFT_MAX);
    public ChannelData powerRightAvg = new ChannelData(ModuleManager.MetricFormatters.POWER_RIGHT_AVG);
    public ChannelData powerRightMax = new ChannelData(ModuleManager.MetricFormatters.POWER_RIGHT_MAX);
    public ChannelData powerBalanceAvg = new ChannelData(ModuleManager.MetricFormatters.POWER_BALANCE_AVG);
    public ChannelData powerBalanceMax = new ChannelData(ModuleManager.MetricFormatters.POWER_BALANCE_MAX);
    public ChannelData angleAvg = new ChannelData(ModuleManager.MetricFormatters.ANGLE_AVG);
    public ChannelData angleMax = new ChannelData(ModuleManager.MetricFormatters.ANGLE_MAX);
    public ChannelData angleLeftAvg = new ChannelData(ModuleManager.MetricFormatters.ANGLE_LEFT_AVG);
    public ChannelData angleLeftMax = new ChannelData(ModuleManager.MetricFormatters.ANGLE_LEFT_MAX);
    public ChannelData angleRightAvg = new ChannelData(ModuleManager.MetricFormatters.ANGLE_RIGHT_AVG);
    public ChannelData angleRightMax = new ChannelData(ModuleManager.MetricFormatters.ANGLE_RIGHT_MAX);
    public ChannelData mml2Series = new ChannelData(ModuleManager.MetricFormatters.MML2);
    public ChannelData mml4Series = new ChannelData(ModuleManager.MetricFormatters.MML4);

    /**
     * Holds the same 42 objects as the fields, so a series reached here and through its field is
     * one object and a change shows through both.
     */
    public KeyedList<Integer, ChannelData> seriesMap = new KeyedList<>();

    /**
     * Only fills seriesMap; the sample arrays are assigned later, as allocate does.
     */
    public WorkoutSeries(ModuleManager app) {

        // copyFrom pairs series by position, so the order matters
        seriesMap.add(dates);
        seriesMap.add(sessionCount);
        seriesMap.add(strokeCount);
        seriesMap.add(duration);
        seriesMap.add(distance);
        seriesMap.add(strokeDistanceAvg);
        seriesMap.add(strokeDistanceMax);
        seriesMap.add(speedAvg);
        seriesMap.add(speedMax);
        seriesMap.add(pace500Avg);
        seriesMap.add(pace500Max);
        seriesMap.add(pace2kAvg);
        seriesMap.add(pace2kMax);
        seriesMap.add(heartRateAvg);
        seriesMap.add(heartRateMax);
        seriesMap.add(strokeRateAvg);
        seriesMap.add(strokeRateMax);
        seriesMap.add(calories);
        seriesMap.add(forceAvg);
        seriesMap.add(forceMax);
        seriesMap.add(forceLeftAvg);
        seriesMap.add(forceLeftMax);
        seriesMap.add(forceRightAvg);
        seriesMap.add(forceRightMax);
        seriesMap.add(forceBalanceAvg);
        seriesMap.add(forceBalanceMax);
        seriesMap.add(powerAvg);
        seriesMap.add(powerMax);
        seriesMap.add(powerLeftAvg);
        seriesMap.add(powerLeftMax);
        seriesMap.add(powerRightAvg);
        seriesMap.add(powerRightMax);
        seriesMap.add(powerBalanceAvg);
        seriesMap.add(powerBalanceMax);
        seriesMap.add(angleAvg);
        seriesMap.add(angleMax);
        seriesMap.add(angleLeftAvg);
        seriesMap.add(angleLeftMax);
        seriesMap.add(angleRightAvg);
        seriesMap.add(angleRightMax);
        seriesMap.add(mml2Series);
        seriesMap.add(mml4Series);
    }

    /**
     * Replaces every array with a new zero-filled one of length count, dropping earlier contents;
     * count 0 gives empty arrays and a negative count throws NegativeArraySizeException. A series
     * added to the fields must also be added here, in setSample and in fromJson so all arrays keep
     * one length.
     */
    public void allocate(int count) {

        dates.times = new long[count];
        dates.minutes = new long[count];
        sessionCount.samples = new double[count];
        strokeCount.samples = new double[count];
        duration.samples = new double[count];
        distance.samples = new double[count];
        strokeDistanceAvg.samples = new double[count];
        strokeDistanceMax.samples = new double[count];
        speedAvg.samples = new double[count];
        speedMax.samples = new double[count];
        pace500Avg.samples = new double[count];
        pace500Max.samples = new double[count];
        pace2kAvg.samples = new double[count];
        pace2kMax.samples = new double[count];
        heartRateAvg.samples = new double[count];
        heartRateMax.samples = new double[count];
        strokeRateAvg.samples = new double[count];
        strokeRateMax.samples = new double[count];
        calories.samples = new double[count];
        forceAvg.samples = new double[count];
        forceMax.samples = new double[count];
        forceLeftAvg.samples = new double[count];
        forceLeftMax.samples = new double[count];
        forceRightAvg.samples = new double[count];
        forceRightMax.samples = new double[count];
        forceBalanceAvg.samples = new double[count];
        forceBalanceMax.samples = new double[count];
        powerAvg.samples = new double[count];
        powerMax.samples = new double[count];
        powerLeftAvg.samples = new double[count];
        powerLeftMax.samples = new double[count];
        powerRightAvg.samples = new double[count];
        powerRightMax.samples = new double[count];
        powerBalanceAvg.samples = new double[count];
        powerBalanceMax.samples = new double[count];
        angleAvg.samples = new double[count];
        angleMax.samples = new double[count];
        angleLeftAvg.samples = new double[count];
        angleLeftMax.samples = new double[count];
        angleRightAvg.samples = new double[count];
        angleRightMax.samples = new double[count];
        mml2Series.samples = new double[count];
        mml4Series.samples = new double[count];
    }

    /**
     * Rebuilds this instance from series, whose dates must be ascending: resampling 1 gives one
     * slot per ISO week, any other value one slot per calendar month, spanning the first to the
     * last entry. Each entry goes into the slot right after the previous one, following zero slots
     * for the periods skipped between them, so the layout follows the calendar only when no two
     * entries share a period; a second entry in one period takes the next period's slot. series is
     * only read.
     */
    public void resample(int resampling, WorkoutSeries series) {

        if (series.dates.times.length > 1) {

            // c walks forward one period at a time; firstDate and lastDate hold the span ends and
            // are later reused as scratch for each entry. All three share AppUtils.utcZone so
            // their day and week fields agree.
            GregorianCalendar c = new GregorianCalendar();
            GregorianCalendar firstDate = new GregorianCalendar();
            GregorianCalendar lastDate = new GregorianCalendar();
            c.setTimeZone(AppUtils.utcZone);
            firstDate.setTimeZone(AppUtils.utcZone);
            lastDate.setTimeZone(AppUtils.utcZone);
            // ISO weeks, as the calendar graph counts them: a Thursday then lies in a week of its
            // own year (with Sunday-first weeks, Thursday Dec 31 2026 is in week 1).
            c.setFirstDayOfWeek(Calendar.MONDAY);
            c.setMinimalDaysInFirstWeek(4);
            // lastDate gets the same week rules as c because its YEAR and WEEK_OF_YEAR are
            // compared with c's in the loop; firstDate is only shifted by days and never asked for
            // a week, so it keeps the defaults.
            lastDate.setFirstDayOfWeek(Calendar.MONDAY);
            lastDate.setMinimalDaysInFirstWeek(4);

            // 1 selects weekly slots; every other value, including 0, selects monthly slots.
            if (resampling == 1) {

                firstDate.setTimeInMillis(series.dates.times[0]);
                lastDate.setTimeInMillis(series.dates.times[series.dates.times.length - 1]);

                // move each date to the Thursday of its week
                firstDate.add(Calendar.DAY_OF_YEAR, 3 - (firstDate.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7);
                // Same shift for the last entry; for a Friday DAY_OF_WEEK is 6, (6 - 2 + 7) % 7 =
                // 4 and the date moves back one day, while a Thursday gives 0 and stays put.
                lastDate.add(Calendar.DAY_OF_YEAR, 3 - (lastDate.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7);
                // Clearing after the shift makes the first slot's time that Thursday at midnight,
                // and each later slot, reached by adding whole weeks to it, also lands on a
                // Thursday midnight.
                ParseUtils.clearTimeOfDay(firstDate);
                ParseUtils.clearTimeOfDay(lastDate);

                // Slots are the weeks between the two Thursdays plus one, so both end weeks are
                // included: a first entry on a Monday and a last entry on a Wednesday two weeks
                // later shift to Thursdays 14 days apart, and if weeksBetween counts that as 2,
                // three slots are allocated.
                int weekDiff = ParseUtils.weeksBetween(firstDate, lastDate) + 1;
                allocate(weekDiff);
                // sc indexes the source entries and dc the destination slots; dc runs ahead of sc
                // by the number of zero slots written so far.
                int sc = 0;
                int dc = 0;

                c.setTimeInMillis(firstDate.getTimeInMillis());
                // The first entry always takes slot 0, stamped with its week's Thursday.
                setSample(series, sc, dc, c.getTimeInMillis());
                ++sc;
                ++dc;

                while (sc < series.dates.times.length) {

                    // lastDate is reused as scratch for the current entry; its span-end value is
                    // no longer needed once allocate has run.
                    lastDate.setTimeInMillis(series.dates.times[sc]);
                    // (DAY_OF_WEEK - MONDAY + 7) % 7 runs from 0 on Monday to 6 on Sunday, so Monday
                    // moves +3 days, Saturday -2 and Sunday -3. Only year and week are read, so the
                    // time of day is not cleared.
                    lastDate.add(Calendar.DAY_OF_YEAR, 3 - (lastDate.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7);
                    // On a Thursday the calendar year equals the ISO week's year, so the pair
                    // (year, week) orders weeks correctly across year ends, where week numbers
                    // restart.
                    int targetYear = lastDate.get(Calendar.YEAR);
                    int targetWeek = lastDate.get(Calendar.WEEK_OF_YEAR);

                    // Adding a week keeps the weekday, so c moves to the Thursday after the slot
                    // just written and stays on Thursdays.
                    c.add(Calendar.WEEK_OF_YEAR, 1);
                    int year = c.get(Calendar.YEAR);
                    int week = c.get(Calendar.WEEK_OF_YEAR);

                    // fill the weeks without data with empty samples
                    while (year < targetYear || year == targetYear && week < targetWeek) {

                        setSample(null, 0, dc, c.getTimeInMillis());
                        ++dc;
                        c.add(Calendar.WEEK_OF_YEAR, 1);
                        year = c.get(Calendar.YEAR);
                        week = c.get(Calendar.WEEK_OF_YEAR);
                    }

                    // The entry's own timestamp is dropped; its metrics go under c's Thursday.
                    setSample(series, sc, dc, c.getTimeInMillis());

                    ++sc;
                    ++dc;
                }
            }
            else {

                lastDate.setTimeInMillis(series.dates.times[series.dates.times.length - 1]);
                // Months are numbered as year * 12 + month so they compare and subtract across
                // year ends, and the + 1 makes the end exclusive. Example: first entry in November
                // (MONTH 10) of year Y and last in February (MONTH 1) of Y + 1 give 12Y + 14 -
                // (12Y + 10) = 4 slots, November to February.
                int targetMonth = lastDate.get(Calendar.YEAR) * 12 + lastDate.get(Calendar.MONTH) + 1;

                firstDate.setTimeInMillis(series.dates.times[0]);
                int month = firstDate.get(Calendar.YEAR) * 12 + firstDate.get(Calendar.MONTH);

                int monthDiff = targetMonth - month;
                allocate(monthDiff);

                int sc = 0;
                int dc = 0;
                c.setTimeInMillis(series.dates.times[sc]);
                // samples are placed in the middle of the month
                c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.getActualMaximum(Calendar.DAY_OF_MONTH) / 2, 0, 0, 0);

                setSample(series, sc, dc, c.getTimeInMillis());
                ++sc;
                ++dc;

                while (sc < series.dates.times.length) {

                    firstDate.setTimeInMillis(series.dates.times[sc]);
                    firstDate.set(firstDate.get(Calendar.YEAR), firstDate.get(Calendar.MONTH), 1, 0, 0, 0);
                    // targetX uses the same year * 12 + month numbering as month, so targetX -
                    // month - 1 counts the months with no entry: a previous entry in March and
                    // this one in June give 2 zero slots, for April and May.
                    int targetX = firstDate.get(Calendar.YEAR) * 12 + firstDate.get(Calendar.MONTH);

                    for (int missingMonths = targetX - month - 1, i = 0; i < missingMonths; ++i) {

                        // c sits on day 14 or 15, which exists in every month, so adding one month
                        // never spills into the month after; the day is then re-centered for the
                        // new month's length.
                        c.add(Calendar.MONTH, 1);
                        c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.getActualMaximum(Calendar.DAY_OF_MONTH) / 2, 0, 0, 0);
                        setSample(null, 0, dc, c.getTimeInMillis());
                        ++dc;
                    }

                    c.add(Calendar.MONTH, 1);
                    c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.getActualMaximum(Calendar.DAY_OF_MONTH) / 2, 0, 0, 0);
                    setSample(series, sc, dc, c.getTimeInMillis());

                    ++sc;
                    ++dc;
                    // month follows the entries, while c advances one month for each slot written.
                    month = targetX;
                }
            }
        }
        else {// at most one entry

            // Zero entries leave every array empty; one entry gives a single slot.
            allocate(series.dates.times.length);
            if (series.dates.times.length == 1) {

                GregorianCalendar c = new GregorianCalendar();
                c.setTimeZone(AppUtils.utcZone);
                c.setTimeInMillis(series.dates.times[0]);

                if (resampling == 1) {

                    // Here the time is cleared before the shift rather than after; since the shift
                    // moves whole days, either order reaches the same Thursday midnight.
                    ParseUtils.clearTimeOfDay(c);
                    c.add(Calendar.DAY_OF_YEAR, 3 - (c.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY + 7) % 7);
                }
                else
                    c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.getActualMaximum(Calendar.DAY_OF_MONTH) / 2, 0, 0, 0);

                setSample(series, 0, 0, c.getTimeInMillis());
            }
        }
    }

    /**
     * Delegates to ChannelData.copyFrom index by index, so how deep the copy goes is decided
     * there; series must hold at least as many entries in seriesMap as this one, which holds for
     * any two instances built by this constructor.
     */
    public void copyFrom(WorkoutSeries series) {
        for (int i = 0, count = seriesMap.size(); i < count; ++i)
            seriesMap.get(i).copyFrom(series.seriesMap.get(i));
    }

    /**
     * Writes slot to of every array: with series set, copies slot from of each of its metrics;
     * with series null, writes 0 to every metric and ignores from. Both cases store the time
     * argument rather than any date of series, and dates.minutes gets it in whole minutes, e.g.
     * 150000 ms gives 2. to must be below this instance's allocated length and from below that of
     * series.
     */
    public void setSample(WorkoutSeries series, int from, int to, long time) {

        if (series != null) {

            dates.times[to] = time;
            dates.minutes[to] = time / 60000;
            sessionCount.samples[to] = series.sessionCount.samples[from];
            strokeCount.samples[to] = series.strokeCount.samples[from];
            duration.samples[to] = series.duration.samples[from];
            distance.samples[to] = series.distance.samples[from];
            strokeDistanceAvg.samples[to] = series.strokeDistanceAvg.samples[from];
            strokeDistanceMax.samples[to] = series.strokeDistanceMax.samples[from];
            speedAvg.samples[to] = series.speedAvg.samples[from];
            speedMax.samples[to] = series.speedMax.samples[from];
            pace500Avg.samples[to] = series.pace500Avg.samples[from];
            pace500Max.samples[to] = series.pace500Max.samples[from];
            pace2kAvg.samples[to] = series.pace2kAvg.samples[from];
            pace2kMax.samples[to] = series.pace2kMax.samples[from];
            heartRateAvg.samples[to] = series.heartRateAvg.samples[from];
            heartRateMax.samples[to] = series.heartRateMax.samples[from];
            strokeRateAvg.samples[to] = series.strokeRateAvg.samples[from];
            strokeRateMax.samples[to] = series.strokeRateMax.samples[from];
            calories.samples[to] = series.calories.samples[from];
            forceAvg.samples[to] = series.forceAvg.samples[from];
            forceMax.samples[to] = series.forceMax.samples[from];
            forceLeftAvg.samples[to] = series.forceLeftAvg.samples[from];
            forceLeftMax.samples[to] = series.forceLeftMax.samples[from];
            forceRightAvg.samples[to] = series.forceRightAvg.samples[from];
            forceRightMax.samples[to] = series.forceRightMax.samples[from];
            forceBalanceAvg.samples[to] = series.forceBalanceAvg.samples[from];
            forceBalanceMax.samples[to] = series.forceBalanceMax.samples[from];
            powerAvg.samples[to] = series.powerAvg.samples[from];
            powerMax.samples[to] = series.powerMax.samples[from];
            powerLeftAvg.samples[to] = series.powerLeftAvg.samples[from];
            powerLeftMax.samples[to] = series.powerLeftMax.samples[from];
            powerRightAvg.samples[to] = series.powerRightAvg.samples[from];
            powerRightMax.samples[to] = series.powerRightMax.samples[from];
            powerBalanceAvg.samples[to] = series.powerBalanceAvg.samples[from];
            powerBalanceMax.samples[to] = series.powerBalanceMax.samples[from];
            angleAvg.samples[to] = series.angleAvg.samples[from];
            angleMax.samples[to] = series.angleMax.samples[from];
            angleLeftAvg.samples[to] = series.angleLeftAvg.samples[from];
            angleLeftMax.samples[to] = series.angleLeftMax.samples[from];
            angleRightAvg.samples[to] = series.angleRightAvg.samples[from];
            angleRightMax.samples[to] = series.angleRightMax.samples[from];
            mml2Series.samples[to] = series.mml2Series.samples[from];
            mml4Series.samples[to] = series.mml4Series.samples[from];
        }
        else {

            dates.times[to] = time;
            dates.minutes[to] = time / 60000;
            sessionCount.samples[to] = 0;
            strokeCount.samples[to] = 0;
            duration.samples[to] = 0;
            distance.samples[to] = 0;
            strokeDistanceAvg.samples[to] = 0;
            strokeDistanceMax.samples[to] = 0;
            speedAvg.samples[to] = 0;
            speedMax.samples[to] = 0;
            pace500Avg.samples[to] = 0;
            pace500Max.samples[to] = 0;
            pace2kAvg.samples[to] = 0;
            pace2kMax.samples[to] = 0;
            heartRateAvg.samples[to] = 0;
            heartRateMax.samples[to] = 0;
            strokeRateAvg.samples[to] = 0;
            strokeRateMax.samples[to] = 0;
            calories.samples[to] = 0;
            forceAvg.samples[to] = 0;
            forceMax.samples[to] = 0;
            forceLeftAvg.samples[to] = 0;
            forceLeftMax.samples[to] = 0;
            forceRightAvg.samples[to] = 0;
            forceRightMax.samples[to] = 0;
            forceBalanceAvg.samples[to] = 0;
            forceBalanceMax.samples[to] = 0;
            powerAvg.samples[to] = 0;
            powerMax.samples[to] = 0;
            powerLeftAvg.samples[to] = 0;
            powerLeftMax.samples[to] = 0;
            powerRightAvg.samples[to] = 0;
            powerRightMax.samples[to] = 0;
            powerBalanceAvg.samples[to] = 0;
            powerBalanceMax.samples[to] = 0;
            angleAvg.samples[to] = 0;
            angleMax.samples[to] = 0;
            angleLeftAvg.samples[to] = 0;
            angleLeftMax.samples[to] = 0;
            angleRightAvg.samples[to] = 0;
            angleRightMax.samples[to] = 0;
            mml2Series.samples[to] = 0;
            mml4Series.samples[to] = 0;
        }
    }

    /**
     * Loads each series from the array under its key, matched exactly; getJSONArray throws
     * JSONException when a key is missing or not an array, which stops the load partway with the
     * series before that key already loaded and those after it left as they were. Whether arrays
     * of unequal length are accepted is up to loadSamples.
     */
    public void fromJson(JSONObject object) throws JSONException {

        dates.loadSamples(object.getJSONArray("date"));
        sessionCount.loadSamples(object.getJSONArray("sescnt"));
        strokeCount.loadSamples(object.getJSONArray("scnt"));
        duration.loadSamples(object.getJSONArray("time"));
        distance.loadSamples(object.getJSONArray("dist"));
        strokeDistanceAvg.loadSamples(object.getJSONArray("sdist_avg"));
        strokeDistanceMax.loadSamples(object.getJSONArray("sdist_max"));
        speedAvg.loadSamples(object.getJSONArray("spd_avg"));
        speedMax.loadSamples(object.getJSONArray("spd_max"));
        pace500Avg.loadSamples(object.getJSONArray("pace500_avg"));
        pace500Max.loadSamples(object.getJSONArray("pace500_max"));
        pace2kAvg.loadSamples(object.getJSONArray("pace2k_avg"));
        pace2kMax.loadSamples(object.getJSONArray("pace2k_max"));
        heartRateAvg.loadSamples(object.getJSONArray("hr_avg"));
        heartRateMax.loadSamples(object.getJSONArray("hr_max"));
        strokeRateAvg.loadSamples(object.getJSONArray("srate_avg"));
        strokeRateMax.loadSamples(object.getJSONArray("srate_max"));
        calories.loadSamples(object.getJSONArray("cal"));
        forceAvg.loadSamples(object.getJSONArray("frc_avg"));
        forceMax.loadSamples(object.getJSONArray("frc_max"));
        forceLeftAvg.loadSamples(object.getJSONArray("frc_l_avg"));
        forceLeftMax.loadSamples(object.getJSONArray("frc_l_max"));
        forceRightAvg.loadSamples(object.getJSONArray("frc_r_avg"));
        forceRightMax.loadSamples(object.getJSONArray("frc_r_max"));
        forceBalanceAvg.loadSamples(object.getJSONArray("frc_bal_avg"));
        forceBalanceMax.loadSamples(object.getJSONArray("frc_bal_max"));
        powerAvg.loadSamples(object.getJSONArray("pwr_avg"));
        powerMax.loadSamples(object.getJSONArray("pwr_max"));
        powerLeftAvg.loadSamples(object.getJSONArray("pwr_l_avg"));
        powerLeftMax.loadSamples(object.getJSONArray("pwr_l_max"));
        powerRightAvg.loadSamples(object.getJSONArray("pwr_r_avg"));
        powerRightMax.loadSamples(object.getJSONArray("pwr_r_max"));
        powerBalanceAvg.loadSamples(object.getJSONArray("pwr_bal_avg"));
        powerBalanceMax.loadSamples(object.getJSONArray("pwr_bal_max"));
        angleAvg.loadSamples(object.getJSONArray("ang_avg"));
        angleMax.loadSamples(object.getJSONArray("ang_max"));
        angleLeftAvg.loadSamples(object.getJSONArray("ang_l_avg"));
        angleLeftMax.loadSamples(object.getJSONArray("ang_l_max"));
        angleRightAvg.loadSamples(object.getJSONArray("ang_r_avg"));
        angleRightMax.loadSamples(object.getJSONArray("ang_r_max"));
        mml2Series.loadSamples(object.getJSONArray("mml2"));
        mml4Series.loadSamples(object.getJSONArray("mml4"));
    }
}
