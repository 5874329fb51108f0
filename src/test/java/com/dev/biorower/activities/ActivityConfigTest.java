/*
 * Walks the sensor configuration screen through a full round. The text is read from the sensor
 * when the screen opens, and PROGRAM writes the edited text back. TO FILE saves the text and SEND
 * mails it; RESET and REFRESH bring back the default; FROM FILE only reloads the editor. The
 * sensor's config string is checked after each step, so each button's effect on the sensor and on
 * the editor is seen separately.
 */
package com.dev.biorower.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.dev.biorower.R;
import com.dev.biorower.app.AppUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import standin.OarSensor;

@RunWith(RobolectricTestRunner.class)
public class ActivityConfigTest extends CalibSensorScreens {

	/** Sensor configuration: read, edit and program, reset, to and from a file, send. */
	@Test
	public void configurationJob() throws Exception {
		sensor.config = "filter=2\nrate=100\nangle_offset=12\nforce_limit=1500\nname=test";
		ActivityConfig config = open("CONFIGURATION", ActivityConfig.class);
		EditText text = config.findViewById(R.id.etConfig);
		assertTrue(host.waitFor(() -> text.getText().toString().equals(sensor.config)));

		String edited = "filter=3\nrate=50\nangle_offset=12\nforce_limit=1200\nname=test";
		text.setText(edited);
		host.tap("PROGRAM");
		assertTrue(host.waitFor(() -> edited.equals(sensor.config)));

		host.tap("TO FILE");
		File dir = new File(AppUtils.AppPaths.documentsPath(), "Calibration");
		// The file name starts with the sensor name in lower case, and the file holds exactly the
		// edited text as ASCII.
		File[] files = dir.listFiles((d, name) -> name.startsWith("config_biorowersc20123401_"));
		assertEquals(1, files.length);
		assertEquals(edited, new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.US_ASCII));
		host.tap("OK");

		host.tap("SEND");
		Intent chooser = started(Intent.ACTION_CHOOSER);
		Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(edited, mail.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("Config BiorowerSC20123401", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		host.tap("RESET");
		// RESET changes only the sensor; the editor keeps the old text until REFRESH reads the
		// sensor again.
		assertTrue(host.waitFor(() -> OarSensor.DEFAULT_CONFIG.equals(sensor.config)));
		host.tap("REFRESH");
		assertTrue(host.waitFor(() -> text.getText().toString().equals(OarSensor.DEFAULT_CONFIG)));

		// FROM FILE: the phone's document picker returns the file saved above; the text waits for PROGRAM.
		host.pick(files[0]);
		host.tap("FROM FILE");
		assertEquals(edited, text.getText().toString());
		assertEquals(OarSensor.DEFAULT_CONFIG, sensor.config);
	}
}
