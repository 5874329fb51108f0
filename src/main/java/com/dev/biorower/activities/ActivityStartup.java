/*
 * Picks the current user at startup, then opens the user guide and closes itself. onPostInit
 * restores the saved user from settings. Depending on the account type, it sets the user at once,
 * sends an AuthRequest with the stored token, or defers the start. When a request is sent,
 * showMessage drives the chain of AuthRequest, ThirdPartyTokensRequest and UserPicGetRequest. It
 * opens the guide when a step ends the chain or cannot send the next request. The waiting flag in
 * onPostInit and the finish flag in showMessage decide which of the two opens the guide.
 */
package com.dev.biorower.activities;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.dev.biorower.R;
import com.dev.biorower.account.AccountHelper;
import com.dev.biorower.activities.base.ActivityState;
import com.dev.biorower.activities.base.NoNetworkActivity;
import com.dev.biorower.api.request.AuthRequest;
import com.dev.biorower.api.request.ThirdPartyTokensRequest;
import com.dev.biorower.api.request.UserPicGetRequest;
import com.dev.biorower.app.AppUtils;
import com.dev.biorower.app.DeviceStatusChecker;
import com.dev.biorower.app.ServiceApp;
import com.dev.biorower.app.UserAccount;
import com.dev.biorower.util.IntBitSet;

public class ActivityStartup extends NoNetworkActivity {
    protected StartupState state;

    /**
     * Starts the guide with FLAG_ACTIVITY_CLEAR_TOP and finishes this activity.
     */
    public void openUserGuide() {
        startActivity(new Intent(context, ActivityUserGuide.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    @Override
    public void showMessage(IntBitSet flags, Object obj) {
        super.showMessage(flags, obj);
        // Flag 70 starts finish as true; the branches below may set it either way.
        boolean finish = flags.contains(70);
        if(flags.contains(71) && obj != null && state.pendingRequest == obj && state.pendingRequest.request.getState() >= 3) {
            if(state.pendingRequest.request.getClass() == AuthRequest.class) {
                String account;
                // The auth result is accepted only in state 3 and only when its account matches
                // the id restored in onPostInit. For example, a token answered for another account
                // opens the guide without setting a current user.
                if(state.account != null && state.pendingRequest.request.getState() == 3
                        && !TextUtils.isEmpty(account = ((AuthRequest)state.pendingRequest.request).getAccount())
                        && account.equals(state.account.accountId)) {
                    app.service.setCurrentUser(new DeviceStatusChecker(state.account));
                    ThirdPartyTokensRequest tptRequest = new ThirdPartyTokensRequest(context, app.service.currentUser.status.getIdentifier());
                    // finish stays false only if the tokens request was sent, so showMessage runs
                    // again for it.
                    finish = sendRequest(tptRequest, 12000, 9000) == null;
                } else {
                    finish = true;
                }
            } else if(state.pendingRequest.request.getClass() == ThirdPartyTokensRequest.class) {
                // Tokens are copied only for a current user that is not failed; otherwise the
                // guide opens.
                if(state.pendingRequest.request.getState() >= 3) {
                    if(app.service.currentUser != null && app.service.currentUser.isNotFailed()) {
                        ThirdPartyTokensRequest request = (ThirdPartyTokensRequest)state.pendingRequest.request;
                        UserAccount ac = app.service.currentUser.status;
                        ac.stravaToken = request.stravaToken;
                        ac.tpToken = request.tpToken;
                        ac.tpTokenRefresh = request.tpRefreshToken;
                        // obtain user picture
                        UserPicGetRequest picRequest = new UserPicGetRequest(context, ac);
                        // As above, the guide waits only when the picture request was sent.
                        finish = sendRequest(picRequest, 12000, 9000) == null;
                    } else {
                        finish = true;
                    }
                }
            } else if(state.pendingRequest.request.getClass() == UserPicGetRequest.class && state.pendingRequest.request.getState() >= 3) {
                finish = true;
            }
        }
        if(finish) {
            openUserGuide();
        }
    }

    @Override
    protected ActivityState createState() {
        return new StartupState();
    }

    @Override
    protected void onPostInit() {
        super.onPostInit();
        // state.account is reset so that showMessage matches an auth result only against the
        // account restored in this pass.
        state.needsRefresh = false;
        app.service.deviceListener.resetAndNotify();
        state.account = null;
        // set while a request or delayed start is still pending
        boolean waiting = false;
        ServiceApp collectorService = app.service;
        // Without Bluetooth, no user is set and the guide opens directly.
        if(collectorService.bleCallback.hasBluetooth) {
            if(AppUtils.isEnabledByDefault) {
                collectorService.setCurrentUser(collectorService.defaultUser);
            } else {
                // The saved account string is parsed; an empty or unparsable value leaves no user
                // set here.
                String account = collectorService.settings.getString2("curr_user_account", "");
                if (!TextUtils.isEmpty(account)) {
                    state.account = UserAccount.parse(app, account);
                    if (state.account != null) {
                        // Type 5 uses the default user, and type 4 sets the user only if its id
                        // matches a system account name. With a connection, type 1 authenticates
                        // with the stored token and type 2 defers the start.
                        if (state.account.accountType == 5) {
                            app.service.setCurrentUser(app.service.defaultUser);
                        } else if (state.account.accountType == 4) {
                            // account registered with the system AccountManager
                            Account[] loginAccounts = AccountManager.get(this).getAccountsByType("com.dev.biorower");
                            for (int i = 0; i < loginAccounts.length; ++i) {
                                if (state.account.accountId.equals(loginAccounts[i].name)) {
                                    app.service.setCurrentUser(new DeviceStatusChecker(state.account));
                                    break;
                                }
                            }
                        } else if (app.service.serverConnection.isConnected()) {
                            if (state.account.accountType == 1) {
                                state.account.name = state.account.accountId;
                                String token = AccountHelper.getAuthToken(this, state.account.name);
                                // With no stored token nothing is sent and waiting stays false, so
                                // the guide opens at the end of this method without a current user
                                // set here.
                                if (!TextUtils.isEmpty(token)) {
                                    AuthRequest request = new AuthRequest(context, token);
                                    // Sending the AuthRequest sets waiting, so showMessage opens
                                    // the guide when the chain ends.
                                    if (sendRequest(request, 12000, 9000) != null) {
                                        waiting = true;
                                    }
                                }
                            } else if (state.account.accountType == 2) {
                                (new Thread() {
                                    @Override
                                    public void run() {
                                        try {
                                            this.wait(2000);
                                        } catch (Exception e) {
                                        }
                                        // openUserGuide starts an activity and finishes this one,
                                        // so it is posted to the UI thread.
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                openUserGuide();
                                            }
                                        });
                                    }
                                }).start();
                                // Marks the start as pending: the thread opens the guide after its
                                // wait.
                                waiting = true;
                            }
                        }
                    }
                }
            }
        }
        // Any path that sent nothing opens the guide here. Otherwise showMessage opens it when the
        // chain ends, or the delayed start's thread after its wait.
        if(!waiting) {
            openUserGuide();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_startup);
    }

    @Override
    protected ActivityState initState() {
        state = (StartupState)super.initState();
        return state;
    }

    /**
     * Holds the account parsed from settings in onPostInit, which showMessage compares with the
     * AuthRequest account.
     */
    public static class StartupState extends NoNetworkState {
        UserAccount account;
        public StartupState() {
            account = null;
        }
    }
}
