/*
 * Creates, upgrades and seeds the local SQLite store, now at schema version 5. It holds
 * module-type definitions, per-device stroke, session and user module tables, user and
 * user-session tables, and recent and favourite workout lists. onCreate drops and recreates every
 * table, then fills the four module tables from tab-separated asset files. onUpgrade applies
 * version steps as independent checks on the old version. The saved context is the shared state
 * that seeding in both paths needs to read the assets. Seeding runs in a fixed order: module
 * types, strokes, sessions, then users.
 */
package com.dev.biorower.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dev.biorower.util.ParseUtils;

public class DatabaseHelper extends SQLiteOpenHelper {

	public Context context;
	
	public DatabaseHelper(Context context) {
		
        // SQLiteOpenHelper compares 5 with the stored version: it calls onCreate for a new file
        // and onUpgrade when the stored version is lower, so changing the schema means raising
        // this number and adding an onUpgrade step.
        super(context, "DB_Biorower", null, 5);

		this.context = context;
	}
	
	/**
	 * Empties the four module tables but keeps their schema, so they can be reseeded without
	 * recreating them.
	 */
	public void deleteAll(SQLiteDatabase db) {
		
		db.execSQL("DELETE FROM mt_module_types");
		db.execSQL("DELETE FROM mt_stroke");
		db.execSQL("DELETE FROM mt_session");
		db.execSQL("DELETE FROM mt_user");
	}

	public void seedData(SQLiteDatabase db) {
		
		loadSeedFiles(db);
	}
	
