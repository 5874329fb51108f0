package com.dev.biorower.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.dev.biorower.R;
import com.dev.biorower.activities.base.ActivityState;
import com.dev.biorower.activities.base.BatteryWarningActivity;
import com.dev.biorower.activities.base.DfuProgressActivity;
import com.dev.biorower.app.AppUtils;
import com.dev.biorower.app.calibration.ReportExporter;
import com.dev.biorower.dialogs.OkDialog;
import com.dev.biorower.util.IntBitSet;
import com.dev.biorower.util.ParseUtils;
import com.dev.biorower.views.EditTextWCaption;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class ActivitySensorReport extends DfuProgressActivity
{
	// Attributes
	EditTextWCaption reportText;		// The text report
	protected SensorReportState state;
	/**
	 * Chosen once in onCreate through getSession(), so a subclass override decides the source for
	 * the whole screen.
	 */
	ReportExporter reportSource;

	// Methods
	// -------
	
	public static class SensorReportState extends BatteryWarningActivity.BatteryWarningState
	{
		public SensorReportState()
		{
			active = true;
			exportPath = "";
		}

		/// Attributes
		String exportPath;
	}

	public ReportExporter getSession()
	{
		// Subclasses override this to read a different report.
		return app.service.deviceListener.deviceReport;
	}
	/**
	 * Restarts the report generation.
	 */
	public void refreshReport()
	{
		// restart() comes before start() so the new run does not continue from the previous one.
		reportSource.restart();
		reportSource.begin(reportSource.useFirst, reportSource.useSecond);
	}
	/**
	 * Displays the send report dialog. 
	 */
	public void sendReport()
	{ 
		// Build an e-mail compatible report
		final Intent emailIntent = reportSource.buildReportEmailIntent();  
		// With no intent built, nothing is shown.
		if (emailIntent != null)
			// Show the standard "choose email app" activity
			startActivity(Intent.createChooser(emailIntent, getResources().getText(R.string.SendReport))); 
	}
	/**
	 * Exports the sensor report as a text file.
	 */
	public void exportToFile()
	{ 
		// Determine the filename... 
		final String fileName = reportSource.buildReportFileName();
		// An empty file name skips the export without any message.
		if (!TextUtils.isEmpty(fileName))
			try 
			{
				// Create the file
				final File file = new File(AppUtils.AppPaths.documentsPath() + File.separator + "Calibration", fileName);
				// Write the data as US-ASCII
				if (ParseUtils.writeFileBytes(app, file, reportText.getText().toString().trim().getBytes("US-ASCII")))
				{
					// Make the file visible
					ParseUtils.scanMediaFile(app, file);
					// Display the file was exported
					state.exportPath = file.getPath();
					showMessageRes(R.string.ExportedTo);
				}
			} 
			catch (UnsupportedEncodingException e) 
			{
				showMessageRes(R.string.EncodingToASCIIFailed);
			}
	}
	/**
	 * Displays the text in the sensor report from the sensor report data source.
	 */
	public void loadReportText()
	{
		// If the link is active
		if (reportSource.useFirst ? app.service.deviceListener.isActiveLinkConnected() : app.service.deviceListener.isPrimaryReady(reportSource.useSecond))
		{
			// And the report has finished
			if (reportSource.state == 4)
			{		
				// And the report generated successfully,
				if (reportSource.result)
					// Display the report
					reportText.setText(reportSource.buildReportText());
			}
		}
	}
	/**
	 * Called by the base activity to send us a message...
	 */
	@Override
	public void showMessage(IntBitSet subreason, Object data)
	{
		super.showMessage(subreason, data);
		
		// If the report is now loaded...
		if (subreason.contains(82))
			loadReportText();
			
		// If a link state changed
		if (subreason.containsAny(21, 22))
			// If the link is no longer connected
			if ((reportSource.useFirst) ? !app.service.deviceListener.isActiveLinkConnected() : !app.service.deviceListener.isPrimaryReady(reportSource.useSecond))
				// Tell the user
				showMessageRes(R.string.SensorDisconnected);
	}
	/**
	 * Displays a dialog...
	 *
	 * @param msgRes The message to display, a resource ID
	 */
	@Override
	synchronized protected void createDialog(final int msgRes)
	{
		switch (msgRes)
		{		
		// When the link disconnects...
		case R.string.SensorDisconnected: 
			// Display a dialog asking the user to reconnect or finish
			dialog = new com.dev.biorower.dialogs.ConfirmationDialog(context, ((reportSource.useFirst) ? R.string.SensorDisconnected : R.string.BiorowerDisconnected), R.string.RECONNECT, R.string.DONE)
			{
				@Override
				public void onDismissed()
				{
					closeDialog();
				}
				/**
				 * Called when the user chooses "DONE"
				 */
				@Override
				public void onNegativeClick()
				{
					// Exit this screen
					finish();
				}
				/**
				 * Called when the user chooses "RECONNECT"
				 */
				@Override
				public void onPositiveClick()
				{
					// Run the connection check screen
					startActivityForResult((reportSource.useFirst ? new Intent(context, ActivityConnsCheckCalib.class)
						: new Intent(context, ActivityConnsCheck.class).putExtra("extra_mode", 1)
							.putExtra("extra_check_frmver", true))
								.putExtra("extra_orientation_fixed_portrait", getIntent().getIntExtra("extra_orientation_fixed_portrait", -1)), 
									10322);
				}
			};
			break;
			
		case R.string.ExportedTo:
			dialog = new OkDialog(context, String.format(getResources().getString(R.string.ExportedTo), state.exportPath))
			{
				@Override
				public void onDismissed()
				{
					closeDialog();
				}
			};
			break;
			
		default:
			super.createDialog(msgRes);
			break;
		}
	}
	
	@Override
	protected ActivityState createState()
	{
		return new SensorReportState();
	}

	/**
	 * Called when the reconnect screen is exited...
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case 10322: 
			// Regenerate the report if the link is back, otherwise leave
			if (reportSource.useFirst ? app.service.deviceListener.isActiveLinkConnected() : app.service.deviceListener.isPrimaryReady(reportSource.useSecond))
				refreshReport();
			else
				finish();
			break;
		}	
	}
	/**
	 * Called when the screen is created...
	 */	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_sensor_report);
		// Use the passed orientation, or the configured one
		final int orientation = getIntent().getIntExtra("extra_orientation_fixed_portrait", -1);
		setRequestedOrientation(orientation == -1 ? AppUtils.DeviceModeConfig.zero() : orientation);
		setHeaderTitle(R.string.SENSORREPORT);

		// Get the source of the report
		reportSource = getSession();

		// The report text
		reportText = (EditTextWCaption)findViewById(R.id.etSensorReport);
		if (reportText != null)
		{
			// Use the screen's typeface
			reportText.setTypeface(typeface);
			// No caption required - the whole screen is the report 
			reportText.setCaption("");
			// Show the report
			loadReportText();
			reportText.setVisibility(View.VISIBLE);
		}
		
		// The Refresh button
		final Button refreshButton = (Button)findViewById(R.id.buRefresh);
		if (refreshButton != null)
		{
			refreshButton.setTypeface(typeface);
			refreshButton.setOnClickListener(new View.OnClickListener() 
			{
				/**
				 * When the refresh button is clicked...
				 */
				@Override
				public void onClick(View view) 
				{
					// Regenerate the report
					refreshReport();
				}
			});
		}

		// The "To File" button
		final Button fileButton = (Button)findViewById(R.id.buToFile);
		if (fileButton != null)
		{
			fileButton.setTypeface(typeface);
			fileButton.setOnClickListener(new View.OnClickListener() 
			{
				/**
				 * When the "To File" button is clicked...
				 */
				@Override
				public void onClick(View view) 
				{
					// Export the text to the file system
					exportToFile();
				}
			});
		}
	
		// The Send Report button
		final Button sendButton = (Button)findViewById(R.id.buSend);
		if (sendButton != null)
		{
			sendButton.setTypeface(typeface);
			sendButton.setOnClickListener(new View.OnClickListener() 
			{
				/**
				 * When the Send Report button is clicked...
				 */
				@Override
				public void onClick(View view) 
				{
					// Send the report
					sendReport();
				}
			});
		}
	}
	/**
	 * Gets called by the base class to get the screen state for saving... 
	 */
	@Override
	protected ActivityState initState()
	{
		state = (SensorReportState)super.initState();
		return state;
	}
}
