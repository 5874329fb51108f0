package com.dev.biorower.form.items;

import com.dev.biorower.database.DatabaseHelper;

/**
 * Provides module management
 */
public class ModuleManager {
    /** Contains base modules */
    public static BaseModules baseModules;
    /** Contains extended modules */
    public static ExtendedModules extendedModules;
    /** Contains a combined list of base and extended modules. */
    public static CombinedModules combinedModules;
    /**
     * Contains a further set of modules, populated together with the base and extended modules
     */
    public static SectionItems tertiaryModules;

    /**
     * The module mode last set using the setMode method.
     */
    public static int currentMode = -1;

    /*****************************************
     * Creates a new instance of the manager and modules with default values.
     */
    public ModuleManager() {
        // Each new instance replaces the shared static lists with empty ones.
        baseModules = new BaseModules();
        extendedModules = new ExtendedModules();
        combinedModules = new CombinedModules();
        tertiaryModules = new SectionItems();
    }

    /*****************************************
     * Set module mode and update modules. Note that mode 2 will be treated like mode 1,
     * but {@link #currentMode} will still be set to 2.
     */
    public void setMode(DatabaseHelper db, int mode) {
        if (currentMode != mode) {
            // Use the same data for mode 2 as for mode 1,
            // but keep it as the desired mode
            int effectiveMode = (mode == 2) ? 1 : mode;
            if (currentMode != effectiveMode) {
                ModuleManager.baseModules.load(db, effectiveMode);
                ModuleManager.extendedModules.load(db, effectiveMode);
                ModuleManager.tertiaryModules.populate(db, effectiveMode);
                // Must run after both loads, because combine copies the fields they just assigned.
                ModuleManager.combinedModules.combine(baseModules, extendedModules);
            }
            currentMode = mode;
        }
    }
}
