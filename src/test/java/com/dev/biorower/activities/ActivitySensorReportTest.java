/*
 * Runs the calibration sensor report through CalibSensorScreens, which supplies host, sensor, open
 * and started. The report is read on opening and read again after the sensor's battery changes. It
 * is then written to a file and handed to a mail chooser, and each time it must match the shown
 * text.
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

@RunWith(RobolectricTestRunner.class)
public class ActivitySensorReportTest extends CalibSensorScreens {

	/** Calibration sensor report: read from the sensor, refreshed, saved to a file, sent. */
	@Test
	public void calibrationSensorReportJob() throws Exception {
		ActivitySensorReportCalib report = open("SENSOR REPORT", ActivitySensorReportCalib.class);
		EditText text = report.findViewById(R.id.etSensorReport);
		String first = "BiorowerSC20123401 fw 2031 battery 85% gain 850 zero 8200 points 0";
		// The first report arrives asynchronously, so the field is polled until it matches
		// exactly.
		assertTrue(host.waitFor(() -> text.getText().toString().equals(first)));

		sensor.battery = 40;
		host.tap("REFRESH");
		String second = first.replace("85%", "40%");
		assertTrue(host.waitFor(() -> text.getText().toString().equals(second)));

		host.tap("TO FILE");
		// Report files start with the sensor name in lower case; exactly one must exist, holding
		// the refreshed report as ASCII.
		File[] files = new File(AppUtils.AppPaths.documentsPath(), "Calibration")
				.listFiles((d, name) -> name.startsWith("sensor_report_biorowersc20123401_"));
		assertEquals(1, files.length);
		assertEquals(second, new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.US_ASCII));
		host.tap("OK");

		host.tap("SEND");
		// The chooser wraps the mail intent, unpacked from EXTRA_INTENT; the body must end with
		// the report followed by two line breaks.
		Intent mail = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Sensor Report BiorowerSC20123401", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).endsWith(second + "\n\n"));
	}
}
