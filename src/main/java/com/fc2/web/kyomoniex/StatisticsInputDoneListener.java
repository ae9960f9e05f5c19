/*
 * Keyboard Done handler for the statistics input field. It submits the typed text to the dialog's
 * callback and then closes the dialog itself.
 */
package com.fc2.web.kyomoniex;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

class StatisticsInputDoneListener implements TextView.OnEditorActionListener{
	final StatisticsTextInputDialog owner;

	StatisticsInputDoneListener(StatisticsTextInputDialog inputDialog) {
		owner = inputDialog;
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		// The dialog is dismissed here because the IME action does not close it. Returning true
		// consumes the action.
		if(actionId==EditorInfo.IME_ACTION_DONE){
			// v is the dialog's own input field, so this reads the same text the OK button would.
			if(owner.callback!=null)owner.callback.submit(
					v.getText().toString());
			owner.dialog.dismiss();
			return true;
		}else return false;
	}
}
