/*
 * Holds a point that pairs a double value with an int value and a highlight flag. It formats the
 * double to one decimal place and the int as plain text.
 */
package com.dev.biorower.app;

public class CalibPoint {
    public double value;
    public int intValue;
    public boolean highlighted;

    public CalibPoint(double value, int intValue) {
        this(value, intValue, false);
    }

    public CalibPoint(double value, int intValue, boolean highlighted) {
        this.value = value;
        this.intValue = intValue;
        this.highlighted = highlighted;
    }

    public static String formatDouble(double value) {
        return String.format("%.1f", new Object[]{Double.valueOf(value)});
    }

    public static String formatInt(int value) {
        // A negative int gives an empty label, so -1 displays as blank.
        return value >= 0 ? String.valueOf(value) : "";
    }

    public String intLabel() {
        return formatInt(this.intValue);
    }

    public String valueLabel() {
        return formatDouble(this.value);
    }
}
