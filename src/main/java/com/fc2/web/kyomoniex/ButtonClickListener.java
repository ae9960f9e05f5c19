/*
 * Forwards a button click to the owning item's listener with value 0 and leaves the stored value
 * unchanged.
 */
package com.fc2.web.kyomoniex;

import android.view.View;

class ButtonClickListener implements View.OnClickListener {
    final PreferenceItem owner;

    ButtonClickListener(PreferenceItem item) {
        this.owner = item;
    }

    @Override
    public void onClick(View v) {
        if (owner.listener != null) {
            owner.listener.onViewClick(v, 0);
        }
    }
}
