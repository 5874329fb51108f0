/*
 * Shows the user guide: a tap-to-play video, the app version, and a START header button that opens
 * ActivityMain for a result. AppUtils.isMetric is recomputed from ParseUtils.isHomePackage in
 * onCreate and onResume. When it is false, the header menu is shown, back works normally, and a
 * cancelled result closes this screen; when it is true, back is ignored.
 */
package com.dev.biorower.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dev.biorower.R;
import com.dev.biorower.activities.base.BaseGuideActivity;
import com.dev.biorower.app.AppUtils;
import com.dev.biorower.util.ParseUtils;

public class ActivityUserGuide extends BaseGuideActivity {
	
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Only when isMetric is false does a cancelled result from the START screen also close the
		// guide.
		if (resultCode == Activity.RESULT_CANCELED && !AppUtils.isMetric) {
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before the base onCreate runs, so the base setup sees the current value.
		AppUtils.isMetric = ParseUtils.isHomePackage(context, getPackageName());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_guide);
		final LinearLayout lyPlay = (LinearLayout)findViewById(R.id.lyPlay);
		lyPlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Offline, an error message is shown instead. If no app can open the video, the
				// exception is swallowed and the tap does nothing.
				if (app.service.serverConnection.isConnected()) {
				    Intent i = new Intent(Intent.ACTION_VIEW);
				    Uri data = Uri.parse("https://media.example/slowmotion_1_minute.mp4");
				    i.setDataAndType(data,"video/*");
				    try {
				    	startActivity(i);
				    } catch (Exception e) {
				    }
				} else {
					showError(R.string.NoNetMsg);
				}
			}});
        TextView textView = (TextView)findViewById(R.id.tvAppVersion);
        textView.setTypeface(typeface);
        try {
        	PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
        	String versionName = pInfo.versionName;
        	// The version name is appended to the ver string; if the package lookup throws, the
        	// version line is hidden.
        	textView.setText(getResources().getString(R.string.ver) + versionName);
        } catch (Exception ex) {
        	textView.setVisibility(View.GONE);
        }
        final ImageView iv = (ImageView)findViewById(R.id.ivUserGuide);
        iv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				// Tapping the image goes through the same connectivity check as the play row.
				lyPlay.performClick();
			}});
	}

	@Override
	public void setupViews() {
		// Must be set before the base setupViews, which reads showMenu.
		activityState.showMenu = !AppUtils.isMetric;
		super.setupViews();
		LinearLayout vMenuFrame = (LinearLayout)findViewById(R.id.lyMenu);
		LinearLayout vMenuImage = (LinearLayout)findViewById(R.id.lyIvMenu);
        TextView textView = (TextView)findViewById(R.id.tvMenu);
        View vBackground = findViewById(R.id.vCenterBgd);
        if (vMenuFrame != null && vMenuImage != null && textView != null && vBackground != null) {
        	vMenuImage.setVisibility(View.GONE);
        	textView.setTypeface(typeface);
        	textView.setText(R.string.START);
        	textView.setVisibility(View.VISIBLE);
        	vMenuFrame.setVisibility(View.VISIBLE);
        	vMenuFrame.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Started for a result so that onActivityResult can react when it is
					// cancelled.
					startActivityForResult(new Intent(context, ActivityMain.class), 0);
				}});
	    	RelativeLayout.LayoutParams layoutClose = (RelativeLayout.LayoutParams)vBackground.getLayoutParams();
	    	layoutClose.removeRule(RelativeLayout.LEFT_OF);
	    	layoutClose.addRule(RelativeLayout.LEFT_OF, R.id.lyMenu);
        }
	}

	@Override
	public void onBackPressed() {
		// When isMetric is true, back is ignored and the user can leave only through START.
		if (!AppUtils.isMetric) {
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Recomputed on every resume, and the header is rebuilt to match the new value.
		AppUtils.isMetric = ParseUtils.isHomePackage(context, getPackageName());
		setupViews();
	}
}
