/*
 * Looks up the push registration off the UI thread and then shows the result. doInBackground
 * delegates to loadRegistrationInfo, and onPostExecute delegates to showRegistration, which also
 * keeps the text for CopyResultListener.
 */
package com.fc2.web.kyomoniex;

import android.app.AlertDialog;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Loads the push registration info in the background. The result is shown in a dialog with Copy
 * and Close buttons.
 */
class RegistrationTask extends AsyncTask<Void, Void, HashMap> {

	final ServerRegistrationAction owner;

	/**
	 * Stays null after a failed load, so pressing Copy then passes null to the menu.
	 */
	String registrationText;

	RegistrationTask(ServerRegistrationAction owner) {
		this.owner = owner;
	}

	protected HashMap loadRegistrationInfo(Void ...params) {
		PushRegistrationManager registrationManager = PushRegistrationManager.getInstance();
		return registrationManager.getRegistrationInfo(owner.menu);
	}

	protected void showRegistration(HashMap result) {
		// Skips the dialog if the menu is already finishing, since the task can complete after the
		// menu closes.
		if (!owner.menu.isFinishing()) {
			AlertDialog.Builder builder = new AlertDialog.Builder(owner.menu);
			builder.setTitle(R.string.server_regist_info);
			if (result != null) {
				// The map's toString is both displayed and stored for copying.
				builder.setMessage(result.toString());
				registrationText = result.toString();
			} else {
				// A null result, meaning the server could not be reached, shows the error text.
				// The Copy and Close buttons are still added.
				builder.setMessage(R.string.cannot_access_server);
			}
			builder.setPositiveButton(R.string.copy, new CopyResultListener(this));
			builder.setNegativeButton(R.string.close, new CloseDialogListener(this));
			AlertDialog dialog = builder.create();
			dialog.show();
		}
	}

	@Override
	protected HashMap doInBackground(Void... params) {
		return loadRegistrationInfo(params);
	}

	@Override
	protected void onPostExecute(HashMap result) {
		showRegistration(result);
	}

}
