/*
 * Shows the signed-in user's account details and lets them be edited and saved to the server. On
 * resume, if a refresh is pending and the connection is up, it sends a CountryListRequest. When
 * that completes, showMessage stores the country options, copies the current user into state.user
 * and sends UserDetailsGet; when that completes, it fills the fields. The header button toggles
 * editing: the first press enables the fields, the second validates and sends UserDetailsSet, and
 * success leaves edit mode. The working copy of the user, the editing flag and the refresh flag
 * live in UserDetailsState, and leaving the screen resets it.
 */
package com.dev.biorower.activities;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dev.biorower.R;
import com.dev.biorower.activities.base.ActivityState;
import com.dev.biorower.activities.base.NoNetworkActivity;
import com.dev.biorower.app.UserAccount;
import com.dev.biorower.firmware.OptionEntry;
import com.dev.biorower.api.request.CountryListRequest;
import com.dev.biorower.api.request.UserDetailsGet;
import com.dev.biorower.api.request.UserDetailsSet;
import com.dev.biorower.util.IntBitSet;
import com.dev.biorower.views.EditTextWCaptionUnfocused;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class ActivityUserDetails extends NoNetworkActivity {

    TextView usernameView;
	TextView emailView;
	TextView firstnameView;
	TextView lastnameView;
	TextView aboutView;
	TextView dateOfBirthView;
	TextView genderView;
	TextView cityView;
	TextView countryView;
	TextView websiteView;
	EditTextWCaptionUnfocused usernameField;
	EditTextWCaptionUnfocused emailField;
	EditTextWCaptionUnfocused firstnameField;
	EditTextWCaptionUnfocused lastnameField;
	EditTextWCaptionUnfocused aboutField;
	EditTextWCaptionUnfocused dateOfBirthField;
	EditTextWCaptionUnfocused cityField;
	EditTextWCaptionUnfocused websiteField;
	Button genderButton;
	Button countryButton;
	/**
	 * Assigned in initState. state.user stays null until the country list response arrives, so
	 * every listener below checks it before touching the user.
	 */
	protected UserDetailsState state;
	
	/**
	 * Activity state holding the working copy of the user, whether a load is still needed, and
	 * whether edit mode is on. It is created with loaded already true.
	 */
	public static class UserDetailsState extends NoNetworkState {
		UserAccount user;
		boolean refreshNeeded;
		boolean editing;
		public UserDetailsState() {
			super();
			loaded = true;
			resetState();
		}
		/**
		 * Restores the starting condition: not editing, no working user, and refreshNeeded set so
		 * the next onResume starts the load again.
		 */
		public void resetState() {
			editing = false;
			refreshNeeded = true;
			user = null;
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_user_details);
		
		setHeaderTitle(R.string.ACCOUNTDETAILS);
		
		usernameView = (TextView)findViewById(R.id.tvUsername);
		emailView = (TextView)findViewById(R.id.tvEmail);
		firstnameView = (TextView)findViewById(R.id.tvFirstname);
		lastnameView = (TextView)findViewById(R.id.tvLastname);
		aboutView = (TextView)findViewById(R.id.tvAbout);
		dateOfBirthView = (TextView)findViewById(R.id.tvDateOfBirth);
		genderView = (TextView)findViewById(R.id.tvGender);
		cityView = (TextView)findViewById(R.id.tvCity);
		countryView = (TextView)findViewById(R.id.tvCountry);
		websiteView = (TextView)findViewById(R.id.tvWebsite);
		usernameView.setTypeface(typeface);
		emailView.setTypeface(typeface);
		firstnameView.setTypeface(typeface);
		lastnameView.setTypeface(typeface);
		aboutView.setTypeface(typeface);
		dateOfBirthView.setTypeface(typeface);
		genderView.setTypeface(typeface);
		cityView.setTypeface(typeface);
		countryView.setTypeface(typeface);
		websiteView.setTypeface(typeface);
		usernameField = (EditTextWCaptionUnfocused)findViewById(R.id.etUsername);
		emailField = (EditTextWCaptionUnfocused)findViewById(R.id.etEmail);
		firstnameField = (EditTextWCaptionUnfocused)findViewById(R.id.etFirstname);
		lastnameField = (EditTextWCaptionUnfocused)findViewById(R.id.etLastname);
		aboutField = (EditTextWCaptionUnfocused)findViewById(R.id.etAbout);
		dateOfBirthField = (EditTextWCaptionUnfocused)findViewById(R.id.etDateOfBirth);
		cityField = (EditTextWCaptionUnfocused)findViewById(R.id.etCity);
		websiteField = (EditTextWCaptionUnfocused)findViewById(R.id.etWebsite);
		genderButton = (Button)findViewById(R.id.buGender);
		countryButton = (Button)findViewById(R.id.buCountry);
		usernameField.setTypeface(typeface);
		emailField.setTypeface(typeface);
		firstnameField.setTypeface(typeface);
		lastnameField.setTypeface(typeface);
		aboutField.setTypeface(typeface);
		dateOfBirthField.setTypeface(typeface);
		cityField.setTypeface(typeface);
		websiteField.setTypeface(typeface);
		genderButton.setTypeface(typeface);
		countryButton.setTypeface(typeface);
		firstnameField.setTextChangedListener(new TextWatcher() {
			@Override
	        public void onTextChanged(
	        		final CharSequence sequence, final int start, final int before, final int count) {
	        }
	        @Override
	        public void beforeTextChanged(
	        		final CharSequence sequence, final int start, final int count, final int after) {
	        }
	        @Override
	        public void afterTextChanged(final Editable s) {
				// Uses the same isNonEmpty test as saveProfile, so the red caption that
				// saveProfile sets clears as soon as the user types a valid value. With no user
				// loaded, the caption stays grey.
				firstnameView.setTextColor(getResources().getColor((state.user != null && !UserAccount.isNonEmpty(s.toString()))
						? R.color.be_red_dark
						: R.color.br_tgray_dddd));
	        }
		});
		lastnameField.setTextChangedListener(new TextWatcher() {
			@Override
	        public void onTextChanged(
	        		final CharSequence s, final int start, final int before, final int count) {
	        }
	        @Override
	        public void beforeTextChanged(
	        		final CharSequence s, final int start, final int count, final int after) {
	        }
	        @Override
	        public void afterTextChanged(final Editable s) {
				// Uses isPopulated, matching saveProfile's last-name check, so this caption's
				// colour tracks the same rule.
				lastnameView.setTextColor(getResources().getColor((state.user != null && !UserAccount.isPopulated(s.toString()))
						? R.color.be_red_dark
						: R.color.br_tgray_dddd));
	        }
		});
		// Not focusable, so a tap opens the date picker below instead of the keyboard.
		dateOfBirthField.setFocusable(false);
    	dateOfBirthField.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				UserAccount user = state.user;
				if (user != null) {
					// The picker opens at the stored createdAt, or at today's date when none is
					// set.
					Calendar calendar = user.createdAt != null ? user.createdAt : new GregorianCalendar();
					new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
							UserAccount user = state.user;
							if (user != null) {
								// DatePicker's monthOfYear and GregorianCalendar's month are both
								// zero-based, so the value is passed straight through; picking 5
								// March gives monthOfYear 2 and a calendar in March.
								user.createdAt = new GregorianCalendar(year, monthOfYear, dayOfMonth);
								// Formats with the device's short date format, the same one
								// populateFields uses.
								dateOfBirthField.setText(DateFormat.getDateFormat(context).format(state.user.createdAt.getTime()));
							}
						}
					}, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH)).show();
				}
			}});
    	genderButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    // The menu is rebuilt on every click from the current gender list. Each item's id
			    // is the entry key and its order is the list index, so the menu keeps list order
			    // and a click maps back to an entry via findById.
			    ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(app, R.style.MyPopupMenu);
			    PopupMenu popupMenu = new PopupMenu(contextThemeWrapper, genderButton);
			    final Menu menu = popupMenu.getMenu();
			    MenuInflater menuInflater = popupMenu.getMenuInflater();
			    menuInflater.inflate(R.menu.menu_empty, menu);
			    final int genders_N = app.service.serverConnection.genders.entries.size();
			    for (int i = 0; i < genders_N; i++) {
			    	OptionEntry entry = app.service.serverConnection.genders.entries.get(i);
			        menu.add(
			        		/*groupId*/0,
			        		/*itemId*/(int) entry.key,
			        		/*order*/i,
			        		/*title*/entry.label);
			    }
        		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			        public boolean onMenuItemClick(final MenuItem menuItem) {
			        	if (state.user != null) {
			        		// The chosen entry goes straight into the working user, and
			        		// saveProfile later sends it with the rest.
			        		state.user.profile = app.service.serverConnection.genders.findById(menuItem.getItemId());
			    			genderButton.setText(state.user.profile.label);
			        	}
			            return true;
			        }
			    });
			    popupMenu.show();
			}});
		// Runs before any data has loaded, so state.user is normally null: the fields come out
		// empty and the buttons show the labels for the default keys.
		updateGenderButton();
        updateCountryButton();
        applyEditState();
        populateFields();
		setLoading(false);
	}
	
	/**
	 * Sets the label and reinstalls the click listener on every call. The listener reads
	 * otherOptions when clicked, so after showMessage replaces the list, the next popup shows the
	 * new entries.
	 */
	public void updateCountryButton() {
	   	countryButton.setText(app.service.serverConnection.otherOptions.getLabelById(state.user != null && state.user.cachedProfile != null ? state.user.cachedProfile.key : 0));
		countryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(app, R.style.MyPopupMenu);
			    PopupMenu popupMenu = new PopupMenu(contextThemeWrapper, countryButton);
			    final Menu menu = popupMenu.getMenu();
			    MenuInflater menuInflater = popupMenu.getMenuInflater();
			    menuInflater.inflate(R.menu.menu_empty, menu);
			    final int countries_N = app.service.serverConnection.otherOptions.entries.size();
			    for (int i = 0; i < countries_N; i++) {
			    	OptionEntry entry = app.service.serverConnection.otherOptions.entries.get(i);
			        menu.add(
			        		/*groupId*/0,
			        		/*itemId*/(int) entry.key,
			        		/*order*/i,
			        		/*title*/entry.label);
			    }
        		popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
			        public boolean onMenuItemClick(final MenuItem menuItem) {
			        	if (state.user != null) {
			        		state.user.cachedProfile = app.service.serverConnection.otherOptions.findById(menuItem.getItemId());
			    			countryButton.setText(state.user.cachedProfile.label);
			        	}
			            return true;
			        }
			    });
			    popupMenu.show();
			}});
	}

	public void updateGenderButton() {
	   	// With no user or no profile, the label for key 3 is shown.
	   	genderButton.setText(app.service.serverConnection.genders.getLabelById(state.user != null && state.user.profile != null ? state.user.profile.key : 3));
	}
	
	/**
	 * Clears the working state so a later visit reloads from scratch, then closes the screen.
	 */
	public void discardChanges() {
		state.resetState();
		finish();
	}
	
	/**
	 * Username and email stay disabled in both modes; every other field and both buttons follow
	 * the editing flag.
	 */
	public void applyEditState() {
		updateSignInButton();
		boolean editEnabled = state.editing;
		if (editEnabled) {
			usernameField.setEnabled(false);
			emailField.setEnabled(false);
		} else {
			usernameField.setEnabled(false);
			emailField.setEnabled(false);
		}
		firstnameField.setEnabled(editEnabled);
		lastnameField.setEnabled(editEnabled);
		aboutField.setEnabled(editEnabled);
		dateOfBirthField.setEnabled(editEnabled);
		cityField.setEnabled(editEnabled);
		websiteField.setEnabled(editEnabled);
		genderButton.setEnabled(editEnabled);
		countryButton.setEnabled(editEnabled);
	}
	
	/**
	 * In edit mode this only starts a save. editing stays true until showMessage sees a successful
	 * UserDetailsSet, so a failed validation keeps the fields open.
	 */
	public void toggleEditMode() {
		if (state.editing) {
			saveProfile();
		} else {
			state.editing = true;
			applyEditState();
		}
	}
	
	/**
	 * The header views may be absent from the layout, hence the null check. The button reads SAVE
	 * with an icon while editing and EDIT with no icon otherwise.
	 */
	public void updateSignInButton() {
        TextView signInTextView = (TextView)findViewById(R.id.tvSignIn);
        ImageView signInImageView = (ImageView)findViewById(R.id.ivSignIn);
        if (signInTextView != null && signInImageView != null) {
        	signInTextView.setText(state.editing ? R.string.SAVE : R.string.EDIT);
        	signInImageView.setImageResource(state.editing ? R.drawable.png_ok : 0);
        	signInImageView.setVisibility(state.editing ? View.VISIBLE : View.GONE);
        }
	}
	
	/**
	 * Copies the working user into the fields, or blanks them when there is none. saveProfile
	 * writes back only password, secret, displayName, locale and note; createdAt, profile and
	 * cachedProfile are set directly by the picker and menus.
	 */
	public void populateFields() {
        if (state.user != null) {
			usernameField.setText(state.user.name);
			firstnameField.setText(state.user.password);
			lastnameField.setText(state.user.secret);
			emailField.setText(state.user.accountId);
			aboutField.setText(state.user.displayName);
			dateOfBirthField.setText(state.user.createdAt != null ? DateFormat.getDateFormat(context).format(state.user.createdAt.getTime()) : "");
			cityField.setText(state.user.locale);
			websiteField.setText(state.user.note);
        } else {
			usernameField.setText("");
			firstnameField.setText("");
			lastnameField.setText("");
			emailField.setText("");
			aboutField.setText("");
			dateOfBirthField.setText("");
			cityField.setText("");
			websiteField.setText("");
        }
        updateGenderButton();
        updateCountryButton();
    }
	
	/**
	 * Trims both names and checks the first name before the last, so only one error shows at a
	 * time. With both blank, only the first-name caption turns red and only its message appears.
	 * On success the captions reset, the trimmed values go into state.user and UserDetailsSet is
	 * sent with the same 12000 and 0 arguments as the other requests.
	 */
	public void saveProfile() {
        int errorMsgId = 0;
        String firstname = firstnameField.getText().toString().trim();
        String lastname = lastnameField.getText().toString().trim();
        if (!UserAccount.isNonEmpty(firstname)) {
        	firstnameView.setTextColor(getResources().getColor(R.color.be_red_dark));
        	errorMsgId = R.string.PlsEnterYourFirstname;
            
        } else if(!UserAccount.isPopulated(lastname)) {
        	lastnameView.setTextColor(getResources().getColor(R.color.be_red_dark));
        	errorMsgId = R.string.PlsEnterYourLastname;
        }
        if (errorMsgId == 0) {
        	firstnameView.setTextColor(getResources().getColor(R.color.br_tgray_dddd));
        	lastnameView.setTextColor(getResources().getColor(R.color.br_tgray_dddd));
        	state.user.password = firstname;
        	state.user.secret = lastname;
        	state.user.displayName = aboutField.getText().toString().trim();
        	state.user.locale = cityField.getText().toString().trim();
        	state.user.note = websiteField.getText().toString().trim();
    		sendRequest(new UserDetailsSet(context, state.user), 12000, 0);
        } else {
			showValidationError(errorMsgId);
        }
	}
	
	/**
	 * After the base setup, this shows the header action, wires it to toggleEditMode and
	 * re-anchors the centre background to the left of it so the two do not overlap.
	 */
	@Override
	public void setupViews() {
		super.setupViews();
        View vBackground = findViewById(R.id.vCenterBgd);
        final LinearLayout lySignIn = (LinearLayout)findViewById(R.id.lySignIn);
        final TextView tvSignIn = (TextView)findViewById(R.id.tvSignIn);
        if (lySignIn != null && tvSignIn != null) {
        	lySignIn.setVisibility(View.VISIBLE);
        	tvSignIn.setTypeface(typeface);
	        View.OnClickListener onClickListenerSignIn = new View.OnClickListener() {
	            @Override
	            public void onClick(final View v) {
	            	toggleEditMode();
	            }
	        };
	        lySignIn.setOnClickListener(onClickListenerSignIn);
        	RelativeLayout.LayoutParams layoutBgd = (RelativeLayout.LayoutParams)vBackground.getLayoutParams();
        	layoutBgd.removeRule(RelativeLayout.LEFT_OF);
        	layoutBgd.addRule(RelativeLayout.LEFT_OF, R.id.lySignIn);
			updateSignInButton();
        }
	}
	
	public void setLoading(final boolean enabled) {
	}
	
	@Override
	public void showMessage(
			final IntBitSet statusSection,
			final Object resultObject) {
		super.showMessage(statusSection, resultObject);
		// Acts only when status bit 71 is set and the result is the request this screen is waiting
		// for, in state 3 or higher. Anything else is left to the base class.
		if (statusSection.isSet(71) && resultObject != null) {
			if (state.pendingRequest != resultObject || state.pendingRequest.request.getState() < 3) {
				return;
			}
			// The three requests form a chain: country list, then user details, then (later)
			// saves. For each one, only state 3 with priority 1 counts as success; any other
			// outcome discards the state and closes the screen.
			if (state.pendingRequest.request.getClass() == CountryListRequest.class) {
				if (state.pendingRequest.request.getState() == 3 && state.pendingRequest.request.priority == 1) {
					app.service.serverConnection.otherOptions = ((CountryListRequest)state.pendingRequest.request).results;
					updateCountryButton();
					if (app.service.currentUser != null && app.service.currentUser.isNotFailed()) {
						// Edits go into a copy, so currentUser is changed only once the server has
						// answered.
						state.user = new UserAccount(app.service.currentUser.status);
						sendRequest(new UserDetailsGet(context, state.user, app.service.serverConnection.genders, app.service.serverConnection.otherOptions), 12000, 0);
					} else {
						discardChanges();
					}
				} else {
					discardChanges();
				}
			} else if (state.pendingRequest.request.getClass() == UserDetailsGet.class) {
				if (state.pendingRequest.request.getState() == 3 && state.pendingRequest.request.priority == 1) {
					// After a load, currentUser.status takes a copy of the loaded values, which
					// onBackPressed later uses to restore the fields.
					app.service.currentUser.status = new UserAccount(state.user);
					setLoading(true);
					populateFields();
				} else {
					discardChanges();
				}
			} else if (state.pendingRequest.request.getClass() == UserDetailsSet.class) {
				if (state.pendingRequest.request.getState() == 3 && state.pendingRequest.request.priority == 1) {
					// A confirmed save is copied back into currentUser, and then edit mode ends.
					app.service.currentUser.status = new UserAccount(state.user);
					state.editing = false;
					applyEditState();
				} else {
					discardChanges();
				}
			}
		}
	}

	@Override
	protected ActivityState createState() {
		return new UserDetailsState();
	}
	
	@Override
	protected ActivityState initState() {
		state = (UserDetailsState)super.initState();
		return state; 
	}

	/**
	 * Back while editing drops unsaved edits by recopying currentUser.status and returns to view
	 * mode without leaving. Back while not editing resets the state and leaves.
	 */
	@Override
	public void onBackPressed() {
		if (state.editing) {
			state.editing = false;
			state.user = new UserAccount(app.service.currentUser.status);
			populateFields();
			applyEditState();
		} else {
			state.resetState();
			super.onBackPressed();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// refreshNeeded is cleared before sending, so a later resume does not start the load
		// again. When offline, it stays set, so the load starts on a later resume.
		if (state.refreshNeeded) {
			// With no current user, or one whose status fails isNotFailed, the screen closes
			// instead of loading.
			if (app.service.currentUser != null && app.service.currentUser.isNotFailed()) {
				if (app.service.serverConnection.isConnected()) {
		    		state.refreshNeeded = false;
					sendRequest(new CountryListRequest(context), 12000, 0);
				} else {
					app.service.serverConnection.halt();
				}
			} else {
				discardChanges();
			}
		}
	}
}
