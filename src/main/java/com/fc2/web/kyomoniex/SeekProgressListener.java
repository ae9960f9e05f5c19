package com.fc2.web.kyomoniex;

import android.widget.SeekBar;

/**
 * Keeps the handler's progress field in step with the seek bar so that apply can save it.
 */
class SeekProgressListener implements SeekBar.OnSeekBarChangeListener {
  final SeekBarDialogHandler owner;

  SeekProgressListener(SeekBarDialogHandler owner) {
    this.owner = owner;
  }

  @Override
  public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    // fromUser is ignored, so changes made from code are copied too.
    owner.progress = progress;
  }

  @Override
  public void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override
  public void onStopTrackingTouch(SeekBar seekBar) {
  }
}
