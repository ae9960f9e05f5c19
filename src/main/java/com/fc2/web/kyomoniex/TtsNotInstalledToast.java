/*
 * Runnable that shows a long toast with the tts_system_required text in the alarm sound service's
 * context; TtsInitListener posts it through the service's handler.
 */
package com.fc2.web.kyomoniex;

import android.widget.Toast;

/**
 * TTS未インストールの警告を出す。
 */
class TtsNotInstalledToast implements Runnable{
	final TtsInitListener listener;
	TtsNotInstalledToast(TtsInitListener listener) {
		this.listener=listener;
	}
	@Override
	public void run() {
		Toast.makeText(AppState.alarmSoundService,
				R.string.tts_system_required,
				Toast.LENGTH_LONG).show();
	}
}
