/*
 * series() drops sessions outside the range and buckets the rest by local time in a TreeMap, so
 * entries come out ascending. aggregate() then reduces each bucket. A missing or non-finite
 * summary value counts as 0, and a maximum over no sessions becomes 0. The pace maxima come from
 * spd_max, so they are the fastest paces.
 */
package standin;

import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * History series and total statistics computed from the "summary" objects of stored sessions.
 * Counts, time, distance and calories are summed, maxima are maxima, other averages are weighted
 * by session time; speed, stroke distance and paces are derived from the sums as the app's
 * WorkoutCalculator derives them (dist is in km, time in s).
 */
final class History {
    static final String[] KEYS = {"sescnt", "scnt", "time", "dist", "sdist_avg", "sdist_max", "spd_avg", "spd_max",
            "pace500_avg", "pace500_max", "pace2k_avg", "pace2k_max", "hr_avg", "hr_max", "srate_avg", "srate_max", "cal",
            "frc_avg", "frc_max", "frc_l_avg", "frc_l_max", "frc_r_avg", "frc_r_max", "frc_bal_avg", "frc_bal_max",
            "pwr_avg", "pwr_max", "pwr_l_avg", "pwr_l_max", "pwr_r_avg", "pwr_r_max", "pwr_bal_avg", "pwr_bal_max",
            "ang_avg", "ang_max", "ang_l_avg", "ang_l_max", "ang_r_avg", "ang_r_max", "mml2", "mml4"};
    private static final Set<String> SUMS = Set.of("scnt", "time", "dist", "cal");
    private static final DateTimeFormatter OUT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    static final DateTimeFormatter SESSION_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    /**
     * One entry per ISO week, per month, or (no group) per session, ascending. A rangeType of
     * week, month or year keeps the sessions in that period from dateStart; "all" keeps every one.
     */
    static JSONObject series(List<JSONObject> sessions, String group, String range, String dateStart) throws JSONException {
        LocalDateTime from = null, to = null;
        if (Set.of("week", "month", "year").contains(range)) {
            from = OffsetDateTime.parse(dateStart, SESSION_DATE).toLocalDateTime();
            to = range.equals("week") ? from.plusWeeks(1) : range.equals("month") ? from.plusMonths(1) : from.plusYears(1);
        }
        TreeMap<LocalDateTime, List<JSONObject>> groups = new TreeMap<>();
        for (JSONObject s : sessions) {
            LocalDateTime t = localTime(s);
            if (from != null && (t.isBefore(from) || !t.isBefore(to)))
                continue;
            LocalDateTime key = switch (group) {
                case "week" -> t.toLocalDate().with(DayOfWeek.MONDAY).atStartOfDay();
                case "month" -> t.toLocalDate().withDayOfMonth(1).atStartOfDay();
                default -> t;
            };
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(s);
        }
        JSONObject out = new JSONObject().put("date", new JSONArray());
        for (String k : KEYS)
            out.put(k, new JSONArray());
        for (Map.Entry<LocalDateTime, List<JSONObject>> e : groups.entrySet()) {
            out.getJSONArray("date").put(OUT.format(e.getKey()));
            Map<String, Double> a = aggregate(e.getValue());
            for (String k : KEYS)
                out.getJSONArray(k).put(a.get(k).doubleValue());
        }
        return out;
    }

    /** All sessions in one entry; "date" is that of the first session. */
    static JSONObject totals(List<JSONObject> sessions) throws JSONException {
        LocalDateTime first = sessions.stream().map(History::localTime).min(Comparator.naturalOrder()).orElse(LocalDateTime.now());
        JSONObject out = new JSONObject().put("date", OUT.format(first));
        for (Map.Entry<String, Double> e : aggregate(sessions).entrySet())
            out.put(e.getKey(), e.getValue().doubleValue());
        return out;
    }

    static Map<String, Double> aggregate(List<JSONObject> sessions) {
        double weight = 0;
        for (JSONObject s : sessions)
            weight += value(s, "time");
        Map<String, Double> r = new HashMap<>();
        for (String k : KEYS) {
            double v = k.endsWith("_max") ? Double.NaN : 0;
            for (JSONObject s : sessions) {
                double x = value(s, k);
                if (SUMS.contains(k))
                    v += x;
                else if (k.endsWith("_max"))
                    v = Double.isNaN(v) ? x : Math.max(v, x);
                else
                    v += x * (weight > 0 ? value(s, "time") / weight : 1.0 / sessions.size());
            }
            r.put(k, Double.isNaN(v) ? 0 : v);
        }
        double time = r.get("time"), metres = r.get("dist") * 1000, strokes = r.get("scnt");
        r.put("sescnt", (double) sessions.size());
        if (time > 0)
            r.put("spd_avg", metres / time);
        if (strokes > 0)
            r.put("sdist_avg", metres / strokes);
        double avg = r.get("spd_avg"), max = r.get("spd_max");
        r.put("pace500_avg", avg > 0 ? 500 / avg : 0);
        r.put("pace2k_avg", avg > 0 ? 2000 / avg : 0);
        r.put("pace500_max", max > 0 ? 500 / max : 0);
        r.put("pace2k_max", max > 0 ? 2000 / max : 0);
        return r;
    }

    private static double value(JSONObject session, String key) {
        JSONObject summary = session.optJSONObject("summary");
        double x = summary == null ? 0 : summary.optDouble(key, 0);
        return Double.isFinite(x) ? x : 0;
    }

    /** The session's wall-clock time where it was rowed: its "date", else "UTC" in its zone. */
    static LocalDateTime localTime(JSONObject session) {
        try {
            return OffsetDateTime.parse(session.optString("date"), SESSION_DATE).toLocalDateTime();
        } catch (RuntimeException e) {
            ZoneId zone;
            try {
                zone = ZoneId.of(session.optString("time_zone_id"));
            } catch (RuntimeException e2) {
                zone = ZoneOffset.UTC;
            }
            return LocalDateTime.ofInstant(Instant.ofEpochSecond(session.optLong("UTC")), zone);
        }
    }
}
