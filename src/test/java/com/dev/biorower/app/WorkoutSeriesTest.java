/*
 * Builds a JSON reply shaped like sessions_history and reads it into a WorkoutSeries. It then
 * resamples the series into week slots (grouping 1) or month slots (grouping 2), and checks each
 * slot's session count and time. Tests change the locale, the default time zone and the zone of
 * the shared AppUtils date format, so restore() puts all three back after each test. Expected slot
 * times come from utc(), as midnight UTC instants.
 */
package com.dev.biorower.app;

import static org.junit.Assert.assertArrayEquals;

import java.time.Instant;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The progress report's grouping: the server's weekly and monthly history entries (dated by the
 * rower's wall clock) are laid on consecutive week or month slots, empty slots between.
 */
@RunWith(RobolectricTestRunner.class)
public class WorkoutSeriesTest {
	final Locale locale = Locale.getDefault();
	final TimeZone zone = TimeZone.getDefault();

	@After
	public void restore() {
		Locale.setDefault(locale);
		TimeZone.setDefault(zone);
		AppUtils.DateFormats.dateFormat.setTimeZone(zone);
	}

	/** A sessions_history reply: the given dates with 1, 2, 3 ... sessions. */
	static WorkoutSeries reply(int grouping, String... dates) throws Exception {
		// Every metric key gets one value per date, but only sescnt varies (1, 2, 3, ...), so each
		// slot's count shows which entry landed in it and zeros mark the empty slots.
		JSONObject json = new JSONObject().put("date", new JSONArray(dates));
		for (String key : ("sescnt scnt time dist sdist_avg sdist_max spd_avg spd_max pace500_avg pace500_max pace2k_avg"
				+ " pace2k_max hr_avg hr_max srate_avg srate_max cal frc_avg frc_max frc_l_avg frc_l_max frc_r_avg frc_r_max"
				+ " frc_bal_avg frc_bal_max pwr_avg pwr_max pwr_l_avg pwr_l_max pwr_r_avg pwr_r_max pwr_bal_avg pwr_bal_max"
				+ " ang_avg ang_max ang_l_avg ang_l_max ang_r_avg ang_r_max mml2 mml4").split(" ")) {
			JSONArray values = new JSONArray();
			for (int i = 0; i < dates.length; i++) values.put(key.equals("sescnt") ? i + 1 : 0);
			json.put(key, values);
		}
		AppUtils.DateFormats.setUtc(); // as the service's start-up does
		WorkoutSeries received = new WorkoutSeries(null);
		received.fromJson(json);
		WorkoutSeries slots = new WorkoutSeries(null);
		// The slots series takes its setup from received, then resample lays received's entries
		// onto consecutive slots of the chosen grouping.
		slots.copyFrom(received);
		slots.resample(grouping, received);
		return slots;
	}

	static long[] utc(String... instants) {
		long[] out = new long[instants.length];
		// Appends midnight UTC to each day, so expected times are whole-day instants.
		for (int i = 0; i < out.length; i++) out[i] = Instant.parse(instants[i] + "T00:00:00Z").toEpochMilli();
		return out;
	}

	@Test
	public void weeksRunOnAcrossTheYearEnd() throws Exception {
		Locale.setDefault(Locale.US); // Sunday-first weeks
		// Three entries two weeks apart give five weekly slots, 1, 0, 2, 0, 3. Each slot is
		// stamped on its week's Thursday at midnight UTC. A Monday entry lands in the slot stamped
		// three days later.
		WorkoutSeries weeks = reply(1, "2026-12-14 00:00:00", "2026-12-28 00:00:00", "2027-01-11 00:00:00");
		assertArrayEquals(new double[] {1, 0, 2, 0, 3}, weeks.sessionCount.samples, 0);
		assertArrayEquals(utc("2026-12-17", "2026-12-24", "2026-12-31", "2027-01-07", "2027-01-14"), weeks.dates.times);
		// Even under the Sunday-first US locale, a Sunday entry lands in the slot stamped three
		// days before it, so the weeks run Monday to Sunday.
		WorkoutSeries sundayFirst = reply(1, "2026-12-13 00:00:00", "2026-12-21 00:00:00"); // a Sunday ends its ISO week
		assertArrayEquals(new double[] {1, 0, 2}, sundayFirst.sessionCount.samples, 0);
		assertArrayEquals(utc("2026-12-10", "2026-12-17", "2026-12-24"), sundayFirst.dates.times);
	}

	@Test
	public void monthsKeepTheirMonthEastOfUtc() throws Exception {
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		AppUtils.DateFormats.dateFormat.setTimeZone(TimeZone.getDefault()); // as made at an app start there
		// The first entry, at midnight on the first of a month in Berlin, is an hour earlier in
		// UTC, yet it still fills its own month's slot. Each slot is stamped on the 15th, and the
		// empty month between the two entries stays 0.
		WorkoutSeries months = reply(2, "2026-11-01 00:00:00", "2027-01-01 00:00:00");
		assertArrayEquals(new double[] {1, 0, 2}, months.sessionCount.samples, 0);
		assertArrayEquals(utc("2026-11-15", "2026-12-15", "2027-01-15"), months.dates.times);
	}
}
