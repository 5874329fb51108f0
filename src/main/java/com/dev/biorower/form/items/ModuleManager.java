package com.dev.biorower.form.items;

import com.dev.biorower.database.DatabaseHelper;
import com.dev.biorower.util.KeyedList;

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
        currentMode = -1;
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
                MetricFormatters.refresh();
            }
            currentMode = mode;
        }
    }

    /**
     * Report metrics, one module per series of WorkoutSeries. Each is keyed by the id of the
     * session metric it reports (WorkoutStats.getField / ExtendedSummary.getField); DATES and
     * SESSION_COUNT have no session metric and use -1 and -2. The objects stay the same for the
     * life of the process; refresh() copies the display data of the loaded extended modules into
     * them.
     */
    public static class MetricFormatters {
        /** Every report metric, looked up by key with formatters.get(Integer). */
        public static final KeyedList<Integer, IdModule> formatters = new KeyedList<Integer, IdModule>();

        public static final IdModule DATES = create(-1);
        public static final IdModule SESSION_COUNT = create(-2);
        public static final IdModule STROKE_COUNT = create(2000);
        public static final IdModule DURATION = create(2001);
        public static final IdModule DISTANCE = create(2002);
        public static final IdModule STROKE_DISTANCE_AVG = create(2003);
        public static final IdModule STROKE_DISTANCE_MAX = create(2004);
        public static final IdModule SPEED_AVG = create(2005);
        public static final IdModule SPEED_MAX = create(2006);
        public static final IdModule PACE500_AVG = create(2007);
        public static final IdModule PACE500_MAX = create(2008);
        public static final IdModule PACE2K_AVG = create(2009);
        public static final IdModule PACE2K_MAX = create(2010);
        public static final IdModule HEART_RATE_AVG = create(2011);
        public static final IdModule HEART_RATE_MAX = create(2012);
        public static final IdModule STROKE_RATE_AVG = create(2013);
        public static final IdModule STROKE_RATE_MAX = create(2014);
        public static final IdModule CALORIES = create(2015);
        public static final IdModule FORCE_LEFT_AVG = create(2016);
        public static final IdModule FORCE_LEFT_MAX = create(2017);
        public static final IdModule FORCE_RIGHT_AVG = create(2018);
        public static final IdModule FORCE_RIGHT_MAX = create(2019);
        public static final IdModule FORCE_AVG = create(2020);
        public static final IdModule FORCE_MAX = create(2021);
        public static final IdModule FORCE_BALANCE_AVG = create(2022);
        public static final IdModule FORCE_BALANCE_MAX = create(2023);
        public static final IdModule POWER_LEFT_AVG = create(2024);
        public static final IdModule POWER_LEFT_MAX = create(2025);
        public static final IdModule POWER_RIGHT_AVG = create(2026);
        public static final IdModule POWER_RIGHT_MAX = create(2027);
        public static final IdModule POWER_AVG = create(2028);
        public static final IdModule POWER_MAX = create(2029);
        public static final IdModule POWER_BALANCE_AVG = create(2030);
        public static final IdModule POWER_BALANCE_MAX = create(2031);
        public static final IdModule ANGLE_LEFT_AVG = create(2032);
        public static final IdModule ANGLE_LEFT_MAX = create(2033);
        public static final IdModule ANGLE_RIGHT_AVG = create(2034);
        public static final IdModule ANGLE_RIGHT_MAX = create(2035);
        public static final IdModule ANGLE_AVG = create(2036);
        public static final IdModule ANGLE_MAX = create(2037);
        public static final IdModule MML2 = create(2038);
        public static final IdModule MML4 = create(2039);

        static {
            refresh();
        }

        /**
         * Heart rate (2011, 2012) shows zero as "-", like the modules SessionDao loads.
         */
        protected static IdModule create(int key) {
            IdModule module = (key == 2011 || key == 2012) ? new IdValueModule() : new IdModule();
            module.key = key;
            formatters.add(module);
            return module;
        }

        /**
         * Copies title, name, unit, format, colour and axis format from the extended module with
         * the same key, where one is loaded.
         */
        public static void refresh() {
            if (extendedModules == null)
                return;
            for (IdModule module : formatters) {
                IdModule source = extendedModules.getById(module.key);
                if (source != null) {
                    module.title = source.title;
                    module.name = source.name;
                    module.subtitle = source.subtitle;
                    module.formatType = source.formatType;
                    module.decimalPlaces = source.decimalPlaces;
                    module.index = source.index;
                    module.valueFormat = source.valueFormat;
                }
            }
        }
    }
}
