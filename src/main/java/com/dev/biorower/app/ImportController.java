/*
 * Runs a one-shot import of a saved workout file. startImport acts only in state 1: it moves to
 * state 2 and loads the file on an AsyncTask, which shows the session and sets state 3, or sets
 * state 4 on failure.
 */
package com.dev.biorower.app;

import android.os.AsyncTask;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.api.request.WorkoutFileInfo;
import com.dev.biorower.app.workout.Session;

import java.io.File;

public class ImportController extends ReportsListState {
	
	public ImportController(BiorowerApp app) {
		super(app);
	}
	
	@Override
	public void register() {
		
	}
	
	@Override
	public void unregister() {
		
	}
	
	public void startImport(final File f, final WorkoutFileInfo info) {
		if(state != 1)
			return ;
			
		state = 2;
		importInBackground(f, info);
		app.dispatchEvent(new int[] {123});
	}
	
	public void importInBackground(final File f, final WorkoutFileInfo info)  {
		
		new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... param) {
				try {
					Session session = SessionFiles.loadSession(f);
					// A null session or any exception while loading or showing ends in state 4;
					// event 123 is dispatched with info in every case.
					if(session != null) {
					
		              showSession(session, info);
			             
			          state = 3;
		           } else {
		             state = 4;
		           }
	            } catch (Exception e) {
		           state = 4;
	            }
			
				app.dispatchEvent(info, new int[] {123});
				return null;
			}
		}.execute();
	}
}
