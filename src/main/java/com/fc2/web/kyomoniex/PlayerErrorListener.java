/*
 * MediaPlayer error listener that handles nothing: returning false leaves the error unhandled, so
 * MediaPlayer goes on to call its completion listener.
 */
package com.fc2.web.kyomoniex;

import android.media.MediaPlayer;

class PlayerErrorListener
			implements android.media.MediaPlayer.OnErrorListener
{

	final AlarmPlayer alarmPlayer;

	PlayerErrorListener(AlarmPlayer alarmplayer)
	{
		alarmPlayer = alarmplayer;
	}

	@Override
	public boolean onError(MediaPlayer mediaplayer, int what, int extra)
	{
		return false;
	}
}
