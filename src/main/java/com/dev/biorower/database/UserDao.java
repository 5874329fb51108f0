/*
 * Keeps the local users table in step with the device's accounts and stores user rows for
 * DeviceStatusChecker objects. syncAccounts reads every user through loadAllUsers. It then looks
 * at users whose status.accountType is 1: if their accountId names no account of type
 * com.dev.biorower on the device, it removes their sessions and then their row. saveUser is the
 * entry point for storing a user. findUserId fills status.rowId, which updateUsername, deleteUser
 * and UserSessionDao then use as the row key.
 */
package com.dev.biorower.database;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.app.DeviceStatusChecker;
import com.dev.biorower.app.UserAccount;

import java.util.ArrayList;

public class UserDao {

    public static void syncAccounts(DatabaseHelper db) {
        ArrayList<DeviceStatusChecker> users = new ArrayList<>();
        boolean userStatusUpdated = loadAllUsers(db, users);
        // A failed load may have filled users only partly, so the check on loadAllUsers' result
        // keeps syncAccounts from acting on such a list.
        if (userStatusUpdated && (users.size() > 0)) {
            String accountType = "com.dev.biorower";
            AccountManager accountManager = AccountManager.get(db.context);
            Account accounts[] = accountManager.getAccountsByType(accountType);

            for (DeviceStatusChecker user : users) {
                if (user.status.accountType == 1) {
                    boolean accountExists = false;

                    for (int index = 0; index < accounts.length; index++) { // match by account name
                        Account account = accounts[index];
                        if (account.name.equals(user.status.accountId)) {
                            accountExists = true;
                            break;
                        }
                    }

                    if (!accountExists) { // if no matching Account is attached to this device ...
                        // The user row is deleted only when the session delete reports success, so
                        // this path does not drop a user while its sessions delete has thrown.
                        if (UserSessionDao.deleteUserSessions(db, user)) {
                            deleteUser(db, user);
                        }
                    }
                }
            }
        }

    }

    public static boolean deleteUser(DatabaseHelper db, DeviceStatusChecker manager) {
        boolean deleted = false;
        try {
            SQLiteDatabase wdb = db.getWritableDatabase();
            // delete returns the number of rows removed, so this test is true whenever the call
            // does not throw, including when no row matched rowId.
            deleted = (wdb.delete("users", "_id=?", new String[] {String.valueOf(manager.status.rowId)}) >= 0);
            wdb.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return deleted;
    }

    public static boolean loadAllUsers(DatabaseHelper db, ArrayList<DeviceStatusChecker> users) {
        boolean fetchOk = false;
        try {
            SQLiteDatabase rdb = db.getReadableDatabase();
            Cursor c = rdb.rawQuery("SELECT _id, account, username FROM users ORDER BY _id", null);
            while (c.moveToNext()) {
                // db.context must be the BiorowerApp instance. Otherwise the cast throws, the loop
                // stops, and false is returned with users partly filled.
                BiorowerApp biorowerApp = (BiorowerApp) db.context;
                UserAccount account = UserAccount.parse(biorowerApp, c.getString(1));
                DeviceStatusChecker user = new DeviceStatusChecker(account);
                user.status.rowId = c.getInt(0);
                user.status.name = c.getString(2);
                users.add(user);
            }
            c.close();
            rdb.close();
            // Set only after the cursor and database are closed, so an empty users table still
            // yields true.
            fetchOk = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fetchOk;
    }

    public static boolean findUserId(DatabaseHelper db, DeviceStatusChecker manager) {
        boolean userFound = false;
        try {
            SQLiteDatabase rdb = db.getReadableDatabase();
            // Users are matched on the account column by getBiorowerIdentifier, the same value
            // insertUser writes there.
            String account = manager.status.getBiorowerIdentifier();
            Cursor c = rdb.rawQuery("SELECT _id FROM users WHERE account = ? LIMIT 1", new String[]{account});
            if (c.moveToFirst()) {
                manager.status.rowId = c.getInt(0);
                userFound = true;
            }
            c.close();
            rdb.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userFound;
    }

    public static long insertUser(DatabaseHelper db, DeviceStatusChecker manager) {
        // Reset first so that a thrown exception leaves rowId at -1, which saveUser reads as
        // failure.
        manager.status.rowId = -1;
        try {
            SQLiteDatabase wdb = db.getWritableDatabase();
            ContentValues v = new ContentValues();
            v.put("account", manager.status.getBiorowerIdentifier());
            v.put("username", manager.status.name);
            manager.status.rowId = wdb.insert("users", null, v);
            wdb.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return manager.status.rowId;
    }

    public static boolean saveUser(DatabaseHelper db, DeviceStatusChecker manager) {
        boolean userFound = findUserId(db, manager);
        // For a known user, an empty name counts as success without touching the row. Otherwise
        // the stored username is overwritten, using the rowId that findUserId just set.
        if (userFound) {
            userFound = TextUtils.isEmpty(manager.status.name) || updateUsername(db, manager);
        } else {
            userFound = (insertUser(db, manager) != -1);
        }
        return userFound;
    }

    /**
     * Relies on status.rowId already holding the user's row, as set by findUserId or insertUser.
     */
    public static boolean updateUsername(DatabaseHelper db, DeviceStatusChecker manager) {
        boolean updated = false;
        try {
            SQLiteDatabase wdb = db.getWritableDatabase();
            ContentValues v = new ContentValues();
            v.put("username", manager.status.name);
            updated = (wdb.update("users", v, "_id=?", new String[] {String.valueOf(manager.status.rowId)}) >= 0);
            wdb.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return updated;
    }

}
