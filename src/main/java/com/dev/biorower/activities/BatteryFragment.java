/*
 * Shows the battery history of the calibration sensor: serial number, date, duration, last level
 * and, for balance sensors, current consumption, above a graph of recorded levels. onCreateView
 * binds the views, builds a graph model over the calibration manager's data and then requests
 * battery data from the device. refreshDisplay copies the manager's current values into the labels
 * and the model, and runs again on calibration changes and on event 35. Balance sensors, detected
 * with isCalibSensorNameValid, get a BalanceGraph with current markers, an extra request command
 * and a visible consumption row; other sensors get a plain TimeGraph.
 */
package com.dev.biorower.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dev.biorower.R;
import com.dev.biorower.app.calendar.BalanceGraph;
import com.dev.biorower.app.calendar.TimeGraph;
import com.dev.biorower.util.IntBitSet;
import com.dev.biorower.views.graph.GraphView;

public class BatteryFragment extends BaseCalibFragment {

        TextView snValue;
        TextView datetimeValue;
        TextView durationValue;
        TextView lastLevelValue;
        LinearLayout consumptionLayout;
        TextView consumptionValue;
        Button clearButton;
        Button sendButton;
        GraphView graph;

        /**
         * Built once in onCreateView as either a BalanceGraph or a TimeGraph; refreshDisplay
         * reuses it and only assigns new values, so it must exist before any refresh.
         */
        TimeGraph batteryModel;


        
        public static BatteryFragment newInstance() {
                return new BatteryFragment();
            }


    @Override
    public void onCalibrationChanged() {
        
        /* Refresh UI */

        refreshDisplay();
    }
    

    @Override
    public void onEvent(IntBitSet events, Object e) {

        // The base class handles the event first; the display is refreshed only when the set
        // contains event 35.
        super.onEvent(events, e);
        if (events.containsAny(35))
        {
            refreshDisplay();
        }
    }

    
    /* Command Handlers */
    
    @Override
    public void requestBatteryData() {
    	
        // Command 22 is sent first. clearBatteryLevels also ends with this same command.
        activity.app.service.deviceListener.sendToActive((byte) 22);

        /* Balance sensors need an additional command */
        
        if (activity.app.service.deviceListener.isCalibSensorNameValid()) {
        	// Only balance sensors get -17, always after 22. refreshDisplay then runs straight
        	// after sending, so it shows whatever the manager holds at that moment.
        	activity.app.service.deviceListener.sendToActive((byte) -17);
        }
        
        /* Refresh UI */
        
        refreshDisplay();
    }

    @Override
    public void clearBatteryLevels() {
		// Sends 23 and then 22, the command requestBatteryData starts with; this method itself
		// does not call refreshDisplay.
		activity.app.service.deviceListener.sendToActive((byte) 23);
		activity.app.service.deviceListener.sendToActive((byte) 22);
    }

