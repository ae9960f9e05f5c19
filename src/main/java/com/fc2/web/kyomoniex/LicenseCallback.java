/*
 * Routes license-check results back to KyoshinMonitorEx, logging each one. An allowed result posts
 * the activity's retryTask to the UI thread. A refusal or a check error shows a message dialog
 * whose text comes from LicenseVerifier for the given code.
 */
package com.fc2.web.kyomoniex;

import android.util.Log;

import com.fc2.web.kyomoniex.lib.LicenseVerifier;
import com.google.android.a.a.m;

class LicenseCallback implements m {
	final KyoshinMonitorEx activity;

	LicenseCallback(KyoshinMonitorEx outerActivity) {
		activity = outerActivity;
	}

	// ライセンス認証成功
	@Override
	public void a(int reason) {
		Log.d("kyomoniex", "KyomoniEx LicenseChecker: allow(" + reason + ")");
		activity.runOnUiThread(activity.retryTask);
	}

	// ライセンス認証失敗
	@Override
	public void b(int reason) {
		Log.d("kyomoniex", "KyomoniEx LicenseChecker: dontAllow(" + reason + ")");
		// No dialog is posted once the activity is finishing, so none opens on a closing window.
		if (!activity.isFinishing()) {
			activity.runOnUiThread(new MessageDialogRunnable(activity, activity.getString(R.string.app_name), LicenseVerifier.getErrorMessage(reason)));
		}
	}

	// ライセンス認証処理のエラー
	@Override
	public void c(int errorCode) {
		Log.d("kyomoniex", "KyomoniEx LicenseChecker: applicationError(" + errorCode + ")");
		if (!activity.isFinishing()) {
			activity.runOnUiThread(new MessageDialogRunnable(activity, activity.getString(R.string.app_name), LicenseVerifier.getCheckErrorMessage(errorCode)));
		}
	}

}
