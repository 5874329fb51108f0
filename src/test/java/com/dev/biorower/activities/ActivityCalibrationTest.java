/*
 * Drives the three pages of the calibration screen against the oar sensor set up by
 * CalibSensorScreens. The test reads the battery history, presses F1 and builds three force
 * points. It sends the fitted polynomial to the sensor, changes what the sensor holds and loads it
 * back, then exports the calibration file. The numbers are followed through every step, so a
 * change on one page shows up in the exported file.
 */
package com.dev.biorower.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.dev.biorower.R;
import com.dev.biorower.app.AppUtils;
import com.dev.biorower.app.CalibrationManager;
import com.dev.biorower.views.EditTextWCaption;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp") // a tablet, where the point list shows its rows
public class ActivityCalibrationTest extends CalibSensorScreens {

	/**
	 * Calibration: battery history, F1 (the sensor's coefficients), force points with the fitted
	 * polynomial sent to the sensor and loaded back, the calibration file.
	 */
	@Test
	public void calibrationJob() throws Exception {
		ActivityCalibration cal = open("CALIBRATION", ActivityCalibration.class);
		CalibrationManager manager = dc().calibrationManager;
		// Battery page: four levels 15 min apart, the last one now.
		assertTrue(host.waitFor(() -> host.find("85%") != null));
		// Four readings 15 minutes apart span three gaps, 0:45 in all.
		assertNotNull(host.find("0:45"));

		View config = cal.pagerAdapter.getFragment(1).getView();
		press(config, R.id.buF1);
		assertTrue(host.waitFor(() -> "0.50".equals(text(config, R.id.tvValue3))));
		assertEquals("1.00", text(config, R.id.tvValue1));

		// Force page: row 98.1 N takes the resting signal (100), the next rows are typed in.
		View force = cal.pagerAdapter.getFragment(2).getView();
		press(force, R.id.buSetCurrent);
		assertEquals(100, manager.calibrationPoints.get(0).intValue);
		((EditTextWCaption) force.findViewById(R.id.etSignal)).setText("300");
		host.settle();
		host.tap("294.3");
		((EditTextWCaption) force.findViewById(R.id.etSignal)).setText("500");
		// The signals 100, 300 and 500 fit force = 49.05 + 0.4905 × signal: 100 gives 98.1 and 500
		// gives 294.3, so the squared term is 0. The manager lists the constant term first.
		assertFit(new double[]{49.05, 0.4905, 0}, manager.coefficients);

		press(force, R.id.buSendToSensor);
		assertTrue(host.waitFor(() -> sensor.points.size() == 11));
		// The sensor receives the same coefficients in reverse order, and each point as force
		// times 1000 alongside its signal: 294.3 N becomes 294300.
		assertArrayEquals(new float[]{0f, 0.4905f, 49.05f}, sensor.coeffs, 1e-3f);
		assertArrayEquals(new int[]{294300, 500}, sensor.points.get(2));
		assertEquals(1000, sensor.calibrationMs); // inboard 1 m

		// LOAD FROM SENSOR takes the sensor's measured points, polynomial and inboard (1.2 m) over.
		synchronized (sensor) {
			sensor.points.subList(3, 11).clear();
			sensor.coeffs[1] *= 1.2f;
			sensor.coeffs[2] *= 1.2f;
			sensor.calibrationMs = 1200;
		}
		press(force, R.id.buLoadFromSensor);
		assertTrue(host.waitFor(() -> manager.calibrationPoints.size() == 3));
		assertFit(new double[]{58.86, 0.5886, 0}, manager.coefficients);
		assertEquals(500, manager.calibrationPoints.get(2).intValue);
		assertEquals("1.200000", text(force, R.id.etInboard));

		press(force, R.id.buExportToFile);
		File[] files = new File(AppUtils.AppPaths.documentsPath(), "Calibration")
				.listFiles((d, name) -> name.startsWith("Calibration_BiorowerSC20123401_"));
		assertEquals(1, files.length);
		String file = new String(Files.readAllBytes(files[0].toPath()), StandardCharsets.UTF_8);
		assertTrue(file, file.contains("Inboard = 1.20") && file.contains("\n294.3\t\t500")
				&& file.contains("A = 58.86000") && file.contains("B = 0.58860"));
	}

	private void press(View page, int id) {
		// Settling after the click lets the work the button starts finish before the next check.
		page.findViewById(id).performClick();
		host.settle();
	}

	private static String text(View page, int id) {
		return ((TextView) page.findViewById(id)).getText().toString();
	}

	private static void assertFit(double[] expected, ArrayList<Double> coefficients) {
		double[] actual = coefficients.stream().mapToDouble(Double::doubleValue).toArray();
		// The actual list is the failure message, so a wrong fit shows all of its coefficients.
		assertArrayEquals(Arrays.toString(actual), expected, actual, 1e-3);
	}
}
