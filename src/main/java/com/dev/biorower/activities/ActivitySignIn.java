/*
 * Signs a user in with an email and password, then chains three server requests before closing
 * with RESULT_OK. The sign-in button checks the input, stores the typed account in SignInState and
 * sends a SignInRequest. showMessage reacts to each result for the pending request: it saves the
 * credentials, sets the current user and sends a ThirdPartyTokensRequest, then copies the tokens
 * into that user and sends a UserPicGetRequest. When a follow-up request cannot be sent, or the
 * picture request ends, the activity finishes. Intent extras prefill the fields, and the password
 * reset and account creation screens report back through onActivityResult.
 */
package com.dev.biorower.activities;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dev.biorower.R;
import com.dev.biorower.account.AccountHelper;
import com.dev.biorower.activities.base.ActivityState;
import com.dev.biorower.activities.base.NoNetworkActivity;
import com.dev.biorower.api.request.SignInRequest;
import com.dev.biorower.api.request.ThirdPartyTokensRequest;
import com.dev.biorower.api.request.UserPicGetRequest;
import com.dev.biorower.app.DeviceStatusChecker;
import com.dev.biorower.app.UserAccount;
import com.dev.biorower.dialogs.OkDialog;
import com.dev.biorower.util.IntBitSet;
import com.dev.biorower.views.util.EnterKeyListener;

public class ActivitySignIn extends NoNetworkActivity {

   /**
    * Typed view of the activity state, assigned in initState; it holds the account from the last
    * sign-in click and, through the base state, the pending request.
    */
   protected SignInState state;

   /**
    * Acts only when flag 71 is set, obj is the request this activity waits for, and that request's
    * state is 3 or more. Each branch either sends the next request in the chain and returns, or
    * falls through to finish with RESULT_OK.
    */
   @Override
   public void showMessage(IntBitSet flags, Object obj) {
      super.showMessage(flags, obj);
      if(flags.contains(71) && obj != null && state.pendingRequest == obj && state.pendingRequest.request.getState() >= 3) {
         if(state.pendingRequest.request.getClass() == SignInRequest.class) {
            // Re-enabled as soon as the sign-in request has any result, so the user can try again
            // after an error; the click handler disabled it while the request was pending.
            Button buSignIn = (Button) findViewById(R.id.buSignIn2);
            if (buSignIn != null) {
               buSignIn.setEnabled(true);
            }
            // Only a request state of exactly 3 together with an account from the click goes on;
            // any other result leaves the form for another attempt.
            if(state.account == null || state.pendingRequest.request.getState() != 3) {
               return;
            }
            SignInRequest request = (SignInRequest)state.pendingRequest.request;
            // priority selects the outcome: 11 posts the not-active message, 10 posts the wrong
            // email or password message, 1 proceeds, and any other value does nothing.
            switch (request.priority) {
               case 11:
                  postMessage(R.string.AccountNotActive);
                  return;
               case 10:
                  postMessage(R.string.IncorrectEmailOrPassword);
                  return;
               case 1:
                  String password = request.getPassword();
                  String token = request.getAuthToken();
                  // Without both a password and a token nothing is saved and the activity stays
                  // open.
                  if (TextUtils.isEmpty(password) || TextUtils.isEmpty(token)) {
                     return;
                  }
                  // Credentials are saved under the account id before the current user is set, so
                  // the new DeviceStatusChecker wraps the account typed at the click.
                  AccountHelper.saveCredentials(this, state.account.accountId, password, token);
                  app.service.setCurrentUser(new DeviceStatusChecker(state.account));
                  ThirdPartyTokensRequest tptRequest = new ThirdPartyTokensRequest(context,
                          app.service.currentUser.status.getIdentifier());
                  // A non-null result means the tokens request is pending and showMessage runs
                  // again for it. A null result breaks out of the switch, so sign-in still
                  // finishes without tokens.
                  if(sendRequest(tptRequest, 12000, 0) != null) {
                     return;
                  }
                  break;
               default:
                  return;
            }
         } else if(state.pendingRequest.request.getClass() == ThirdPartyTokensRequest.class) {
            // Tokens are applied only to a current user that is not failed and only from a request
            // in state 3; otherwise the activity stays open.
            if(app.service.currentUser == null || !app.service.currentUser.isNotFailed() || state.pendingRequest.request.getState() != 3) {
               return;
            }
            ThirdPartyTokensRequest request = (ThirdPartyTokensRequest)state.pendingRequest.request;
            UserAccount ac = app.service.currentUser.status;
            ac.stravaToken = request.stravaToken;
            ac.tpToken = request.tpToken;
            ac.tpTokenRefresh = request.tpRefreshToken;
            // obtain user picture
            UserPicGetRequest picRequest = new UserPicGetRequest(context, ac);
            // If the picture request could not be sent, execution falls through to finish;
            // otherwise the call for its result finishes.
            if(sendRequest(picRequest, 12000, 0) != null) {
               return;
            }
         } else if(state.pendingRequest.request.getClass() != UserPicGetRequest.class || state.pendingRequest.request.getState() < 3) {
            return;
         }
         setResult(Activity.RESULT_OK);
         finish();
      }
   }

