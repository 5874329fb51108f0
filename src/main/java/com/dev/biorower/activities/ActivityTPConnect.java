/*
 * Connects the current user's TrainingPeaks account through OAuth inside an embedded WebView,
 * keeping both an access and a refresh token. On its first resume per visit, when the user's
 * hasAddress() check holds, it clears both tokens; otherwise it loads the authorize page.
 * AuthWebClient catches the redirect, takes the code parameter and exchanges it on a background
 * thread via TrainingPeaksApi.authorize. Both tokens then go either to local settings, closing the
 * screen, or to the server through TpTokensSetRequest, whose completion showMessage waits for.
 * ConnectState's checkAuth and showProgress flags coordinate these steps and are reset before most
 * exits.
 */
package com.dev.biorower.activities;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.AsyncTask;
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
import com.dev.biorower.api.request.TpTokensSetRequest;
import com.dev.biorower.app.AppUtils;
import com.dev.biorower.app.TrainingPeaksApi;
import com.dev.biorower.dialogs.CenteredDialog;
import com.dev.biorower.dialogs.ProgressDialog;
import com.dev.biorower.util.IntBitSet;
import com.dev.biorower.util.ParseUtils;

public class ActivityTPConnect extends NoNetworkActivity {

    /**
     * The base class builds this state via createState. checkAuth lets onResume start
     * authorization only once per visit, and showProgress lets onCreate show the progress dialog
     * until a page finishes. resetFlags sets both back to true for the next visit.
     */
    public static class ConnectState extends NoNetworkActivity.NoNetworkState {
        public boolean checkAuth, showProgress;

        public ConnectState() {
            resetFlags();
        }

        public void resetFlags() {
            checkAuth = true;
            showProgress = true;
        }

    }

    /**
     * Typed copy of the base state, set in initState, so the flags can be read directly.
     */
    ConnectState state;

    protected WebView webView;
    /**
     * The one client installed on the WebView. onResume resets its handled flag so a fresh attempt
     * processes the redirect again.
     */
    AuthWebClient client = new AuthWebClient();
    /**
     * Non-null only while the progress dialog is up. Its onDismissed hook nulls this field, so
     * every use checks it first.
     */
    protected CenteredDialog progressDialog;

    protected class AuthWebClient extends WebViewClient {

        /**
         * Becomes true once the redirect is caught. After that, page starts only hide the token
         * endpoint and never re-extract a code.
         */
        public boolean handled = false;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);

            if (!handled) {
                if (url != null) {
                    // Intercept the OAuth redirect and extract the authorization code
                    if (url.startsWith("https://www.fitness-app.example")) {
                        // The redirect target does not need to load; only its query string is
                        // read, so loading stops here.
                        view.stopLoading();

                        handled = true;

                        // Example: for a redirect ending in ?code=xy9&state=s, codeStart is
                        // codePos + 5, just past "code=". The next '&' bounds the value, so code
                        // is xy9. If no '&' follows, everything to the end is used.
                        int codePos = url.indexOf("code=");
                        if (codePos != -1) {
                            int codeStart = codePos + 5;
                            int last = url.indexOf('&', codeStart);
                            final String code = last != -1 ? url.substring(codeStart, last) : url.substring(codeStart);

                            // The exchange is a network call and so runs on an AsyncTask thread. A
                            // status of zero or less stores nothing and leaves the screen open.
                            new AsyncTask<Void, Void, Void>() {

                                @Override
                                protected Void doInBackground(Void... params) {
                                    int status = TrainingPeaksApi.authorize(app.service.currentUser, code);
                                    if (status > 0) {
                                        // Under AppUtils.isEnabledByDefault, both tokens are kept
                                        // in local settings and the screen closes now. Otherwise
                                        // they are sent to the server, and showMessage closes the
                                        // screen when that request ends.
                                        if (AppUtils.isEnabledByDefault) {
                                            app.service.settings.putString("tp_token", app.service.currentUser.status.tpToken);
                                            app.service.settings.putString("tp_token_refresh", app.service.currentUser.status.tpTokenRefresh);
                                            state.resetFlags();
                                            ActivityTPConnect.this.finish();
                                        } else {
                                            sendRequest(new TpTokensSetRequest(context, app.service.currentUser.status.getIdentifier(), app.service.currentUser.status.tpToken, app.service.currentUser.status.tpTokenRefresh), 12000, 0);
                                            state.resetFlags();
                                        }
                                    }

                                    return null;
                                }
                            }.execute();
                        } else {
                            // Any redirect without a code, for example a refused consent, closes
                            // the screen with flags reset.
                            state.resetFlags();
                            ActivityTPConnect.this.finish();
                        }
                    }
                }
            } else {
                if (url != null) {
                    // A later load of the token endpoint is hidden so its raw response does not
                    // appear.
                    if (url.startsWith("https://oauth.trainingpeaks.com/oauth/token")) {
                        view.setVisibility(View.GONE);
                    }
                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);

            // Cleared once any page finishes so that onCreate, if run again with this state, does
            // not bring the progress dialog back.
            state.showProgress = false;

            // After the redirect is handled the view stays hidden, so the redirect page is never
            // shown.
            if (!handled) {
                webView.setVisibility(View.VISIBLE);
            }

            if (progressDialog != null){
                // The null check is repeated inside the runnable because onDismissed may clear the
                // field first. The container hidden in onCreate becomes visible here.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null){
                            progressDialog.dismiss();
                            FrameLayout ly = (FrameLayout) findViewById(R.id.lyWebView);
                            if (ly != null){
                                ly.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
            }

            if (url != null) {
                if (url.startsWith("https://oauth.trainingpeaks.com/oauth/token")) {
                    // Hands the token page's body HTML to a page-side HtmlViewer.showHTML call.
                    view.loadUrl("javascript:HtmlViewer.showHTML(document.body.innerHTML);");
                }
            }
        }
    }

