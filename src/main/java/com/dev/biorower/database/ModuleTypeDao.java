/*
 * Turns tab-separated text lines into rows of mt_module_types: each line that splits into exactly
 * six fields becomes one insert, with the first field as an integer key and the other five passed
 * through ParseUtils.stripOuterChars.
 */
package com.dev.biorower.database;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import com.dev.biorower.util.ParseUtils;

import java.util.ArrayList;

public class ModuleTypeDao {

    public static void insertModuleTypes(SQLiteDatabase wdb, ArrayList <String> entries) {
        try {
            ContentValues v = new ContentValues();
            for (String line : entries) {
                // Runs of tabs count as one separator, so an empty field between two tabs vanishes
                // and the line no longer has six columns.
                String columns[] = line.split("\\t+");
                if (columns.length == 6) {
                    // A first field that is not a number throws out of the loop, so later lines
                    // are skipped while earlier inserts stay.
                    v.put("mt", Integer.valueOf(columns[0]));
                    v.put("name", ParseUtils.stripOuterChars(columns[1]));
                    v.put("uname", ParseUtils.stripOuterChars(columns[2]));
                    v.put("shortname", ParseUtils.stripOuterChars(columns[3]));
                    v.put("ushortname", ParseUtils.stripOuterChars(columns[4]));
                    v.put("description", ParseUtils.stripOuterChars(columns[5]));
                    wdb.insert("mt_module_types", null, v);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
