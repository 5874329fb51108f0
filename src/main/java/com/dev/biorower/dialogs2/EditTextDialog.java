/*
 * Text-entry dialog built on MessageDialog's generic layout, which supplies the message and the OK
 * and Cancel buttons. This class reveals the text field, fills it with the starting value and
 * routes OK and the keyboard's GO action to confirm. confirm reads the text, passes it to
 * onValueEntered and dismisses the dialog.
 */
package com.dev.biorower.dialogs2;

import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.TextView;

import com.dev.biorower.R;
import com.dev.biorower.dialogs.MessageDialog;
import com.dev.biorower.views.EditTextWCaption;

public class EditTextDialog extends MessageDialog
{
 EditTextWCaption valueField;
 public EditTextDialog(Context context, String message, String caption, String val)
 {
  super(context, true, R.layout.dialog_generic_responsive, R.style.DialogThemeTrasBgdLight,
        message,
        context.getResources().getString(R.string.OK),
        context.getResources().getString(R.string.CANCEL));

  valueField = (EditTextWCaption) findViewById(R.id.etValue);
  if(valueField != null)
  {
   valueField.setTypeface(typeface);
   valueField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
   valueField.setCaption(caption);
   valueField.setText(val);
   valueField.setImeOptions(EditorInfo.IME_ACTION_GO);
   valueField.setVisibility(View.VISIBLE);
   valueField.setOnEditorActionListener(new TextView.OnEditorActionListener()
   {
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
     boolean handled = false;
     if (actionId == EditorInfo.IME_ACTION_GO)
     {
      EditTextDialog.this.confirm();
      handled = true;
     }
     return handled;
    }
   });
  }

  Button buPositive = (Button) findViewById(R.id.buPositive);
  if(buPositive != null)
  {
   // Setting this listener replaces any click behaviour MessageDialog gave OK, so OK now submits
   // the text.
   buPositive.setOnClickListener(new View.OnClickListener()
   {
    @Override
    public void onClick(View v)
    {
     confirm();
    }
   });
  }
 }

 /**
  * Reading the field falls back to an empty string on any exception, so onValueEntered always gets
  * a string. dismiss follows the callback, so it is skipped if the callback throws.
  */
 public void confirm()
 {
  String value;
  try
  {
   value = valueField.getText().toString();
  }
  catch (Exception e)
  {
   value = "";
  }
  onValueEntered(value);
  dismiss();
 }

 // Meant to be overridden by subclasses.
 public void onValueEntered(String val)
 {
  throw null;
 }
}
