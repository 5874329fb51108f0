/*
 * Stores workout sessions per user in user_sessions and reads back those not yet sent. Each row
 * links to a user through status.rowId. It keeps the server's id in serverID, which is -1 while
 * unsent, and stores startTimeMillis for ordering. It also holds the bytes from Session.toBytes,
 * which loadUnsentSessions restores with readBinary.
 */
package com.dev.biorower.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dev.biorower.app.DeviceStatusChecker;
import com.dev.biorower.app.workout.Session;

import java.util.ArrayList;

public class UserSessionDao {

    public static long insertSession(DatabaseHelper db, DeviceStatusChecker manager, Session s) {
        long newSessionId = -1;
        try {
            SQLiteDatabase wdb = db.getWritableDatabase();
            ContentValues v = new ContentValues();
            // status.rowId must already name the user's row, so the user is saved through UserDao
            // first; a rowId of -1 would store the session under userID -1.
            v.put("userID", manager.status.rowId);
            v.put("serverID", s.sessionId);
            v.put("datetimeUTC", s.startTimeMillis);
            v.put("datetime", s.dateString);
            v.put("data", s.toBytes());
            newSessionId = wdb.insert("user_sessions", null, v);
            wdb.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return newSessionId;
    }

    public static boolean deleteSession(DatabaseHelper db, long sessionId) {
        boolean deleted = false;
        try {
            SQLiteDatabase wdb = db.getWritableDatabase();
            deleted = (wdb.delete("user_sessions", "_id=?", new String[] {String.valueOf(sessionId)}) >= 0);
            wdb.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deleted;
    }

    /**
     * Removes every session of the user. syncAccounts calls this before deleting the user row.
     */
    public static boolean deleteUserSessions(DatabaseHelper db, DeviceStatusChecker manager) {
        boolean deleted = false;
        try {
            SQLiteDatabase wdb = db.getWritableDatabase();
            deleted = (wdb.delete("user_sessions", "userID=?", new String[] {String.valueOf(manager.status.rowId)}) >= 0);
            wdb.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deleted;
    }

    public static boolean fillSessionId(DatabaseHelper db, Session session) {
        // The local _id is reported through startTimeUnused, which stays -1 when no row has this
        // serverID.
        session.startTimeUnused = -1;
        boolean sessionFound = false;
        try {
            SQLiteDatabase rdb = db.getReadableDatabase();
            Cursor c = rdb.rawQuery("SELECT _id FROM user_sessions WHERE serverID = ? LIMIT 1", new String[]{String.valueOf(session.sessionId)});
            if (c.moveToFirst()) {
                session.startTimeUnused = c.getInt(0);
                sessionFound = true;
            }
            c.close();
            rdb.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sessionFound;
    }

    public static ArrayList<Session> loadUnsentSessions(DatabaseHelper db, DeviceStatusChecker manager) {
        ArrayList<Session> unsentSessions = new ArrayList<>();
        try {
            SQLiteDatabase rdb = db.getReadableDatabase();
            // Only rows with serverID -1 are returned, oldest datetimeUTC first, so the sessionId
            // of each loaded session is -1.
            Cursor c = rdb.rawQuery("SELECT _id, serverID, datetimeUTC, data FROM user_sessions WHERE userID = ? AND serverID = -1 ORDER BY datetimeUTC ASC", new String[]{String.valueOf(manager.status.rowId)});
            while (c.moveToNext()) {
                Session session = new Session(null);
                // The local row id is kept in startTimeUnused; it is the same key that
                // deleteSession takes.
                session.startTimeUnused = c.getInt(0);
                session.sessionId = c.getInt(1);
                session.setStartTime(c.getLong(2));
                session.readBinary(c.getBlob(3));
                unsentSessions.add(session);
            }
            c.close();
            rdb.close();
        } catch (Exception e) {
            // After a failure, the sessions read so far are still returned.
            e.printStackTrace();
        }
        return unsentSessions;
    }

}
