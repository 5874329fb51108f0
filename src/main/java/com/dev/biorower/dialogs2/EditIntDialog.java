/*
 * Dialog that asks for one integer below a message, filling its whole window and showing itself
 * from the constructor. OK or the keyboard's GO action calls confirm, which parses the text,
 * stores it in value, passes it to onValueEntered and dismisses the dialog. The onCancelled and
 * onDismissed hooks are empty here and can be overridden.
 */
package com.dev.biorower.dialogs2;

import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.dev.biorower.R;
import com.dev.biorower.dialogs.BaseDialog;
import com.dev.biorower.views.EditTextWCaption;

public class EditIntDialog extends BaseDialog
{

 EditTextWCaption valueField;
 /**
  * Starts as the constructor argument and changes only when confirm parses the field successfully.
  */
 public int value;

 public EditIntDialog(Context context, String message, String caption, int val)
 {
  super(context, R.style.DialogThemeTrasBgd);
  this.value = val;

  setContentView(R.layout.dialog_edit_int_responsive);
  // A full-window layout with ADJUST_RESIZE lets the window shrink when the soft keyboard opens,
  // so the keyboard does not cover it.
  getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
  getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
  setCancelable(true);
  setCanceledOnTouchOutside(true);

  TextView tvMessage = (TextView) findViewById(R.id.tvMessage);
  if(tvMessage != null)
  {
   tvMessage.setTypeface(typeface);
   tvMessage.setText(message);
  }

  valueField = (EditTextWCaption) findViewById(R.id.etValue);
  if(valueField != null)
  {
   valueField.setTypeface(typeface);
   valueField.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
   valueField.setCaption(caption);
   valueField.setText(String.valueOf(val));
   valueField.setImeOptions(EditorInfo.IME_ACTION_GO);
   valueField.setOnEditorActionListener(new TextView.OnEditorActionListener()
   {
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
     boolean handled = false;
     if (actionId == EditorInfo.IME_ACTION_GO)
     {
      EditIntDialog.this.confirm();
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
     // The button calls onCancelled itself because dismiss does not fire the cancel listener
     // below; cancelling with back or an outside touch reaches onCancelled through that listener
     // instead.
     onCancelled();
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
     confirm();
    }
   });
  }

  setOnCancelListener(new DialogInterface.OnCancelListener()
  {
   @Override
   public void onCancel(DialogInterface dlg)
   {
    onCancelled();
   }
  });

  // Every way of closing, whether OK, Cancel or cancellation, ends in dismiss and so in
  // onDismissed.
  setOnDismissListener(new DialogInterface.OnDismissListener()
  {
   @Override
   public void onDismiss(DialogInterface dlg)
   {
    onDismissed();
   }
  });
  show();
 }
 public void onCancelled()
 {
 }

 public void onDismissed()
 {}

 public void confirm()
 {
  try
  {
   // There is no comma handling and no bounds check: "12" gives 12, while "", "-" or "3000000000"
   // throw NumberFormatException, which leaves value unchanged and the dialog open.
   value = Integer.parseInt(valueField.getText().toString());
   onValueEntered(value);
   dismiss();
  }
  catch(Exception e){}
 }

 // Meant to be overridden by subclasses.
 public void onValueEntered(int val)
 {
  throw null;
 }

}
