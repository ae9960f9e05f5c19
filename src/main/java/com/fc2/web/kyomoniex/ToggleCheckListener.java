/*
 * Stores a toggle button's state in its item as 1 or 0 and passes that state on to the item's
 * listener.
 */
package com.fc2.web.kyomoniex;

import android.widget.CompoundButton;

class ToggleCheckListener implements CompoundButton.OnCheckedChangeListener {
    final PreferenceItem owner;

    ToggleCheckListener(PreferenceItem item) {
        this.owner = item;
    }

    @Override
    public void onCheckedChanged(CompoundButton btn, boolean checked) {
        // The listener hears every change of the button, even when setValueSafely sees the same
        // value and flags nothing for saving.
        if (checked) {
            owner.setValueSafely(1);
            if (owner.listener != null) {
                owner.listener.onViewClick(btn, 1);
            }
        } else {
            owner.setValueSafely(0);
            if (owner.listener != null) {
                owner.listener.onViewClick(btn, 0);
            }
        }
    }
}
