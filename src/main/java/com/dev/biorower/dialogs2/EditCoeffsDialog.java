/*
 * Shows a dialog for editing three coefficients A, B and C, an inboard length in centimetres and
 * an angle-inversion flag. The constructor fills each field from its argument, labels it with its
 * allowed range, hooks all four fields' text changes to updateOkState and then shows the dialog
 * itself, so callers only construct it. updateOkState and confirm both parse all four fields and
 * check them against the same inclusive ranges held in the static min/max pairs. OK is enabled
 * only when every value parses and fits. confirm passes the values to applyValues and dismisses
 * the dialog, or does nothing and leaves it open.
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
import android.widget.TextView;

import com.dev.biorower.R;
import com.dev.biorower.dialogs.CenteredDialog;
import com.dev.biorower.views.EditTextWCaption;

public class EditCoeffsDialog extends CenteredDialog
{
 /**
  * Inclusive limits shared by the range labels, updateOkState and confirm; A's whole range is
  * negative, so its field accepts a sign.
  */
 static double minA = -100, maxA = -30;
 static double minB = 0.5, maxB = 1.5;
 /**
  * With one decimal, the C range label reads "-0.1 - 0.1".
  */
 static double minC = -0.1, maxC = 0.1;
 /**
  * Inboard limits in centimetres, matching the "cm" suffix on its range label.
  */
 static double minInboard = 60, maxInboard = 120;

 EditTextWCaption fieldA;
 EditTextWCaption fieldB;
 EditTextWCaption fieldC;
 EditTextWCaption fieldInboard;
 /**
  * Starts from the invertAngle argument; confirm passes its checked state through without
  * validating it.
  */
 CheckBox invertAngleBox;


 public EditCoeffsDialog(Context context, double valA, double valB, double valC, double valInboard, boolean invertAngle)
 {
  super(context, true, R.layout.dialog_edit_coeffs_responsive, R.style.DialogThemeTrasBgdLight);

  TextView tvA =  (TextView) findViewById(R.id.tvA);
  if(tvA != null)
  {
   tvA.setTypeface(typeface);
  }
  TextView tvARange =  (TextView) findViewById(R.id.tvARange);
  if(tvARange != null)
  {
   tvARange.setTypeface(typeface);
   // For A, one decimal gives the label "-100.0 - -30.0".
   tvARange.setText(String.format("%.1f - %.1f", minA, maxA));
  }
  fieldA = (EditTextWCaption) findViewById(R.id.etA);
  if(fieldA != null)
  {
   fieldA.setTypeface(typeface);
   // Signed and decimal because every allowed A lies between -100 and -30.
   fieldA.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
   fieldA.setCaption("");
   // String.format follows the default locale and may write a decimal comma, e.g. -65.5 as
   // "-65,50000"; updateOkState and confirm turn commas back into points before parsing.
   fieldA.setText(String.format("%.5f", valA));
   fieldA.setImeOptions(EditorInfo.IME_ACTION_NEXT);
   fieldA.setVisibility(View.VISIBLE);
   // Any edit revalidates all four fields, because updateOkState reads every field itself rather
   // than the text passed to it.
   fieldA.setTextChangedListener(new TextWatcher()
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

  TextView tvB =  (TextView) findViewById(R.id.tvB);
  if(tvB != null)
  {
   tvB.setTypeface(typeface);
  }
  TextView tvBRange =  (TextView) findViewById(R.id.tvBRange);
  if(tvBRange != null)
  {
   tvBRange.setTypeface(typeface);
   tvBRange.setText(String.format("%.1f - %.1f", minB, maxB));
  }

  fieldB = (EditTextWCaption) findViewById(R.id.etB);
  if(fieldB != null)
  {
   fieldB.setTypeface(typeface);
   // B's range is positive, so no sign flag is set here.
   fieldB.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
   fieldB.setCaption("");
   fieldB.setText(String.format("%.5f", valB));
   fieldB.setImeOptions(EditorInfo.IME_ACTION_NEXT);
   fieldB.setVisibility(View.VISIBLE);
   fieldB.setTextChangedListener(new TextWatcher()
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

  TextView tvC =  (TextView) findViewById(R.id.tvC);
  if(tvC != null)
  {
   tvC.setTypeface(typeface);
  }
  TextView tvCRange =  (TextView) findViewById(R.id.tvCRange);
  if(tvCRange != null)
  {
   tvCRange.setTypeface(typeface);
   tvCRange.setText(String.format("%.1f - %.1f", minC, maxC));
  }
  fieldC = (EditTextWCaption) findViewById(R.id.etC);
  if(fieldC != null)
  {
   fieldC.setTypeface(typeface);
   fieldC.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
   fieldC.setCaption("");
   fieldC.setText(String.format("%.5f", valC));
   // C is the last coefficient, so the keyboard offers GO instead of NEXT, and the action listener
   // below submits.
   fieldC.setImeOptions(EditorInfo.IME_ACTION_GO);
   fieldC.setVisibility(View.VISIBLE);
   fieldC.setTextChangedListener(new TextWatcher()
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
   // GO runs the same confirm as the OK button; returning true consumes the action so the editor
   // does not also handle it.
   fieldC.setOnEditorActionListener(new TextView.OnEditorActionListener()
   {
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
     boolean handled = false;
     if (actionId == EditorInfo.IME_ACTION_GO)
     {
      EditCoeffsDialog.this.confirm();
      handled = true;
     }
     return handled;
    }
   });
  }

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
  fieldInboard = (EditTextWCaption) findViewById(R.id.etInboard);
  if(fieldInboard != null)
  {
   fieldInboard.setTypeface(typeface);
   fieldInboard.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
   fieldInboard.setCaption("");
   // Inboard keeps one decimal in its field, unlike the five used for the coefficients.
   fieldInboard.setText(String.format("%.1f", valInboard));
   // GO on either C or inboard submits; a value out of range leaves the dialog open because
   // confirm then does nothing.
   fieldInboard.setImeOptions(EditorInfo.IME_ACTION_GO);
   fieldInboard.setTextChangedListener(new TextWatcher()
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
   fieldInboard.setOnEditorActionListener(new TextView.OnEditorActionListener()
   {
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
    {
     boolean handled = false;
     if (actionId == EditorInfo.IME_ACTION_GO)
     {
      EditCoeffsDialog.this.confirm();
      handled = true;
     }
     return handled;
    }
   });
  }

  invertAngleBox = (CheckBox) findViewById(R.id.cbInvertAngle);
  if(invertAngleBox != null)
  {
   invertAngleBox.setTypeface(typeface);
   // The flag is only mirrored here; it plays no part in enabling OK.
   invertAngleBox.setChecked(invertAngle);
  }

  Button buNeg = (Button) findViewById(R.id.buNegative);
  if(buNeg != null)
  {
   buNeg.setTypeface(typeface);
   buNeg.setText(R.string.CANCEL);
   buNeg.setOnClickListener(new View.OnClickListener()
   {
    @Override
    public void onClick(View v)
    {
     // Cancelling reports through onCancelled and applies nothing.
     onCancelled();
     dismiss();
    }
   });
  }

  Button buPos = (Button) findViewById(R.id.buPositive);
  if(buPos != null)
  {
   buPos.setTypeface(typeface);
   buPos.setText(R.string.OK);
   buPos.setOnClickListener(new View.OnClickListener()
   {
    @Override
    public void onClick(View v)
    {
     // confirm rechecks the ranges itself, so it does not rely on the button's enabled state.
     confirm();
    }
   });
  }
  show();
 }

 /**
  * It catches only NumberFormatException, so an empty or unparsable field such as "" or "-" leaves
  * success false and disables OK. Bounds are inclusive: A = -30 passes, while A = -29.99 fails.
  */
 public void updateOkState(String string)
 {
  Button buPos = (Button) findViewById(R.id.buPositive);
  if(buPos != null)
  {
   boolean success = false;
   try
   {
    double valA = Double.parseDouble(fieldA.getText().toString().replace(",", "."));
    double valB = Double.parseDouble(fieldB.getText().toString().replace(",", "."));
    double valC = Double.parseDouble(fieldC.getText().toString().replace(",", "."));
    double valInboard = Double.parseDouble(fieldInboard.getText().toString().replace(",", "."));
    // Negating the OR of the eight out-of-range tests means every value lies within its bounds;
    // e.g. B = 1.6 makes maxB < valB true and success false.
    success = !((valA < minA) || (maxA < valA) || (valB < minB) || (maxB < valB) ||  (valC < minC) || (maxC < valC) ||
                (valInboard < minInboard) || (maxInboard < valInboard)) ;
   }
   catch(NumberFormatException e){}

   buPos.setEnabled(success);
  }
 }



 /**
  * Empty here, so confirming only dismisses the dialog unless a subclass overrides this to use the
  * values.
  */
 public void applyValues(double valA, double valB, double valC, double valInboard, boolean invertAngle)
 {}


 /**
  * Parses and checks like updateOkState, but with the bound tests written positively. Any
  * exception, including a parse failure, is swallowed and the dialog stays open; only a fully
  * valid set reaches applyValues, after which the dialog is dismissed.
  */
 public void confirm()
 {
  try
  {
   double valA = Double.parseDouble(fieldA.getText().toString().replace(",", "."));
   double valB = Double.parseDouble(fieldB.getText().toString().replace(",", "."));
   double valC = Double.parseDouble(fieldC.getText().toString().replace(",", "."));
   double valInboard = Double.parseDouble(fieldInboard.getText().toString().replace(",", "."));
   boolean invertAngle = invertAngleBox.isChecked();

   if ((minA <= valA) && (valA <= maxA) &&
       (minB <= valB) && (valB <= maxB) &&
       (minC <= valC) && (valC <= maxC) &&
       (minInboard <= valInboard) && (valInboard <= maxInboard) )
   {
    applyValues(valA, valB, valC, valInboard, invertAngle);
    dismiss();
   }
  }
  catch(Exception e){}
 }
}
