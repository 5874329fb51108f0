/*
 * Loads the stroke-level modules for a mode into the inherited id map through MtStrokeDao, copies
 * ids 1000 to 1018 into named fields, and arranges them in items as a fixed sequence of modules
 * and null slots. Call load before reading any field. CombinedModules.combine reads these fields
 * directly, and ModuleManager.setMode runs load ahead of it. Whether module 1012 is present
 * decides which of two layouts is built.
 */
package com.dev.biorower.form.items;

import com.dev.biorower.database.DatabaseHelper;
import com.dev.biorower.database.MtStrokeDao;

public class BaseModules extends ModuleList<PlainModule> {
    public PlainModule baseModule1000;
    public PlainModule baseModule1001;
    public PlainModule baseModule1002;
    public PlainModule baseModule1003;
    public PlainModule baseModule1004;
    public PlainModule baseModule1005;
    public PlainModule baseModule1006;
    public PlainModule baseModule1007;

    public PlainModule baseModule1008;
    public PlainModule baseModule1009;
    public PlainModule baseModule1010;
    public PlainModule baseModule1011;
    public PlainModule baseModule1012;
    public PlainModule baseModule1013;
    public PlainModule baseModule1014;
    public PlainModule baseModule1015;

    public PlainModule baseModule1016;
    public PlainModule baseModule1017;
    public PlainModule baseModule1018;


    /**
     * Rebuilds the map, the fields and the list for the given mode; mode is passed unchanged to
     * MtStrokeDao.
     */
    public void load(DatabaseHelper db, int mode) {

        // ModuleList.clear empties both the map and items; skipping it would append this layout
        // after the previous one.
        this.clear();

        // Fills modulesById in place, so the lookups below must come after it.
        MtStrokeDao.loadStrokes(db, this.modulesById, mode);

        // Each field takes what getById returns for its id; a null field later adds an empty slot
        // to items, just like the explicit nulls.
        this.baseModule1000 = this.getById(1000);
        this.baseModule1001 = this.getById(1001);
        this.baseModule1002 = this.getById(1002);
        this.baseModule1003 = this.getById(1003);
        this.baseModule1004 = this.getById(1004);
        this.baseModule1005 = this.getById(1005);
        this.baseModule1006 = this.getById(1006);
        this.baseModule1007 = this.getById(1007);

        this.baseModule1008 = this.getById(1008);
        this.baseModule1009 = this.getById(1009);
        this.baseModule1010 = this.getById(1010);
        this.baseModule1011 = this.getById(1011);
        this.baseModule1012 = this.getById(1012);
        this.baseModule1013 = this.getById(1013);
        this.baseModule1014 = this.getById(1014);
        this.baseModule1015 = this.getById(1015);

        this.baseModule1016 = this.getById(1016);
        this.baseModule1017 = this.getById(1017);
        this.baseModule1018 = this.getById(1018);

        // The order of these adds fixes each module's position for get(pos); this unconditional
        // opening adds 24 entries, 8 of them modules.
        this.items.add(this.baseModule1006);
        this.items.add(null);
        this.items.add(this.baseModule1002);
        this.items.add(null);
        this.items.add(this.baseModule1005);
        this.items.add(null);
        this.items.add(this.baseModule1003);
        this.items.add(null);
        this.items.add(this.baseModule1007);
        this.items.add(null);
        this.items.add(this.baseModule1004);
        this.items.add(null);
        this.items.add(null);
        this.items.add(null);
        this.items.add(null);
        this.items.add(null);
        this.items.add(this.baseModule1000);
        this.items.add(this.baseModule1001);
        this.items.add(null);
        this.items.add(null);
        this.items.add(null);
        this.items.add(null);
        this.items.add(null);
        this.items.add(null);

        // With 1012 present, 20 entries follow covering ids 1008 to 1018; otherwise only 1014,
        // 1018, 1010 and a null are added. Including the four trailing nulls, the list totals 48
        // or 32 entries.
        if (this.baseModule1012 != null) {
            this.items.add(this.baseModule1014);
            this.items.add(this.baseModule1012);
            this.items.add(this.baseModule1013);
            this.items.add(this.baseModule1015);
            this.items.add(null);
            this.items.add(null);
            this.items.add(null);
            this.items.add(null);
            this.items.add(this.baseModule1018);
            this.items.add(this.baseModule1016);
            this.items.add(this.baseModule1017);
            this.items.add(null);
            this.items.add(null);
            this.items.add(null);
            this.items.add(null);
            this.items.add(null);
            this.items.add(this.baseModule1010);
            this.items.add(this.baseModule1008);
            this.items.add(this.baseModule1009);
            this.items.add(this.baseModule1011);
        } else {
            this.items.add(this.baseModule1014);
            this.items.add(this.baseModule1018);
            this.items.add(this.baseModule1010);
            this.items.add(null);
        }

        this.items.add(null);
        this.items.add(null);
        this.items.add(null);
        this.items.add(null);
    } // load

}
