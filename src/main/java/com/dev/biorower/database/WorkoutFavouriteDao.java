/*
 * Keeps the workouts_favourites table, where each row ties a workout filename to a custom flag and
 * a datetimeUTC value. findWorkoutFavouriteId finds rows by filename, and ensureWorkoutFavourite
 * and upsertWorkoutFavourite build on that lookup to insert or rename. loadWorkoutFavourites
 * returns all rows as Checkpoint objects, newest datetimeUTC first. The timeUTC parameters of the
 * delete and rename methods are matched against _id.
 */
package com.dev.biorower.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dev.biorower.app.Checkpoint;

import java.util.ArrayList;

public class WorkoutFavouriteDao {

    public static boolean deleteWorkoutFavourite(DatabaseHelper db, long timeUTC) {
        boolean deleted = false;
        try {
            SQLiteDatabase wdb = db.getWritableDatabase();
            // The count returned by delete is never negative, so the result is true whenever no
            // exception is thrown, even if no row had this _id.
            deleted = (wdb.delete("workouts_favourites", "_id=?", new String[] {String.valueOf(timeUTC)}) >= 0);
            wdb.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deleted;
    }

    public static boolean renameWorkoutFavourite(DatabaseHelper db, long timeUTC, String newFilename) {
        boolean updated = false;
        try {
            SQLiteDatabase wdb = db.getWritableDatabase();
            ContentValues v = new ContentValues();
            v.put("filename", newFilename);
            updated = (wdb.update("workouts_favourites", v, "_id=?", new String[] {String.valueOf(timeUTC)}) >= 0);
            wdb.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return updated;
    }

    public static boolean deleteWorkoutFavouriteByFilename(DatabaseHelper db, String filename) {
        boolean deleted = false;
        try {
            SQLiteDatabase wdb = db.getWritableDatabase();
            deleted = (wdb.delete("workouts_favourites", "filename=?", new String[] {filename}) >= 0);
            wdb.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deleted;
    }

    public static boolean ensureWorkoutFavourite(DatabaseHelper db, String filename, boolean custom, long timeUTC) {
        int workoutFavouriteId = findWorkoutFavouriteId(db, filename);
        // An existing row is left unchanged, and its custom flag and time are not updated.
        if (workoutFavouriteId < 0) {
            return (insertWorkoutFavourite(db, filename, custom, timeUTC) != -1);
        }
        return true;
    }

    /**
     * If filename exists, renames that row to newFilename and ignores custom and timeUTC.
     * Otherwise it inserts under newFilename.
     */
    public static boolean upsertWorkoutFavourite(DatabaseHelper db, String filename, boolean custom, long timeUTC, String newFilename) {
        long workoutFavouriteId = findWorkoutFavouriteId(db, filename);
        if (workoutFavouriteId < 0) {
            return (insertWorkoutFavourite(db, newFilename, custom, timeUTC) != -1);
        } else {
            // The found _id is passed as renameWorkoutFavourite's timeUTC argument, which that
            // method matches against _id.
            return renameWorkoutFavourite(db, workoutFavouriteId, newFilename);
        }
    }

    public static boolean loadWorkoutFavourites(DatabaseHelper db, ArrayList<Checkpoint> cells) {
        boolean fetchOk = true;
        SQLiteDatabase rdb;
        Cursor c;
        try {
            Checkpoint checkpoint;
            rdb = db.getReadableDatabase();
            c = rdb.rawQuery("SELECT _id, filename, custom_, datetimeUTC FROM workouts_favourites ORDER BY datetimeUTC DESC", null);
            while (c.moveToNext()) {
                checkpoint = new Checkpoint();
                // The row's _id, not datetimeUTC, goes into checkpoint.timestamp, read through
                // getInt.
                checkpoint.timestamp = c.getInt(0);
                checkpoint.label = c.getString(1);
                // insertWorkoutFavourite writes custom_ as 1 or 0, so any non-zero value reads as
                // flagged.
                checkpoint.flagged = (c.getInt(2) != 0);
                c.getInt(3); // datetimeUTC is read but not stored
                cells.add(checkpoint);
            }
        } catch (Exception e) {
            // Checkpoints added before the error stay in cells, so the caller must go by the false
            // result rather than by the list.
            fetchOk = false;
            e.printStackTrace();
            return fetchOk;
        }
        // a failure while closing does not change the result
        try {
            c.close();
            rdb.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fetchOk;
    }

    public static int findWorkoutFavouriteId(DatabaseHelper db, String filename) {
        // Returns -1 both when no row has this filename and when the query fails, so callers treat
        // either case as absent and may insert.
        int currentId = -1;
        try {
            SQLiteDatabase rdb = db.getReadableDatabase();
            Cursor c = rdb.rawQuery("SELECT _id FROM workouts_favourites WHERE filename = ? LIMIT 1", new String[]{filename});
            if (c.moveToFirst()) {
                currentId = c.getInt(0);
            }
            c.close();
            rdb.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currentId;
    }

    public static long insertWorkoutFavourite(DatabaseHelper db, String filename, boolean custom, long timeUTC) {
        // Stays -1 when an exception is thrown; SQLiteDatabase.insert also returns -1 on error, so
        // -1 is the single failure value that callers test.
        long currentId = -1;
        try {
            SQLiteDatabase wdb = db.getWritableDatabase();
            ContentValues v = new ContentValues();
            v.put("filename", filename);
            v.put("custom_", custom ? 1 : 0);
            v.put("datetimeUTC", timeUTC);
            currentId = wdb.insert("workouts_favourites", null, v);
            wdb.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return currentId;
    }

}
