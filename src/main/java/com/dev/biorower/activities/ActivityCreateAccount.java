/*
 * Sign-up screen that checks the form, sends a CreateUserRequest and waits for event 71 carrying
 * that same request object. Once the request reaches state 3 or higher, the create button is
 * enabled again. In state 3, priority 10 shows an account-exists dialog, and priority 1 saves the
 * credentials and opens ActivitySignIn. A RESULT_OK from sign-in ends this screen with RESULT_OK
 * as well. The retained CreateAccountState holds the account so the reply and the dialog can read
 * it.
 */
package com.dev.biorower.activities;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dev.biorower.R;
import com.dev.biorower.account.AccountHelper;
import com.dev.biorower.activities.base.ActivityState;
import com.dev.biorower.activities.base.NoNetworkActivity;
import com.dev.biorower.api.request.CreateUserRequest;
import com.dev.biorower.app.UserAccount;
import com.dev.biorower.dialogs.OkDialog;
import com.dev.biorower.util.IntBitSet;
import com.dev.biorower.views.util.EnterKeyListener;

public class ActivityCreateAccount extends NoNetworkActivity {

    public static class CreateAccountState extends NoNetworkState {
        /**
         * Built again on each tap and read when the reply arrives and when the account-exists
         * dialog is formatted.
         */
        UserAccount account;

        public CreateAccountState() {
            this.retained = true;
            this.account = null;
        }
    }

    protected CreateAccountState state;

    @Override
    public void showMessage(IntBitSet messEvent, Object data) {
        super.showMessage(messEvent, data);
        if (messEvent.contains(71) && data != null
                && state.pendingRequest == data && state.pendingRequest.request.getState() >= 3) {
            Button createButton = (Button) findViewById(R.id.buCreateAccount);
            if (createButton != null) {
                createButton.setEnabled(true);
            }
            if (state.account != null && state.pendingRequest.request.getState() == 3) {
                CreateUserRequest request = (CreateUserRequest) state.pendingRequest.request;
                switch (request.priority){
                    case 10:
                        showError(R.string.AccountExistsParam);
                        break;
                    // Both the password and the auth token must be non-empty. If either is
                    // missing, nothing happens beyond the button being enabled again.
                    case 1:
                        if( TextUtils.isEmpty( request.password ) == false &&
                                TextUtils.isEmpty( request.authToken ) == false ){
                            AccountHelper.saveCredentials(this, state.account.accountId, request.password, request.authToken);
                            Intent intent = new Intent(context, ActivitySignIn.class);
                            intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, state.account.accountId);
                            intent.putExtra(AccountManager.KEY_PASSWORD, request.password );
                            // The result comes back in onActivityResult under code 10303.
                            startActivityForResult(intent, 10303);
                        }
                        break;
                }
            }
        }
    }

    @Override
    public void createDialog(int errorCode) {
        switch (errorCode) {
            default:
                super.createDialog(errorCode);
                break;
            case R.string.AccountExistsParam:
                dialog = new OkDialog(context,
                        String.format(getResources().getString(R.string.AccountExistsParam), state.account.accountId)) {
                    @Override
                    public void onDismissed() {
                        ActivityCreateAccount.this.closeDialog();
                    }
                };
                break;
        }
    }

    @Override
    protected ActivityState createState(){
        return new CreateAccountState();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 10303) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account);

        setHeaderTitle(R.string.SIGNUP);

        TextView tvByContinuing = (TextView) findViewById(R.id.tvByContinuing);
        if (tvByContinuing != null) {
            tvByContinuing.setTypeface(typeface);
            tvByContinuing.setMovementMethod(LinkMovementMethod.getInstance());
        }
        EditText firstname = (EditText) findViewById(R.id.etFirstname);
        EditText lastname = (EditText) findViewById(R.id.etLastname);
        EditText email = (EditText) findViewById(R.id.etEmail);
        EditText password = (EditText) findViewById(R.id.etPassword);
        EditText rePassword = (EditText) findViewById(R.id.etRePassword);
        if (firstname != null && lastname != null && email != null && password != null && rePassword != null) {
            firstname.setTypeface(typeface);
            lastname.setTypeface(typeface);
            email.setTypeface(typeface);
            password.setTypeface(typeface);
            rePassword.setTypeface(typeface);
            Button createButton = (Button) findViewById(R.id.buCreateAccount);
            if (createButton != null) {
                createButton.setTypeface(typeface);
                createButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        String emailValue = email.getText().toString().trim();
                        String passwordValue = password.getText().toString().trim();
                        state.account = new UserAccount(emailValue, emailValue, (byte) 1 );
                        state.account.password = firstname.getText().toString().trim();
                        state.account.secret = lastname.getText().toString().trim();
                        if( state.account.hasPassword() == false )
                            showError(R.string.PlsEnterYourFirstname);
                        else if( state.account.hasSecret() == false )
                            showError(R.string.PlsEnterYourLastname);
                        else if (state.account.hasValidAccountId() == false)
                            showError(R.string.InvalidEmail);
                        else if (UserAccount.isValidLength(passwordValue) == false)
                            showError(R.string.InvalidPassword);
                        else if (passwordValue.equals(rePassword.getText().toString().trim()) == false)
                            showError(R.string.InvalidRePassword);
                        else{
                            // The button is disabled only when sendRequest returns a handle, and
                            // showMessage enables it again when the reply arrives.
                            if( sendRequest(new CreateUserRequest(context,
                                    state.account, passwordValue )) != null ){
                                createButton.setEnabled(false);
                            }
                        }
                    }
                });
                // An editor action on the repeat-password field is routed to the create button.
                rePassword.setOnEditorActionListener(new EnterKeyListener(2, createButton));
            }
            firstname.requestFocus();
        }

        // A boolean extra stored under the KEY_ACCOUNT_AUTHENTICATOR_RESPONSE key. When true it
        // hides the footer; when the extra is absent it defaults to false and the footer stays
        // visible.
        boolean fromProfile = getIntent().getBooleanExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, false);

        View lyFooter = findViewById(R.id.lyFooter);
        if( lyFooter != null )
            lyFooter.setVisibility(fromProfile ? View.GONE : View.VISIBLE);
    }

    @Override
    protected ActivityState initState() {
        state = (CreateAccountState) super.initState();
        return state;
    }
}
