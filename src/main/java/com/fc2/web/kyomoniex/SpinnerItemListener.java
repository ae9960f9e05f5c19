/*
 * Stores the chosen spinner position as its item's value and reports only real changes to the
 * item's listener.
 */
package com.fc2.web.kyomoniex;

import android.view.View;
import android.widget.AdapterView;

class SpinnerItemListener implements AdapterView.OnItemSelectedListener {
    final PreferenceItem owner;

    SpinnerItemListener(PreferenceItem item) {
        this.owner = item;
    }

    @Override
    public void onItemSelected(AdapterView parent, View v, int pos, long id) {
        // Compared before setValue, since afterwards the two always match; a selection event that
        // repeats the stored position is not forwarded.
        boolean changed = owner.getValue() != pos;
        owner.setValue(pos);
        if (owner.listener != null && changed) {
            owner.listener.onViewClick(parent, pos);
        }
    }

    @Override
    public void onNothingSelected(AdapterView parent) {
        // No action needed
    }
}
