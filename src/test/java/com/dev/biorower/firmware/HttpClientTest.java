/*
 * Starts ServerStandIn on a free port under the path bio and copies its settings into the
 * app_settings preferences. The app is started only after that, so its HttpClient is built from
 * them. Requests go out for real and are checked through the last request the server recorded.
 */
package com.dev.biorower.firmware;

import static org.junit.Assert.assertEquals;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.api.request.AuthRequest;
import com.dev.biorower.api.request.FirmwareVersionRequest;
import com.dev.biorower.api.request.SignInRequest;
import com.dev.biorower.app.AppUtils;
import com.dev.biorower.app.workout.WorkoutCalculatorTest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Http;
import standin.ServerStandIn;

/**
 * Requests as HttpClient builds them from the server settings (here a server under the path
 * "bio"): the endpoint a request names in its path or in its query lands under
 * /bio/api/v1/, with the request's method, X-Api-Key and body.
 */
@RunWith(RobolectricTestRunner.class)
public class HttpClientTest {
	/**
	 * Created in the test and stopped in stop(), which also runs after a failed assertion.
	 */
	ServerStandIn server;

	@After
	public void stop() {
		server.stop();
		new WorkoutCalculatorTest().restoreStatics();
	}

	static void await(PendingRequest pending) throws InterruptedException {
		// Polls every 20 ms for up to about 10 s while the state is below STATE_SENT. Any other
		// final state fails the assertion.
		for (int i = 0; i < 500 && pending.request.getState() < HttpRequest.STATE_SENT; i++) Thread.sleep(20);
		assertEquals(HttpRequest.STATE_SENT, pending.request.getState());
	}

	static Http.Request sent(ServerStandIn server, String method, String path) {
		// Only the most recent request is inspected, so each send must be awaited before the next.
		Http.Request sent = server.lastRequest();
		assertEquals(method, sent.method());
		assertEquals(path, sent.path());
		assertEquals("YOUR_API_KEY", sent.header("X-Api-Key"));
		return sent;
	}

	@Test
	public void endpointsInQueryOrPathLandUnderTheServerPath() throws Exception {
		server = ServerStandIn.start(0, "bio");
		String token = server.addUser("ann@example.com", "secret1", "Ann", "Lee");
		// The firmware request is expected to report version 2040 for device type 62.
		server.putFirmware(62, 2040, "2.0.40", new byte[]{1});
		server.applyTo(RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", 0));
		// Started after applyTo, so the settings are already in place.
		BiorowerApp app = WorkoutCalculatorTest.start(0);
		HttpClient client = app.service.serverConnection;

		// Endpoint in query (as BeltConnectionManager asks for a type-4 sensor's firmware).
		PendingRequest firmware = client.send(new FirmwareVersionRequest(app, 50, 4), AppUtils.ServerConfig.timeoutMs);
		await(firmware);
		assertEquals(62, new JSONObject(sent(server, "POST", "/bio/api/v1/firmware_get_version").text()).getInt("deviceTypeID"));
		// The body carries device type 62, and the version parsed from the answer is 2040.
		assertEquals(2040, ((FirmwareVersionRequest) firmware.request).version);

		// Endpoint in path, kept relative to the server path (as ActivitySignIn signs in).
		PendingRequest signIn = client.send(new SignInRequest(app, "ann@example.com", "secret1"));
		await(signIn);
		JSONObject body = new JSONObject(sent(server, "POST", "/bio/api/v1/users").text());
		assertEquals("ann@example.com", body.getString("emailAddress"));
		assertEquals("secret1", body.getString("password"));
		assertEquals(token, ((SignInRequest) signIn.request).getAuthToken());
		// A successful sign-in yields the server's token with priority 1, while the refused one
		// below ends with priority 10.
		assertEquals(1, signIn.request.priority);

		PendingRequest refused = client.send(new SignInRequest(app, "ann@example.com", "wrong"));
		await(refused);
		assertEquals(10, refused.request.priority);

		PendingRequest auth = client.send(new AuthRequest(app, token));
		await(auth);
		assertEquals(token, new JSONObject(sent(server, "POST", "/bio/api/v1/auths").text()).getString("authenticationToken"));
		// Authenticating with the token resolves Ann's account.
		assertEquals("ann@example.com", ((AuthRequest) auth.request).getAccount());
	}
}
