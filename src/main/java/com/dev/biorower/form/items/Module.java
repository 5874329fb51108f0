package com.dev.biorower.form.items;

import android.text.TextUtils;

import com.dev.biorower.util.Keyed;
import com.dev.biorower.util.ParseUtils;

/**
 * Contains data for a single module
 */
public class Module implements Keyed<Integer> {
    /**
     * The module's ID.
     */
    public int key = 0;
    /**
     * The module's title
     */
    public String title = "";
    /**
     * The module's name
     */
    public String name = "";
    /**
     * Additional subtitle information, appended in brackets to the title or name.
     */
    public String subtitle = "";
    /**
     * The display format of values originating from this module.
     */
    public byte formatType = 1;
    /**
     * The number of decimal places for the display format of values originating from this module.
     */
    public byte decimalPlaces = 0;

    
	public int index = -1;
	
	/**
	 * Each module gets its own ValueFormat instance.
	 */
	public ValueFormat valueFormat = new ValueFormat();

    /****************************************
     * Returns the module's title, formatted for output
     */
    public String getTitle() {
        // A null or empty subtitle leaves the title unchanged; "Pace" with subtitle "avg" gives
        // "Pace [avg]".
        String result = this.title;
        if (!TextUtils.isEmpty(this.subtitle) ) {
            result = result + " [" + this.subtitle + "]";
        }
        return result;
    }

    /****************************************
     * Returns the value, formatted for display next to the module's name
     */
    public String formatValue(double value) {
        // The ...ValueModule subclasses override this to show zero as "-".
        return ParseUtils.formatTime(value, this.formatType, this.decimalPlaces);
    }


    /****************************************
     * Returns the title in all caps, followed by the optional subtitle in brackets,
     * either on the next line or on the same line.
     */
    public String getUpperTitle(boolean allowLineBreaks) {
        String result = this.title.toUpperCase();
        if (!TextUtils.isEmpty(this.subtitle) ) {
            // allowLineBreaks puts the bracketed subtitle on its own line instead of after a
            // space.
            result = result + ((allowLineBreaks)? "\n" : " ") + "[" + this.subtitle + "]";
        }
        return result;
    }

    /****************************************
     * Returns the module's name, in all caps
     */
    public String getUpperName() {
        // Uses false, so the subtitle follows after a single space.
        return this.getUpperName(false);
    }

    /****************************************
     * Returns the module's name in all caps, followed by the optional subtitle in brackets.
     */
    public String  getUpperName(boolean allowLineBreaks) {
        String result = this.name.toUpperCase();
        if (!TextUtils.isEmpty(this.subtitle) ) {
            result = result + ((allowLineBreaks)? "\n" : " ") + "[" + this.subtitle + "]";
        }
        return result;
    }

    @Override
    public Integer getKey() {
        // Boxes key so the module can be stored in a KeyedList by ID.
        return this.key;
    }
}
