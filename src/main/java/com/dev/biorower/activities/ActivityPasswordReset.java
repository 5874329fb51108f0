package com.dev.biorower.activities;

import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.dev.biorower.R;
import com.dev.biorower.activities.base.ActivityState;
import com.dev.biorower.activities.base.NoNetworkActivity;
import com.dev.biorower.api.request.ResetPasswordRequest;
import com.dev.biorower.app.UserAccount;
import com.dev.biorower.dialogs.OkDialog;
import com.dev.biorower.util.IntBitSet;
import com.dev.biorower.views.util.EnterKeyListener;

public class ActivityPasswordReset extends NoNetworkActivity
{
	// Attributes.
	protected ResetState resetState;						// The screen state, retained upon rotation

	// Methods
	// -------
	@Override
	public void showMessage(IntBitSet subreason, Object data)
	{
		super.showMessage(subreason, data);
		// Reacts only to the request this screen started: identity is compared, so a message
		// carrying another request object is ignored.
		if (subreason.contains(71))
			if (data != null && resetState.pendingRequest == data)
			{
				// A state of 3 or more ends the request, so the button is re-enabled whether or
				// not it succeeded; only state 3 goes on to show a result.
				if (resetState.pendingRequest.request.getState() >= 3)
				{
					// Enable the Reset button, 
					final Button button = (Button)findViewById(R.id.buReset);
					if (button != null)
						button.setEnabled(true);

					// If the request succeeded 
					if (resetState.pendingRequest.request.getState() == 3)
					{				 
						// And it's the request we made,
						final ResetPasswordRequest request = (ResetPasswordRequest)resetState.pendingRequest.request;		
						// The response is used only while it matches the address held in the state
						// when Reset was clicked.
						if (!TextUtils.isEmpty(resetState.email) && resetState.email.equals(request.getEmail()))
						{
							// Display a message depending on the request's code
							switch (resetState.pendingRequest.request.priority)
							{
								// A priority of 1 or 10 has its own message; any other value falls
								// back to the generic retry text.
								case 1:
									showMessageRes(R.string.YourPasswordHasBeenReset);
									break;
								case 10:
									showMessageRes(R.string.UnableToResetPassword);
									break;
								default:
									showMessageRes(R.string.ErrorTryAgain);
							}
						}
					}
				}
			}

	}

	@Override
	public void createDialog(int msgRes)
	{
		switch (msgRes)
		{
		case R.string.UnableToResetPassword:
			// The message resource takes the address as its format argument.
			final String message = String.format(getResources().getString(R.string.UnableToResetPassword), resetState.email);
			dialog = new OkDialog(context, message)
			{
				@Override
				public void onDismissed()
				{
					closeDialog();
				}
			};	
			break;

		case R.string.YourPasswordHasBeenReset:
			dialog = new OkDialog(context, R.string.YourPasswordHasBeenReset)
			{
				@Override
				public void onDismissed()
				{
					closeDialog();

					// Return the E-mail address to the calling screen
					final Intent intent = new Intent();
					// Same extra key that onCreate reads, so the caller gets back the address it
					// can prefill.
					intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, resetState.email);
					// The result must be set before finish() for the caller to receive it.
					setResult(RESULT_OK, intent);	

					finish();
				}
			};	
			break;

		default:
			super.createDialog(msgRes);
		}
	}

	@Override
	protected ActivityState createState()
	{
		// The base class builds this state once and keeps it across rotation.
		return new ResetState();
	}
	/**
	 * Called when the screen is created...
	 */	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_password_reset);

		// Set the title	
		setHeaderTitle(R.string.RESETYOURPASSWORD);

		// Assign the text view typeface
		final TextView tvLong = (TextView)findViewById(R.id.tvResetYourPasswordLong);
		if (tvLong != null)
			tvLong.setTypeface(typeface);

		// The E-mail edit text
		final EditText email = (EditText)findViewById(R.id.etEmail);
		if (email != null)
		{
			email.setTypeface(typeface);

			// Set the E-mail address we were (possibly) passed in the Intent 
			final String mail = getIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
			// Without an extra, or with an empty one, the field keeps whatever text it already
			// has.
			if (!TextUtils.isEmpty(mail))
				email.setText(mail);

			// Focus the E-mail field rather than the title
			email.requestFocus();

			// The Reset button
			final Button button = (Button)findViewById(R.id.buReset);
			if (button != null)
			{
				button.setTypeface(typeface);
				button.setOnClickListener(new View.OnClickListener()
				{
					/**
					 * When the Reset button is clicked...
					 */
					@Override
					public void onClick(View view)
					{
						// Trimmed before validation, so surrounding spaces neither fail the check
						// nor reach the request.
						resetState.email = email.getText().toString().trim();
						// If the E-mail address is not valid, tell the user...
						if (!UserAccount.isValidAccountId(resetState.email))
							showMessageRes(R.string.InvalidEmail);
						// Otherwise, start the process...
						else if (sendRequest(new ResetPasswordRequest(context, resetState.email)) != null)
							// And disable the Reset button 
							button.setEnabled(false);
					}
				});
				/**
				 * Create a listener for the keyboard ENTER key	
				 */
				email.setOnEditorActionListener(new EnterKeyListener(2, button));
			}
		}

		// Hide the footer if this screen was passed the argument telling us we are in account setup mode
		final boolean accountSetup = getIntent().getBooleanExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, false);
		// This key is read only as a boolean flag; if it is absent the default is false and the
		// footer stays visible.
		final View lyFooter = findViewById(R.id.lyFooter);
		if (lyFooter != null)
			lyFooter.setVisibility(accountSetup ? View.GONE : View.VISIBLE);
	}
	/**
	 * Gets called by the base class to get the screen state for saving... 
	 */
	@Override
	protected ActivityState initState()
	{
		// resetState is assigned only here, so showMessage and the click handler rely on the base
		// class having called this first.
		resetState = (ResetState)super.initState();
		return resetState;
	}

	// InnerClasses
	// ------------
	/**
	 * Keeps around the email address being used on this screen...
	 */
	public static class ResetState extends NoNetworkState
	{

		/**
		 * Constructor
		 */
		public ResetState()
		{
			active = true;
			// An empty address never matches a response in showMessage.
			email = "";
		}

		/// Attributes.
		String email;
	}
}