	/**
	 * Each asset file is read through the stored context and handed to the DAO for its table; the
	 * DAO decides which lines become rows.
	 */
	public void loadSeedFiles(SQLiteDatabase db) {
		
		ModuleTypeDao.insertModuleTypes(db, ParseUtils.readAssetLines(context, "ModuleTypes/ModuleTypes.txt"));
		MtStrokeDao.insertStrokes(db, ParseUtils.readAssetLines(context, "ModuleTypes/MTsStroke.txt"));
		SessionDao.insertSessions(db, ParseUtils.readAssetLines(context, "ModuleTypes/MTsSession.txt"));
		MtUserDao.insertUserStrokes(db, ParseUtils.readAssetLines(context, "ModuleTypes/MTsUser.txt"));
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// Any exception, for example an asset that cannot be read, is printed and swallowed, so
		// creation is treated as finished even if later tables or seed rows are missing.
		try {
			
			// Dropping first lets creation succeed on a file that already holds tables of these
			// names.
			db.execSQL("DROP TABLE IF EXISTS mt_module_types");
			db.execSQL("DROP TABLE IF EXISTS mt_stroke");
			db.execSQL("DROP TABLE IF EXISTS mt_session");
			db.execSQL("DROP TABLE IF EXISTS mt_user");
			
			db.execSQL("CREATE TABLE mt_module_types (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"mt INTEGER," +
					"name TEXT," +
					"uname TEXT," +
					"shortname TEXT," +
					"ushortname TEXT," +
					"description TEXT)");
			
			// The stroke, session and user tables share one column layout; each names the other
			// two contexts in its own columns, and mt joins to mt_module_types.mt.
			db.execSQL("CREATE TABLE mt_stroke (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"device_type_id INTEGER," +
					"mt INTEGER," +
					"mt_session INTEGER," +
					"mt_user INTEGER," +
					"unit TEXT," +
					"output_format INTEGER," +
					"output_dec_places INTEGER," +
					"storage_format INTEGER," +
					"storage_dec_places INTEGER," +
					"storage_tag TEXT," +
					"color INTEGER," +
					"ya_min REAL," +
					"ya_max REAL," +
					"ya_out_fmt INTEGER," +
					"ya_decs INTEGER," +
					"ya_decs_half INTEGER," +
					"ya_labs INTEGER," +
					"ya_rasts INTEGER," +
					"sort INTEGER," +
					"active INTEGER)");
			
			db.execSQL("CREATE TABLE mt_session (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"device_type_id INTEGER," +
					"mt INTEGER," +
					"mt_stroke INTEGER," +
					"mt_user INTEGER," +
					"unit TEXT," +
					"output_format INTEGER," +
					"output_dec_places INTEGER," +
					"storage_format INTEGER," +
					"storage_dec_places INTEGER," +
					"storage_tag TEXT," +
					"color INTEGER," +
					"ya_min REAL," +
					"ya_max REAL," +
					"ya_out_fmt INTEGER," +
					"ya_decs INTEGER," +
					"ya_decs_half INTEGER," +
					"ya_labs INTEGER," +
					"ya_rasts INTEGER," +
					"sort INTEGER," +
					"active INTEGER)");
			
			db.execSQL("CREATE TABLE mt_user (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"device_type_id INTEGER," +
					"mt INTEGER," +
					"mt_stroke INTEGER," +
					"mt_session INTEGER," +
					"unit TEXT," +
					"output_format INTEGER," +
					"output_dec_places INTEGER," +
					"storage_format INTEGER," +
					"storage_dec_places INTEGER," +
					"storage_tag TEXT," +
					"color INTEGER," +
					"ya_min REAL," +
					"ya_max REAL," +
					"ya_out_fmt INTEGER," +
					"ya_decs INTEGER," +
					"ya_decs_half INTEGER," +
					"ya_labs INTEGER," +
					"ya_rasts INTEGER," +
					"sort INTEGER," +
					"active INTEGER)");

			db.execSQL("DROP TABLE IF EXISTS users");
			db.execSQL("DROP TABLE IF EXISTS user_sessions");
			db.execSQL("CREATE TABLE users (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"account TEXT," +
					"username TEXT)");
			db.execSQL("CREATE TABLE user_sessions (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"userID INTEGER," +
					"serverID INTEGER," +
					"datetimeUTC INTEGER," +
					"datetime TEXT," +
					"data TEXT)");

			db.execSQL("DROP TABLE IF EXISTS workouts_recent");
			db.execSQL("DROP TABLE IF EXISTS workouts_favourites");
			db.execSQL("CREATE TABLE workouts_recent (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"filename TEXT," +
					"custom_ INTEGER," +
					"datetimeUTC INTEGER)");
			db.execSQL("CREATE TABLE workouts_favourites (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"filename TEXT," +
					"custom_ INTEGER," +
					"datetimeUTC INTEGER)");
			
			// Seeding runs last because it needs all module tables to exist.
			seedData(db);

		} catch (Exception e) {

			e.printStackTrace();
			
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		
		// Databases older than 4 are emptied, get the two new module-type columns and are fully
		// reseeded. A version-2 file also runs the next block, a version-4 file only the last one.
		if (oldVersion < 4) {
			deleteAll(db);
			
			// add columns
			db.execSQL("ALTER TABLE mt_module_types ADD COLUMN uname TEXT DEFAULT ''");
			db.execSQL("ALTER TABLE mt_module_types ADD COLUMN ushortname TEXT DEFAULT ''");
			loadSeedFiles(db);
		}
		
		// Workout tables are created only here for files older than 3; files from 3 on are
		// expected to have them already.
		if (oldVersion < 3) {
			
			db.execSQL("CREATE TABLE workouts_recent (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"filename TEXT," +
					"custom_ INTEGER," +
					"datetimeUTC INTEGER)");
			db.execSQL("CREATE TABLE workouts_favourites (" +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT," +
					"filename TEXT," +
					"custom_ INTEGER," +
					"datetimeUTC INTEGER)");
		}
		
		// A version-4 file keeps its stroke, session and user rows and reloads only module types
		// after adding the columns.
		if (4 <= oldVersion && oldVersion < 5) {
			
			db.execSQL("DELETE FROM mt_module_types");
			
			// add columns
			db.execSQL("ALTER TABLE mt_module_types ADD COLUMN uname TEXT DEFAULT ''");
			db.execSQL("ALTER TABLE mt_module_types ADD COLUMN ushortname TEXT DEFAULT ''");
			ModuleTypeDao.insertModuleTypes(db, ParseUtils.readAssetLines(context, "ModuleTypes/ModuleTypes.txt"));
		}
	}
}
