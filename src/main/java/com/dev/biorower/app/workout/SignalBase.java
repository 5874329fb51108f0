/*
 * Declares the contract shared by the single and dual signal classes: sample count, binary size,
 * JSON and binary reading and writing, emptiness checks and upkeep of frcMax.
 */
package com.dev.biorower.app.workout;

public abstract class SignalBase implements com.dev.biorower.util.Listener, com.dev.biorower.util.Marker {
    /**
     * Largest force sample, set by updateFrcMax or read from stored data.
     */
    public float frcMax = 0.0f;
    public abstract int getCount();
    public abstract int getSize(int i);
    public abstract void writeJson(int version, java.io.PrintStream out, java.text.DecimalFormat format);
    public abstract void readJson(int version, org.json.JSONObject obj) throws org.json.JSONException;
    public abstract boolean readBinary(com.dev.biorower.util.KeyedByteBuffer buf) ;
    public abstract boolean hasData();
    public abstract boolean writeBinary(com.dev.biorower.util.KeyedByteBuffer buf);
    public abstract boolean isEmpty();
    public abstract void updateFrcMax();
}
