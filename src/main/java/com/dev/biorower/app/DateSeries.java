/*
 * Parses a JSON array of UTC date strings into two parallel arrays: epoch milliseconds and whole
 * minutes since the epoch.
 */
package com.dev.biorower.app;

import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;

import com.dev.biorower.form.items.IdModule;

public class DateSeries extends ChannelData {
    public long[] minutes;
    public long[] times;

    public DateSeries(IdModule metricId) {
        super(metricId);
    }

    @Override
    public void clearSamples() {
        super.clearSamples();
        this.times = new long[0];
        this.minutes = new long[0];
    }

    @Override
    public void loadSamples(JSONArray data) throws JSONException {
        int count = data.length();
        // An empty array keeps whatever arrays were there before, while clearSamples resets both
        // to length zero.
        if (count > 0) {
            this.times = new long[count];
            this.minutes = new long[count];
            for (int i = 0; i < count; i++) {
                try {
                    long time = AppUtils.DateFormats.dateFormatUtc.parse(data.getString(i)).getTime();
                    this.times[i] = time;
                    // Integer division drops the partial minute, so 125000 ms gives minute 2.
                    this.minutes[i] = time / 60000;
                } catch (ParseException e) {
                    // One unparsable entry aborts the whole load as a JSONException and leaves the
                    // newly allocated arrays partly filled.
                    throw new JSONException("ProgressArrayDatetime ParseException");
                }
            }
        }
    }
}
