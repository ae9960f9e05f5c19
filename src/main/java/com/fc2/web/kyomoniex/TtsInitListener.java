package com.fc2.web.kyomoniex;

import android.speech.tts.TextToSpeech;

class TtsInitListener implements TextToSpeech.OnInitListener{
	final TextToSpeechPlayer player;
	TtsInitListener(TextToSpeechPlayer player){
		this.player=player;
	}
	@Override
	public void onInit(int status) {
		// TTSが初期化されたら発声開始
		if (status==TextToSpeech.SUCCESS&&player.tts!=null) {
			LocalizedText loc=
					LocalizedText.getOrCreate(AppState.alarmSoundService);
			if(player.tts.setLanguage(loc.getLocale())>=TextToSpeech.LANG_AVAILABLE){
				player.onStart();
			}else{
				// The toast is shown only when warnIfTtsMissing is set. It is posted through the
				// service's handler.
				player.onStop();
				if(player.warnIfTtsMissing) AppState.alarmSoundService.handler.post(
						new TtsNotInstalledToast(this));
			}
		}else{
			player.onStop();
		}
	}
}
