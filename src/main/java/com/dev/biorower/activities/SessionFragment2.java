/*
 * Base class for the session pages: empty event hooks for subclasses to override, plus refresh,
 * which hides or shows the vBottomMargin view opposite to the host's paceView visibility.
 * onCreateView only captures the hosting ActivitySession; subclasses call it first and inflate
 * their own layout.
 */
package com.dev.biorower.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.dev.biorower.R;
import com.dev.biorower.util.IntBitSet;

public class SessionFragment2 extends Fragment
{
	ActivitySession activity = null;

	public void onSessionEvent(IntBitSet events, Object data){
		
	}

	public void onPrepare()
	{

	}

	public void onDataChanged(Object data)
	{

	}

	public void onReset(){
		
	}

	public void onItemChanged(Object data){
		
	}

	public void pause(){
		// Hook for the host's pauseSubScreens; the present pages keep no running work to stop.
	}

	public void refresh()
	{
		updateLayout();
	}
	
	public void updateLayout()
	{
		updateBottomMargin(null);
	}
	
	public void updateBottomMargin(View root)
	{
		// Without a paceView there is nothing to mirror, so the margin is left as it is.
		if (activity.paceView == null)
			return;

		View vBottomMargin = null;
		
		// When no root is given, the fragment's own view is used. That view is null until
		// onCreateView returns, in which case nothing changes.
		if (root==null)
			root = getView();
		if (root==null)
			return;
		
		vBottomMargin = root.findViewById(R.id.vBottomMargin);		
		
		if (vBottomMargin!=null)
		{
			vBottomMargin.setVisibility(activity.paceView.getVisibility()==View.VISIBLE?View.GONE:View.VISIBLE);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// The instance is not retained, so a configuration change rebuilds the fragment and its
		// views.
		setRetainInstance(false);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// The cast requires the host to be an ActivitySession. Returning null leaves inflation to
		// subclasses.
		activity = (ActivitySession) getActivity();
		return null;
	}
}
