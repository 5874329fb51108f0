/*
 * Merges the loaded base and extended module lists into one. combine copies each numbered field
 * from BaseModules and ExtendedModules, registers the non-null ones in the inherited id map, and
 * lays them out in items as a fixed sequence with null slots. The fields hold references to the
 * same objects as the source lists, so combine must run after both source loads, and any later
 * change to those objects shows in both places. Calling combine again clears the map and the list
 * first. Three sections of the layout depend on whether base modules 1012, 1016 and 1008 are
 * present.
 */
package com.dev.biorower.form.items;

/**
 * Typed with Module rather than a subtype because the same map and list hold both PlainModule and
 * IdModule instances.
 */
public class CombinedModules extends ModuleList<Module> {
    /**
     * Extended module references, set only by combine from the matching ExtendedModules fields;
     * that class's modules 2900 and 2901 have no counterpart here and are not carried over.
     */
    public IdModule combinedExtModule2000;
    public IdModule combinedExtModule2001;
    public IdModule combinedExtModule2002;
    public IdModule combinedExtModule2003;
    public IdModule combinedExtModule2004;
    public IdModule combinedExtModule2005;
    public IdModule combinedExtModule2006;
    public IdModule combinedExtModule2007;
    public IdModule combinedExtModule2008;
    public IdModule combinedExtModule2009;
    public IdModule combinedExtModule2010;
    public IdModule combinedExtModule2011;
    public IdModule combinedExtModule2012;
    public IdModule combinedExtModule2013;
    public IdModule combinedExtModule2014;
    public IdModule combinedExtModule2015;
    public IdModule combinedExtModule2016;
    public IdModule combinedExtModule2017;
    public IdModule combinedExtModule2018;
    public IdModule combinedExtModule2019;
    public IdModule combinedExtModule2020;
    public IdModule combinedExtModule2021;
    public IdModule combinedExtModule2022;
    public IdModule combinedExtModule2023;
    public IdModule combinedExtModule2024;
    public IdModule combinedExtModule2025;
    public IdModule combinedExtModule2026;
    public IdModule combinedExtModule2027;
    public IdModule combinedExtModule2028;
    public IdModule combinedExtModule2029;
    public IdModule combinedExtModule2030;
    public IdModule combinedExtModule2031;
    public IdModule combinedExtModule2032;
    public IdModule combinedExtModule2033;
    public IdModule combinedExtModule2034;
    public IdModule combinedExtModule2035;
    public IdModule combinedExtModule2036;
    public IdModule combinedExtModule2037;
    public IdModule combinedExtModule2038;
    public IdModule combinedExtModule2039;

    /**
     * Base module references, set only by combine from the matching BaseModules fields; each is
     * null whenever its source field is.
     */
    public PlainModule combinedBaseModule1000;
    public PlainModule combinedBaseModule1001;
    public PlainModule combinedBaseModule1002;
    public PlainModule combinedBaseModule1003;
    public PlainModule combinedBaseModule1004;
    public PlainModule combinedBaseModule1005;
    public PlainModule combinedBaseModule1006;
    public PlainModule combinedBaseModule1007;
    public PlainModule combinedBaseModule1008;
    public PlainModule combinedBaseModule1009;
    public PlainModule combinedBaseModule1010;
    public PlainModule combinedBaseModule1011;
    public PlainModule combinedBaseModule1012;
    public PlainModule combinedBaseModule1013;
    public PlainModule combinedBaseModule1014;
    public PlainModule combinedBaseModule1015;
    public PlainModule combinedBaseModule1016;
    public PlainModule combinedBaseModule1017;
    public PlainModule combinedBaseModule1018;

