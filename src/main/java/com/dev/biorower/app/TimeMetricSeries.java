/*
 * Picks the display range for a time metric from its peak. The range is 1800 when the peak fits,
 * otherwise the first of 3600, 7200 or 18000 times a power of ten that is at least the peak.
 */
package com.dev.biorower.app;

import com.dev.biorower.form.items.IdModule;

public class TimeMetricSeries extends ScaledChannelData {

    public TimeMetricSeries(IdModule module) {
        super(module);
    }

    @Override
    public void updateRange() {
        double value = this.peak;
        this.displayRange = 1800.0f;
        if (value > this.displayRange) {
            // A NaN peak fails the comparison above and keeps 1800.
            float displayValue = (float) value;
            // capped so the scale loop below always ends
            if (displayValue > 3.4028236E36f) {
                displayValue = 3.4028236E36f;
            }
            // For a peak of 20000, scale 1 gives 3600, 7200 and 18000, all below the peak. Scale
            // then becomes 10, and the range settles at 36000.
            float scale = 1.0f;
            while (true) {
                this.displayRange = 3600.0f * scale;
                if (displayValue > this.displayRange) {
                    this.displayRange = 7200.0f * scale;
                    if (displayValue > this.displayRange) {
                        this.displayRange = 18000.0f * scale;
                        if (displayValue > this.displayRange) {
                            scale *= 10.0f;
                        } else {
                            return;
                        }
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            }
        }
    }
}
