/*
 * Links and unlinks Strava and TrainingPeaks from the account page in two modes. In local mode
 * tokens land in the app's settings. When signed in to ServerStandIn, the server's user record
 * keeps them and the app's settings stay empty. accountPage starts the server, optionally creates
 * a user and stores its credentials, then opens SETTINGS and ACCOUNT. connect taps a control,
 * answers the authorize page when one loads, and waits to return to the account detail screen.
 * stop restores the static flag and stops the server.
 */
package com.dev.biorower.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.account.AccountHelper;
import com.dev.biorower.activities.master_detail.ActivityMDDetail;
import com.dev.biorower.app.AppUtils;
import com.dev.biorower.app.PreferencesStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Host;
import standin.ServerStandIn;

/** Linking and unlinking Strava and TrainingPeaks from SETTINGS > ACCOUNT (the stand-in plays both). */
@RunWith(RobolectricTestRunner.class)
public class ActivityStravaConnectTest {
	/**
	 * The address both creates the server user and later looks it up.
	 */
	static final String ANN = "ann@row.example";
	ServerStandIn server;
	Host host;
	BiorowerApp app;

	/** The ACCOUNT settings page, in local mode or signed in to the server stand-in. */
	private void accountPage(boolean serverMode) throws Exception {
		server = ServerStandIn.start(0);
		server.applyTo(RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", 0));
		host = new Host(RuntimeEnvironment.getApplication());
		if (serverMode) {
			// isEnabledByDefault is static, so stop must set it back to true or later tests
			// inherit false.
			AppUtils.isEnabledByDefault = false;
			String token = server.addUser(ANN, "secret12", "Ann", "Oar");
			// The current account is biorower: followed by the address; together with
			// saveCredentials this signs in without going through the sign-in screens.
			host.app.getSharedPreferences("app_settings", 0).edit().putString("curr_user_account", "biorower:" + ANN).commit();
			AccountHelper.saveCredentials(host.app, ANN, "secret12", token);
		}
		app = SavedSessions.mainMenu(host);
		host.tap("SETTINGS");
		host.tap("ACCOUNT");
	}

	@After
	public void stop() {
		AppUtils.isEnabledByDefault = true;
		// server stays null if accountPage was never reached, hence the check.
		if (server != null) server.stop();
	}

	/**
	 * Taps what opens a connect screen; the user allows or denies on its page (allow null when
	 * unlinking, which loads no page). The screen then closes.
	 */
	private void connect(String tap, Boolean allow) {
		Activity connect = host.tap(tap);
		// Boolean rather than boolean so that null can mean there is no page to answer.
		if (allow != null) {
			assertTrue(connect instanceof ActivityStravaConnect || connect instanceof ActivityTPConnect);
			server.answerAuthorizePage(connect, allow);
		}
		// Whether allowed or denied, the flow must end back on ActivityMDDetail.
		assertTrue(host.waitFor(() -> host.top() instanceof ActivityMDDetail));
	}

	@Test
	public void linkAndUnlinkBothInLocalMode() throws Exception {
		accountPage(false);
		PreferencesStore settings = app.service.settings;
		connect("#buConnectStrava", true);
		// TrainingPeaks is tapped by its text; the same control unlinks it once linked, as the
		// later call with null shows.
		connect("TrainingPeaks", true);
		assertNotNull(host.find("DISCONNECT STRAVA"));
		assertNotNull(host.find("Connected"));
		assertFalse(settings.getString2("strava_token", "").isEmpty());
		assertFalse(settings.getString2("tp_token", "").isEmpty());
		assertFalse(settings.getString2("tp_token_refresh", "").isEmpty());

		connect("DISCONNECT STRAVA", null);
		connect("TrainingPeaks", null);
		// The default x tells a missing key from an empty one: each token must be present and set
		// to empty.
		assertEquals("", settings.getString2("strava_token", "x"));
		assertEquals("", settings.getString2("tp_token", "x"));
		assertEquals("", settings.getString2("tp_token_refresh", "x"));
		assertNotNull(host.find("Not connected"));
		assertTrue(host.find("#buConnectStrava") != null && host.find("DISCONNECT STRAVA") == null);
		// Unlinking Strava must also call the server's deauthorize path.
		assertTrue(server.requests().stream().anyMatch(r -> r.path().equals("/strava/oauth/deauthorize")));
	}

	@Test
	public void theServerKeepsTheTokensAndADenialClosesTheScreen() throws Exception {
		accountPage(true);
		ServerStandIn.User ann = server.user(ANN);
		// Denying both first must leave both unlinked.
		connect("#buConnectStrava", false);
		connect("TrainingPeaks", false);
		assertNotNull(host.find("Not connected"));

		connect("#buConnectStrava", true);
		connect("TrainingPeaks", true);
		assertFalse(ann.tokenStrava.isEmpty());
		assertFalse(ann.tokenTP.isEmpty() || ann.tokenTPRefresh.isEmpty());
		assertNotNull(host.find("DISCONNECT STRAVA"));
		// In server mode the Strava token must stay out of the app's settings.
		assertEquals("", app.service.settings.getString2("strava_token", ""));

		connect("DISCONNECT STRAVA", null);
		connect("TrainingPeaks", null);
		// The joined string is empty only if all three tokens were cleared on the server.
		assertEquals("", ann.tokenStrava + ann.tokenTP + ann.tokenTPRefresh);
		assertNotNull(host.find("Not connected"));
	}
}
