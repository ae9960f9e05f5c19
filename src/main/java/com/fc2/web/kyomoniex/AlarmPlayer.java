/*
 * Plays a bundled alarm sound through a MediaPlayer on the stream type given to the
 * AbstractVibrator base, for a counted number of plays. startOutput builds and prepares one
 * player, playOnce starts it and uses up a play, and stopOutput stops and releases it so that the
 * next startOutput starts over. The atomic play counter is shared with the base class through
 * setPlayCount, hasPlaysLeft and skipPlay.
 */
package com.fc2.web.kyomoniex;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

class AlarmPlayer extends AbstractVibrator {

  MediaPlayer player;
  final boolean looping;
  final MediaPlayer.OnErrorListener errorListener;
  final MediaPlayer.OnPreparedListener preparedListener;
  final MediaPlayer.OnCompletionListener completionListener;
  /**
   * setPlayCount(3) sets 3; each startPlayback or skipPlay subtracts one; hasPlaysLeft is true while it
   * stays above 0.
   */
  AtomicInteger playCount = new AtomicInteger(0);

  AlarmPlayer(int streamType) {
    super(streamType, 1);
    // Looping is fixed off, so isRepeating returns false and repeats come only from the play
    // counter.
    looping = false;
    errorListener = new PlayerErrorListener(this);
    preparedListener = new MediaPlayerListener(this);
    completionListener = new CompletionListener(this);
  }

  /**
   * Uses up one play before starting, so hasPlaysLeft already counts this play while it sounds.
   */
  private void startPlayback(MediaPlayer player) {
    playCount.decrementAndGet();
    player.start();
  }

  protected void setAlarmSource(MediaPlayer player) throws IOException {
    // The descriptor's offset and length pick out this one raw resource inside the package file.
    AssetFileDescriptor afd = AppState.alarmSoundService.getResources().openRawResourceFd(R.raw.alarm15);
    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
  }

  @Override
  void setPlayCount(int count) {
    playCount.set(count);
  }

  @Override
  boolean isRepeating() {
    return looping;
  }

  @Override
  boolean hasPlaysLeft() {
    return playCount.get() > 0;
  }

  @Override
  void skipPlay() {
    playCount.decrementAndGet();
  }

  @Override
  protected void startOutput() {
    if (player == null) {
      player = new MediaPlayer();
      if (player != null) {
        player.reset();
        player.setOnErrorListener(errorListener);
        try {
          setAlarmSource(player);
          player.setAudioStreamType(streamType);
          // prepare() is synchronous, so the player is ready to start once this returns.
          player.prepare();
          player.setVolume(1.0f, 1.0f);
          player.setOnPreparedListener(preparedListener);
          player.setOnCompletionListener(completionListener);
        }
        catch(IOException e) {
          // A source or prepare failure is printed, and control goes to onStop instead of playing.
          e.printStackTrace();
          onStop();
        }
      }
      else {
        onStop();
      }
    }
    else {
      // A player already exists, so none is built and control passes to onStart.
      onStart();
    }
  }

  @Override
  protected void playOnce() {
    // Needs the player built by startOutput, because the field is null before that call and after
    // stopOutput.
    startPlayback(player);
  }

  @Override
  protected void stopOutput() {
    if (player != null) {
      if (player.isPlaying()) player.stop();
      player.release();
      // Nulled so the next startOutput builds a fresh player.
      player = null;
    }
  }
}
