/*
 * Text dialog whose OK button is enabled only while the text passes UrlParts parsing, checked once
 * for the starting value and again on every edit.
 */
package com.dev.biorower.dialogs2;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;

import com.dev.biorower.R;
import com.dev.biorower.firmware.UrlParts;
import com.dev.biorower.views.EditTextWCaption;

public class EditValidatedTextDialog extends EditTextDialog
{
 public EditValidatedTextDialog(Context context, String message, String caption, String val)
 {
  super(context, message, caption, val);

  // Sets the initial OK state, since the watcher below only reacts to later edits.
  updateOkState(val.toString());

  EditTextWCaption valueField = (EditTextWCaption) findViewById(R.id.etValue);
  if(valueField != null)
  {
   valueField.setTextChangedListener(new TextWatcher()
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
  }
 }

 /**
  * OK follows the boolean that parse() returns for a UrlParts built from the current text.
  */
 public void updateOkState(String string)
 {
  Button buPos = (Button) findViewById(R.id.buPositive);

  if(buPos != null)
  {
   boolean success = (new UrlParts(string)).parse();
   buPos.setEnabled(success);
  }

 }
}
