/*
 * Seeds and loads the per-device user module settings kept in mt_user. Its layout mirrors the
 * stroke table, except that its two link columns are mt_stroke and mt_session. insertUserStrokes
 * writes twenty-field tab-separated lines as mt_user rows, and loadUserStrokes joins them with
 * mt_module_types for one device type, ordered by sort, building one module per row. The SELECT
 * column order and the fixed cursor indexes in loadUserStrokes must stay in step.
 */
package com.dev.biorower.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dev.biorower.form.items.Module;
import com.dev.biorower.form.items.SimpleModule;
import com.dev.biorower.form.items.SimpleValueModule;
import com.dev.biorower.util.Keyed;
import com.dev.biorower.util.KeyedList;
import com.dev.biorower.util.ParseUtils;

import java.util.ArrayList;

public class MtUserDao {

    /**
     * mtUserStrokes is cleared before the query. After an exception it keeps the modules built so
     * far, while the returned value is still the cursor's full row count.
     */
    public static int loadUserStrokes(DatabaseHelper db, KeyedList<Integer, SimpleModule> mtUserStrokes, int deviceTypeId) {
        mtUserStrokes.clear();

        int strokeCount = 0;
        try {
            SQLiteDatabase rdb = db.getReadableDatabase();
            Cursor c;

            // load user module_types ...
            c = rdb.rawQuery("SELECT mt_user.mt, mt_module_types.name, mt_module_types.uname, mt_module_types.shortname, mt_module_types.ushortname, mt_module_types.description, mt_user.mt_stroke, mt_user.mt_session, mt_user.unit, mt_user.output_format, mt_user.output_dec_places, mt_user.storage_format, mt_user.storage_dec_places, mt_user.storage_tag, mt_user.color, mt_user.ya_min, mt_user.ya_max, mt_user.ya_out_fmt, mt_user.ya_decs, mt_user.ya_decs_half, mt_user.ya_labs, mt_user.ya_rasts, mt_user.active FROM mt_user INNER JOIN mt_module_types ON mt_user.mt = mt_module_types.mt WHERE mt_user.device_type_id = ? ORDER BY mt_user.sort", new String[] {String.valueOf(deviceTypeId)});
            strokeCount = c.getCount();
            while (c.moveToNext()) {
                int mt = c.getInt(0);

                Module m;
                // Only the mt values 3011 and 3012 become SimpleValueModule; any other value
                // becomes a SimpleModule, and both receive the same fields.
                if ((mt != 3011) && (mt != 3012)) {
                    m = new SimpleModule();
                } else {
                    m = new SimpleValueModule();
                }

                m.key = mt;
                // columns that are not stored are still read in order
                c.getString(1);
                c.getString(2);
                m.title = c.getString(3);
                m.name = c.getString(4);
                c.getString(5);
                // Columns 6 and 7 here are mt_user.mt_stroke and mt_user.mt_session, the reverse
                // of the link columns in the stroke query.
                c.getInt(6);
                c.getInt(7);
                m.subtitle = c.getString(8);
                m.formatType = (byte) c.getInt(9);
                m.decimalPlaces = (byte) c.getInt(10);
                c.getInt(11);
                c.getInt(12);
                c.getString(13);
                // The color column at index 14 is what fills m.index.
                m.index = c.getInt(14);
                m.valueFormat.minValue = (float) c.getDouble(15);
                m.valueFormat.maxValue = (float) c.getDouble(16);
                m.valueFormat.mode = (byte) c.getInt(17);
                m.valueFormat.decimals = c.getInt(18);
                m.valueFormat.maxDecimals = c.getInt(19);
                m.valueFormat.groupSize = c.getInt(20);
                m.valueFormat.offset = c.getInt(21);
                // Called once the seven valueFormat fields from columns 15 to 21 are assigned, so
                // it sees this row's complete settings.
                m.valueFormat.updateFormat();
                c.getInt(22);
                ((KeyedList) mtUserStrokes).add((Keyed) m);
            }
            c.close();

            rdb.close();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return strokeCount;
    }

    /**
     * Accepts only lines of exactly twenty tab-separated fields. A bad number aborts the rest of
     * the list, while the rows already inserted remain.
     */
    public static void insertUserStrokes(SQLiteDatabase wdb, ArrayList <String> entries) {
        try {
            ContentValues v = new ContentValues();
            for (String line : entries) {
                // Consecutive tabs count as one separator, so a line with an empty field, such as
                // "1\t\t2", yields two columns instead of three and is then skipped.
                String columns[] = line.split("\\t+");
                if (columns.length == 20) {
                    v.put("device_type_id", Integer.valueOf(columns[0]));
                    v.put("mt", Integer.valueOf(columns[1]));
                    // The field order differs from mt_stroke: here column 2 is mt_stroke and
                    // column 3 is mt_session.
                    v.put("mt_stroke", Integer.valueOf(columns[2]));
                    v.put("mt_session", Integer.valueOf(columns[3]));
                    v.put("unit", columns[4]);
                    v.put("output_format", Integer.valueOf(columns[5]));
                    v.put("output_dec_places", Integer.valueOf(columns[6]));
                    v.put("storage_format", Integer.valueOf(columns[7]));
                    v.put("storage_dec_places", Integer.valueOf(columns[8]));
                    v.put("storage_tag", columns[9]);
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
                    wdb.insert("mt_user", null, v);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
