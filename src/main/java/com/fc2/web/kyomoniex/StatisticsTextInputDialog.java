/*
 * Builds and shows a new one-field text dialog each time its click action runs, set up from the
 * constructor's message, line count, numeric flag, button label and initial text. The dialog and
 * field are kept on the instance, where the three listeners read input, dialog and callback. Each
 * click replaces both with fresh objects. Submitted text goes to the TextSubmitCallback.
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

class StatisticsTextInputDialog extends ViewClickAction{
	final StaisticalAnalysisActivity activity;
	int lines;
	String positiveLabel;
	boolean numberOnly;
	String message;
	AlertDialog dialog;
	EditText input;
	/**
	 * May be null; OK and Done then submit nothing.
	 */
	TextSubmitCallback callback;
	/**
	 * Null leaves the field empty.
	 */
	String initialText;
	StatisticsTextInputDialog(StaisticalAnalysisActivity staisticalAnalysisActivity,
			String message,int line,boolean numberOnly,String posLabel,String intext,
			TextSubmitCallback callback) {
		activity = staisticalAnalysisActivity;
		this.message=message;
		this.lines=line;
		this.numberOnly=numberOnly;
		this.positiveLabel=posLabel;
		this.callback=callback;
		this.initialText=intext;
	}

	@Override
	@SuppressLint("RtlHardcoded")
	void onViewClick(View v,int item) {
		AlertDialog.Builder alert=new AlertDialog.Builder(activity);
		alert.setMessage(message);
		input=new EditText(activity);
		// A value of 1 gives a single-line field. Any other value gives a fixed number of lines.
		if(lines==1)input.setSingleLine();
		else input.setLines(lines);
		// setRawInputType makes the keyboard numeric without changing how the text is displayed.
		if(numberOnly)input.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		input.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		input.setImeOptions(EditorInfo.IME_ACTION_DONE);
		// LEFT is used instead of START, which is why RtlHardcoded is suppressed.
		input.setGravity(Gravity.LEFT|Gravity.TOP);
		// The IME Done action and the OK button both submit the text.
		input.setOnEditorActionListener(new StatisticsInputDoneListener(this));
		if(initialText!=null)input.setText(initialText,TextView.BufferType.EDITABLE);
		alert.setView(input);
		alert.setPositiveButton(
				positiveLabel,
				new StatisticsInputOkListener(this));
			alert.setNegativeButton(R.string.cancel,
				new StatisticsInputCancelListener(this));
		// The dialog field is assigned before show, so the Done listener finds it set.
		dialog=alert.create();
		dialog.show();
	}
}
