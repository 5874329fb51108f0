/*
 * Holds a value range and number format; updateFormat derives range and, in mode 1, the printf
 * pattern that format then applies.
 */
package com.dev.biorower.form.items;

import com.dev.biorower.util.ParseUtils;

public class ValueFormat {
    public float minValue = 0;
    public float maxValue = 0;
    public float range = 0;
    public byte mode = 1;
    public int decimals = 0;
    public int maxDecimals = 0;
    public String pattern = "";
    public int groupSize = 0;
    public int offset = 0;

    public String format(float value) {
        // Mode 1 prints plain numbers. With decimals 2 the pattern is "%.2f", so 3.14159 gives
        // "3.14"; with 0 decimals the value is rounded, so 2.5 gives "3". updateFormat must run
        // after decimals changes, because the pattern is built only there.
        if (mode==1) {
            return (decimals > 0)
                    ? String.format(pattern, value)
                    : String.format("%d", Math.round(value));
        } else {
            return ParseUtils.formatTime(value, mode, (byte) decimals);
        }
    }

    public void updateFormat() {
        range = maxValue - minValue;
        if (mode == 1) {
            pattern = (decimals > 0)
                    ? String.format("%%.%df", decimals)
                    : "";
            if (maxDecimals > 0) {
                String ptr = String.format("%%.%df", maxDecimals);
            }
        }
    }
}
