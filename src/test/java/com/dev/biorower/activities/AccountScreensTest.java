/*
 * Runs the account screens end to end in Robolectric through Host, against a server started fresh
 * for each test. The server is written into the app's settings before the Host is created. Each
 * test drives taps and typing, then checks the request paths the server received, in order and
 * with the /api/v1/ prefix removed. It also checks the current user, the stored settings and the
 * saved credentials. The sign-in helpers either go through the e-mail form or write the stored
 * state an earlier sign-in leaves, so the startup tests begin already signed in.
 */
package com.dev.biorower.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.R;
import com.dev.biorower.account.AccountHelper;
import com.dev.biorower.app.AppUtils;
import com.dev.biorower.app.ServiceApp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import standin.Host;
import standin.ServerStandIn;

/** The account and profile jobs in the app's server mode, against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
	private static final String ANN = "ann@row.example";
	private ServerStandIn server;
	private String token;
	private Host host;

	@Before
	public void start() throws Exception {
		server = ServerStandIn.start(0);
		token = server.addUser(ANN, "secret12", "Ann", "Oar");
		// Written into app_settings before the Host is created, so the settings are in place when
		// the app starts.
		server.applyTo(RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE));
		// Set before the app starts and restored in stop, so later tests see the default again.
		AppUtils.isEnabledByDefault = false;
		host = new Host(RuntimeEnvironment.getApplication());
	}

	@After
	public void stop() {
		AppUtils.isEnabledByDefault = true;
		server.stop();
	}

	private ServiceApp service() {
		return ((BiorowerApp) host.app).service;
	}

	/** Waits until the text is shown; false if it never is. */
	private boolean shows(int res, Object... args) {
		return host.waitFor(() -> host.find(host.app.getString(res, args)) != null);
	}

	/**
	 * Paths are kept in arrival order, so the tests check both which calls were made and their
	 * sequence.
	 */
	private List<String> calls() {
		List<String> out = new ArrayList<>();
		for (var r : server.requests()) out.add(r.path().replace("/api/v1/", ""));
		return out;
	}

	private void signIn(String email, String password) {
		// Always starts from the sign-in menu and returns as soon as SIGN IN is tapped; callers
		// wait for the outcome themselves.
		host.launch(ActivitySignInMenu.class, null);
		host.tap("SIGN IN WITH E-MAIL");
		assertEquals("", ((TextView) host.top().findViewById(R.id.etEmail)).getText().toString()); // nothing pre-filled
		WorkoutScreens.type(host, R.id.etEmail, email);
		WorkoutScreens.type(host, R.id.etPassword, password);
		host.tap("SIGN IN");
	}

	/** What an earlier e-mail sign-in leaves stored: the account setting and the token. */
	private void storeSignedInAccount(String storedToken) {
		host.app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).edit()
				.putString("curr_user_account", "biorower:" + ANN).commit();
		// The token is a parameter, so a test can store either the server's real token or one the
		// server will refuse.
		AccountHelper.saveCredentials(host.app, ANN, "secret12", storedToken);
	}

	@Test
	public void emailSignInMakesTheUserCurrentAndSavesIt() throws Exception {
		// A Strava token and a three-byte picture are set on the account first, so both follow-up
		// calls of the sign-in have something to return.
		server.user(ANN).tokenStrava = "strava-1";
		server.user(ANN).picture = new byte[] {1, 2, 3};
		server.user(ANN).pictureExt = "png";
		signIn(ANN, "secret12");
		assertTrue(host.waitFor(() -> host.top() == null)); // sign-in and the menu both closed
		// An e-mail sign-in makes three calls in this order: the credentials check, the
		// third-party tokens and the picture.
		assertEquals(List.of("users", "tokens_3rdp_get", "user_pic_get"), calls());
		assertEquals("biorower:" + ANN, service().currentUser.status.getIdentifier());
		assertEquals("strava-1", service().currentUser.status.stravaToken);
		assertEquals("biorower:" + ANN, service().settings.getString2("curr_user_account", ""));
		assertEquals(token, AccountHelper.getAuthToken(host.app, ANN));
		// The picture is stored in the app's Downloads folder under the extension given by
		// pictureExt. Its length matches the three bytes held on the server.
		File pic = new File(host.app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "user_pic.png");
		assertEquals(3, pic.length());
	}

	@Test
	public void signInRefusalsShowTheirTextsAndLeaveNoUser() {
		signIn(ANN, "wrong-pass");
		assertTrue(shows(R.string.IncorrectEmailOrPassword)); // 403
		host.tap("OK");
		server.setActive(ANN, false);
		WorkoutScreens.type(host, R.id.etPassword, "secret12");
		host.tap("SIGN IN");
		assertTrue(shows(R.string.AccountNotActive)); // 409
		host.tap("OK");
		// With no active network, the third attempt stops before sending anything, which is why
		// only two users calls appear below.
		shadowOf((ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		host.tap("SIGN IN");
		assertTrue(shows(R.string.NoNetMsg));
		assertEquals(List.of("users", "users"), calls());
		assertNull(service().currentUser);
		assertTrue(host.top() instanceof ActivitySignIn);
	}

	@Test
	public void createAccountSignsInWithTheNewCredentials() {
		host.launch(ActivitySignInMenu.class, null);
		host.tap("SIGN UP");
		WorkoutScreens.type(host, R.id.etFirstname, "Bo");
		WorkoutScreens.type(host, R.id.etLastname, "Scull");
		WorkoutScreens.type(host, R.id.etEmail, "bo@row.example");
		WorkoutScreens.type(host, R.id.etPassword, "oars4ever");
		WorkoutScreens.type(host, R.id.etRePassword, "oars4ever");
		host.tap("CREATE ACCOUNT");
		// The new account is not signed in straight away. The app asks for activation and stays on
		// the sign-in screen with the new credentials filled in, which the bare SIGN IN tap below
		// relies on.
		assertTrue(shows(R.string.ActivateAccount, "bo@row.example"));
		assertTrue(host.top() instanceof ActivitySignIn);
		host.tap("OK");
		host.tap("SIGN IN");
		assertTrue(host.waitFor(() -> host.top() == null));
		assertEquals("Bo", server.user("bo@row.example").firstname);
		// adduser comes first, followed by the same three calls as an ordinary sign-in.
		assertEquals(List.of("adduser", "users", "tokens_3rdp_get", "user_pic_get"), calls());
		assertEquals("biorower:bo@row.example", service().currentUser.status.getIdentifier());
	}

	@Test
	public void createAccountChecksTheFormAndRefusesAnExistingEmail() {
		host.launch(ActivitySignInMenu.class, null);
		host.tap("SIGN UP");
		WorkoutScreens.type(host, R.id.etLastname, "Oar");
		WorkoutScreens.type(host, R.id.etEmail, ANN);
		WorkoutScreens.type(host, R.id.etPassword, "secret12");
		WorkoutScreens.type(host, R.id.etRePassword, "secret13");
		host.tap("CREATE ACCOUNT");
		assertTrue(shows(R.string.PlsEnterYourFirstname));
		host.tap("OK");
		WorkoutScreens.type(host, R.id.etFirstname, "Ann");
		host.tap("CREATE ACCOUNT");
		assertTrue(shows(R.string.InvalidRePassword));
		host.tap("OK");
		// Both form errors are caught in the app: no request has been sent yet.
		assertEquals(List.of(), calls());
		WorkoutScreens.type(host, R.id.etRePassword, "secret12");
		host.tap("CREATE ACCOUNT");
		assertTrue(shows(R.string.AccountExistsParam, ANN)); // 409
		assertEquals(List.of("adduser"), calls());
		assertNull(service().currentUser);
	}

	@Test
	public void passwordResetForUnknownAndKnownEmail() {
		host.launch(ActivitySignInMenu.class, null);
		host.tap("SIGN IN WITH E-MAIL");
		host.tap("Forgotten password?");
		WorkoutScreens.type(host, R.id.etEmail, "nobody@row.example");
		host.tap("RESET");
		assertTrue(shows(R.string.UnableToResetPassword, "nobody@row.example")); // 403
		host.tap("OK");
		WorkoutScreens.type(host, R.id.etEmail, ANN);
		host.tap("RESET");
		assertTrue(shows(R.string.YourPasswordHasBeenReset));
		host.tap("OK");
		assertTrue(host.waitFor(() -> host.top() instanceof ActivitySignIn)); // back on sign-in with the address filled in
		assertEquals(ANN, ((TextView) host.top().findViewById(R.id.etEmail)).getText().toString());
		// Only the known address reaches the server's reset list; the unknown one was refused.
		assertEquals(List.of(ANN), server.passwordResets());
	}

	@Test
	public void startupReauthenticatesTheStoredAccount() {
		storeSignedInAccount(token);
		host.launch(ActivityLauncher.class, null);
		assertTrue(host.waitFor(() -> host.top() instanceof ActivityUserGuide));
		// A stored account signs in through auths with its saved token instead of the users call,
		// then fetches the same tokens and picture.
		assertEquals(List.of("auths", "tokens_3rdp_get", "user_pic_get"), calls());
		assertEquals("biorower:" + ANN, service().currentUser.status.getIdentifier());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // the screen decodes the picture
	public void profilePictureIsPickedFromTheGallerySavedShownAndRemoved() throws Exception {
		storeSignedInAccount(token);
		File picture = new File(host.app.getCacheDir(), "rower.png");
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", picture);
		// A 7 by 5 pixel PNG is handed to the gallery picker. The width of 7 is checked below to
		// show that the picture was decoded.
		host.pick(picture);
		SavedSessions.mainMenu(host);
		host.tap("SETTINGS");
		host.tap("ACCOUNT");
		host.tap("PROFILE PICTURE");
		host.tap("SELECT A PICTURE");
		host.tap("SAVE");
		assertTrue(host.waitFor(() -> !(host.top() instanceof ActivityUserPicEdit)));
		// The server holds exactly the bytes of the picked file.
		assertArrayEquals(Files.readAllBytes(picture.toPath()), server.user(ANN).picture);
		host.tap("PROFILE PICTURE"); // the account's picture, fetched back from the server
		assertEquals(7, ((ImageView) host.top().findViewById(R.id.ivUserPic)).getDrawable().getIntrinsicWidth());

		host.tap("REMOVE");
		host.tap("SAVE");
		assertTrue(host.waitFor(() -> !(host.top() instanceof ActivityUserPicEdit)));
		// Removing the picture clears it both on the server and in the avatar the app keeps for
		// the user.
		assertNull(server.user(ANN).picture);
		assertNull(service().currentUser.status.avatarUri);
	}

	@Test
	public void startupWithARefusedTokenLeavesNoUser() {
		storeSignedInAccount("stale-token");
		host.launch(ActivityLauncher.class, null);
		assertTrue(host.waitFor(() -> host.top() instanceof ActivityUserGuide));
		// A refused token ends the startup after auths: neither tokens nor picture are fetched.
		assertEquals(List.of("auths"), calls());
		assertNull(service().currentUser);
	}

	@Test
	public void userDetailsAreLoadedEditedAndSaved() {
		storeSignedInAccount(token);
		host.launch(ActivityLauncher.class, null);
		assertTrue(host.waitFor(() -> host.top() instanceof ActivityUserGuide));
		host.launch(ActivityUserDetails.class, null);
		assertTrue(host.waitFor(() -> host.find("Oar") != null)); // the stored last name
		host.tap("EDIT");
		// An empty first name must fail the form check before SAVE sends anything.
		WorkoutScreens.type(host, R.id.etFirstname, "");
		host.tap("SAVE");
		assertTrue(shows(R.string.PlsEnterYourFirstname));
		host.tap("OK");
		WorkoutScreens.type(host, R.id.etFirstname, "Anna");
		WorkoutScreens.type(host, R.id.etCity, "Bled");
		host.tap("-"); // the country, not set yet
		SavedSessions.menu(host, "Slovenia");
		host.tap("Rather not say");
		SavedSessions.menu(host, "Female");
		host.top().findViewById(R.id.etDateOfBirth).performClick();
		DatePickerDialog date = (DatePickerDialog) host.dialog();
		// DatePicker months count from zero, so month 4 is May and the saved date reads
		// 1990-05-17.
		date.updateDate(1990, 4, 17);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		host.settle();
		host.tap("SAVE");
		assertTrue(host.waitFor(() -> host.find("EDIT") != null));
		// The first three requests are the startup sign-in (auths, tokens_3rdp_get, user_pic_get).
		// The details screen then loads the countries and the details, and SAVE sends a single set
		// call.
		assertEquals(List.of("dic_get_countries", "user_details_get", "user_details_set"), calls().subList(3, 6));
		ServerStandIn.User ann = server.user(ANN);
		assertEquals("Anna Bled 705 1 1990-05-17", ann.firstname + " " + ann.city + " " + ann.country + " " + ann.gender + " " + ann.dateOfBirth);
		assertEquals("Anna", service().currentUser.status.password);
	}
}
