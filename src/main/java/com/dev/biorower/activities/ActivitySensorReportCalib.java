/*
 * Reuses the sensor report screen, but reads its report from the calibration report source.
 */
package com.dev.biorower.activities;

import com.dev.biorower.app.calibration.ReportExporter;

public class ActivitySensorReportCalib extends ActivitySensorReport
{
	// Methods
	// -------
	
	@Override
	public ReportExporter getSession()
	{
		// Read once in onCreate; refresh, export and send all use this source.
		return app.service.deviceListener.calibReport;
	}
}
