/*
 * Builds the outputs for one alert of a given intensity from the current settings and the device's
 * audio state. The constructor reads AppConfig plus the ringer mode and headphone connections from
 * the service, picks one audio stream, and then creates soundOutput and voiceOutput or leaves
 * either null. Both outputs share that stream and take their volume from the setting that matches
 * the connected route.
 */
package com.fc2.web.kyomoniex;

import android.media.AudioManager;

class AlertPlayback {

	/**
	 * Source of the ringer mode and the wired and Bluetooth connection state, read once in the
	 * constructor.
	 */
	final AlarmSoundService service;

	/**
	 * Stays null when no branch below creates it, for example with a ring count of zero or less,
	 * or a sound selection other than 0 or 1.
	 */
	AbstractVibrator soundOutput;
	/**
	 * Created only when voice is enabled and the route allows audible output, whatever the ring
	 * count.
	 */
	TextToSpeechPlayer voiceOutput;
	boolean ready;

	int ringCount;

	AlertPlayback(AlarmSoundService initService, int intensity) {
		service = initService;

		soundOutput = null;
		voiceOutput = null;
		ready = false;
		int soundSetting = AppConfig.getSoundSelect(intensity);
		ringCount = AppConfig.ringTime.getInt();
		boolean voiceSetting;
		if (soundSetting != -2 && AppConfig.voiceNotification.getBoolean()) {
			voiceSetting = true;
		} else {
			voiceSetting = false;
		}
		int ringerMode = service.getRingerMode();
		boolean wiredHeadsetConnected = service.isWiredHeadsetConnected();
		boolean bluetoothA2DPConnected = service.isBluetoothA2dpConnected();
		boolean whenSilent = AppConfig.soundsWhenVibratorOrSilent.getBoolean();
		int audioStream;
		// Either headphone route uses the media stream. Otherwise the alarm stream is used when
		// sounds are allowed in vibrate or silent mode, and the ring stream when they are not.
		if (wiredHeadsetConnected || bluetoothA2DPConnected) {
			audioStream = AudioManager.STREAM_MUSIC;
		} else if (whenSilent) {
			audioStream = AudioManager.STREAM_ALARM;
		} else {
			audioStream = AudioManager.STREAM_RING;
		}

		// A ring count of zero or below leaves soundOutput null.
		if (ringCount > 0) {
			// Sound may play in normal ringer mode, or whenever the silent-mode setting or a
			// headphone route overrides the ringer.
			if (ringerMode == AudioManager.RINGER_MODE_NORMAL || whenSilent || wiredHeadsetConnected || bluetoothA2DPConnected) {
				if (AppConfig.alarmSound.getBoolean()) {
					if (soundSetting == 0) {
						soundOutput = new AlarmPlayer(audioStream);
					} else if (soundSetting == 1) {
						String uriKey = AppConfig.getQuakeUriKey(intensity);
						// With no stored ringtone key, the default alarm player is used instead.
						if (uriKey == null) {
							soundOutput = new AlarmPlayer(audioStream);
						} else {
							soundOutput = new RingtoneAlert(audioStream, uriKey);
						}
					}
					if (soundOutput != null) {
						soundOutput.setPlayCount(ringCount);
						// Bluetooth is checked first, so with both routes connected the Bluetooth
						// volume applies.
						if (bluetoothA2DPConnected) {
							soundOutput.setVolume(AppConfig.bluetoothAlarmVolume.getLevel());
						} else if (wiredHeadsetConnected) {
							soundOutput.setVolume(AppConfig.headphoneAlarmVolume.getLevel());
						} else {
							soundOutput.setVolume(AppConfig.alarmVolume.getLevel());
						}
						if (AppConfig.vibrator.getBoolean()) {
							soundOutput.setEnabled(true);
						}
					}
				} else if (AppConfig.vibrator.getBoolean()) {
					soundOutput = new VibrationOnlyAlert();
					soundOutput.setPlayCount(ringCount);
					soundOutput.setEnabled(true);
				}
			} else if (ringerMode != AudioManager.RINGER_MODE_SILENT && (AppConfig.alarmSound.getBoolean() || AppConfig.vibrator.getBoolean())) {
				// In a ringer mode that is neither normal nor silent, with no override, vibration
				// alone is used if either sound or vibration is enabled.
				soundOutput = new VibrationOnlyAlert();
				soundOutput.setPlayCount(ringCount);
				soundOutput.setEnabled(true);
			}
		}

		if (voiceSetting && (ringerMode == AudioManager.RINGER_MODE_NORMAL || whenSilent || wiredHeadsetConnected || bluetoothA2DPConnected)) {
			voiceOutput = new TextToSpeechPlayer(audioStream);
			if (bluetoothA2DPConnected) {
				voiceOutput.setVolume(AppConfig.bluetoothVoiceVolume.getLevel());
			} else if (wiredHeadsetConnected) {
				voiceOutput.setVolume(AppConfig.headphoneVoiceVolume.getLevel());
			} else {
				voiceOutput.setVolume(AppConfig.voiceNotificationVolume.getLevel());
			}
		}

		ready = false;
	}
}
