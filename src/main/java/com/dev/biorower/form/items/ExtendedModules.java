/*
 * Loads the session-level modules for a mode into the inherited id map through SessionDao, copies
 * ids 2000 to 2039 into named fields, and lays them out in items in four-slot groups separated by
 * all-null groups. The list has the same lengths as CombinedModules builds, 76 entries plus 12, 8
 * and 12 for three gated blocks. Here the blocks are gated on extended modules 2024, 2032 and 2016
 * instead of base modules. ModuleManager.setMode calls load before combine, and
 * MetricFormatters.refresh later looks modules up here by key.
 */
package com.dev.biorower.form.items;

import com.dev.biorower.database.DatabaseHelper;
import com.dev.biorower.database.SessionDao;

public class ExtendedModules extends ModuleList<IdModule> {
    /**
     * Each holds what getById returned for its id on the last load; CombinedModules.combine copies
     * all forty of them.
     */
    public IdModule extModule2000;
    public IdModule extModule2001;
    public IdModule extModule2002;
    public IdModule extModule2003;
    public IdModule extModule2004;
    public IdModule extModule2005;
    public IdModule extModule2006;
    public IdModule extModule2007;
    public IdModule extModule2008;
    public IdModule extModule2009;
    public IdModule extModule2010;
    public IdModule extModule2011;
    public IdModule extModule2012;
    public IdModule extModule2013;
    public IdModule extModule2014;
    public IdModule extModule2015;
    public IdModule extModule2016;
    public IdModule extModule2017;
    public IdModule extModule2018;
    public IdModule extModule2019;
    public IdModule extModule2020;
    public IdModule extModule2021;
    public IdModule extModule2022;
    public IdModule extModule2023;
    public IdModule extModule2024;
    public IdModule extModule2025;
    public IdModule extModule2026;
    public IdModule extModule2027;
    public IdModule extModule2028;
    public IdModule extModule2029;
    public IdModule extModule2030;
    public IdModule extModule2031;
    public IdModule extModule2032;
    public IdModule extModule2033;
    public IdModule extModule2034;
    public IdModule extModule2035;
    public IdModule extModule2036;
    public IdModule extModule2037;
    public IdModule extModule2038;
    public IdModule extModule2039;

    /**
     * Created fresh by every load with only a key set, so they keep Module's default title, name
     * and format. They are not taken from the map, not added to it, and not placed in items.
     */
    public IdModule extModule2900;
    public IdModule extModule2901;

