/*
 * Stores the owning Activity in a final field so subclasses can reach it from WebViewClient
 * callbacks.
 */
package com.dev.biorower.util;

import android.app.Activity;
import android.webkit.WebViewClient;

/**
 * WebViewClient that keeps the activity it serves.
 */
public class WebViewClientBase extends WebViewClient {
	protected final Activity parent;

	public WebViewClientBase(Activity parent) {
		this.parent = parent;
	}
}
