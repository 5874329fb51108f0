/*
 * Holds one channel's samples as doubles and the range used to display them. The range is 100 when
 * no IdModule is given, or otherwise its value format's range.
 */
package com.dev.biorower.app;

import com.dev.biorower.form.items.IdModule;
import com.dev.biorower.form.keyed.KeyedItem;

import org.json.JSONArray;
import org.json.JSONException;

public class ChannelData extends KeyedItem {

    public float displayRange;

    public double[] samples;

    public ChannelData(IdModule object) {
        super(object);

        clearSamples();

        displayRange = object != null ? object.valueFormat.range : 100.0F;
    }

    public void clearSamples() {
        samples = new double[0];
    }

    /**
     * Copies only displayRange; samples stay as they are.
     */
    public void copyFrom(ChannelData data) {

        displayRange = data.displayRange;
    }

    public void loadSamples(JSONArray array) throws JSONException {

        int count = array.length();
        // An empty array leaves the previous samples in place; clearSamples is what empties them.
        if (count > 0) {
            samples = new double[count];
            for (int i = 0; i < count; ++i) {
                samples[i] = array.getDouble(i);
            }
        }
    }

}
