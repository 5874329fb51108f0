/*
 * Shows either a page from the server or a bundled HTML asset inside a WebView. onCreate sets the
 * orientation, hides the content and prepares a progress dialog while WebViewState.loading is set,
 * then attaches the WebView. On the first onResume, the content to show is taken from an intent
 * extra or the opening URI, and openContent loads it. PageClient ends the loading phase when a
 * page finishes, revealing the view and dismissing the dialog. On configuration changes the same
 * WebView is detached and re-attached to the new layout rather than recreated.
 */
package com.dev.biorower.activities;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.dev.biorower.R;
import com.dev.biorower.activities.base.ActivityState;
import com.dev.biorower.activities.base.NoNetworkActivity;
import com.dev.biorower.app.AppUtils;
import com.dev.biorower.dialogs.CenteredDialog;
import com.dev.biorower.dialogs.ProgressDialog;
import com.dev.biorower.util.ParseUtils;
import com.dev.biorower.util.WebViewClientBase;

public class ActivityWebView extends NoNetworkActivity {
    /**
     * When a page finishes, loading is cleared so a recreated activity builds no progress dialog,
     * and the views hidden during loading are shown. The dialog is re-checked inside the runnable
     * because onDismissed may have cleared it in the meantime.
     */
    protected class PageClient extends WebViewClientBase {
        public PageClient(Activity _parent) { super(_parent); }
        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            state.loading = false;
            if(webView != null)
                webView.setVisibility(View.VISIBLE);
            FrameLayout container = (FrameLayout) findViewById(R.id.lyWebView);
            if(container != null)
                container.setVisibility(View.VISIBLE);
            if(progressDialog != null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(progressDialog != null) {
                            progressDialog.dismiss();
                        }
                    }
                });
            }
        }
    }

    /**
     * pendingOpen makes onResume open the content only once. loading controls whether onCreate
     * hides the container and builds a progress dialog.
     */
    public static class WebViewState extends NoNetworkState {
        public boolean pendingOpen;
        public boolean loading;


        public WebViewState() {
            reset();
        }

        public void reset() {
            pendingOpen = true;
            loading = true;
        }
    }
    WebViewState state;


// data
    protected WebView webView;
    protected CenteredDialog progressDialog;
    PageClient webClient = new PageClient(this);

// methods
    @Override
    public void onNoNetDismissed() {
        state.reset();
        finish();
    }
    /**
     * The WebView is built only when none exists, hidden until its first page finishes, with
     * JavaScript and DOM storage on and saved passwords, form data and zoom off. It is added to
     * the current container on every call, so it must already be detached from any previous
     * parent, as onConfigurationChanged does.
     */
    protected void attachWebView() {
        FrameLayout rl = (FrameLayout)findViewById(R.id.lyWebView);
        if(rl != null) {
            if(webView == null) {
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
            rl.addView(webView);
        }
    }
    /**
     * An empty string or a missing WebView is ignored.
     */
    protected void loadHtml(String html) {
        if(!TextUtils.isEmpty(html) && webView != null) {
            webView.loadData(html, "text/html", "UTF-8");
        }
    }
    /**
     * Offline, nothing loads and the no-network dialog is shown. Online, the view is hidden until
     * PageClient reports the page finished.
     */
    protected void loadUrl(String url) {
        if(!TextUtils.isEmpty(url) && webView != null) {
            if(app.service.serverConnection.isConnected()) {
                webView.setVisibility(View.INVISIBLE);
                webView.loadUrl(url);
            } else showNoNetDialog();
        }
    }

    @Override
    protected ActivityState createState() {
        return new WebViewState();
    }
    /**
     * Values 1 to 3 all load the server URL built from an empty path, 4 loads the bundled privacy
     * policy asset, and any other value loads nothing.
     */
    protected void openContent(int content) {
        switch(content) {
            case 1:
            case 2:
            case 3: {
                loadUrl(app.service.serverConnection.buildUrl(""));
            } break;
            case 4: {
                loadHtml(ParseUtils.readAssetText(this, "privacy_policy.html"));
            } break;
        }
    }
    @Override
    public void onBackPressed() {
        // Back first walks the page history; only with no history does it reset and leave.
        if(webView != null && webView.canGoBack()) webView.goBack();
        else {
            state.reset();
            super.onBackPressed();
        }
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // A view can have only one parent, so the WebView is removed from the old container before
        // the layout is replaced and it is attached again, keeping its loaded page.
        if(webView != null) {
            FrameLayout rl = (FrameLayout)findViewById(R.id.lyWebView);
            if(rl != null) rl.removeView(webView);
        }
        super.onConfigurationChanged(newConfig);
        setContentView(R.layout.activity_web_view);
        attachWebView();
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        progressDialog = null;

        // An explicit orientation extra wins; when it is absent (-1), the value from
        // AppUtils.DeviceModeConfig.zero() is used.
        int orientationMode = getIntent().getIntExtra("extra_orientation_fixed_portrait", -1);
        if(orientationMode == -1) orientationMode = AppUtils.DeviceModeConfig.zero();
        setRequestedOrientation(orientationMode);

        if(state.loading) {
            FrameLayout rl = (FrameLayout)findViewById(R.id.lyWebView);
            if(rl != null) rl.setVisibility(View.INVISIBLE);
            // onDismissed nulls the field, so the page-finished and onDestroy checks skip a dialog
            // that is already gone.
            progressDialog = new ProgressDialog(context, R.string.BigProgress) {
                @Override
                public void onDismissed() {
                    progressDialog = null;
                }
            };
            progressDialog.setCancelable(true);
        }
        attachWebView();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(progressDialog != null) {
            progressDialog.dismiss();
        }
    }
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if(webView != null) webView.restoreState(savedInstanceState);
    }
    @Override
    protected void onResume() {
        super.onResume();
        // A non-zero key_viewer_content extra is used directly. Otherwise the opening URI decides:
        // for example, a scheme-specific part ending in privacy_policy gives 4 and loads the
        // bundled asset. With neither, nothing is opened.
        if(state.pendingOpen) {
            state.pendingOpen = false;
            Intent intent = getIntent();
            int contentIndex = intent.getIntExtra("key_viewer_content", 0);
            if(contentIndex == 0) {
                // no content given: pick it from the opening URI
                Uri uri = intent.getData();
                if(uri != null) {
                    String action = uri.getSchemeSpecificPart();
                    if(!TextUtils.isEmpty(action)) {
                        if(action.endsWith("terms_conditions"))
                            contentIndex = 3;
                        else if(action.endsWith("privacy_policy"))
                            contentIndex = 4;
                    }
                }
            }
            if(contentIndex != 0) openContent(contentIndex);
        }
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(webView != null) webView.saveState(outState);
    }

    @Override
    protected ActivityState initState() {
        state = (WebViewState)super.initState();
        return state;
    }
}
