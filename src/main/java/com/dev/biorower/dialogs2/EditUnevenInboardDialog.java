/*
 * Edits the inboard length in centimetres, optionally as separate left and right values when the
 * caller allows uneven oars. The unevenOars flag, toggled by a checkbox, decides whether the right
 * field is enabled and validated. updateLayout applies the flag to the label, the left field's
 * keyboard action and the right field, then refreshes OK through updateOkState. updateOkState and
 * confirm check each value in use against the inclusive 60 to 120 range; in even mode the left
 * value is reported for both oars. The dialog shows itself at the end of the constructor.
 */
package com.dev.biorower.dialogs2;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dev.biorower.R;
import com.dev.biorower.dialogs.CenteredDialog;
import com.dev.biorower.views.EditTextWCaption;

public class EditUnevenInboardDialog extends CenteredDialog
{
 /**
  * Inclusive bounds for both oars, also shown in both range labels.
  */
 static double minInboard = 60, maxInboard = 120;

 EditTextWCaption inboardField;
 EditTextWCaption inboardRightField;
 TextView inboardLabel;
 LinearLayout unevenLayout;
 View unevenMargin;
 /**
  * True only while separate left and right values are being edited; confirm, updateOkState and
  * updateLayout all read it.
  */
 boolean unevenOars;