    /**
     * Reads the source lists' named fields rather than their maps, so a module loaded under an id
     * without a field here is left out. Both arguments must be non-null, since a field of each is
     * dereferenced.
     */
    public void combine(BaseModules baseModules, ExtendedModules extendedModules) {
        // Empties both the id map and items; without it a second call would append a second layout
        // after the first one.
        this.clear();

        // Only references are copied, so these objects stay shared with baseModules.
        this.combinedBaseModule1000 = baseModules.baseModule1000;
        this.combinedBaseModule1001 = baseModules.baseModule1001;
        this.combinedBaseModule1002 = baseModules.baseModule1002;
        this.combinedBaseModule1003 = baseModules.baseModule1003;
        this.combinedBaseModule1004 = baseModules.baseModule1004;
        this.combinedBaseModule1005 = baseModules.baseModule1005;
        this.combinedBaseModule1006 = baseModules.baseModule1006;
        this.combinedBaseModule1007 = baseModules.baseModule1007;
        this.combinedBaseModule1008 = baseModules.baseModule1008;
        this.combinedBaseModule1009 = baseModules.baseModule1009;
        this.combinedBaseModule1010 = baseModules.baseModule1010;
        this.combinedBaseModule1011 = baseModules.baseModule1011;
        this.combinedBaseModule1012 = baseModules.baseModule1012;
        this.combinedBaseModule1013 = baseModules.baseModule1013;
        this.combinedBaseModule1014 = baseModules.baseModule1014;
        this.combinedBaseModule1015 = baseModules.baseModule1015;
        this.combinedBaseModule1016 = baseModules.baseModule1016;
        this.combinedBaseModule1017 = baseModules.baseModule1017;
        this.combinedBaseModule1018 = baseModules.baseModule1018;

        // The extended references likewise stay shared with extendedModules.
        this.combinedExtModule2000 = extendedModules.extModule2000;
        this.combinedExtModule2001 = extendedModules.extModule2001;
        this.combinedExtModule2002 = extendedModules.extModule2002;
        this.combinedExtModule2003 = extendedModules.extModule2003;
        this.combinedExtModule2004 = extendedModules.extModule2004;
        this.combinedExtModule2005 = extendedModules.extModule2005;
        this.combinedExtModule2006 = extendedModules.extModule2006;
        this.combinedExtModule2007 = extendedModules.extModule2007;
        this.combinedExtModule2008 = extendedModules.extModule2008;
        this.combinedExtModule2009 = extendedModules.extModule2009;
        this.combinedExtModule2010 = extendedModules.extModule2010;
        this.combinedExtModule2011 = extendedModules.extModule2011;
        this.combinedExtModule2012 = extendedModules.extModule2012;
        this.combinedExtModule2013 = extendedModules.extModule2013;
        this.combinedExtModule2014 = extendedModules.extModule2014;
        this.combinedExtModule2015 = extendedModules.extModule2015;
        this.combinedExtModule2016 = extendedModules.extModule2016;
        this.combinedExtModule2017 = extendedModules.extModule2017;
        this.combinedExtModule2018 = extendedModules.extModule2018;
        this.combinedExtModule2019 = extendedModules.extModule2019;
        this.combinedExtModule2020 = extendedModules.extModule2020;
        this.combinedExtModule2021 = extendedModules.extModule2021;
        this.combinedExtModule2022 = extendedModules.extModule2022;
        this.combinedExtModule2023 = extendedModules.extModule2023;
        this.combinedExtModule2024 = extendedModules.extModule2024;
        this.combinedExtModule2025 = extendedModules.extModule2025;
        this.combinedExtModule2026 = extendedModules.extModule2026;
        this.combinedExtModule2027 = extendedModules.extModule2027;
        this.combinedExtModule2028 = extendedModules.extModule2028;
        this.combinedExtModule2029 = extendedModules.extModule2029;
        this.combinedExtModule2030 = extendedModules.extModule2030;
        this.combinedExtModule2031 = extendedModules.extModule2031;
        this.combinedExtModule2032 = extendedModules.extModule2032;
        this.combinedExtModule2033 = extendedModules.extModule2033;
        this.combinedExtModule2034 = extendedModules.extModule2034;
        this.combinedExtModule2035 = extendedModules.extModule2035;
        this.combinedExtModule2036 = extendedModules.extModule2036;
        this.combinedExtModule2037 = extendedModules.extModule2037;
        this.combinedExtModule2038 = extendedModules.extModule2038;
        this.combinedExtModule2039 = extendedModules.extModule2039;

        // addIfNotNull leaves absent modules out of the map. Their null fields still reach items
        // below, where they become empty slots.
        this.modulesById.addIfNotNull(this.combinedBaseModule1000);
        this.modulesById.addIfNotNull(this.combinedBaseModule1001);
        this.modulesById.addIfNotNull(this.combinedBaseModule1002);
        this.modulesById.addIfNotNull(this.combinedBaseModule1003);
        this.modulesById.addIfNotNull(this.combinedBaseModule1004);
        this.modulesById.addIfNotNull(this.combinedBaseModule1005);
        this.modulesById.addIfNotNull(this.combinedBaseModule1006);
        this.modulesById.addIfNotNull(this.combinedBaseModule1007);
        this.modulesById.addIfNotNull(this.combinedBaseModule1008);
        this.modulesById.addIfNotNull(this.combinedBaseModule1009);
        this.modulesById.addIfNotNull(this.combinedBaseModule1010);
        this.modulesById.addIfNotNull(this.combinedBaseModule1011);
        this.modulesById.addIfNotNull(this.combinedBaseModule1012);
        this.modulesById.addIfNotNull(this.combinedBaseModule1013);
        this.modulesById.addIfNotNull(this.combinedBaseModule1014);
        this.modulesById.addIfNotNull(this.combinedBaseModule1015);
        this.modulesById.addIfNotNull(this.combinedBaseModule1016);
        this.modulesById.addIfNotNull(this.combinedBaseModule1017);
        this.modulesById.addIfNotNull(this.combinedBaseModule1018);

        // Extended modules are registered after all the base modules and in this grouped order
        // rather than by id; the sequence of these calls is the insertion order into modulesById.
        this.modulesById.addIfNotNull(this.combinedExtModule2002);
        this.modulesById.addIfNotNull(this.combinedExtModule2015);
        this.modulesById.addIfNotNull(this.combinedExtModule2013);

        this.modulesById.addIfNotNull(this.combinedExtModule2003);
        this.modulesById.addIfNotNull(this.combinedExtModule2001);
        this.modulesById.addIfNotNull(this.combinedExtModule2000);

        this.modulesById.addIfNotNull(this.combinedExtModule2014);
        this.modulesById.addIfNotNull(this.combinedExtModule2004);
        this.modulesById.addIfNotNull(this.combinedExtModule2011);
        this.modulesById.addIfNotNull(this.combinedExtModule2005);
        this.modulesById.addIfNotNull(this.combinedExtModule2007);
        this.modulesById.addIfNotNull(this.combinedExtModule2009);
        this.modulesById.addIfNotNull(this.combinedExtModule2012);
        this.modulesById.addIfNotNull(this.combinedExtModule2006);
        this.modulesById.addIfNotNull(this.combinedExtModule2008);
        this.modulesById.addIfNotNull(this.combinedExtModule2010);
        this.modulesById.addIfNotNull(this.combinedExtModule2020);
        this.modulesById.addIfNotNull(this.combinedExtModule2022);
        this.modulesById.addIfNotNull(this.combinedExtModule2016);
        this.modulesById.addIfNotNull(this.combinedExtModule2018);
        this.modulesById.addIfNotNull(this.combinedExtModule2021);
        this.modulesById.addIfNotNull(this.combinedExtModule2023);
        this.modulesById.addIfNotNull(this.combinedExtModule2017);
        this.modulesById.addIfNotNull(this.combinedExtModule2019);
        this.modulesById.addIfNotNull(this.combinedExtModule2028);
        this.modulesById.addIfNotNull(this.combinedExtModule2030);
        this.modulesById.addIfNotNull(this.combinedExtModule2024);
        this.modulesById.addIfNotNull(this.combinedExtModule2026);
        this.modulesById.addIfNotNull(this.combinedExtModule2029);
        this.modulesById.addIfNotNull(this.combinedExtModule2031);
        this.modulesById.addIfNotNull(this.combinedExtModule2025);
        this.modulesById.addIfNotNull(this.combinedExtModule2027);
        this.modulesById.addIfNotNull(this.combinedExtModule2036);
        this.modulesById.addIfNotNull(this.combinedExtModule2032);
        this.modulesById.addIfNotNull(this.combinedExtModule2034);
        this.modulesById.addIfNotNull(this.combinedExtModule2038);
        this.modulesById.addIfNotNull(this.combinedExtModule2037);
        this.modulesById.addIfNotNull(this.combinedExtModule2033);
        this.modulesById.addIfNotNull(this.combinedExtModule2035);
        this.modulesById.addIfNotNull(this.combinedExtModule2039);

        // The layout is built in four-slot groups. Many of them are a base module followed by its
        // two extended modules and a null, e.g. 1006, 2013, 2014, null, and an all-null group
        // separates sections. This unconditional opening is 48 entries, slots 0 to 47.
        this.items.add(this.combinedBaseModule1006);
        this.items.add(this.combinedExtModule2013);
        this.items.add(this.combinedExtModule2014);
        this.items.add(null);
        this.items.add(this.combinedBaseModule1005);
        this.items.add(this.combinedExtModule2011);
        this.items.add(this.combinedExtModule2012);
        this.items.add(null);
        this.items.add(null);
        this.items.add(null);
        this.items.add(null);
        // Slots 8 to 23 break the base-plus-two pattern: 2000, 2015 and 2001 end groups that start
        // with null, 1007 and 1000, and 1001 shares a group with 2003, 2004 and 2002.
        this.items.add(this.combinedExtModule2000);
        this.items.add(this.combinedBaseModule1007);
        this.items.add(null);
        this.items.add(null);
        this.items.add(this.combinedExtModule2015);
        this.items.add(this.combinedBaseModule1000);
        this.items.add(null);
        this.items.add(null);
        this.items.add(this.combinedExtModule2001);
        this.items.add(this.combinedBaseModule1001);
        this.items.add(this.combinedExtModule2003);
        this.items.add(this.combinedExtModule2004);
        this.items.add(this.combinedExtModule2002);
        this.items.add(null);
        this.items.add(null);
        this.items.add(null);
        this.items.add(null);
        this.items.add(this.combinedBaseModule1002);
        this.items.add(this.combinedExtModule2005);
        this.items.add(this.combinedExtModule2006);
        this.items.add(null);
        this.items.add(this.combinedBaseModule1003);
        this.items.add(this.combinedExtModule2007);
        this.items.add(this.combinedExtModule2008);
        this.items.add(null);
        this.items.add(this.combinedBaseModule1004);
        this.items.add(this.combinedExtModule2009);
        this.items.add(this.combinedExtModule2010);
        // Four nulls fill slots 40 to 43, so the next group starts at slot 44.
        this.items.add(null);
        this.items.add(null);
        this.items.add(null);
        this.items.add(null);
        this.items.add(null);
        // 1014 with 2028 and 2029 is always added, ahead of the block gated on 1012.
        this.items.add(this.combinedBaseModule1014);
        this.items.add(this.combinedExtModule2028);
        this.items.add(this.combinedExtModule2029);
        this.items.add(null);
        // Only base 1012 is tested, yet the whole 12-slot block of 1012, 1013 and 1015 with their
        // extended pairs depends on it. When 1012 is absent, every later group moves 12 slots
        // earlier. ExtendedModules bases its corresponding block on 2024 instead.
        if (this.combinedBaseModule1012 != null) {
            this.items.add(this.combinedBaseModule1012);
            this.items.add(this.combinedExtModule2024);
            this.items.add(this.combinedExtModule2025);
            this.items.add(null);
            this.items.add(this.combinedBaseModule1013);
            this.items.add(this.combinedExtModule2026);
            this.items.add(this.combinedExtModule2027);
            this.items.add(null);
            this.items.add(this.combinedBaseModule1015);
            this.items.add(this.combinedExtModule2030);
            this.items.add(this.combinedExtModule2031);
            this.items.add(null);
        }
        // Each section ends with a group of four nulls, and every gated block adds whole groups,
        // so sections always start on a four-slot boundary.
        this.items.add(null);
        this.items.add(null);
        this.items.add(null);
        this.items.add(null);
        // 1018 with 2036 and 2037 is always added, before the block gated on 1016.
        this.items.add(this.combinedBaseModule1018);
        this.items.add(this.combinedExtModule2036);
        this.items.add(this.combinedExtModule2037);
        this.items.add(null);
        // 1016 alone gates an 8-slot block holding 1016 and 1017, each followed by its extended
        // pair from 2032 to 2035.
        if (this.combinedBaseModule1016 != null) {
            this.items.add(this.combinedBaseModule1016);
            this.items.add(this.combinedExtModule2032);
            this.items.add(this.combinedExtModule2033);
            this.items.add(null);
            this.items.add(this.combinedBaseModule1017);
            this.items.add(this.combinedExtModule2034);
            this.items.add(this.combinedExtModule2035);
            this.items.add(null);
        }
        this.items.add(null);
        this.items.add(null);
        this.items.add(null);
        this.items.add(null);
        // 1010 with 2020 and 2021 is always added, before the block gated on 1008.
        this.items.add(this.combinedBaseModule1010);
        this.items.add(this.combinedExtModule2020);
        this.items.add(this.combinedExtModule2021);
        this.items.add(null);
        // 1008 alone gates a 12-slot block holding 1008, 1009 and 1011 with the extended modules
        // 2016 to 2019, 2022 and 2023.
        if (this.combinedBaseModule1008 != null) {
            this.items.add(this.combinedBaseModule1008);
            this.items.add(this.combinedExtModule2016);
            this.items.add(this.combinedExtModule2017);
            this.items.add(null);
            this.items.add(this.combinedBaseModule1009);
            this.items.add(this.combinedExtModule2018);
            this.items.add(this.combinedExtModule2019);
            this.items.add(null);
            this.items.add(this.combinedBaseModule1011);
            this.items.add(this.combinedExtModule2022);
            this.items.add(this.combinedExtModule2023);
            this.items.add(null);
        }
        this.items.add(null);
        this.items.add(null);
        this.items.add(null);
        this.items.add(null);
        // 2038 and 2039 have no base module and share the closing 12-slot tail with ten nulls. In
        // full the list has 108 entries: 76 unconditional ones plus 12, 8 and 12 from the three
        // gated blocks. With none of 1012, 1016 or 1008 present it has 76.
        this.items.add(this.combinedExtModule2038);
        this.items.add(this.combinedExtModule2039);
        this.items.add(null);
        this.items.add(null);
        this.items.add(null);
        this.items.add(null);
        this.items.add(null);
        this.items.add(null);

    } // combine
}