   @Override
   public void createDialog(int messageId) {
      // The activation message is formatted with the account name from the launching intent, and
      // dismissing the dialog closes it through the activity.
      if(messageId == R.string.ActivateAccount) {
         String message = String.format(getResources().getString(R.string.ActivateAccount), getIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
         dialog = new OkDialog(context, message, null,
                 getResources().getString(R.string.THANKYOUFORSIGNINGUP)) {
            @Override
            public void onDismissed() {
               ActivitySignIn.this.closeDialog();
            }
         };
      } else {
         super.createDialog(messageId);
      }
   }

   @Override
   protected ActivityState createState() {
      return new SignInState();
   }

   @Override
   public void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      switch (requestCode) {
         // called from ActivityCreateAccount
         case 10304:
            // A successful account creation also closes sign-in with RESULT_OK.
            if(resultCode == Activity.RESULT_OK) {
               setResult(Activity.RESULT_OK);
               finish();
            }
            break;
         // The password reset screen returns an account name, which goes into the email field.
         // Focus moves to the password when the name is a valid id, and otherwise back to the
         // email for correction.
         case 10307:
            if(resultCode == Activity.RESULT_OK && data != null) {
               String login = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
               if(!TextUtils.isEmpty(login)) {
                  EditText edEmail    = (EditText) findViewById(R.id.etEmail);
                  EditText edPassword = (EditText) findViewById(R.id.etPassword);
                  if(edEmail != null && edPassword != null) {
                     edEmail.setText(login);
                     if(UserAccount.isValidAccountId(login)) {
                        edPassword.requestFocus();
                     } else {
                        edEmail.requestFocus();
                     }
                  }
               }
            }
            break;
      }
   }

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      setContentView(R.layout.activity_sign_in);

      setHeaderTitle(R.string.SIGNIN);

      EditText edEmail    = (EditText) findViewById(R.id.etEmail);
      EditText edPassword = (EditText) findViewById(R.id.etPassword);


      // All the setup below needs both fields; if either is missing from the layout, no listeners
      // are attached.
      if(edEmail != null && edPassword != null) {
         edEmail.setTypeface(typeface);
         edPassword.setTypeface(typeface);
         String account = getIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
         // An account plus a password from the intent fills both fields and posts the activation
         // dialog. An account alone focuses the password only when it is a valid id.
         if(!TextUtils.isEmpty(account)) {
            edEmail.setText(account);
            String password = getIntent().getStringExtra(AccountManager.KEY_PASSWORD);
            if(!TextUtils.isEmpty(password)) {
               edPassword.setText(password);
               edPassword.requestFocus();
               postMessage(R.string.ActivateAccount);
            } else {
               if (UserAccount.isValidAccountId(account)) {
                  edPassword.requestFocus();
               } else {
                  edEmail.requestFocus();
               }
            }
         } else {
            edEmail.requestFocus();
         }
         final Button buSignIn = (Button) findViewById(R.id.buSignIn2);
         if(buSignIn != null) {
            buSignIn.setTypeface(typeface);
            buSignIn.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  // Both inputs are trimmed. The login serves as both id and name of a new
                  // UserAccount, which replaces any account from an earlier click.
                  String login    = edEmail.getText().toString().trim();
                  String password = edPassword.getText().toString().trim();
                  state.account = new UserAccount(login, login, (byte) 1);
                  // The id is checked before the password length, so each click posts at most one
                  // message.
                  if(!state.account.hasValidAccountId()) {
                     postMessage(R.string.InvalidEmail);
                  } else if(!UserAccount.isValidLength(password)) {
                     postMessage(R.string.InvalidPassword);
                  } else {
                     SignInRequest request = new SignInRequest(context, state.account.accountId, password);
                     request.progressMessage = getResources().getString(R.string.SigningIn)+" "+ state.account.accountId;
                     // The button is disabled only when the request was actually sent, which
                     // blocks a second request while one is pending; showMessage enables it again.
                     if(sendRequest(request, 12000, 0) != null) {
                        buSignIn.setEnabled(false);
                     }
                  }
               }
            });

            // The password field's editor action is tied to the sign-in button through
            // EnterKeyListener.
            edPassword.setOnEditorActionListener(new EnterKeyListener(2, buSignIn));
         }

         // True when the intent carries an AccountManager authenticator response. It shows the
         // sign-up button, hides the footer, and is passed on as a boolean extra under the same
         // key.
         boolean launchedByLoginAccount = getIntent().getParcelableExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE) != null;
         TextView tvForgottenPassword = (TextView) findViewById(R.id.tvForgottenPassword);
         if(tvForgottenPassword != null) {
            tvForgottenPassword.setTypeface(typeface);
            tvForgottenPassword.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  Intent intent = new Intent(context, ActivityPasswordReset.class)
                          .putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, launchedByLoginAccount);
                  // Request code 10307 brings the reset screen's account name back to
                  // onActivityResult.
                  startActivityForResult(intent, 10307);
               }
            });
         }

         Button buSignUp = (Button) findViewById(R.id.buSignUp);
         if(buSignUp != null) {
            buSignUp.setVisibility(launchedByLoginAccount ? View.VISIBLE : View.GONE);
            buSignUp.setTypeface(typeface);
            buSignUp.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                  Intent intent = new Intent(context, ActivityCreateAccount.class)
                          .putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, launchedByLoginAccount);
                  // Request code 10304 lets a successful sign-up close this screen too.
                  startActivityForResult(intent, 10304);
               }
            });
         }

         View lyFooter = findViewById(R.id.lyFooter);
         if(lyFooter != null) {
            lyFooter.setVisibility(launchedByLoginAccount ? View.GONE : View.VISIBLE);
         }
      }
   }

   @Override
   protected ActivityState initState() {
      // Keeps a typed reference; the cast relies on the state being the SignInState built by
      // createState.
      state = (SignInState)super.initState();
      return state;
   }

   /**
    * allowOffline is set true. account stays null until the first sign-in click, and showMessage
    * checks it before accepting a sign-in result.
    */
   public static class SignInState extends NoNetworkState {
      UserAccount account;
      public SignInState() {
         allowOffline = true;
         account = null;
      }
   }
}
