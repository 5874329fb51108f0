/*
 * Offers the sign-in choices: Facebook and Twitter rows, an email sign-in button and a sign-up
 * button. Twitter, sign-in and sign-up each start a child activity for a result, and a RESULT_OK
 * from any of them closes this menu with RESULT_OK. The Facebook row only runs the connection
 * check. showMessage follows a pending ThirdPartyTokensRequest by copying its tokens into the
 * current user and sending a UserPicGetRequest. It finishes when that request cannot be sent or
 * the picture request ends.
 */
package com.dev.biorower.activities;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dev.biorower.R;
import com.dev.biorower.activities.base.ActivityState;
import com.dev.biorower.activities.base.NoNetworkActivity;
import com.dev.biorower.api.request.ThirdPartyTokensRequest;
import com.dev.biorower.api.request.UserPicGetRequest;
import com.dev.biorower.app.ServiceApp;
import com.dev.biorower.app.UserAccount;
import com.dev.biorower.util.IntBitSet;
import com.dev.biorower.views.LinearLayoutInterceptTouch;

public class ActivitySignInMenu extends NoNetworkActivity {
    protected MenuState state;

    /**
     * Returns true when the server connection is up. Otherwise it posts a message and returns
     * false, picking the work-offline variant when the system AccountManager already holds at
     * least one account of type com.dev.biorower.
     */
    public boolean checkInternet() {
        ServiceApp collectorService = app.service;
        if (collectorService.serverConnection.isConnected()) {
            return true;
        } else {
            postMessage(AccountManager.get(context).getAccountsByType("com.dev.biorower").length > 0 ?
                    R.string.LoginInternetUnavailableWorkOffline : R.string.LoginInternetUnavailable);
            return false;
        }
    }

    @Override
    public void showMessage(IntBitSet flags, Object obj) {
        super.showMessage(flags, obj);
        // Acts only when flag 71 is set, obj is the pending request, and that request's state is 3
        // or more.
        if (flags.contains(71) && obj != null && state.pendingRequest == obj && state.pendingRequest.request.getState() >= 3) {
            if (state.pendingRequest.request.getClass() == ThirdPartyTokensRequest.class) {
                // Without a current user that is not failed, or with a state other than exactly 3,
                // the tokens are dropped and the menu stays open.
                if (app.service.currentUser == null || !app.service.currentUser.isNotFailed() || state.pendingRequest.request.getState() != 3) {
                    return;
                }
                ThirdPartyTokensRequest request = (ThirdPartyTokensRequest) state.pendingRequest.request;
                UserAccount ac = app.service.currentUser.status;
                ac.stravaToken = request.stravaToken;
                ac.tpToken = request.tpToken;
                ac.tpTokenRefresh = request.tpRefreshToken;
                // obtain user picture
                UserPicGetRequest picRequest = new UserPicGetRequest(context, ac);
                // If the picture request could not be sent, execution falls through to finish.
                if (sendRequest(picRequest, 12000, 0) != null) {
                    return;
                }
            } else if (state.pendingRequest.request.getClass() != UserPicGetRequest.class || state.pendingRequest.request.getState() < 3) {
                return;
            }
            setResult(Activity.RESULT_OK);
            finish();
        }
    }

    @Override
    protected ActivityState createState() {
        return new MenuState();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cases fall through on RESULT_OK, so an OK under 10303 or 10304 passes the later checks
        // and ends in the finish. Any other result code breaks. For example, Twitter returning OK
        // under 10303 closes the menu, while a cancelled sign-up under 10304 leaves it open.
        switch (requestCode) {
            case 10303:
                if (resultCode != Activity.RESULT_OK) {
                    break;
                }
            case 10304:
                if (resultCode != Activity.RESULT_OK) {
                    break;
                }
            case 10305:
                if (resultCode != Activity.RESULT_OK) {
                    break;
                } else {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in_menu);

        setHeaderTitle(R.string.SIGNIN);

        final LinearLayout lyLoginFacebook = (LinearLayoutInterceptTouch) findViewById(R.id.lyLoginFacebook);
        lyLoginFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The Facebook row only runs the check, which posts a message when offline; no
                // sign-in is started.
                checkInternet();
            }
        });
        final ImageView ivFacebookF = (ImageView) findViewById(R.id.ivFacebookF);
        lyLoginFacebook.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                // A copy of the touch, moved to the icon's origin, is dispatched to the icon so it
                // gets the same event sequence as the row. Returning false lets the row go on to
                // its click listener.
                MotionEvent event = MotionEvent.obtain(ev);
                event.setLocation(0, 0);
                ivFacebookF.dispatchTouchEvent(event);
                return false;
            }
        });
        TextView tvLogInFacebook = (TextView) findViewById(R.id.tvLogInFacebook);
        tvLogInFacebook.setTypeface(typeface);

        final LinearLayout lyLoginTwitter = (LinearLayoutInterceptTouch) findViewById(R.id.lyLoginTwitter);
        lyLoginTwitter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Twitter sign-in starts only when connected, and it shares request code 10303
                // with the email sign-in button.
                if(checkInternet()) {
                    startActivityForResult(new Intent(context, ActivityTwitterSignIn.class), 10303);
                }
            }
        });
        final ImageView ivTwitterBird = (ImageView) findViewById(R.id.ivTwitterBird);
        lyLoginTwitter.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                MotionEvent event = MotionEvent.obtain(ev);
                event.setLocation(0, 0);
                ivTwitterBird.dispatchTouchEvent(event);
                return false;
            }
        });
        TextView tvLogInTwitter = (TextView) findViewById(R.id.tvLogInTwitter);
        tvLogInTwitter.setTypeface(typeface);

        Button buSignIn = (Button) findViewById(R.id.buSignIn2);
        if(buSignIn != null) {
            buSignIn.setTypeface(typeface);
            buSignIn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Unlike the Twitter row, no connection check is made here.
                    startActivityForResult(new Intent(context, ActivitySignIn.class), 10303);
                }
            });
        }

        Button buSignUp = (Button) findViewById(R.id.buSignUp);
        if(buSignUp != null) {
            buSignUp.setTypeface(typeface);
            buSignUp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivityForResult(new Intent(context, ActivityCreateAccount.class), 10304);
                }
            });
        }
    }

    @Override
    protected ActivityState initState() {
        state = (MenuState)super.initState();
        return state;
    }

    /**
     * allowOffline is set true for this state, as in the sign-in state.
     */
    public static class MenuState extends NoNetworkState {
        public MenuState() {
            allowOffline = true;
        }
    }
}
