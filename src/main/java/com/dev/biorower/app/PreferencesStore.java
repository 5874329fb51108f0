/*
 * Wraps Android SharedPreferences for typed reads and writes. Every getter and setter opens the
 * private "app_settings" file by name on each call, except getDefaultBoolean, which reads the
 * app's default preference file, so a value written with putBoolean is not seen there. Writes use
 * apply, which updates the in-memory copy at once and saves to disk in the background. The key
 * arrays name per-session custom parameter slots: two top slots and a two-by-four grid.
 */
package com.dev.biorower.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class PreferencesStore {

    public static final String[] topCustomParams = {
            "param_session_top_custom_0", "param_session_top_custom_1"
    };
    /**
     * Indexed as customParams[row][slot], row 0 or 1 and slot 0 to 3; the two digits in each key
     * are row then slot.
     */
    public static final String[][] customParams = {
            {"param_session_custom_00", "param_session_custom_01", "param_session_custom_02", "param_session_custom_03"},
            {"param_session_custom_10", "param_session_custom_11", "param_session_custom_12", "param_session_custom_13"}
    };

    protected Context context;

    /**
     * The context is kept so each call can open the preference file again.
     */
    public PreferencesStore(Context context) {
        this.context = context;
    }

    public int getInt2(String name, int defaultValue) {
        SharedPreferences sharedPref = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        return sharedPref.getInt(name, defaultValue);
    }

    public float getFloat2(String name, float defaultValue) {
        SharedPreferences sharedPref = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        return sharedPref.getFloat(name, defaultValue);
    }

    // Doubles are stored as their raw long bits
    public double getDouble(String key, double defaultValue) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);

        // contains is checked first because every long, even 0, is a valid double bit pattern, so
        // no default long could mark a missing key.
        if (sharedPreferences.contains(key)) {
            // If the key holds a value of another type, getLong throws ClassCastException.
            return Double.longBitsToDouble(sharedPreferences.getLong(key, 0));
        }

        return defaultValue;
    }

    public long getLong2(String name, long defaultValue) {
        SharedPreferences sharedPref = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        return sharedPref.getLong(name, defaultValue);
    }

    public String getString2(String name, String defaultValue) {
        SharedPreferences sharedPref = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        return sharedPref.getString(name, defaultValue);
    }

    public boolean getBoolean2(String name, boolean defaultValue) {
        SharedPreferences sharedPref = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        return sharedPref.getBoolean(name, defaultValue);
    }

    public void putDouble(String key, double value) {

        SharedPreferences sharedPref = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        // Raw bits keep NaN payloads and -0.0 exact, and getDouble reverses them with
        // longBitsToDouble.
        editor.putLong(key, Double.doubleToRawLongBits(value));
        editor.apply();
    }

    public void putFloat(String name, float value) {

        SharedPreferences sharedPref = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putFloat(name, value);
        editor.apply();
    }

    public void putInt(String name, int value) {

        SharedPreferences sharedPref = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(name, value);
        editor.apply();
    }

    public void putLong(String name, long value) {

        SharedPreferences sharedPref = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putLong(name, value);
        editor.apply();
    }

    public void putString(String name, String value) {

        SharedPreferences sharedPref = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(name, value);
        editor.apply();
    }

    /**
     * Reads the default preference file rather than app_settings, which every other method here
     * uses.
     */
    public boolean getDefaultBoolean(String name, boolean defaultValue) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        return sharedPref.getBoolean(name, defaultValue);
    }

    public void putBoolean(String name, boolean value) {

        SharedPreferences sharedPref = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean(name, value);
        editor.apply();
    }

}