    /**
     * Places the WebView into the lyWebView container. The view is built and configured only while
     * none exists, so after a configuration change the same instance, with its current page, is
     * reattached.
     */
    @SuppressWarnings({"deprecation", "SetJavaScriptEnabled"})
    protected void setupWebView() {
        FrameLayout ly = (FrameLayout) findViewById(R.id.lyWebView);

        if (ly != null) {
            if (webView == null) {
                webView = new WebView(this);
                webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                // Hidden until onPageFinished reveals it.
                webView.setVisibility(View.INVISIBLE);
                webView.setWebViewClient(client);

                WebSettings ws = webView.getSettings();
                // JavaScript and DOM storage serve the provider's sign-in page. Saved passwords
                // and form data are turned off so the WebView keeps no entered credentials.
                ws.setJavaScriptEnabled(true);
                ws.setDomStorageEnabled(true);
                ws.setSavePassword(false);
                ws.setSaveFormData(false);
                ws.setSupportZoom(false);

                // Clearing cache, history and cookies means no earlier provider session survives,
                // so the user must sign in again.
                webView.clearCache(true);
                webView.clearHistory();
                ParseUtils.clearCookies(context);
            }

            // The WebView must have no parent here; onConfigurationChanged detaches it before this
            // runs again.
            ly.addView(webView);
        }
    }

