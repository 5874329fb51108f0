package standin;

import android.app.Activity;

import com.dev.biorower.activities.ActivityLauncher;
import com.dev.biorower.activities.ActivitySession;
import com.dev.biorower.app.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.EditText;

/**
 * Starts the program under Robolectric as a phone would: from ActivityLauncher, following the
 * activities it starts until one stays. Then it presses the texts given in -Dtaps (comma separated),
 * prints what the screen shows and writes its picture to -Dpicture (default target/screen.png).
 * -Dactivity names another first screen (a class in com.dev.biorower.activities).
 * A tap written "etEmail=ann@x.org" types the text into the shown field (dialog first) with that id
 * instead; "#lyMenu" presses the shown view with that id (icons without text; a list's first row);
 * "back" presses the phone's Back.
 * A ServerStandIn on a free port of 127.0.0.1, whose address is written to "app_settings" first,
 * answers the app's server, Strava and TrainingPeaks calls; -Dserver=true runs the app in its
 * server mode (AppUtils.isEnabledByDefault false). A tap "authorize" or "deny" answers the
 * Strava or TrainingPeaks page on the shown connect screen, as the user would.
 * -Dsensors=true puts the oar sensor pair and a heart-rate belt (BleSensors, rowing at 30 strokes
 * a minute) around the phone and saves them as the app's devices; the server's firmware check
 * answers their own version. A tap "wait 10" lets 10 s pass.
 * -Dcalibration=true adds the calibration sensor BiorowerSC30123401 (BleSensors) and turns the
 * settings mode on, which lists SETTINGS > CALIBRATION SENSOR.
 * -Dbluetooth=on starts with the phone's Bluetooth on (else the app asks to turn it on where it
 * needs it); classic sockets reach the stand-in sensors (BlePeripheral.Rfcomm).
 * -Dpick=path puts the file in the phone's shared storage and media store: the gallery and the
 * document picker answer with it, and the app's own file chooser lists it.
 * -Dgroup=SECONDS puts a group host (GroupHost) on the LAN that runs a race of that length once
 * the rower's session is open; it goes on during the taps "wait N".
 * What the app hands to another app (mail, share, browser) is printed as the phone's chooser
 * would show it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = BlePeripheral.Rfcomm.class)
public class Run {
	@Test
	public void run() throws Exception {
		SharedPreferences settings = RuntimeEnvironment.getApplication().getSharedPreferences("app_settings", Context.MODE_PRIVATE);
		// In local mode too: the sensors' firmware check, Strava and TrainingPeaks.
		ServerStandIn server = ServerStandIn.start(0);
		server.applyTo(settings);
		AppUtils.isEnabledByDefault = !Boolean.getBoolean("server");
		BleSensors air = null;
		if (Boolean.getBoolean("sensors")) {
			air = new BleSensors();
			OarUnit[] pair = air.addPair(201234);
			HeartRateBelt belt = air.addBelt("HR Belt 0001");
			settings.edit()
					.putString("curr_sensor_bt_name_0", pair[0].name).putString("curr_sensor_bt_address_0", pair[0].address)
					.putString("curr_sensor_bt_name_1", pair[1].name).putString("curr_sensor_bt_address_1", pair[1].address)
					.putString("curr_hr_belt_bt_address", belt.address).commit();
			air.setStrokeRate(30);
			air.start();
			server.putFirmware(60, pair[0].sensor().firmware, "current", new byte[0]);
		}
		if (Boolean.getBoolean("calibration")) { // the calibration sensor, and settings mode on
			if (air == null) air = new BleSensors();
			air.addSensor("BiorowerSC30123401");
			air.start();
			settings.edit().putBoolean("settings_mode", true).commit();
		}
		int raceSeconds = Integer.getInteger("group", 0);
		GroupHost lan = null;
		if (raceSeconds > 0) {
			lan = new GroupHost(GroupHost.freePort(), GroupHost.freePort());
			lan.applyTo(settings);
		}
		if ("on".equals(System.getProperty("bluetooth")))
			org.robolectric.Shadows.shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		Host host = new Host(RuntimeEnvironment.getApplication());
		if (!System.getProperty("pick", "").isEmpty()) host.pick(new java.io.File(System.getProperty("pick")));
		String first = System.getProperty("activity", "");
		Class<? extends Activity> cls = first.isEmpty() ? ActivityLauncher.class
				: Class.forName("com.dev.biorower.activities." + first).asSubclass(Activity.class);
		host.launch(cls, null);
		if (lan != null) lan.announce();
		for (String tap : System.getProperty("taps", "").split(",")) {
			View shown = tap.matches("\\s*#?\\w+(=.*)?") ? host.find("#" + tap.split("=")[0].trim().replace("#", "")) : null;
			if (tap.trim().matches("wait \\d+")) { // the phone goes on meanwhile: the app's screens come and go
				long end = System.nanoTime() + 1_000_000_000L * Integer.parseInt(tap.trim().substring(5));
				while (System.nanoTime() < end) {
					host.settle();
					if (lan != null) lan.raceStep(raceSeconds, host.top() instanceof ActivitySession);
				}
			} else if (shown instanceof EditText && tap.contains("=")) ((EditText) shown).setText(tap.substring(tap.indexOf('=') + 1));
			else if (shown != null && tap.trim().startsWith("#")) { shown.performClick(); host.settle(); }
			else if (tap.trim().equals("back")) host.back();
			else if (tap.trim().equals("authorize") || tap.trim().equals("deny")) { // the service's page on a connect screen
				server.answerAuthorizePage(host.top(), tap.trim().equals("authorize"));
				host.settle();
			}
			else if (!tap.trim().isEmpty()) host.tap(tap.trim());
			for (Intent handed : host.handedOut) System.out.println(chooser(host, handed));
			host.handedOut.clear();
			if (lan != null) lan.raceStep(raceSeconds, host.top() instanceof ActivitySession);
		}
		String picture = System.getProperty("picture", "target/screen.png");
		if (host.top() == null) System.out.println("(every screen has closed)");
		else {
			host.picture(picture);
			System.out.println(host.screenText() + "(picture: " + picture + ")");
		}
		if (air != null) air.stop();
		if (lan != null) lan.stop();
		for (ServerStandIn.User u : server.users()) System.out.println("server account: " + u.email);
		for (ThirdParty.Upload u : server.uploadsToStrava()) System.out.println("on Strava: " + u.fileName() + " (" + u.data().length + " bytes)");
		for (ThirdParty.Upload u : server.uploadsToTrainingPeaks()) System.out.println("on TrainingPeaks: " + u.fileName() + " (" + u.data().length + " bytes)");
		server.stop();
		AppUtils.isEnabledByDefault = true;
	}

	/** An intent handed to another app, as the phone's chooser shows it: action, recipients, subject, file. */
	private static String chooser(Host host, Intent intent) {
		StringBuilder out = new StringBuilder("(to another app");
		if (Intent.ACTION_CHOOSER.equals(intent.getAction())) {
			out.append(", chooser \"").append(intent.getCharSequenceExtra(Intent.EXTRA_TITLE)).append('"');
			intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
		}
		out.append(") ").append(intent.getAction());
		if (intent.getData() != null) out.append(' ').append(intent.getData());
		if (intent.hasExtra(Intent.EXTRA_EMAIL)) out.append(" to ").append(String.join(", ", intent.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		if (intent.hasExtra(Intent.EXTRA_SUBJECT)) out.append(", subject \"").append(intent.getStringExtra(Intent.EXTRA_SUBJECT)).append('"');
		Uri file = intent.getParcelableExtra(Intent.EXTRA_STREAM);
		if (file != null) {
			try (Cursor c = host.app.getContentResolver().query(file, null, null, null, null)) {
				c.moveToFirst();
				out.append(", file ").append(c.getString(c.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
						.append(" (").append(c.getLong(c.getColumnIndexOrThrow(OpenableColumns.SIZE))).append(" bytes)");
			}
		}
		return out.toString();
	}
}
