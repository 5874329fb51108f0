/*
 * Form for a pace target: distance and time fields loaded from settings and checked when Done is
 * tapped. Valid values are saved back and turned into a one-interval workout set on the device
 * listener's sessionB, and the screen then finishes with RESULT_OK. Invalid input keeps the screen
 * open and shows a dialog naming the bad field.
 */
package com.dev.biorower.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dev.biorower.R;
import com.dev.biorower.activities.base.ActivityState;
import com.dev.biorower.activities.base.BaseGuideActivity;
import com.dev.biorower.app.workout.WorkoutData;
import com.dev.biorower.app.workout.SessionFile;
import com.dev.biorower.app.workout.WorkoutStep;
import com.dev.biorower.util.ParseUtils;

public class ActivityPaceSettings extends BaseGuideActivity {
	protected PaceSettingsState state;
	EditText timeField;
	EditText distanceField;

	public static class PaceSettingsState extends BasePaceState {
		public PaceSettingsState() {
			hasTitle = true;
		}
	}

	@Override
	public void setupViews() {
		super.setupViews();
		View centerBackground = findViewById(R.id.vCenterBgd);
		LinearLayout lySignIn = (LinearLayout) findViewById(R.id.lySignIn);
		TextView tvSignIn = (TextView) findViewById(R.id.tvSignIn);
		ImageView ivSignIn = (ImageView) findViewById(R.id.ivSignIn);
		if (lySignIn != null && tvSignIn != null && ivSignIn != null) {
			lySignIn.setVisibility(View.VISIBLE);
			tvSignIn.setTypeface(typeface);
			lySignIn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					saveSettings();
				}
			});
			RelativeLayout.LayoutParams lpCenterBg = (RelativeLayout.LayoutParams) centerBackground.getLayoutParams();
			lpCenterBg.removeRule(RelativeLayout.LEFT_OF);
			lpCenterBg.addRule(RelativeLayout.LEFT_OF, R.id.lySignIn);

			ivSignIn.setImageResource(R.drawable.png_ok);
			tvSignIn.setText(R.string.DONE);
		}
	}

	/**
	 * Distance is checked first and must be an integer of at least 50. Only then is the time
	 * parsed, echoed back in clock format and required to be at least one second. When both pass,
	 * the values are stored and the workout is built.
	 */
	public void saveSettings() {
		boolean isDistanceValid = false;
		boolean isTimeDataValid = false;
		String strDistance = distanceField.getText().toString().trim();
		String strTime = timeField.getText().toString().trim();
		int distance = 0, timeSec = 0;
		try {
			distance = Integer.parseInt(strDistance);
			if (distance >= 50)
				isDistanceValid = true;
		} catch (Exception e) {
		}
		if (isDistanceValid) {
			try {
				timeSec = ParseUtils.parseTimeToSeconds(strTime);
				// The echo happens before the range check, so even a rejected zero time is shown
				// in normalised form.
				timeField.setText(ParseUtils.formatClock(timeSec));
				if (timeSec >= 1)
					isTimeDataValid = true;
			} catch (Exception e) {
			}
			if (isTimeDataValid) {
				app.service.settings.putInt("pace_settings_distance", distance);
				app.service.settings.putInt("pace_settings_time", timeSec);
				SessionFile sf = new SessionFile();
				sf.workout = new WorkoutData();
				sf.workout.type = 2;
				sf.workout.repeat = 1;
				// The fourth argument is the time scaled to 500 distance units: a distance of 1000
				// with 300 s gives 300*500/1000 = 150. Float math avoids truncation, and distance
				// is at least 50, so it is never zero.
				WorkoutStep ws = new WorkoutStep(2, (float) distance, 2, timeSec * 500.0f / distance, 0);
				sf.workout.intervals.add(ws);
				app.service.deviceListener.sessionB.sequence = sf;
				setResult(RESULT_OK);
				finish();
				return;
			}
			openDialog(R.string.PlsEnterValidTime);
		} else
			openDialog(R.string.PlsEnterValidDistance);
	}

	@Override
	protected ActivityState createState() {
		return new PaceSettingsState();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pace_settings);
		setHeaderTitle(R.string.PACE);
		TextView tvDistance = (TextView) findViewById(R.id.tvDistance);
		tvDistance.setTypeface(typeface);
		TextView tvTime = (TextView) findViewById(R.id.tvTime);
		tvTime.setTypeface(typeface);
		distanceField = (EditText) findViewById(R.id.etDistance);
		timeField = (EditText) findViewById(R.id.etTime);
		distanceField.setTypeface(typeface);
		timeField.setTypeface(typeface);
		// The defaults of 1000 and 300 apply when nothing was saved yet.
		distanceField.setText(String.valueOf(app.service.settings.getInt2("pace_settings_distance", 1000)));
		timeField.setText(ParseUtils.formatClock(app.service.settings.getInt2("pace_settings_time", 300)));
		// When focus leaves the field, the time text is reformatted to clock form; text that fails
		// to parse is left as typed.
		timeField.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View view, boolean isFocused) {
				if (!timeField.isFocused()) {
					try {
						int timeSec = ParseUtils.parseTimeToSeconds(timeField.getText().toString().trim());
						timeField.setText(ParseUtils.formatClock(timeSec));
					} catch (Exception e) {
					}
				}
			}
		});
	}

	@Override
	protected ActivityState initState() {
		// The cast relies on createState returning a PaceSettingsState.
		state = (PaceSettingsState) super.initState();
		return state;
	}
}
