/*
 * Holds key and label pairs and looks them up with a linear scan. With duplicate keys the first
 * match wins, and an unknown key gives null from findById and "" from getLabelById.
 */
package com.dev.biorower.firmware;

import java.util.ArrayList;

public class OptionList {
    public ArrayList<OptionEntry> entries = new ArrayList<>();

    public OptionEntry findById(long key) {
        for (OptionEntry e : entries) {
            if (e.key == key) {
                return e;
            }
        }

        return null;
    }

    public String getLabelById(long key) {
        OptionEntry e = findById(key);
        return e != null? e.label : "";
    }

}