    /**
     * Rebuilds the map, the fields and the list for the given mode; the mode goes unchanged to
     * SessionDao.
     */
    public void load(DatabaseHelper db, int mode) {
        // Without this, the new layout would be appended after the previous one and the previous
        // mode's modules would remain in the map.
        this.clear();

        // Fills modulesById in place; the named fields below read from it, so this call must come
        // first.
        SessionDao.loadSessions(db, this.modulesById, mode);

        this.extModule2000 = this.getById(2000);
        this.extModule2001 = this.getById(2001);
        this.extModule2002 = this.getById(2002);
        this.extModule2003 = this.getById(2003);
        this.extModule2004 = this.getById(2004);
        this.extModule2005 = this.getById(2005);
        this.extModule2006 = this.getById(2006);
        this.extModule2007 = this.getById(2007);
        this.extModule2008 = this.getById(2008);
        this.extModule2009 = this.getById(2009);
        this.extModule2010 = this.getById(2010);
        this.extModule2011 = this.getById(2011);
        this.extModule2012 = this.getById(2012);
        this.extModule2013 = this.getById(2013);
        this.extModule2014 = this.getById(2014);
        this.extModule2015 = this.getById(2015);
        this.extModule2016 = this.getById(2016);
        this.extModule2017 = this.getById(2017);
        this.extModule2018 = this.getById(2018);
        this.extModule2019 = this.getById(2019);
        this.extModule2020 = this.getById(2020);
        this.extModule2021 = this.getById(2021);
        this.extModule2022 = this.getById(2022);
        this.extModule2023 = this.getById(2023);
        this.extModule2024 = this.getById(2024);
        this.extModule2025 = this.getById(2025);
        this.extModule2026 = this.getById(2026);
        this.extModule2027 = this.getById(2027);
        this.extModule2028 = this.getById(2028);
        this.extModule2029 = this.getById(2029);
        this.extModule2030 = this.getById(2030);
        this.extModule2031 = this.getById(2031);
        this.extModule2032 = this.getById(2032);
        this.extModule2033 = this.getById(2033);
        this.extModule2034 = this.getById(2034);
        this.extModule2035 = this.getById(2035);
        this.extModule2036 = this.getById(2036);
        this.extModule2037 = this.getById(2037);
        this.extModule2038 = this.getById(2038);
        this.extModule2039 = this.getById(2039);

        this.extModule2900 = new IdModule(2900);
        this.extModule2901 = new IdModule(2901);

        // Most groups are two extended modules followed by two nulls, e.g. 2013, 2014, null, null.
        // This unconditional opening is 48 entries, slots 0 to 47.
        this.items.add(this.extModule2013);
        this.items.add(this.extModule2014);
        this.items.add(null);
        this.items.add(null);
        this.items.add(this.extModule2011);
        this.items.add(this.extModule2012);
        this.items.add(null);
        this.items.add(null);
        this.items.add(null);
        this.items.add(null);
        this.items.add(null);
        this.items.add(null);
        this.items.add(this.extModule2015);
        this.items.add(null);
        this.items.add(this.extModule2000);
        this.items.add(null);
        this.items.add(null);
        this.items.add(null);
        this.items.add(this.extModule2001);
        this.items.add(null);
        this.items.add(this.extModule2003);
        this.items.add(this.extModule2004);
        this.items.add(this.extModule2002);
        this.items.add(null);
        this.items.add(null);
        this.items.add(null);
        this.items.add(null);
        this.items.add(null);
        this.items.add(this.extModule2005);
        this.items.add(this.extModule2006);
        this.items.add(null);
        this.items.add(null);
        this.items.add(this.extModule2007);
        this.items.add(this.extModule2008);
        this.items.add(null);
        this.items.add(null);
        this.items.add(this.extModule2009);
        this.items.add(this.extModule2010);
        this.items.add(null);
        this.items.add(null);
        this.items.add(null);
        this.items.add(null);
        this.items.add(null);
        this.items.add(null);
        this.items.add(this.extModule2028);
        this.items.add(this.extModule2029);
        this.items.add(null);
        this.items.add(null);
        // Only 2024 is checked. When it is present, the 12 slots for 2024 to 2027, 2030 and 2031
        // are added even if some of those fields are null. When it is absent, every later group
        // moves 12 slots earlier.
        if (this.extModule2024 != null) {
            this.items.add(this.extModule2024);
            this.items.add(this.extModule2025);
            this.items.add(null);
            this.items.add(null);
            this.items.add(this.extModule2026);
            this.items.add(this.extModule2027);
            this.items.add(null);
            this.items.add(null);
            this.items.add(this.extModule2030);
            this.items.add(this.extModule2031);
            this.items.add(null);
            this.items.add(null);
        }
        this.items.add(null);
        this.items.add(null);
        this.items.add(null);
        this.items.add(null);
        this.items.add(this.extModule2036);
        this.items.add(this.extModule2037);
        this.items.add(null);
        this.items.add(null);
        // 8-slot block for 2032 to 2035, gated on 2032 alone.
        if (this.extModule2032 != null) {
            this.items.add(this.extModule2032);
            this.items.add(this.extModule2033);
            this.items.add(null);
            this.items.add(null);
            this.items.add(this.extModule2034);
            this.items.add(this.extModule2035);
            this.items.add(null);
            this.items.add(null);
        }
        this.items.add(null);
        this.items.add(null);
        this.items.add(null);
        this.items.add(null);
        this.items.add(this.extModule2020);
        this.items.add(this.extModule2021);
        this.items.add(null);
        this.items.add(null);
        // 12-slot block for 2016 to 2019, 2022 and 2023, gated on 2016 alone. The totals are 76
        // slots with no gated block and 108 with all three.
        if (this.extModule2016 != null) {
            this.items.add(this.extModule2016);
            this.items.add(this.extModule2017);
            this.items.add(null);
            this.items.add(null);
            this.items.add(this.extModule2018);
            this.items.add(this.extModule2019);
            this.items.add(null);
            this.items.add(null);
            this.items.add(this.extModule2022);
            this.items.add(this.extModule2023);
            this.items.add(null);
            this.items.add(null);
        }
        this.items.add(null);
        this.items.add(null);
        this.items.add(null);
        this.items.add(null);
        // 2038 and 2039 share the closing 12-slot tail with ten nulls.
        this.items.add(this.extModule2038);
        this.items.add(this.extModule2039);
        this.items.add(null);
        this.items.add(null);
        this.items.add(null);
        this.items.add(null);
        this.items.add(null);
        this.items.add(null);
    }
}
