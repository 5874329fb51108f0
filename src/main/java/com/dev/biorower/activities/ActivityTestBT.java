/*
 * Provides a test screen with six buttons that each run one Bluetooth connect call (two sockets,
 * two channels, two devices) on app.service.bluetooth behind a progress indicator. Each button's
 * label depends on whether the matching handle or device field is non-null. Labels are set once in
 * onPostInit and again after each call completes. Label refreshes are posted with runOnUiThread
 * from inside the runWithProgress runnable. Leaving the screen first disconnects everything and
 * only then runs the normal back handling.
 */
package com.dev.biorower.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dev.biorower.R;
import com.dev.biorower.activities.base.ActivityState;
import com.dev.biorower.activities.base.BaseGuideActivity;

public class ActivityTestBT extends BaseGuideActivity
{
	/**
	 * State returned by createState for this screen; its only change from the base pace state is
	 * switching testMode on in the constructor.
	 */
	public static class TestBtState extends BaseGuideActivity.BasePaceState
	{
		public TestBtState()
		{
			testMode = true;
		}
	}

	/**
	 * Typed copy of the state object, cached by initState, so it is set only once initState has
	 * run.
	 */
	protected TestBtState testState;
	Button socket0Button, socket1Button, channel0Button, channel1Button ,device0Button, device1Button;


	/**
	 * Each update method shows disconnect while the matching handle or device is non-null and
	 * connect_ otherwise, so the label reflects what exists after the last call, not which button
	 * was pressed.
	 */
	public void updateChannel0Button()
	{
		channel0Button.setText(app.service.bluetooth.channel0Handle != null ? "disconnect" : "connect_");
	}
	public void updateChannel1Button()
	{
		channel1Button.setText(app.service.bluetooth.channel1Handle != null ? "disconnect" : "connect_");
	}
	public void updateDevice0Button()
	{
		device0Button.setText(app.service.device0 != null ? "disconnect" : "connect_");
	}
	public void updateDevice1Button()
	{
		device1Button.setText(app.service.device1 != null ? "disconnect" : "connect_");
	}
	public void updateSocket0Button()
	{
		socket0Button.setText(app.service.bluetooth.socket0Handle != null ? "disconnect" : "connect_");
	}
	public void updateSocket1Button()
	{
		socket1Button.setText(app.service.bluetooth.socket1Handle != null ? "disconnect" : "connect_");
	}

	@Override
	protected ActivityState createState() 
	{
		return new TestBtState();
	}