    @Override
    public void onNoNetDismissed() {
        // Leaving through the no-network dialog resets flags so a later visit retries.
        state.resetFlags();
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (webView != null) {
            // The WebView writes its back/forward list into the activity bundle, and
            // onRestoreInstanceState reads it back.
            webView.saveState(outState);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        if (webView != null) {
            webView.restoreState(savedInstanceState);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_twitter_sign_in);

        progressDialog = null;

        // The caller can pass a fixed orientation in this extra. When it is absent the default -1
        // selects AppUtils.DeviceModeConfig.zero() instead.
        int requestedOrientation = getIntent().getIntExtra("extra_orientation_fixed_portrait", -1);
        if (requestedOrientation == -1)
            requestedOrientation = AppUtils.DeviceModeConfig.zero();
        setRequestedOrientation(requestedOrientation);

        // The container is hidden behind the progress dialog until the first page finishes.
        if (state.showProgress) {
            FrameLayout ly = (FrameLayout) findViewById(R.id.lyWebView);
            if (ly != null)
                ly.setVisibility(View.INVISIBLE);

            // Nulling the field on dismissal is how the rest of the class knows the dialog is
            // gone.
            progressDialog = new ProgressDialog(context, R.string.BigProgress) {
                @Override
                public void onDismissed() {
                    progressDialog = null;
                }
            };
            progressDialog.setCancelable(true);
        }

        setupWebView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // The WebView is removed from the old container before setContentView inflates a new one.
        // setupWebView adds the same instance again, and a view already inside a parent cannot be
        // added.
        if (webView != null) {
            FrameLayout ly = (FrameLayout) findViewById(R.id.lyWebView);
            if (ly != null) {
                ly.removeView(webView);
            }
        }
        super.onConfigurationChanged(newConfig);

        setContentView(R.layout.activity_twitter_sign_in);
        setupWebView();
    }

    @Override
    public void onBackPressed() {
        // Back navigates the WebView history first. The screen closes only when nothing is left to
        // go back to, with flags reset beforehand.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            state.resetFlags();
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // checkAuth is set false before the work starts, so later resumes in the same visit do
        // nothing here.
        if (state.checkAuth) {
            // With no current user, or when neither isEnabledByDefault nor isNotFailed holds, the
            // screen just finishes and the flags keep their values.
            if (app.service.currentUser != null && (AppUtils.isEnabledByDefault || app.service.currentUser.isNotFailed())) {
                state.checkAuth = false;

                if (app.service.serverConnection.isConnected()) {
                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected Void doInBackground(Void... arg0) {
                            client.handled = false;
                            // This one check picks the branch. true hides the page and empties
                            // both tokens; false loads the authorize page for AuthWebClient to
                            // follow.
                            final boolean success = app.service.currentUser.hasAddress();

                            // WebView calls belong on the UI thread, so the hide-or-load step is
                            // posted from the worker thread.
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (success) {
                                        webView.setVisibility(View.GONE);
                                    } else {
                                        webView.loadUrl("https://oauth.trainingpeaks.com/oauth/authorize?response_type=code&client_id=YOUR_TP_CLIENT_ID&scope=file:write&redirect_uri=https://www.fitness-app.example");
                                    }
                                }
                            });

                            if (success) {
                                // Both tokens are set to the same empty string and then saved
                                // locally or sent to the server, exactly as new tokens are after
                                // authorization.
                                app.service.currentUser.status.tpToken = app.service.currentUser.status.tpTokenRefresh = "";
                                if (AppUtils.isEnabledByDefault) {

                                    app.service.settings.putString("tp_token", app.service.currentUser.status.tpToken);
                                    app.service.settings.putString("tp_token_refresh", app.service.currentUser.status.tpTokenRefresh);
                                    state.resetFlags();
                                    ActivityTPConnect.this.finish();
                                } else {
                                    sendRequest(new TpTokensSetRequest(context, app.service.currentUser.status.getIdentifier(), app.service.currentUser.status.tpToken, app.service.currentUser.status.tpTokenRefresh), 12000, 0);
                                    state.resetFlags();
                                }
                            }

                            return null;
                        }
                    }.execute();
                } else {
                    showNoNetDialog();
                }
            } else {
                finish();
            }
        }
    }

    @Override
    public void showMessage(IntBitSet flags, Object arg0) {
        super.showMessage(flags, arg0);

        // Finishes once the pending token request carried by this message reports request state 3
        // or higher.
        if (flags.contains(71)) {
            if (arg0 != null && state.pendingRequest == arg0) {
                if (state.pendingRequest.request.getState() >= 3) {
                    finish();
                }
            }
        }
    }

    @Override
    protected void checkFailure() {
        // When the message is the TrainingPeaks connect failure, the screen closes with flags
        // reset before the base class handles it.
        if (state.messageId == R.string.ConnectTPFailed){
            state.resetFlags();
            ActivityTPConnect.this.finish();
        }
        super.checkFailure();
    }

    /**
     * Hands the base class a ConnectState to hold this screen's flags.
     */
    @Override
    protected ActivityState createState() {
        return new ConnectState();
    }

    @Override
    protected ActivityState initState() {
        state = (ConnectState) super.initState();

        return state;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A dialog still showing at destruction is dismissed so its window does not outlive the
        // activity.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
