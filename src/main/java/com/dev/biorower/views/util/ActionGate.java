/*
 * One-shot callback switch: fire calls the listener only while active and, with autoReset,
 * deactivates afterwards. setListener arms exactly one call, and activate allows another.
 */
package com.dev.biorower.views.util;

public class ActionGate {
	
	public boolean active;
	public boolean autoReset;
	public Callback listener;

	public ActionGate() {
		// No listener, inactive, auto-resetting.
		this(null, false, true);
	}

	public ActionGate(Callback listener, boolean active, boolean autoReset) {
		this.active = active;
		this.autoReset = autoReset;
		this.listener = listener;
	}

	public void fire() {
		if (this.listener != null && this.active) {
			this.listener.onFire();

			if (this.autoReset)
				deactivate();
		}
	}
	
	public void setListener(Callback listener) {
		// Deactivating first means fire cannot reach the new listener until it is fully set.
		deactivate();
		this.listener = listener;
		this.autoReset = true; // only fire once, unless reactivated
		activate();
	}

	public void deactivate() {
		this.active = false;
	}

	public void activate() {
		this.active = true;
	}
	
	public interface Callback {
		public void onFire();
	}
}
