/*
 * Checks the two pages ActivityWebView shows. The privacy policy is loaded as data from a bundled
 * asset, and the terms are loaded from ServerStandIn's base address. The policy is opened twice,
 * first from the agreement on first start and then from sign-up; the terms are opened once. web
 * finishes each page itself through the web view client, then settles and returns the view.
 */
package com.dev.biorower.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.dev.biorower.R;
import com.dev.biorower.app.AppUtils;
import com.dev.biorower.util.ParseUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Host;
import standin.ServerStandIn;

/** The privacy policy (a bundled page) and the terms (the server's root page) from the links that open them. */
@RunWith(RobolectricTestRunner.class)
public class ActivityWebViewTest {
	ServerStandIn server;
	Host host;

	@After
	public void stop() {
		AppUtils.isEnabledByDefault = true;
		server.stop();
	}

	/** The page view of the shown web screen, once its page has loaded (the progress gone). */
	private WebView web() {
		assertTrue(host.top() instanceof ActivityWebView);
		WebView web = (WebView) ((ViewGroup) host.top().findViewById(R.id.lyWebView)).getChildAt(0);
		// The shadow web view loads nothing, so onPageFinished is called by hand with the last
		// loaded URL to clear the progress indicator.
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		host.settle();
		assertTrue(web.isShown() && host.dialog() == null);
		return web;
	}

	@Test
	public void privacyAndTermsLinksOpenTheirPages() throws Exception {
		server = ServerStandIn.start(0);
		server.applyTo(RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", 0));
		// The flag is static; stop sets it back to true so later tests see the default.
		AppUtils.isEnabledByDefault = false;
		host = new Host(RuntimeEnvironment.getApplication());
		host.launch(ActivityLauncher.class, null);
		host.tap("START");
		host.tap("privacy policy"); // the agreement's link
		String policy = ParseUtils.readAssetText(host.app, "privacy_policy.html");
		// The heading check keeps an empty or wrong asset from passing the equality below.
		assertTrue(policy.contains("<h1>Privacy policy</h1>"));
		assertEquals(policy, shadowOf(web()).getLastLoadData().data);
		host.back();
		// Back must return to the main screen where the agreement is still shown.
		assertTrue(host.top() instanceof ActivityMain);
		host.tap("I have read and agree to the privacy policy");
		host.tap("I AGREE");

		host.tap("SETTINGS");
		host.tap("ACCOUNT");
		host.tap("SIGN IN");
		host.tap("SIGN UP");
		host.tap("terms and conditions");
		// The terms come from the server's root, so the loaded URL must equal baseUrl exactly.
		assertEquals(server.baseUrl(), shadowOf(web()).getLastLoadedUrl());
		host.back();
		host.tap("privacy policy");
		assertEquals(policy, shadowOf(web()).getLastLoadData().data);
	}
}