	@Override
	public void onBackPressed() 
	{
		// disconnectAll runs inside the progress runnable, and super.onBackPressed is posted to
		// the UI thread only after it returns, so the screen closes only once the disconnect call
		// has finished.
		runWithProgress(R.string.BigProgress, new Runnable() 
		{	
			@Override
			public void run() 
			{
				app.service.bluetooth.disconnectAll();

				runOnUiThread(new Runnable()
								{						
									@Override
									public void run() 
									{
										ActivityTestBT.super.onBackPressed();
									}
								});				
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{			
		super.onCreate(savedInstanceState);

		// The layout must be set before the findViewById calls below, otherwise the lookups return
		// null and the casts and setTypeface calls fail.
		setContentView(R.layout.activity_test_bt);
		setHeaderTitle(R.string.TESTBT);

		((TextView) findViewById(R.id.tvSocket0)).setTypeface(typeface);
		((TextView) findViewById(R.id.tvSocket1)).setTypeface(typeface);
		((TextView) findViewById(R.id.tvChannel0)).setTypeface(typeface);
		((TextView) findViewById(R.id.tvChannel1)).setTypeface(typeface);
		((TextView) findViewById(R.id.tvDevice0)).setTypeface(typeface);
		((TextView) findViewById(R.id.tvDevice1)).setTypeface(typeface);

		// These button fields are read by the update methods, so those methods must not run before
		// onCreate has assigned them.
		socket0Button = (Button) findViewById(R.id.buSocket0);
		socket1Button = (Button) findViewById(R.id.buSocket1);
		channel0Button = (Button) findViewById(R.id.buChannel0);
		channel1Button = (Button) findViewById(R.id.buChannel1);
		device0Button = (Button) findViewById(R.id.buDevice0);
		device1Button = (Button) findViewById(R.id.buDevice1);

		socket0Button.setTypeface(typeface);
		socket1Button.setTypeface(typeface);
		channel0Button.setTypeface(typeface);
		channel1Button.setTypeface(typeface);
		device0Button.setTypeface(typeface);
		device1Button.setTypeface(typeface);

		// All six listeners follow the same pattern: run the connect call inside runWithProgress,
		// then post the matching label update and refreshViews to the UI thread, since views may
		// only be touched there.
		socket0Button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				runWithProgress(R.string.BigProgress, new Runnable() 
				{	
					@Override
					public void run() 
					{
						ActivityTestBT.this.app.service.bluetooth.connectSocket0();
						runOnUiThread(new Runnable()
						{						
							@Override
							public void run() 
							{
								ActivityTestBT.this.updateSocket0Button();
								ActivityTestBT.this.refreshViews();
							}
						});				
					}
				});
			}
		});

		socket1Button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				runWithProgress(R.string.BigProgress, new Runnable() 
				{	
					@Override
					public void run() 
					{
						ActivityTestBT.this.app.service.bluetooth.connectSocket1();
						runOnUiThread(new Runnable()
						{						
							@Override
							public void run() 
							{
								ActivityTestBT.this.updateSocket1Button();
								ActivityTestBT.this.refreshViews();
							}
						});				
					}
				});
			}
		});

		channel0Button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				runWithProgress(R.string.BigProgress, new Runnable() 
				{	
					@Override
					public void run() 
					{
						ActivityTestBT.this.app.service.bluetooth.connectChannel0();
						runOnUiThread(new Runnable()
						{						
							@Override
							public void run() 
							{
								ActivityTestBT.this.updateChannel0Button();
								ActivityTestBT.this.refreshViews();
							}
						});				
					}
				});
			}
		});

		channel1Button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				runWithProgress(R.string.BigProgress, new Runnable() 
				{	
					@Override
					public void run() 
					{
						ActivityTestBT.this.app.service.bluetooth.connectChannel1();

						runOnUiThread(new Runnable()
						{						
							@Override
							public void run() 
							{
								ActivityTestBT.this.updateChannel1Button();
								ActivityTestBT.this.refreshViews();
							}
						});				
					}
				});
			}
		});

		device0Button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				runWithProgress(R.string.BigProgress, new Runnable() 
				{	
					@Override
					public void run() 
					{
						ActivityTestBT.this.app.service.bluetooth.connectDevice0();

						runOnUiThread(new Runnable()
						{						
							@Override
							public void run() 
							{
								ActivityTestBT.this.updateDevice0Button();
								ActivityTestBT.this.refreshViews();
							}
						});				
					}
				});
			}
		});

		device1Button.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				runWithProgress(R.string.BigProgress, new Runnable() 
				{	
					@Override
					public void run() 
					{
						ActivityTestBT.this.app.service.bluetooth.connectDevice1();

						runOnUiThread(new Runnable()
						{						
							@Override
							public void run() 
							{
								ActivityTestBT.this.updateDevice1Button();
								ActivityTestBT.this.refreshViews();
							}
						});				
					}
				});
			}
		});

	}

	/**
	 * Sets every label once initialisation is done and the buttons have been bound in onCreate, so
	 * the screen starts in line with the service's current connections.
	 */
	@Override
	protected void onPostInit()
	{
		super.onPostInit();
		updateSocket0Button();
		updateSocket1Button();
		updateChannel0Button();
		updateChannel1Button();
		updateDevice0Button();
		updateDevice1Button();
	}

	/**
	 * The cast to TestBtState relies on the state having been built by createState above; the
	 * result is kept in testState.
	 */
	@Override
	protected ActivityState initState() 
	{
		testState = (TestBtState) super.initState();
		return testState;
	}

}
