/*
 * Uses the DatabaseHelper owned by the application's ServiceApp, so setCurrentUser and the DAO
 * calls act on the same database. Ann gets a device account in AccountManager and Bob never does.
 * That difference decides who is removed when the current user switches back.
 */
package com.dev.biorower.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.app.AppUtils;
import com.dev.biorower.app.DeviceStatusChecker;
import com.dev.biorower.app.ServiceApp;
import com.dev.biorower.app.UserAccount;
import com.dev.biorower.app.workout.Session;
import com.dev.biorower.app.workout.SessionTest;
import com.dev.biorower.app.workout.WorkoutCalculatorTest;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The database ServiceApp opens, with the server sign-in on (isEnabledByDefault off): the
 * current user is stored once under its account, a recorded session is kept under it and read
 * back whole, and a signed-in user whose device account is gone is removed with its sessions.
 */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
	@After
	public void restore() {
		// AppUtils.isEnabledByDefault is changed below, so static settings are reset through
		// WorkoutCalculatorTest.restoreStatics after each test.
		new WorkoutCalculatorTest().restoreStatics();
	}

	static DeviceStatusChecker user(String account) {
		return new DeviceStatusChecker(UserAccount.parse((BiorowerApp) RuntimeEnvironment.getApplication(), account));
	}

	static ArrayList<DeviceStatusChecker> users(DatabaseHelper db) {
		ArrayList<DeviceStatusChecker> users = new ArrayList<>();
		// A failed load fails the test instead of returning a partial list.
		assertTrue(UserDao.loadAllUsers(db, users));
		return users;
	}

	@Test
	public void usersAndTheirSessionsRoundTrip() {
		AppUtils.isEnabledByDefault = false;
		Session recorded = SessionTest.record(0);
		ServiceApp service = ((BiorowerApp) RuntimeEnvironment.getApplication()).service;
		DatabaseHelper db = service.database;
		// Ann's device account exists, so she is kept when the current user changes later.
		AccountManager.get(db.context).addAccountExplicitly(new Account("ann@example.com", "com.dev.biorower"), "secret1", null);

		// record() signed in Ann; signing in again with her name stores no second row.
		DeviceStatusChecker ann = user("biorower:ann@example.com");
		ann.status.name = "Ann Lee";
		service.setCurrentUser(ann);
		ArrayList<DeviceStatusChecker> stored = users(db);
		assertEquals(1, stored.size());
		assertEquals("biorower:ann@example.com", stored.get(0).status.getBiorowerIdentifier());
		assertEquals("Ann Lee", stored.get(0).status.name);
		// The stored row id is written back into ann, showing the second sign-in matched the
		// existing row.
		assertEquals(ann.status.rowId, stored.get(0).status.rowId);

		long row = UserSessionDao.insertSession(db, ann, recorded);
		// A positive id means the insert succeeded; the same id comes back in the loaded session's
		// startTimeUnused field.
		assertTrue(row > 0);
		ArrayList<Session> unsent = UserSessionDao.loadUnsentSessions(db, ann);
		assertEquals(1, unsent.size());
		Session back = unsent.get(0);
		assertEquals(row, back.startTimeUnused);
		assertEquals(recorded.startTimeMillis, back.startTimeMillis);
		back.account = ann; // with sign-in on, readBinary leaves the account to the rows' owner
		// Equal serialisations show every recorded field was stored and read back.
		assertArrayEquals(recorded.toBytes(), back.toBytes());

		// Bob signs in on this phone; his device account is later removed.
		DeviceStatusChecker bob = user("biorower:bob@example.com");
		service.setCurrentUser(bob);
		UserSessionDao.insertSession(db, bob, recorded);
		// Ann and Bob now both have rows.
		assertEquals(2, users(db).size());
		service.setCurrentUser(ann);
		stored = users(db);
		assertEquals(1, stored.size());
		assertEquals("biorower:ann@example.com", stored.get(0).status.getBiorowerIdentifier());
		// Switching back to Ann removed Bob, who has no device account, together with his unsent
		// session, while Ann's session stays.
		assertEquals(0, UserSessionDao.loadUnsentSessions(db, bob).size());
		assertEquals(1, UserSessionDao.loadUnsentSessions(db, ann).size());
	}
}
