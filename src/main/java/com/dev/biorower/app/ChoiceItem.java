/*
 * Plain mutable pair of an integer value and a display label; tab models keep arrays of these and
 * read both fields directly.
 */
package com.dev.biorower.app;

/**
 * One entry of the tab-choice adapters: the value a tab stands for and the label it shows.
 */
public class ChoiceItem {
    public int value;
    public String label;

    public ChoiceItem(int value, String label) {
        this.value = value;
        this.label = label;
    }
}
