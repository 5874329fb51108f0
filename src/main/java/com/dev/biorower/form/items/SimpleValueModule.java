/*
 * SimpleModule variant that shows zero as "-" and formats other values through
 * ParseUtils.formatTime.
 */
package com.dev.biorower.form.items;

import com.dev.biorower.util.ParseUtils;

public class SimpleValueModule extends SimpleModule {
    @Override
    public String formatValue(double value) {
        return (value==0) ? "-" :
                ParseUtils.formatTime(value, this.formatType, this.decimalPlaces);
    }
}
