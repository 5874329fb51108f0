/*
 * Supplies the fixed unit label shown next to calibration weights.
 */
package com.dev.biorower.form.items;

/**
 * Unit of the calibration weights.
 */
public class WeightUnit {
    public static String label() {
        return "kg";
    }
}
