/*
 * Static helpers over the workouts_recent table, which holds a filename, a custom_ flag and a
 * datetimeUTC per row. Each method opens the database from the helper, runs one statement and
 * closes it, and catches any exception, printing it and reporting failure through the return
 * value. upsert combines findIdByFilename with updateTimestamp or insert so a listed file only
 * gets a new time, and loadRecent reads the ten newest rows into a list.
 */
package com.dev.biorower.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dev.biorower.app.Checkpoint;

import java.util.ArrayList;

public class RecentWorkouts {


    /**
     * Returns the new row id, or -1 when SQLiteDatabase.insert fails or an exception is caught.
     */
    public static long insert(DatabaseHelper dbh, String filename, boolean custom_, long datetimeUTC){
        long id = -1;
        try {
            SQLiteDatabase db = dbh.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("filename", filename);
            // The flag is stored as 1 or 0.
            values.put("custom_", (custom_ ? 1 : 0));
            values.put("datetimeUTC", datetimeUTC);
            id = db.insert("workouts_recent", null, values);
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    public static boolean deleteById(DatabaseHelper dbh, long id) {
        boolean success = false;
        try {
            SQLiteDatabase db = dbh.getWritableDatabase();
            String whereClause = "_id=?";
            String[] whereArgs = {String.valueOf(id)};
            final int delete = db.delete("workouts_recent", whereClause, whereArgs);
            // delete returns a row count, so success is true whenever the statement runs without
            // throwing, even if no row matched.
            if (delete >= 0) {
                success = true;
            }
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }


    public static boolean updateTimestamp(DatabaseHelper dbh, long id, long datetimeUTC) {
        boolean success = false;
        try {
            SQLiteDatabase db = dbh.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("datetimeUTC", datetimeUTC);
            String whereClause = "_id=?";
            String[] whereArgs = {String.valueOf(id)};
            final int update = db.update("workouts_recent", values, whereClause, whereArgs);
            // Same rule: a missing id still returns true.
            if (update >= 0) {
                success = true;
            }
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    public static boolean deleteByFilename(DatabaseHelper dbh, String filename) {
        boolean success = false;
        try {
            SQLiteDatabase db = dbh.getWritableDatabase();
            String whereClause = "filename=?";
            String[] whereArgs = {filename};
            final int delete = db.delete("workouts_recent", whereClause, whereArgs);
            if (delete >= 0) {
                success = true;
            }
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Renames every row with oldName; true unless an exception is thrown.
     */
    public static boolean renameFile(DatabaseHelper dbh, String oldName, String newName) {
        boolean success = false;
        try {
            SQLiteDatabase db = dbh.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put("filename", newName);
            String whereClause = "filename=?";
            String[] whereArgs = {oldName};
            final int update = db.update("workouts_recent", values, whereClause, whereArgs);
            if (update >= 0) {
                success = true;
            }
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Appends to list without clearing it; returns false if the query or a row read throws.
     */
    public static boolean loadRecent(DatabaseHelper dbh, ArrayList<Checkpoint> list) {
        boolean ok = true;
        SQLiteDatabase db;
        Cursor cursor;
        try {
            db = dbh.getReadableDatabase();
            // Newest first and at most 10 rows, so older entries stay in the table but aren't
            // loaded.
            String sql = "SELECT _id, filename, custom_, datetimeUTC FROM workouts_recent ORDER BY datetimeUTC DESC LIMIT 10";
            cursor = db.rawQuery(sql, null);
            while (cursor.moveToNext()) {
                Checkpoint q = new Checkpoint();
                // timestamp receives column 0, the row id, as an int.
                q.timestamp = cursor.getInt(0);
                q.label = cursor.getString(1);
                q.flagged = cursor.getInt(2) != 0;
                cursor.getInt(3);
                list.add(q);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ok = false;
            return ok;
        }
        try {
            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ok;
    }

    /**
     * Returns the first matching _id, or -1 when none matches or the query fails.
     */
    public static int findIdByFilename(DatabaseHelper dbh, String filename) {
        int id = -1;
        try {
            SQLiteDatabase db = dbh.getReadableDatabase();
            String sql = "SELECT _id FROM workouts_recent WHERE filename = ? LIMIT 1";
            Cursor cursor = db.rawQuery(sql, new String[]{filename});
            if (cursor.moveToFirst()) {
                id = cursor.getInt(0);
            }
            cursor.close();
            db.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return id;
    }

    public static boolean upsert(DatabaseHelper dbh, String filename, boolean custom, long utc) {
        // E.g. a file already stored with id 7 only gets datetimeUTC updated, and its custom_ flag
        // keeps its old value.
        int existingId = findIdByFilename(dbh, filename);
        if (existingId >= 0) {
            return updateTimestamp(dbh, existingId, utc);
        } else {
            long newId = insert(dbh, filename, custom, utc);
            // insert reports failure as -1.
            return newId != -1;
        }
    }
}
