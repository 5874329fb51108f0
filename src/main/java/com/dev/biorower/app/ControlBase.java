/*
 * Abstract base for controllers that passes the app to BaseController and exposes a mode, a
 * counter and running and paused flags as public fields.
 */
package com.dev.biorower.app;

import com.dev.biorower.BiorowerApp;

public abstract class ControlBase extends BaseController {
	public int mode, count;
	public boolean running, paused;
	
	protected ControlBase(BiorowerApp app) {
		super(app);
	}
	
	public void setMode(int newMode) { throw null; }
	
	public void setEnabled(boolean enabled) {  throw null; }
	
	public void start() { throw null; }
	
	public void stop() { throw null; }
	
	public void pause() { throw null; }

}
