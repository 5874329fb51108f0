/*
 * Mutable record of a timestamp, a label and a flag, all public.
 */
package com.dev.biorower.app;

public class Checkpoint {

    public long timestamp = 0;
    public String label = "";
    public boolean flagged = false;
}
