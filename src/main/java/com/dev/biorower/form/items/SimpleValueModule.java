package com.dev.biorower.form.items;

import com.dev.biorower.util.MiscUtils;

public class SimpleValueModule extends SimpleModule {
    @Override
    public String formatValue(double value) {
        // Zero, including -0.0, shows as "-"; others use module format.
        return (value==0) ? "-" :
                MiscUtils.formatTime(value, this.formatType, this.decimalPlaces);
    }
}
