/*
 * Robolectric tests drive the app through Host, which launches an activity, taps views by their
 * text and reports the top activity, the open dialog and found views. They follow the privacy
 * agreement from first launch to its stored version, and check two other start paths: a stored
 * account, and a service that cannot be bound.
 */
package com.dev.biorower.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.app.AppUtils;
import com.dev.biorower.app.ServiceApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Host;

/** Launch to the main menu: the privacy agreement is asked once, stored, and not asked again. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {
	@Test
	public void launchReachesMainMenuAndAgreementIsAskedOnce() {
		Host host = new Host(RuntimeEnvironment.getApplication());
		assertTrue(host.launch(ActivityLauncher.class, null) instanceof ActivityUserGuide);
		assertTrue(host.tap("START") instanceof ActivityMain);
		// On first reaching the main menu, the agreement dialog is open, yet the menu entries
		// behind it already exist.
		assertNotNull(host.dialog());
		assertNotNull(host.find("ROW"));
		assertNotNull(host.find("SETTINGS"));
		assertNull(host.find("TEST"));

		host.tap("I have read and agree to the privacy policy");
		host.tap("I AGREE");
		assertNull(host.dialog());
		BiorowerApp app = (BiorowerApp) host.app;
		// Agreeing stores version 1. The read passes 0 as its default, which is also what an
		// unanswered agreement gives.
		assertEquals(1, app.service.settings.getInt2("privacy_policy_version_agreed", 0));

		host.tap("HOW TO");
		assertTrue(host.top() instanceof ActivityUserGuide);
		// With the version stored, a second pass to the main menu opens no dialog.
		assertTrue(host.tap("START") instanceof ActivityMain);
		assertNull(host.dialog());
	}

	@Test
	public void decliningTheAgreementClosesTheApp() {
		Host host = new Host(RuntimeEnvironment.getApplication());
		host.launch(ActivityLauncher.class, null);
		host.tap("START");
		host.tap("DECLINE");
		// Declining leaves no activity on top, and the stored version stays at 0.
		assertNull(host.top());
		assertEquals(0, ((BiorowerApp) host.app).service.settings.getInt2("privacy_policy_version_agreed", 0));
	}

	/** A stored account of the third-party sign-in (type 2) still reaches the guide when online. */
	@Test
	public void storedThirdPartyAccountStillReachesTheGuide() {
		// This flag is static, so the finally block restores it even if the assertion fails,
		// keeping later tests in the same JVM unaffected.
		AppUtils.isEnabledByDefault = false;
		try {
			Host host = new Host(RuntimeEnvironment.getApplication());
			// The account is committed straight to app_settings before launch, so the launcher
			// finds it on start.
			host.app.getSharedPreferences("app_settings", 0).edit().putString("curr_user_account", "facebook:ann@row.example").commit();
			assertTrue(host.launch(ActivityLauncher.class, null) instanceof ActivityUserGuide);
		} finally {
			AppUtils.isEnabledByDefault = true;
		}
	}

	/** The main menu comes up while the app's service is not bound yet, as when the system restores it. */
	@Test
	public void mainMenuShowsBeforeTheServiceIsBound() {
		Host host = new Host(RuntimeEnvironment.getApplication());
		// Binding to ServiceApp now fails, so the service field stays null while the menu still
		// has to build its entries.
		shadowOf(host.app).declareComponentUnbindable(new ComponentName(host.app, ServiceApp.class));
		assertTrue(host.launch(ActivityMain.class, null) instanceof ActivityMain);
		assertNull(((BiorowerApp) host.app).service);
		assertNotNull(host.find("ROW"));
	}
}
