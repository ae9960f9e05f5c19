/*
 * Click action that opens a dialog with one text field, optionally prefilled from a preference.
 * The positive button, the IME done action and cancel each go to their own listener, which
 * receives this handler. The created EditText and AlertDialog are stored in fields, where those
 * listeners can reach them; the result handler receives the entered text.
 */
package com.fc2.web.kyomoniex;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

class TextInputDialog extends ViewClickAction {
  final OptionMenu menu;
  PreferenceItem preference;
  String message;
  /**
   * A value of 1 means a single-line field; any other value is passed to setLines as the number of
   * visible lines.
   */
  int lineCount;
  /**
   * When true, the keyboard is switched to number entry through the raw input type only, without a
   * text filter.
   */
  boolean numericOnly;
  String positiveLabel;
  /**
   * Replaced by a new EditText on every click, so it always refers to the most recent dialog.
   */
  EditText inputField;
  AlertDialog dialog;
  InputResultHandler resultHandler;

  TextInputDialog(
    OptionMenu menu, 
    String message, 
    int lineCount, 
    boolean numericOnly, 
    String positiveLabel, 
    PreferenceItem preference,
    InputResultHandler resultHandler
    ) 
  {
    this.menu = menu;
    this.message = message;
    this.lineCount = lineCount;
    this.numericOnly = numericOnly;
    this.positiveLabel = positiveLabel;
    this.resultHandler = resultHandler;
    this.preference = preference;
  }

  @SuppressLint("RtlHardcoded")
  @Override
  void onViewClick(View v, int current) {
    AlertDialog.Builder builder = new AlertDialog.Builder(menu);

    builder.setMessage(message);

    inputField = new EditText(menu);
    if (lineCount == 1) {
      inputField.setSingleLine();
    }
    else {
      inputField.setLines(lineCount);
    }
    if (numericOnly) {
      inputField.setRawInputType(InputType.TYPE_CLASS_NUMBER);
    }
    inputField.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    // Together with TextInputDoneListener, lets the keyboard's done key submit the input.
    inputField.setImeOptions(EditorInfo.IME_ACTION_DONE);
    inputField.setGravity(Gravity.LEFT|Gravity.TOP);
    inputField.setOnEditorActionListener(new TextInputDoneListener(this));
    // With a null preference the field starts empty.
    if (preference != null) {
      inputField.setText(preference.getTextValue(), TextView.BufferType.EDITABLE);
    }
    builder.setView(inputField);

    builder.setPositiveButton(positiveLabel, new TextInputOkListener(this));
    builder.setNegativeButton(R.string.cancel, new TextInputCancelListener(this));
    dialog = builder.create();
    dialog.show();
  } 
}
