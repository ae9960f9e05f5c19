/*
 * Opens a dialog with a 0–100 seek bar that edits an integer preference. The progress field is
 * shared: it is seeded from the preference, updated by SeekProgressListener as the bar moves, and
 * written back by ApplyClickListener on apply.
 */
package com.fc2.web.kyomoniex;

import android.app.AlertDialog;
import android.view.View;
import android.widget.SeekBar;

class SeekBarDialogHandler extends ViewClickAction {
  final OptionMenu menu;
  /**
   * One listener instance is made per handler and reused each time the dialog is shown.
   */
  private final SeekBar.OnSeekBarChangeListener seekListener;
  PreferenceItem preference;
  String title;
  int progress;

  SeekBarDialogHandler(OptionMenu menu, String title, PreferenceItem preference) {
    this.menu = menu;
    seekListener = new SeekProgressListener(this);
    this.title = title;
    this.preference = preference;
  }

  @Override
  void onViewClick(View v, int current) {
    AlertDialog.Builder builder = new AlertDialog.Builder(menu);

    builder.setPositiveButton(R.string.apply, new ApplyClickListener(this));
    builder.setNegativeButton(R.string.cancel, new SeekBarCancelListener(this));
    builder.setMessage(title);

    SeekBar seekBar = new SeekBar(menu);
    seekBar.setMax(100);
    // Seeding progress before the listener is attached means the setProgress call below cannot
    // overwrite it through the callback.
    progress = preference.getValue();
    seekBar.setProgress(progress);
    seekBar.setOnSeekBarChangeListener(seekListener);
    builder.setView(seekBar);

    AlertDialog dialog = builder.create();
    dialog.show();
  } 

}
