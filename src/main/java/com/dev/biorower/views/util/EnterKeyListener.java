/*
 * Turns an editor action into a button click: a matching action id clicks the button and consumes
 * the event, any other returns false so default handling goes on.
 */
package com.dev.biorower.views.util;

import android.view.KeyEvent;
import android.widget.Button;
import android.widget.TextView;

public class EnterKeyListener implements TextView.OnEditorActionListener {

	final int actionId;
	final Button button;

	public EnterKeyListener(int actionId, Button button) {
		this.actionId = actionId;
		this.button = button;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		boolean result = false;

		if (actionId == this.actionId) {
			button.performClick();
			result = true;
		}

		return result;
	}
}
