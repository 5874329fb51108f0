/*
 * Dialog for editing a single inboard length in centimetres between 60 and 120 inclusive, shown as
 * soon as it is constructed. Typing calls updateOkState with the new text, which enables OK only
 * for a parsable, in-range number. OK or the keyboard's GO action calls confirm, which reparses
 * the field and, if the value fits, hands it to applyValue and dismisses the dialog.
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
import android.widget.TextView;

import com.dev.biorower.R;
import com.dev.biorower.dialogs.CenteredDialog;
import com.dev.biorower.views.EditTextWCaption;

public class EditInboardDialog extends CenteredDialog
{
 /**
  * Same inclusive limits as the coefficient dialog's inboard; they also feed the range label.
  */
 static double minInboard = 60, maxInboard = 120;

 EditTextWCaption inboardField;

 public EditInboardDialog(Context context, double valueInboard)
 {
  super(context, true, R.layout.dialog_edit_inboard_responsive, R.style.DialogThemeTrasBgdLight);

  TextView tvInboard =  (TextView) findViewById(R.id.tvInboard);
  if(tvInboard != null)
  {
   tvInboard.setTypeface(typeface);
  }
  TextView tvInboardRange =  (TextView) findViewById(R.id.tvInboardRange);
  if(tvInboardRange != null)
  {
   tvInboardRange.setTypeface(typeface);
   tvInboardRange.setText(String.format("%.1fcm - %.1fcm", minInboard, maxInboard));
  }
  inboardField = (EditTextWCaption) findViewById(R.id.etInboard);
  if(inboardField != null)
  {
   inboardField.setTypeface(typeface);
   inboardField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
   inboardField.setCaption("");
   // Default-locale formatting can produce a comma, e.g. "88,5"; updateOkState and confirm replace
   // it with a point before parsing.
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
     updateOkState(str.toString());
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
      EditInboardDialog.this.confirm();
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
     // Cancelling reports through onCancelled and applies nothing.
     EditInboardDialog.this.onCancelled();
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
     EditInboardDialog.this.confirm();
    }
   });
  }

  show();
 }

 /**
  * Parses the text passed in from the watcher. For example, "120,0" becomes 120.0 and enables OK,
  * while "120.1" or an empty string disables it.
  */
 public void updateOkState(String string)
 {
  Button buPos = (Button) findViewById(R.id.buPositive);
  if (buPos != null)
  {
   boolean success = false;
   try
   {
    double valInboard = Double.parseDouble(string.replace(",", "."));
    success = (!((valInboard < minInboard) || (maxInboard < valInboard)));
   }
   catch(NumberFormatException e){}

   buPos.setEnabled(success);
  }
 }

 /**
  * Reads the field again instead of trusting the button state, so a GO action on out-of-range text
  * does nothing, and any exception keeps the dialog open.
  */
 public void confirm()
 {
  try
  {
   double valInboard = Double.parseDouble(inboardField.getText().toString().replace(",", "."));
   if ((minInboard <= valInboard) && (valInboard <= maxInboard))
   {
    applyValue(valInboard);
    dismiss();
   }
  }
  catch(Exception e){}
 }

 /**
  * Empty here; confirming only dismisses the dialog unless a subclass overrides this.
  */
 public void applyValue(double valueInboard)
 {}
}
