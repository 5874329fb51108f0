/*
 * Writes and reads the session module definitions held in mt_session. insertSessions turns
 * tab-separated seed lines into rows. loadSessions joins those rows with mt_module_types on mt for
 * one device type and builds display modules in sort order into a list the caller supplies. Many
 * queried columns are read but dropped, so the column positions in the SELECT and the indices in
 * the loop must stay in step.
 */
package com.dev.biorower.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dev.biorower.form.items.IdModule;
import com.dev.biorower.form.items.IdValueModule;
import com.dev.biorower.form.items.Module;
import com.dev.biorower.util.Keyed;
import com.dev.biorower.util.KeyedList;
import com.dev.biorower.util.ParseUtils;

import java.util.ArrayList;

public class SessionDao {

	/**
	 * Clears the caller's list first, so on any failure the list is empty or partly filled.
	 * Returns the query's row count, or 0 if the query itself fails.
	 */
	public static int loadSessions(
			DatabaseHelper dbHelper, KeyedList<Integer, IdModule> modules, int deviceTypeId) {
		
		modules.clear();
		int count = 0;
			
		try {
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			// The inner join drops session rows whose mt has no module-type row. ORDER BY sort
			// sets the list order, and the device type id is bound as a string parameter.
			Cursor c = db.rawQuery(
					"SELECT " +
					"mt_session.mt, " +
					"mt_module_types.name, " +
					"mt_module_types.uname, " +
					"mt_module_types.shortname, " +
					"mt_module_types.ushortname, " +
					"mt_module_types.description, " +
					"mt_session.mt_stroke, " +
					"mt_session.mt_user, " +
					"mt_session.unit, " +
					"mt_session.output_format, " +
					"mt_session.output_dec_places, " +
					"mt_session.storage_format, " +
					"mt_session.storage_dec_places, " +
					"mt_session.storage_tag, " +
					"mt_session.color, " +
					"mt_session.ya_min, " +
					"mt_session.ya_max, " +
					"mt_session.ya_out_fmt, " +
					"mt_session.ya_decs, " +
					"mt_session.ya_decs_half, " +
					"mt_session.ya_labs, " +
					"mt_session.ya_rasts, " + 
					"mt_session.active " +
					"FROM mt_session " +
					"INNER JOIN mt_module_types " +
					"ON mt_session.mt = mt_module_types.mt " +
					"WHERE mt_session.device_type_id = ? " + 
					"ORDER BY mt_session.sort",
					new String[] { String.valueOf(deviceTypeId) });
			
			// The count is taken before iterating, so it reflects the query even if building a
			// later module throws.
			count = c.getCount();
			
			while (c.moveToNext()) {
				
				Module module;
				int mt = c.getInt(0);
				// Only mt values 2011 and 2012 become IdValueModule; every other value becomes
				// IdModule.
				if (mt != 2011 && mt != 2012)
					module = new IdModule();
				else 
					module = new IdValueModule();
				
				// The indices below follow the SELECT list order, so inserting a column in the
				// middle shifts every later index.
				module.key = mt;					// key
				
				// Values read here without being stored have no effect; only the assigned columns
				// reach the module.
				c.getString(1);						// name
				c.getString(2);						// uname
				// shortname becomes the title and ushortname the name, while the longer names and
				// description are not used.
				module.title = c.getString(3);		// shortname
				module.name = c.getString(4);		// ushortname
				
				c.getString(5);		// Description
				
				c.getInt(6);						//	mt_stroke
				c.getInt(7); 						// mt_user
				
				module.subtitle = c.getString(8); 	// unit
				module.formatType = (byte) c.getInt(9); 	// output_format
				module.decimalPlaces = (byte) c.getInt(10); 	// output_dec_places
				
				c.getInt(11); 						// storage_format
				c.getInt(12); 						// storage_dec_places
				c.getString(13);					// storage_tag
				
				// The row's color is stored in the module's index field.
				module.index = c.getInt(14); 		// color
				module.valueFormat.minValue = (float) c.getDouble(15);	// ya_min
				module.valueFormat.maxValue = (float) c.getDouble(16);	// ya_max
				module.valueFormat.mode = (byte) c.getInt(17);// ya_out_fmt
				module.valueFormat.decimals = c.getInt(18);			// ya_decs
				module.valueFormat.maxDecimals = c.getInt(19); 	// ya_decs_half
				module.valueFormat.groupSize = c.getInt(20);			// ya_labs
				module.valueFormat.offset = c.getInt(21); 			// ya_rasts
				// Called only after every value-format field is assigned, so the recomputed format
				// sees the final values.
				module.valueFormat.updateFormat();

				c.getInt(22); 						// active

				((KeyedList) modules).add((Keyed) module);
			}
			
			c.close();
			
			db.close();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return count;
	}

	/**
	 * Each line is split on runs of tabs, and only lines with exactly 20 tokens are inserted.
	 * Because consecutive tabs collapse, an empty field removes a token: a line with 19 tokens is
	 * skipped. A non-numeric token throws and ends the whole loop, keeping the rows inserted
	 * before it.
	 */
	public static void insertSessions(SQLiteDatabase db, ArrayList<String> lines) {
        try {
            // One ContentValues is reused; each accepted line overwrites all 20 keys before
            // insert, so no value carries over from the previous line.
            ContentValues cvs = new ContentValues();
            for (String line : lines) {
                String[] tokens = line.split("\\t+");
                if (tokens.length == 20) {
                    cvs.put("device_type_id",  Integer.valueOf(tokens[0]));
                    cvs.put("mt",              Integer.valueOf(tokens[1]));
                    cvs.put("mt_stroke",       Integer.valueOf(tokens[2]));
                    cvs.put("mt_user",         Integer.valueOf(tokens[3]));
                    cvs.put("unit",            tokens[4]);
                    cvs.put("output_format",   Integer.valueOf(tokens[5]));
                    cvs.put("output_dec_places", Integer.valueOf(tokens[6]));
                    cvs.put("storage_format",  Integer.valueOf(tokens[7]));
                    cvs.put("storage_dec_places", Integer.valueOf(tokens[8]));
                    cvs.put("storage_tag",     tokens[9]);
                    // The color column is given in hex and converted with ParseUtils.parseHexInt
                    // before storing.
                    cvs.put("color",           Integer.valueOf(ParseUtils.parseHexInt(tokens[10])));
                    cvs.put("ya_min",          Double.valueOf(tokens[11]));
                    cvs.put("ya_max",          Double.valueOf(tokens[12]));
                    cvs.put("ya_out_fmt",      Integer.valueOf(tokens[13]));
                    cvs.put("ya_decs",         Integer.valueOf(tokens[14]));
                    cvs.put("ya_decs_half",    Integer.valueOf(tokens[15]));
                    cvs.put("ya_labs",         Integer.valueOf(tokens[16]));
                    cvs.put("ya_rasts",        Integer.valueOf(tokens[17]));
                    cvs.put("sort",            Integer.valueOf(tokens[18]));
                    cvs.put("active",          Integer.valueOf(tokens[19]));
                    // insert reports failure by returning -1 rather than throwing, so a rejected
                    // row does not stop the loop.
                    db.insert("mt_session", null, cvs);
                }
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }

    }
}
