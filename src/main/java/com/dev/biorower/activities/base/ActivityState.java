/*
 * Holds the flags a screen keeps across recreation; ActivityContext stores one per activity class
 * and reads retained, finishing and messageId when it fetches, releases or reopens.
 */
package com.dev.biorower.activities.base;

/**
 * Root of every screen state. The app keeps one state per activity class, so a recreated activity
 * (rotation) gets the same object back. When the activity finishes, a state with retained set
 * stays stored and is reused by the next launch, unless finishing is set; any other state is
 * dropped, so the next launch creates a new one.
 */
public class ActivityState {
    public boolean retained = false;
    /**
     * Read only in initState: a stored state with finishing set is replaced, even when it is
     * retained.
     */
    public boolean finishing = false;
    /**
     * R.string id of the managed message dialog last opened and not yet closed, or 0. onReady
     * opens it again after a recreation.
     */
    public int messageId = 0;

    // Switches set by the screens' own state constructors.
    public boolean active = false;
    public boolean allowOffline = false;
    public boolean initialized = false;
    public boolean loaded = false;
    public boolean enabled = false;
    public boolean needsRefresh = false;
    public boolean testMode = false;
    public boolean batteryWarning = false;
    public boolean batteryWarningEnabled = false;
    public boolean groupActivity = false;
}
