package com.dev.biorower.firmware;

/**
 * Pairs a numeric key with a display label. The no-argument constructor gives key 0 and an empty
 * label.
 */
public class OptionEntry {
    public long key;
    public String label;

    public OptionEntry() {
        this(0L, "");
    }

    public OptionEntry(long key, String label) {
        this.key = key;
        this.label = label;
    }
}
