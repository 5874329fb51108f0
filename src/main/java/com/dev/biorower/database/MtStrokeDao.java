/*
 * Seeds and loads the per-device stroke module settings kept in mt_stroke. insertStrokes turns
 * twenty-field tab-separated lines into mt_stroke rows. loadStrokes later joins those rows with
 * mt_module_types for one device type, in sort order, and turns each row into a module object
 * holding titles and format settings. The two methods share only the table layout, so the column
 * order of the SELECT must stay in step with the fixed cursor indexes in loadStrokes.
 */
package com.dev.biorower.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dev.biorower.form.items.Module;
import com.dev.biorower.form.items.PlainModule;
import com.dev.biorower.form.items.PlainValueModule;
import com.dev.biorower.util.Keyed;
import com.dev.biorower.util.KeyedList;
import com.dev.biorower.util.ParseUtils;

import java.util.ArrayList;

public class MtStrokeDao {

    /**
     * mtStrokes is cleared first, so after a failure it holds only the modules built before the
     * exception. The returned count is the cursor's row count, not the number of modules added.
     */
    public static int loadStrokes(DatabaseHelper db, KeyedList<Integer, PlainModule> mtStrokes, int deviceTypeId) {
        mtStrokes.clear();

        int strokeCount = 0;
        try {
            SQLiteDatabase rdb = db.getReadableDatabase();
            Cursor c;

            // load stroke module types ...
            c = rdb.rawQuery("SELECT mt_stroke.mt, mt_module_types.name, mt_module_types.uname, mt_module_types.shortname, mt_module_types.ushortname, mt_module_types.description, mt_stroke.mt_session, mt_stroke.mt_user, mt_stroke.unit, mt_stroke.output_format, mt_stroke.output_dec_places, mt_stroke.storage_format, mt_stroke.storage_dec_places, mt_stroke.storage_tag, mt_stroke.color, mt_stroke.ya_min, mt_stroke.ya_max, mt_stroke.ya_out_fmt, mt_stroke.ya_decs, mt_stroke.ya_decs_half, mt_stroke.ya_labs, mt_stroke.ya_rasts, mt_stroke.active FROM mt_stroke INNER JOIN mt_module_types ON mt_stroke.mt = mt_module_types.mt WHERE mt_stroke.device_type_id = ? ORDER BY mt_stroke.sort", new String[]{String.valueOf(deviceTypeId)});
            strokeCount = c.getCount();
            while (c.moveToNext()) {
                int mt = c.getInt(0);
                Module m;
                // Only the mt value 1005 is built as a PlainValueModule; every other value gets a
                // PlainModule, and both are filled the same way below.
                if (mt != 1005) {
                    m = new PlainModule();
                } else {
                    m = new PlainValueModule();
                }
                m.key = mt;
                // columns that are not stored are still read in order
                c.getString(1);
                c.getString(2);
                m.title = c.getString(3);
                m.name = c.getString(4);
                c.getString(5);
                c.getInt(6);
                c.getInt(7);
                m.subtitle = c.getString(8);
                m.formatType = (byte) c.getInt(9);
                m.decimalPlaces = (byte) c.getInt(10);
                c.getInt(11);
                c.getInt(12);
                c.getString(13);
                // Column 14 is mt_stroke.color, so the stored color value lands in m.index.
                m.index = c.getInt(14);
                m.valueFormat.minValue = (float) c.getDouble(15);
                m.valueFormat.maxValue = (float) c.getDouble(16);
                m.valueFormat.mode = (byte) c.getInt(17);
                m.valueFormat.decimals = c.getInt(18);
                m.valueFormat.maxDecimals = c.getInt(19);
                m.valueFormat.groupSize = c.getInt(20);
                m.valueFormat.offset = c.getInt(21);
                // Runs after all seven valueFormat fields have been set from columns 15 to 21, so
                // it works on this row's values.
                m.valueFormat.updateFormat();
                c.getInt(22);
                ((KeyedList) mtStrokes).add((Keyed) m);
            }
            c.close();

            rdb.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return strokeCount;
    }

    /**
     * Lines that do not split into exactly twenty fields are skipped silently. A field that fails
     * to parse as a number throws out of the loop, which ends the import with the earlier rows
     * already inserted.
     */
    public static void insertStrokes(SQLiteDatabase wdb, ArrayList <String> entries) {
        try {
            // One ContentValues is reused for every row; each accepted line puts all twenty keys,
            // so no value carries over from the line before.
            ContentValues v = new ContentValues();
            for (String line : entries) {
                String columns[] = line.split("\\t+");
                if (columns.length == 20) {
                    v.put("device_type_id", Integer.valueOf(columns[0]));
                    v.put("mt", Integer.valueOf(columns[1]));
                    v.put("mt_session", Integer.valueOf(columns[2]));
                    v.put("mt_user", Integer.valueOf(columns[3]));
                    v.put("unit", columns[4]);
                    v.put("output_format", Integer.valueOf(columns[5]));
                    v.put("output_dec_places", Integer.valueOf(columns[6]));
                    v.put("storage_format", Integer.valueOf(columns[7]));
                    v.put("storage_dec_places", Integer.valueOf(columns[8]));
                    v.put("storage_tag", columns[9]);
                    // The color field goes through ParseUtils.parseHexInt rather than
                    // Integer.valueOf, unlike the other numeric fields.
                    v.put("color", Integer.valueOf(ParseUtils.parseHexInt(columns[10])));
                    v.put("ya_min", Double.valueOf(columns[11]));
                    v.put("ya_max", Double.valueOf(columns[12]));
                    v.put("ya_out_fmt", Integer.valueOf(columns[13]));
                    v.put("ya_decs", Integer.valueOf(columns[14]));
                    v.put("ya_decs_half", Integer.valueOf(columns[15]));
                    v.put("ya_labs", Integer.valueOf(columns[16]));
                    v.put("ya_rasts", Integer.valueOf(columns[17]));
                    v.put("sort", Integer.valueOf(columns[18]));
                    v.put("active", Integer.valueOf(columns[19]));
                    wdb.insert("mt_stroke", null, v);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
