/*
 * Media player completion callback bound to an alarm player; completion itself triggers no action
 * here.
 */
package com.fc2.web.kyomoniex;

import android.media.MediaPlayer;

class CompletionListener implements MediaPlayer.OnCompletionListener {
    final AlarmPlayer owner;

    CompletionListener(final AlarmPlayer owner) {
        this.owner = owner;
    }

    @Override
    public void onCompletion(final MediaPlayer player) {
    }
}
