/*
 * Opens the ringtone picker for the slot tied to soundSelect5 and uriKeyIntensity5Plus. It does so
 * only when that selection is 1, the value that AlertPlayback turns into a ringtone output.
 */
package com.fc2.web.kyomoniex;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.view.View;

class SixthSoundPickAction extends ViewClickAction {

	final OptionMenu menu;

	SixthSoundPickAction(OptionMenu menu) {
		this.menu = menu;
	}

	@Override
	void onViewClick(View target, int value) {
		if (AppConfig.soundSelect5.getInt() == 1) {
			Intent request = menu.buildRingtonePickerIntent(R.string.sound_select_int5);
			String uriText = AppConfig.uriKeyIntensity5Plus.getString();
			// Preselects the saved ringtone when one is stored. Request code 7 tells this slot's
			// result apart when it returns to the menu.
			if (uriText != null) {
				request.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(uriText));
			}
			menu.startActivityForResult(request, 7);
		}
	}

}