    @Override
    public void sendReport(){
        // Renders the graph at its current on-screen size; createBitmap rejects a zero width or
        // height, so the graph must already be laid out. The canvas is filled white first so
        // transparent parts of the graph come out white in the image.
        Bitmap bm = Bitmap.createBitmap(graph.getWidth(), graph.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas bmCanvas = new Canvas(bm);
        bmCanvas.drawColor(getResources().getColor(android.R.color.white));
        graph.draw(bmCanvas);
        Intent i = activity.app.service.deviceListener.calibrationManager.buildReportIntent(bm);

        // buildReportIntent may return null, and then nothing is sent; otherwise the user picks
        // the sending app from a chooser titled with SendReport.
        if (i != null) {
            startActivity(Intent.createChooser(i, getResources().getText(R.string.SendReport)));
        }
    }

    public void showClearConfirmation()
    {
        activity.showConfirmDialog(R.string.ClearBatteryLevelsMsg);
    }
    
    /* Fragment implementation */
    
    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState)
    {
        super.onCreateView(inflater, container, savedInstanceState);
        
        /* Inflate the layout for this fragment */

        View v = inflater.inflate(R.layout.fragment_calib_battery_levels, container, false);
        
        initFragment(); 
        
        /* Find controls */
        
        snValue = (TextView) v.findViewById(R.id.tvSNValue);
        datetimeValue = (TextView) v.findViewById(R.id.tvDatetimeValue);
        durationValue = (TextView) v.findViewById(R.id.tvDurationValue);
        lastLevelValue = (TextView) v.findViewById(R.id.tvLastLevelValue);
        consumptionLayout = (LinearLayout) v.findViewById(R.id.lyConsumption);
        consumptionValue = (TextView) v.findViewById(R.id.tvConsumptionValue);
        clearButton = (Button) v.findViewById(R.id.buClear);
        graph = (GraphView) v.findViewById(R.id.vGraph);
        sendButton = (Button) v.findViewById(R.id.buSend);

        /* Set styles */

        Typeface font = activity.typeface;
        
        ((TextView) v.findViewById(R.id.tvSN)).setTypeface(font);
        ((TextView) v.findViewById(R.id.tvDatetime)).setTypeface(font);
        ((TextView) v.findViewById(R.id.tvDuration)).setTypeface(font);
        ((TextView) v.findViewById(R.id.tvLastLevel)).setTypeface(font);
        ((TextView) v.findViewById(R.id.tvConsumption)).setTypeface(font);
        
        snValue.setTypeface(font);
        datetimeValue.setTypeface(font);
        durationValue.setTypeface(font);
        lastLevelValue.setTypeface(font);
        consumptionValue.setTypeface(font);
        clearButton.setTypeface(font);
        sendButton.setTypeface(font);
        graph.setTypeface(font);

        
        /* Set event listeners */

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showClearConfirmation();
            }
        });

        sendButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v){
                sendReport();
            }
        });
        
        /* Set capture model */

        boolean isBalance = activity.app.service.deviceListener.isCalibSensorNameValid();
        
        // The sensor kind read here fixes the model class for this view's lifetime: a BalanceGraph
        // titled with level and current, or a TimeGraph titled with level only.
        if (isBalance)
        {
        	batteryModel = new BalanceGraph(
                getResources().getString(
                    R.string.BATTERY_LEVEL_PERCENT_CONSUMPTION_CURRENT_mA));
        }
        else
        {
        	batteryModel = new TimeGraph(
                getResources().getString(
                    R.string.BATTERY_LEVEL_PERCENT));
        }
        
        // refreshDisplay, reached through requestBatteryData below, assigns these fields again
        // together with count.
        batteryModel.scale = activity.app.service.deviceListener.calibrationManager.intervalMinutes;
        batteryModel.data = activity.app.service.deviceListener.calibrationManager.batteryLevels;
        
        if (isBalance)
        {
        	((BalanceGraph) batteryModel).markers = activity.app.service.deviceListener.calibrationManager.currents;
        }
        
        graph.setModel(batteryModel);

        // This requests the battery levels and calls refreshDisplay, which needs batteryModel and
        // every view, so it must stay after setModel.
        requestBatteryData();

        return v;
    }
    
	/**
	 * Copies the manager's serial number, date, duration and last level into the labels, then
	 * re-points the model at the manager's interval, start level and level data. Needs
	 * onCreateView to have bound every view and built batteryModel.
	 */
	public void refreshDisplay()
	{
		snValue.setText(activity.app.service.deviceListener.calibrationManager.getSerialNumber());
		datetimeValue.setText(activity.app.service.deviceListener.calibrationManager.getDateString());
		durationValue.setText(activity.app.service.deviceListener.calibrationManager.getDuration());
		lastLevelValue.setText(activity.app.service.deviceListener.calibrationManager.getLastLevel());

		boolean isBalance = activity.app.service.deviceListener.isCalibSensorNameValid();
		
		// The consumption row is shown and filled only for balance sensors; GONE also removes its
		// space from the layout.
		if (isBalance)
		{
			consumptionLayout.setVisibility(View.VISIBLE);
			consumptionValue.setText(activity.app.service.deviceListener.calibrationManager.getCurrentText());
		}
		else
		{
			consumptionLayout.setVisibility(View.GONE);
		}

		// Re-read on every refresh so the graph follows the manager's current values; count is set
		// only here, from startLevel.
		batteryModel.scale = activity.app.service.deviceListener.calibrationManager.intervalMinutes;
		batteryModel.count = activity.app.service.deviceListener.calibrationManager.startLevel;
		batteryModel.data = activity.app.service.deviceListener.calibrationManager.batteryLevels;
        
        // The cast holds because onCreateView built a BalanceGraph when isCalibSensorNameValid
        // returned true there.
        if (isBalance)
        {
        	((BalanceGraph) batteryModel).markers = activity.app.service.deviceListener.calibrationManager.currents;
        }
		
		// Called last so the graph recomputes with scale, count, data and markers already updated.
		batteryModel.notifyScaleChanged();
	}


}
