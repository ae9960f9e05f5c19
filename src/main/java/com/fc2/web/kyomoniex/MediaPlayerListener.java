/*
 * Prepared callback that calls the AlarmPlayer's onStart once the MediaPlayer has finished
 * preparing.
 */
package com.fc2.web.kyomoniex;

import android.media.MediaPlayer;

class MediaPlayerListener implements MediaPlayer.OnPreparedListener {
	MediaPlayerListener(AlarmPlayer alarmPlayer) {
		this.player = alarmPlayer;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		player.onStart();
	}

	final AlarmPlayer player;
}
