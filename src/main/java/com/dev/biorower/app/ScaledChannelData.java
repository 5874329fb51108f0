/*
 * Channel data whose display range follows the largest loaded sample. The range is rounded up to a
 * step of 1, 2 or 5 times a power of ten, and is never below 10.
 */
package com.dev.biorower.app;

import com.dev.biorower.form.items.IdModule;

import org.json.JSONArray;
import org.json.JSONException;

public class ScaledChannelData extends ChannelData {

    public double peak;

    public ScaledChannelData(IdModule object) {
        super(object);
    }


    @Override
    public void clearSamples() {
        super.clearSamples();
        peak = 0;
    }

    @Override
    public void copyFrom(ChannelData data) {
        super.copyFrom(data);
        // Throws ClassCastException unless data is also a ScaledChannelData.
        peak = ((ScaledChannelData) data).peak;
    }

    @Override
    public void loadSamples(JSONArray array) throws JSONException {
        super.loadSamples(array);

        // Starts from 0, so samples that are all negative give peak 0 and range 10.
        peak = 0;
        for (int i = 0; i < samples.length; ++i) {
            if (peak < samples[i]) {
                peak = samples[i];
            }
        }

        updateRange();
    }

    public void updateRange() {
        displayRange = (float) 10;
        if (peak > displayRange) {

            float desired = (float) peak;

            // capped so that scaling the range by ten cannot overflow
            if (desired > 3.4028236E36F) {
                desired = 3.4028236E36F;
            }

            // For example, peak 230 grows the range through 10, 100 and 1000; 1000/5 = 200 is too
            // small but 1000/2 = 500 covers it, so the range is 500, while peak 150 ends at 200.
            while (desired > displayRange) {
                displayRange = displayRange * (float) 10;
            }

            if (displayRange > 10) {
                if (displayRange / (float) 5 >= desired) {
                    displayRange = displayRange / (float) 5;
                } else if (displayRange / (float) 2 >= desired) {
                    displayRange = displayRange / (float) 2;
                }
            }
        }
    }
}