 public EditUnevenInboardDialog(Context context, double valueInboard, double valueInboardRight, boolean uneven)
 {
  super(context, true, R.layout.dialog_edit_inboard_responsive, R.style.DialogThemeTrasBgdLight);

  // Uneven mode starts on only if it is allowed and the two values differ: with 88.0 and 88.0 the
  // box is shown but unchecked, and the right field is disabled.
  this.unevenOars = uneven && (valueInboard != valueInboardRight);

  unevenLayout = (LinearLayout) findViewById(R.id.lyUnevenOars);
  unevenMargin = findViewById(R.id.vUnevenOarsMargin);

  // When uneven is false, the uneven section and checkbox are not touched and keep the visibility
  // set in the layout, and unevenOars stays false.
  if(uneven)
  {
   unevenLayout.setVisibility(View.VISIBLE);
   unevenMargin.setVisibility(View.VISIBLE);
   LinearLayout lyCbUnevenOars =  (LinearLayout) findViewById(R.id.lyCbUnevenOars);
   if(lyCbUnevenOars != null)
    lyCbUnevenOars.setVisibility(View.VISIBLE);
   final CheckBox cbUnevenOars =  (CheckBox) findViewById(R.id.cbUnevenOars);
   if(cbUnevenOars != null)
   {
    cbUnevenOars.setTypeface(typeface);
    cbUnevenOars.setVisibility(View.VISIBLE);
    // The box is checked before its listener is attached, so this does not run updateLayout while
    // the label and fields are still unassigned.
    cbUnevenOars.setChecked(unevenOars);
    cbUnevenOars.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
     @Override
     public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
     {
      unevenOars = isChecked;
      updateLayout();
     }
    });
   }
  }

  inboardLabel = (TextView) findViewById(R.id.tvInboard);
  if(inboardLabel != null)
  {
   inboardLabel.setTypeface(typeface);
  }
  TextView tvInboardL =  (TextView) findViewById(R.id.tvInboardR);
  if(tvInboardL != null)
  {
   tvInboardL.setTypeface(typeface);
  }

  // One label text serves both the left and right range views.
  String rang = String.format("%.1fcm - %.1fcm", minInboard, maxInboard);
  TextView tvInboardRange =  (TextView) findViewById(R.id.tvInboardRange);
  if(tvInboardRange != null)
  {
   tvInboardRange.setTypeface(typeface);
   tvInboardRange.setText(rang);
  }
  TextView tvInboardRangeL =  (TextView) findViewById(R.id.tvRangeR);
  if(tvInboardRangeL != null)
  {
   tvInboardRangeL.setTypeface(typeface);
   tvInboardRangeL.setText(rang);
  }

  inboardField = (EditTextWCaption) findViewById(R.id.etInboard);
  if(inboardField != null)
  {
   inboardField.setTypeface(typeface);
   inboardField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
   inboardField.setCaption("");
   inboardField.setText(String.format("%.1f", valueInboard));
   inboardField.setImeOptions(EditorInfo.IME_ACTION_GO);
   inboardField.setVisibility(View.VISIBLE);
   inboardField.setTextChangedListener(new TextWatcher()
   {
    @Override
    public void afterTextChanged(Editable s)
    {}

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {}

    @Override
    public void onTextChanged(CharSequence str, int start, int lengthBefore, int lengthAfter)
    {
     // Both watchers call the parameterless check, which rereads both fields.
     EditUnevenInboardDialog.this.updateOkState();
    }
   });
   inboardField.setOnEditorActionListener(new TextView.OnEditorActionListener()
   {
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
     boolean handled = false;
     if (actionId == EditorInfo.IME_ACTION_GO)
     {
      EditUnevenInboardDialog.this.confirm();
      handled = true;
     }
     return handled;
    }
   });
  }

  inboardRightField = (EditTextWCaption) findViewById(R.id.etInboardR);
  if(inboardRightField != null)
  {
   inboardRightField.setTypeface(typeface);
   inboardRightField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
   inboardRightField.setCaption("");
   inboardRightField.setText(String.format("%.1f", valueInboardRight));
   inboardRightField.setImeOptions(EditorInfo.IME_ACTION_GO);
   inboardRightField.setVisibility(View.VISIBLE);
   inboardRightField.setTextChangedListener(new TextWatcher()
   {
    @Override
    public void afterTextChanged(Editable s)
    {}

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {}

    @Override
    public void onTextChanged(CharSequence str, int start, int lengthBefore, int lengthAfter)
    {
     EditUnevenInboardDialog.this.updateOkState();
    }
   });
   inboardRightField.setOnEditorActionListener(new TextView.OnEditorActionListener()
   {
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
     boolean handled = false;
     if (actionId == EditorInfo.IME_ACTION_GO)
     {
      EditUnevenInboardDialog.this.confirm();
      handled = true;
     }
     return handled;
    }
   });
  }

  Button buNegative = (Button) findViewById(R.id.buNegative);
  if(buNegative != null)
  {
   buNegative.setTypeface(typeface);
   buNegative.setText(R.string.CANCEL);
   buNegative.setOnClickListener(new View.OnClickListener()
   {
    @Override
    public void onClick(View v)
    {
     EditUnevenInboardDialog.this.onCancelled();
     dismiss();
    }
   });
  }

  Button buPositive = (Button) findViewById(R.id.buPositive);
  if(buPositive != null)
  {
   buPositive.setTypeface(typeface);
   buPositive.setText(R.string.OK);
   buPositive.setOnClickListener(new View.OnClickListener()
   {
    @Override
    public void onClick(View v)
    {
     EditUnevenInboardDialog.this.confirm();
    }
   });
  }

  // updateLayout runs last because it uses the label and both fields found above; it also sets the
  // initial OK state.
  updateLayout();
  show();
 }

 /**
  * In even mode the right value is the parsed left one, so e.g. 90 yields applyValues(90, 90). In
  * uneven mode both values must parse and fit; a failed parse or range check does nothing and
  * keeps the dialog open.
  */
 public void confirm()
 {
  try
  {
   double valInboard = Double.parseDouble(inboardField.getText().toString().replace(",", "."));
   // The right field is parsed only in uneven mode, so leftover invalid text there cannot block an
   // even-mode confirm.
   double valInboardRight = unevenOars ? Double.parseDouble(inboardRightField.getText().toString().replace(",", ".")) : valInboard;

   if ((minInboard <= valInboard) && (valInboard <= maxInboard) && (!unevenOars || ((minInboard <= valInboardRight) && (valInboardRight <= maxInboard))))
   {
    applyValues(valInboard, valInboardRight);
    dismiss();
   }
  }
  catch(Exception e){}
 }

 /**
  * Applies the same rules as confirm to the OK button: e.g. left 90 and right "abc" enables OK in
  * even mode and disables it once uneven mode is checked.
  */
 public void updateOkState()
 {
  Button buPos = (Button) findViewById(R.id.buPositive);
  if(buPos != null)
  {
   boolean success = false;
   try
   {
    double valInboard = Double.parseDouble(inboardField.getText().toString().replace(",", "."));
    double valInboardRight = unevenOars ? Double.parseDouble(inboardRightField.getText().toString().replace(",", ".")) : valInboard;

    if ((minInboard <= valInboard) && (valInboard <= maxInboard))
    {
     if (unevenOars)
     {
      success = (minInboard <= valInboardRight) && (valInboardRight <= maxInboard);
     }
     else
     {
      success = true;
     }
    }
   }
   catch(NumberFormatException e){}

   buPos.setEnabled(success);
  }
 }

 /**
  * NEXT lets the keyboard move from the left field to the right one in uneven mode; in even mode,
  * GO submits straight from the left field. Disabling the right field keeps its text, but
  * unevenOars being false excludes it from validation.
  */
 public void updateLayout()
 {
  if(unevenOars)
  {
   inboardLabel.setText(R.string.InboardCmLeftOar);
   inboardField.setImeOptions(EditorInfo.IME_ACTION_NEXT);
   inboardRightField.setEnabled(true);
  }
  else
  {
   inboardLabel.setText(R.string.InboardCm);
   inboardField.setImeOptions(EditorInfo.IME_ACTION_GO);
   inboardRightField.setEnabled(false);
  }
  updateOkState();
 }

 /**
  * Empty here; without an override, confirming only dismisses the dialog.
  */
 public void applyValues(double valueInboard, double valueInboardRight)
 {}
}
