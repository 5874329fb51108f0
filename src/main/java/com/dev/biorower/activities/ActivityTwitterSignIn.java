/*
 * Hosts a sign-in web page in a WebView and closes with RESULT_OK once server requests report
 * completion. While state.loading is true the page stays hidden behind a progress dialog; the web
 * client's onPageFinished clears the flag, dismisses the dialog and reveals the view. In
 * showMessage, a finished ThirdPartyTokensRequest copies its tokens into the current account and
 * sends a UserPicGetRequest, whose completion finishes the activity. The one WebView is moved into
 * each new layout on configuration changes, and a missing server connection on the first resume
 * shows the no-network dialog.
 */
package com.dev.biorower.activities;

import android.app.Dialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.dev.biorower.R;
import com.dev.biorower.activities.base.ActivityState;
import com.dev.biorower.activities.base.NoNetworkActivity;
import com.dev.biorower.firmware.PendingRequest;
import com.dev.biorower.api.request.ThirdPartyTokensRequest;
import com.dev.biorower.api.request.UserPicGetRequest;
import com.dev.biorower.app.DeviceStatusChecker;
import com.dev.biorower.app.UserAccount;
import com.dev.biorower.dialogs.CenteredDialog;
import com.dev.biorower.dialogs.ProgressDialog;
import com.dev.biorower.util.IntBitSet;

public class ActivityTwitterSignIn extends NoNetworkActivity
{
	/**
	 * resumePending makes only the first onResume after a reset check the server connection, and
	 * loading stays true until a page has finished loading; reset sets both back to true.
	 */
	public static class SignInState extends NoNetworkActivity.NoNetworkState
	{
		public boolean resumePending;
		public boolean loading;
	
		public SignInState()
		{
			reset();
		}
		
		public void reset()
		{
			resumePending = true;
			loading = true;
		}
	}
	
	/**
	 * When keepHidden is true, onPageFinished leaves the WebView's visibility unchanged.
	 */
	protected class SignInWebViewClient extends WebViewClient
	{
		public boolean keepHidden = false;
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) 
		{
			return super.shouldOverrideUrlLoading(view, url);
		}
		
	    @Override
	    public void onPageStarted(WebView view, String url, Bitmap favicon) 
	    {
	    	super.onPageStarted(view, url, favicon);
	    }
	    
