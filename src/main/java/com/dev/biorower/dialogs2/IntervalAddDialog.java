/*
 * Edits one workout step in place: its kind, its main value, an optional pace target and an
 * optional rest. The constructor wires every control, seeds the checkboxes and inputs from the
 * given step, then shows the dialog itself. Each edit updates the step's fields and also saves the
 * entered values to app settings under "add_interval_*" keys. updateSignIn enables the confirm
 * control only while the parsed value is above zero. The step's target and rest are written only
 * in onSignInConfirmed; going back just saves the inputs to settings.
 */
package com.dev.biorower.dialogs2;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dev.biorower.BiorowerApp;
import com.dev.biorower.R;
import com.dev.biorower.app.workout.WorkoutStep;
import com.dev.biorower.dialogs.NavigationDialog;
import com.dev.biorower.util.ParseUtils;
import com.dev.biorower.views.EditTextWCaption;
import com.dev.biorower.views.TabModel;
import com.dev.biorower.views.TabView;

// Interval type: 1 = time, 2 = distance. Target type 2 means a pace target is set, 1 means none.
public class IntervalAddDialog
        extends NavigationDialog {

    BiorowerApp     app;
    /**
     * Used here only to choose between the add and edit titles.
     */
    public boolean        isNew;
    /**
     * Modes 1 and 2 hide the type selector, so the step keeps the type it came with.
     */
    public int            mode;
    public WorkoutStep interval;
    /**
     * Whether rest is wanted; kept in step with the rest checkbox and distinct from the step's own
     * rest value.
     */
    public boolean        hasRest;
    TabView         typeTab;
    Button          timeButton;
    Button          distanceButton;
    CheckBox        paceCheck;
    CheckBox        restCheck;

    TextView          valueUnit;
    EditTextWCaption valueInput;
    EditTextWCaption paceInput;
    EditTextWCaption restInput;

    public IntervalAddDialog(
            Context context, BiorowerApp application, boolean isNew, int mode, WorkoutStep step, boolean hasRest) {
        super(context, R.style.DialogThemeBgd);

        setContentView(R.layout.dialog_interval_add);

        this.app      = application;
        this.isNew    = isNew;
        this.mode     = mode;
        this.interval = step;
        this.hasRest  = hasRest;

        showBack      = true;
        showSignIn    = true;
        setupViews();
        setTitleText(isNew ? R.string.ADD_INTERVAL : R.string.EDIT_INTERVAL);

        typeTab        = (TabView) findViewById(R.id.tbTabType);
        View         vType     = findViewById(R.id.vType);
        TextView     tvType    = (TextView) findViewById(R.id.tvType);
        TextView     tvPace    = (TextView) findViewById(R.id.tvPace);
        TextView     tvRest    = (TextView) findViewById(R.id.tvRest);
        LinearLayout lyType    = (LinearLayout) findViewById(R.id.lyType);
        timeButton     = (Button) findViewById(R.id.buTypeTime);
        distanceButton = (Button) findViewById(R.id.buTypeDistance);
        paceCheck      = (CheckBox) findViewById(R.id.cbPace);
        restCheck      = (CheckBox) findViewById(R.id.cbRest);

        valueUnit  = (TextView) findViewById(R.id.tvValue);
        valueInput = (EditTextWCaption) findViewById(R.id.etValue);
        paceInput  = (EditTextWCaption) findViewById(R.id.etPace);
        restInput  = (EditTextWCaption) findViewById(R.id.etRest);

        typeTab.setTypeface(typeface);
        tvType.setTypeface(typeface);
        tvPace.setTypeface(typeface);
        tvRest.setTypeface(typeface);
        timeButton.setTypeface(typeface);
        distanceButton.setTypeface(typeface);
        paceCheck.setTypeface(typeface);
        restCheck.setTypeface(typeface);

        valueUnit.setTypeface(typeface);
        valueInput.setTypeface(typeface);
        paceInput.setTypeface(typeface);
        restInput.setTypeface(typeface);

        typeTab.setModel(new TabModel() {

            @Override
            public int getTabCount() {
                return 2;
            }

            @Override
            public String getTabText(int index) {
                return getContext().getString(index == 0 ? R.string.TIME : R.string.DISTANCE);
            }

            @Override
            public int getValue(int index) {
                return index == 0 ? 1 : 2;
            }
        });
        // Subtracting one turns the step's type into its tab index, and this happens before the
        // tab listener is attached.
        typeTab.model.setSelectedTab(interval.type - 1);

        typeTab.setListener(new TabView.TabListener() {

            @Override
            public void onTabSelected(int index) {
                // Tab index 0 maps to type 1 (time) and index 1 to type 2 (distance), following
                // getValue.
                interval.type = typeTab.model.getValue(index);
                updateType(true);
            }
        });
        // The buttons set the type directly; updateType(true) then loads the last saved value for
        // that type and disables the button for the type now chosen.
        timeButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                interval.type = 1;
                updateType(true);
            }
        });
        distanceButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                interval.type = 2;
                updateType(true);
            }
        });

        // these modes have no choice of interval type
        if( mode == 1 || mode == 2 ) {
            vType.setVisibility(View.GONE);
            typeTab.setVisibility(View.GONE);
            tvType.setVisibility(View.GONE);
            lyType.setVisibility(View.GONE);
        }

        // Tapping a label toggles its checkbox, and that runs the checkbox listener just as a
        // direct tap would.
        tvPace.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                paceCheck.performClick();
            }
        });
        tvRest.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                restCheck.performClick();
            }
        });

        valueInput.setTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Parses on every change: time text goes through parseTimeToSeconds and distance
                // must be a whole number. Text that throws, such as an empty distance field, gives
                // 0, which disables confirm; for example "1200" as a distance gives 1200 and "12a"
                // gives 0.
                String text = s.toString().trim();
                try {
                    interval.value = interval.type == 1 ?
                            ParseUtils.parseTimeToSeconds(text) : Integer.parseInt(text);
                }
                catch(Exception ex) {
                    interval.value = 0;
                }

                // The value is rounded and saved under the key for the current type, so time and
                // distance each keep their own last value.
                app.service.settings.putInt(interval.type == 1 ? "add_interval_value_time" :
                        "add_interval_value_distance", Math.round(interval.value));

                updateSignIn();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {  ;  }

            @Override
            public void afterTextChanged(Editable s) {  ;  }
        });

        valueInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Acts only once the field no longer has focus: it parses the text again, then
                // rewrites it in the step's own format so the user sees the normalised value.
                if( !valueInput.isFocused() ) {
                    try {
                        String text = valueInput.getText().toString().trim();
                        try {
                            interval.value = interval.type == 1 ?
                                    ParseUtils.parseTimeToSeconds(text) : Integer.parseInt(text);
                        }
                        catch(Exception ex) {
                            interval.value = 0;
                        }

                        updateSignIn();
                        valueInput.setText(interval.formatValue(false));

                        app.service.settings.putInt(interval.type == 1 ? "add_interval_value_time" :
                                "add_interval_value_distance", Math.round(interval.value));
                    }
                    catch(Exception ex) {
                        ;
                    }
                }
            }
        });

        paceInput.setText(interval.formatTargetValue());
        paceInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On leaving the field, pace text that fails to parse becomes 0, which is shown as
                // a clock and saved; the step's target waits for confirm.
                if( !paceInput.isFocused() ) {
                    int pace = 0;
                    try {
                        pace = ParseUtils.parseTimeToSeconds(paceInput.getText().toString().trim());
                    }
                    catch(Exception ex) {  ;  }

                    try {
                        paceInput.setText(ParseUtils.formatClock(pace));
                        app.service.settings.putInt("add_interval_pace", pace);
                    }
                    catch(Exception ex) {  ;  }
                }
            }
        });

        restInput.setText(interval.formatRest());
        restInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Works like the pace field: bad text becomes 0, is reformatted and saved, and the
                // step's rest is left unchanged until confirm.
                if( !restInput.isFocused() ) {
                    int rest = 0;
                    try {
                        rest = ParseUtils.parseTimeToSeconds(restInput.getText().toString().trim());
                    }
                    catch(Exception ex) {  ;  }

                    try {
                        restInput.setText(ParseUtils.formatClock(rest));
                        app.service.settings.putInt("add_interval_rest", rest);
                    }
                    catch(Exception ex) {  ;  }
                }
            }
        });

        paceCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Unchecking sets targetType to 1 at once, but targetValue stays as it is until
                // confirm.
                interval.targetType = isChecked ? 2 : 1;
                paceInput.setEnabled(isChecked);

                app.service.settings.putBoolean("add_interval_has_pace", isChecked);
            }
        });
        restCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Updates the dialog's flag, not the step; the step's rest is written only on
                // confirm.
                IntervalAddDialog.this.hasRest = isChecked;
                restInput.setEnabled(isChecked);

                app.service.settings.putBoolean("add_interval_has_rest", isChecked);
            }
        });

        // The listeners are attached before seeding, so seeding fires them only when the state
        // actually changes. The inputs are then enabled explicitly, because a checkbox already in
        // the wanted state fires no callback.
        paceCheck.setChecked(interval.targetType == 2);
        restCheck.setChecked(hasRest);

        paceInput.setEnabled(paceCheck.isChecked());
        restInput.setEnabled(restCheck.isChecked());

        // initialize is false so the step's own value is kept instead of being replaced by the
        // saved one.
        updateType(false);
        updateSignIn();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        show();
    }

    /**
     * Refreshes the controls for the current type. The button for the chosen type is disabled, and
     * the unit label and keyboard change: free text for time, digits for distance. With initialize
     * true, the saved value for that type is loaded, defaulting to 300 for time and 500 for
     * distance. Finally the value field is rewritten and the type is saved.
     */
    public void updateType(boolean initialize) {
        timeButton.setEnabled(interval.type != 1);
        distanceButton.setEnabled(interval.type != 2);

        switch( interval.type ) {
            case 1 : {
                valueUnit.setText(R.string.TIMEline_s);
                valueInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                if( initialize ) {
                    interval.value = app.service.settings.getInt2("add_interval_value_time", 300);
                    updateSignIn();
                }
                break;
            }

            case 2 : {
                valueUnit.setText(R.string.DISTANCEline_m);
                valueInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                if( initialize ) {
                    interval.value = app.service.settings.getInt2("add_interval_value_distance", 500);
                    updateSignIn();
                }
                break;
            }
        }

        valueInput.setText(interval.formatValue(false));

        app.service.settings.putInt("add_interval_type", interval.type);
    }

    @Override
    public void onBackClick() {
        app.service.settings.putInt("add_interval_type", interval.type);
        app.service.settings.putInt(interval.type == 1 ? "add_interval_value_time" :
                "add_interval_value_distance", Math.round(interval.value));

        boolean hasPace = paceCheck.isChecked();
        boolean hasRest = restCheck.isChecked();

        app.service.settings.putBoolean("add_interval_has_pace", hasPace);
        app.service.settings.putBoolean("add_interval_has_rest", hasRest);

        int pace = 0;
        try {
            pace = ParseUtils.parseTimeToSeconds(paceInput.getText().toString().trim());
        }
        catch(Exception ex) {  ;  }
        app.service.settings.putInt("add_interval_pace", pace);

        int rest = 0;
        try {
            rest = ParseUtils.parseTimeToSeconds(restInput.getText().toString().trim());
        }
        catch(Exception ex) {  ;  }
        app.service.settings.putInt("add_interval_rest", rest);
    }

    @Override
    public void onSignInConfirmed() {
        app.service.settings.putInt("add_interval_type", interval.type);
        app.service.settings.putInt(interval.type == 1 ? "add_interval_value_time" :
                "add_interval_value_distance", Math.round(interval.value));

        boolean hasPace = paceCheck.isChecked();
        boolean hasRest = restCheck.isChecked();

        app.service.settings.putBoolean("add_interval_has_pace", hasPace);
        app.service.settings.putBoolean("add_interval_has_rest", hasRest);

        int pace = 0;
        try {
            pace = ParseUtils.parseTimeToSeconds(paceInput.getText().toString().trim());
        }
        catch(Exception ex) {  ;  }
        if( hasPace && pace > 0 ) {
            interval.targetType  = 2;
            interval.targetValue = pace;
        }
        else {
            interval.targetType  = 1;
            interval.targetValue = 0;
        }
        app.service.settings.putInt("add_interval_pace", pace);

        int rest = 0;
        try {
            rest = ParseUtils.parseTimeToSeconds(restInput.getText().toString().trim());
        }
        catch(Exception ex) {  ;  }
        if( hasRest )
            interval.rest = rest;
        else
            interval.rest = 0;
        app.service.settings.putInt("add_interval_rest", rest);
    }

    @Override
    public void onSignInRejected() {
        Toast.makeText(getContext(),
                interval.type == 1 ? R.string.InvalidIntervalValueMsgTime : R.string.InvalidIntervalValueMsgDistance, Toast.LENGTH_LONG).show();
        updateSignIn();
    }

    @Override
    public boolean canSignIn() {
        String text = valueInput.getText().toString().trim();
        try {
            interval.value = interval.type == 1 ?
                    ParseUtils.parseTimeToSeconds(text) : Integer.parseInt(text);
        }
        catch(Exception ex) {
            interval.value = 0;
        }

        return interval.value > 0 ? true : false;
    }

    public void updateSignIn() {
        // The views are looked up on each call, and nothing changes if any of them is missing.
        boolean    signOK   = interval.value > 0 ? true : false;
        LinearLayout lySignIn = (LinearLayout) findViewById(R.id.lySignIn);
        TextView     tvSignIn = (TextView) findViewById(R.id.tvSignIn);
        ImageView    ivSignIn = (ImageView) findViewById(R.id.ivSignIn);

        if( lySignIn != null && tvSignIn != null && ivSignIn != null ) {
            lySignIn.setEnabled(signOK);
            tvSignIn.setEnabled(signOK);
            ivSignIn.setImageResource(signOK ? R.drawable.png_ok : R.drawable.png_ok_disabled_light);
        }
    }
}
