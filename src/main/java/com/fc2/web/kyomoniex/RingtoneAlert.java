/*
 * Plays a system ringtone, named by a URI string, as an AbstractVibrator output on the given
 * stream type. startOutput fetches the Ringtone lazily, with AppState.alarmSoundService as the
 * Context, and calls onStart, or onStop when none is returned. playOnce starts the ringtone only
 * when it is silent, and stopOutput stops it and drops it. Play counts are ignored: isRepeating
 * and hasPlaysLeft always return true.
 */
package com.fc2.web.kyomoniex;

import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;

class RingtoneAlert extends AbstractVibrator{

  Ringtone ringtone;
	String uriString;

  RingtoneAlert(int streamType, String uriString) {
    super(streamType, 2);
    ringtone = null;
    this.uriString = uriString;
  }

	@Override
	void setPlayCount(int count) {
	}

	@Override
	boolean isRepeating() {
		return true;
	}

	@Override
	boolean hasPlaysLeft() {
		return true;
	}

	@Override
	void skipPlay() {
	}

  @Override
  protected void startOutput() {
    if(ringtone == null) {
      ringtone = RingtoneManager.getRingtone(AppState.alarmSoundService, Uri.parse(uriString));
      if(ringtone != null) {
        ringtone.setStreamType(streamType);
        onStart();
      } else
        onStop();
    } else {
      onStart();
    }
	}

  @Override
  protected void playOnce() {
    // Relies on startOutput having set ringtone; skipping play while it is already playing keeps
    // the sound from restarting at its beginning.
    if(!ringtone.isPlaying())
      ringtone.play();
	}

  @Override
  protected void stopOutput() {
    if(ringtone != null) {
      if(ringtone.isPlaying())
        ringtone.stop();
      // Cleared so the next startOutput fetches a fresh Ringtone.
      ringtone = null;
    }
  }

}