	    @Override
	    public void onPageFinished(WebView view, String url) 
	    {
	    	super.onPageFinished(view, url);
	    	
	    	// Clearing loading here means a later onCreate using the same state skips the progress
	    	// dialog and leaves the layout visible.
	    	state.loading = false;
	    	
	    	if (!keepHidden) webView.setVisibility(View.VISIBLE);
	    	
	    	if (progressDialog != null)
	    	{
	    		runOnUiThread(new Runnable()
	    		{
					@Override
					public void run() 
					{
						// The field is copied to a local because the dialog's onDismissed sets it
						// to null; checking and using the local keeps it from becoming null
						// between the check and dismiss.
						Dialog dialog = progressDialog;
						if (dialog != null)
						{
				    		dialog.dismiss();
							
							FrameLayout lyWebView = (FrameLayout) findViewById(R.id.lyWebView);
							if (lyWebView != null) lyWebView.setVisibility(View.VISIBLE);
						}
					}
	    		});
	    	}
	    }
	}
	
	protected WebView webView;
	ActivityTwitterSignIn.SignInState state;
	ActivityTwitterSignIn.SignInWebViewClient webClient = new ActivityTwitterSignIn.SignInWebViewClient();
	protected CenteredDialog progressDialog;
	
	@Override
	public void onNoNetDismissed() 
	{
		// Resetting before finish restores both flags, and finishing here ends sign-in without
		// setting RESULT_OK.
		state.reset();
		finish();
	}
	
	/**
	 * Builds the WebView only the first time, with JavaScript and DOM storage on and saved
	 * passwords, form data and zoom off, then adds it to the current layout; reusing one instance
	 * keeps the loaded page across layout changes.
	 */
	protected void setupWebView()
	{
		FrameLayout lyWebView = (FrameLayout) findViewById(R.id.lyWebView);
		if (lyWebView != null)
		{
			if (webView == null)
			{
				webView = new WebView(this);
				webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
				webView.setVisibility(View.INVISIBLE);
				
				webView.setWebViewClient(webClient);
				
				WebSettings webSettings = webView.getSettings();
			    
			    webSettings.setJavaScriptEnabled(true);
			    webSettings.setDomStorageEnabled(true);
			    webSettings.setSavePassword(false);
			    webSettings.setSaveFormData(false);
			    webSettings.setSupportZoom(false);
			}
			
			lyWebView.addView(webView);
		}
	}
	
	@Override
	public void showMessage(IntBitSet flags, Object message) 
	{
		super.showMessage(flags, message);
		
		// Only messages with flag 71 and a non-null payload are handled, and only when that
		// payload is the pending request itself with a state of 3 or higher.
		if (flags.contains(71) && message != null)
		{
			if (state.pendingRequest == message && state.pendingRequest.request.getState() >= 3)
			{
				if (state.pendingRequest.request.getClass() == ThirdPartyTokensRequest.class)
				{
					DeviceStatusChecker checker = app.service.currentUser;
					// Tokens are copied only when a current user exists and is not failed, and the
					// request state is exactly 3; otherwise this returns without closing the
					// activity.
					if (checker != null && checker.isNotFailed() && state.pendingRequest.request.getState () == 3)
					{
						ThirdPartyTokensRequest tokenRequest = (ThirdPartyTokensRequest) state.pendingRequest.request;
						UserAccount account = app.service.currentUser.status;
						
						account.stravaToken = tokenRequest.stravaToken;
						account.tpToken = tokenRequest.tpToken;
						account.tpTokenRefresh = tokenRequest.tpRefreshToken;
						
						// a started picture request finishes the activity later
						PendingRequest pending = sendRequest(new UserPicGetRequest(context, account), 12000, 0);
						// If the picture request could not be sent, pending is null and execution
						// falls through to finish with RESULT_OK at once.
						if (pending != null) return;
					}
					else
						return;
				}
				else
				{
					// Any request class other than these two returns here; only a finished
					// UserPicGetRequest falls through to finish.
					if (!(state.pendingRequest.request.getClass() == UserPicGetRequest.class && state.pendingRequest.request.getState() >= 3))
						return;
				}
				
				setResult(RESULT_OK);
				finish();
			}
		}
	}

	@Override
	protected ActivityState createState()
	{
		return new ActivityTwitterSignIn.SignInState();
	}
	
	@Override
	public void onBackPressed() 
	{
		// Back steps through the page history first; only when there is none is the state reset
		// and the activity left.
		if (webView != null)
		{
			if (webView.canGoBack()) 
				webView.goBack();
			else
			{
				state.reset();
				super.onBackPressed();
			}
		}
		else
		{
			state.reset();
			super.onBackPressed();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
		// The WebView is detached from the old layout before setContentView replaces it, because a
		// view that still has a parent cannot be added to the new layout by setupWebView.
		if (webView != null)
		{
			FrameLayout lyWebView = (FrameLayout) findViewById(R.id.lyWebView);
			if (lyWebView != null) lyWebView.removeView(webView);
		}
		
	  	super.onConfigurationChanged(newConfig);
	  	
	  	setContentView(R.layout.activity_twitter_sign_in);

		setupWebView();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);	
		setContentView(R.layout.activity_twitter_sign_in);
		
		// The dialog's onDismissed sets this field back to null, so onPageFinished and onDestroy
		// only dismiss a dialog that is still showing.
		progressDialog = null;
		
		if (state.loading)
		{
			FrameLayout lyWebView = (FrameLayout) findViewById(R.id.lyWebView);
			if (lyWebView != null)
				lyWebView.setVisibility(View.INVISIBLE);
			
			progressDialog = new ProgressDialog(context, R.string.BigProgress)
			{
				@Override
				public void onDismissed()
				{
					ActivityTwitterSignIn.this.progressDialog = null;
				}
			};
			
			progressDialog.setCancelable(true);
		}

		setupWebView();
	}
	
	  @Override 
	  protected void onDestroy() 
	  {
		  super.onDestroy();
		  
		  Dialog dialog = progressDialog;
		  if (dialog != null) dialog.dismiss();
	  }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) 
    {
    	super.onRestoreInstanceState(savedInstanceState);
    	
    	// onRestoreInstanceState runs after onCreate, so the WebView built there can take back the
    	// page history saved by onSaveInstanceState.
    	if (webView != null) webView.restoreState(savedInstanceState);
    }
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
	    if (state.resumePending)
	    {
	    	// The flag is cleared before the check, so later resumes do not show the no-network
	    	// dialog again until reset runs.
	    	state.resumePending = false;	    	
	    
	    	if (!app.service.serverConnection.isConnected())
				showNoNetDialog();
	    }
	}

    @Override
    protected void onSaveInstanceState(Bundle outState) 
    {
    	super.onSaveInstanceState(outState);
    	
    	if (webView != null) webView.saveState(outState);
    }
	
	@Override
	protected ActivityState initState() 
	{
		// Caches the cast state in the field read by the web client, the handlers and the
		// lifecycle methods; the cast relies on the state having been built by createState.
		state = (ActivityTwitterSignIn.SignInState) super.initState();
		return state;
	}
}
