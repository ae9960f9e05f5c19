/*
 * Represents one stored setting, either an int (a switch state or a list position) or a text, and
 * builds the row that edits it. Every constructor ends in the five-argument one, which adds the
 * item to a static list; loadAll fills all listed items once from the shared preferences file, and
 * saveAll writes back the changed ones. The widget listeners store edits through setValueSafely or
 * setValue, which set changed and the static pendingSave flag. Each item's read-write lock guards
 * value, textValue and changed between the UI, loadAll and saveAll.
 */
package com.fc2.web.kyomoniex;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

class PreferenceItem {
    /**
     * Holds every constructed item in creation order; an item must exist before loadAll runs to
     * receive its saved value.
     */
    private static ArrayList instances = null;
    private static boolean loaded = false;
    /**
     * Raised by any setter that changes a value; saveAll does nothing while it is false.
     */
    private static boolean pendingSave = false;
    /**
     * Toggle labels, replaced from string resources in loadAll, so views built before that show
     * these.
     */
    private static String onText = "ON";
    private static String offText = "OFF";

    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    private final Lock readLock = lock.readLock();
    private final Lock writeLock = lock.writeLock();

    String key;
    String title;
    /**
     * Holds an int setting: a switch is on when this is 1, and a spinner stores its position here.
     */
    int value;
    int defaultValue;
    int type;
    String buttonText;
    String defaultText;
    String textValue;
    boolean isText = false;
    boolean changed;
    String[] options;
    int[] values;

    KmexService service = null;
    int viewId = 0;
    ViewClickAction listener;

    PreferenceItem(String key, int type, String[] options, int[] values, int defaultValue, boolean isText) {
        this(key, type, options, values, defaultValue);
        this.isText = isText;
    }

    PreferenceItem(String key, int type, String[] options, int[] values, int defaultValue) {
        this.key = key;
        this.title = key;
        this.type = type;
        this.options = options;
        if (options != null) {
            // defaultValue must be a valid index into options, or this line throws.
            this.defaultText = options[defaultValue];
            this.textValue = options[defaultValue];
        }
        this.values = values;
        this.value = defaultValue;
        this.defaultValue = defaultValue;
        if (instances == null) {
            instances = new ArrayList();
        }
        instances.add(this);
    }

    PreferenceItem(String key, int type, String defaultText, boolean isText) {
        // Text items take no options, so defaultText is set here and textValue stays null until
        // loadAll reads it.
        this(key, type, null, null, 0);
        this.defaultText = defaultText;
        this.isText = isText;
    }

    static void loadAll(Context ctx) {
        // Runs only once; later calls, even with another Context, change nothing.
        if (!loaded) {
            SharedPreferences prefs = ctx.getSharedPreferences("com.fc2.web.kyomoniex.KyoshinMonitorEx.4", 0);
            if (instances != null) {
                Iterator<PreferenceItem> it = instances.iterator();
                while (it.hasNext()) {
                    PreferenceItem item = it.next();
                    try {
                        item.writeLock.lock();
                        // Missing keys fall back to the item's defaults, so a new item starts at
                        // defaultValue or defaultText.
                        if (item.isText) {
                            item.textValue = prefs.getString(item.key, item.defaultText);
                        } else {
                            item.value = prefs.getInt(item.key, item.defaultValue);
                        }
                    } finally {
                        item.writeLock.unlock();
                    }
                }
            }
            onText = ctx.getString(R.string.button_on);
            offText = ctx.getString(R.string.button_off);
            loaded = true;
        }
    }

    static void saveAll(Context ctx) {
        if (pendingSave) {
            // Cleared before the items are visited, so a change made meanwhile raises it again.
            pendingSave = false;
            SharedPreferences prefs = ctx.getSharedPreferences("com.fc2.web.kyomoniex.KyoshinMonitorEx.4", 0);
            android.content.SharedPreferences.Editor editor = prefs.edit();
            if (instances != null) {
                Iterator<PreferenceItem> it = instances.iterator();
                while (it.hasNext()) {
                    PreferenceItem item = it.next();
                    try {
                        item.readLock.lock();
                        // Only items marked changed are written, and the flag is cleared once
                        // written.
                        if (item.changed) {
                            if (item.isText) {
                                editor.putString(item.key, item.textValue);
                            } else {
                                editor.putInt(item.key, item.value);
                            }
                            item.changed = false;
                        }
                        // commit runs once for each listed item and writes the editor's pending
                        // entries synchronously each time.
                        editor.commit();
                    } finally {
                        item.readLock.unlock();
                    }
                }
            }
        }
    }

    /**
     * Works like setValue but does not take the item's monitor; the toggle and checkbox listeners
     * use it.
     */
    void setValueSafely(int val) {
        try {
            writeLock.lock();
            // Storing the same value again leaves changed and pendingSave untouched, so nothing
            // extra gets saved.
            if (this.value != val) {
                this.value = val;
                this.changed = true;
                pendingSave = true;
            }
        } finally {
            writeLock.unlock();
        }
    }

    synchronized LinearLayout createView(Context ctx, ViewClickAction listener) {
        // Kept for the widget listeners, which forward events to the listener given to the latest
        // createView.
        this.listener = listener;
        LinearLayout ll = new LinearLayout(ctx);
        ll.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        ll.setOrientation(LinearLayout.HORIZONTAL);

        TextView tv = new TextView(ctx);
        tv.setText(title);
        tv.setTextSize(18);
        if (viewId > 0) {
            tv.setId(viewId);
        }

        LinearLayout.LayoutParams tvlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // A weight of 2 against the widget's 0 gives the title the spare width of the row.
        tvlp.weight = 2;
        tvlp.gravity = Gravity.CENTER_VERTICAL;
        tv.setLayoutParams(tvlp);

        View widget;
        // Any type other than 1 to 4 returns null, so callers must skip such items.
        switch (type) {
            case 1: { // Button
                Button btn = new Button(ctx);
                btn.setText(buttonText);
                btn.setOnClickListener(new ButtonClickListener(this));
                widget = btn;
                break;
            }
            case 2: { // ToggleButton
                ToggleButton btn = new ToggleButton(ctx);
                btn.setTextOn(onText);
                btn.setTextOff(offText);
                // The state is set before the listener is attached, so building the view reports
                // no change.
                btn.setChecked(isOn());
                btn.setOnCheckedChangeListener(new ToggleCheckListener(this));
                widget = btn;
                break;
            }
            case 3: { // Spinner
                Spinner spinner = new Spinner(ctx);
                ArrayAdapter adapter = new ArrayAdapter(ctx,
                        android.R.layout.simple_spinner_item, options);
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(adapter);
                // The stored value is used as the list position, so it must be below
                // options.length.
                spinner.setSelection(getValue());
                spinner.setOnItemSelectedListener(new SpinnerItemListener(this));
                widget = spinner;
                break;
            }
            case 4: { // CheckBox
                CheckBox cb = new CheckBox(ctx);
                cb.setChecked(isOn());
                cb.setOnCheckedChangeListener(new CheckBoxListener(this));
                widget = cb;
                break;
            }
            default:
                return null;
        }

        LinearLayout.LayoutParams widgetlp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        widgetlp.weight = 0;
        widgetlp.gravity = Gravity.CENTER_VERTICAL;
        widget.setLayoutParams(widgetlp);

        ll.addView(tv);
        ll.addView(widget);
        return ll;
    }

    String getTitle() {
        return title;
    }

    synchronized void setValue(int val) {
        try {
            writeLock.lock();
            if (this.value != val) {
                this.value = val;
                this.changed = true;
                pendingSave = true;
            }
        } finally {
            writeLock.unlock();
        }
    }

    void setButtonText(String text) {
        this.buttonText = text;
    }

    void setViewId(int id) {
        this.viewId = id;
    }

    void setTitle(String title) {
        this.title = title;
    }

    /**
     * Only value 1 means on; every other value, including 2, reads as off.
     */
    synchronized boolean isOn() {
        try {
            readLock.lock();
            return this.value == 1;
        } finally {
            readLock.unlock();
        }
    }

    synchronized int getValue() {
        try {
            readLock.lock();
            return this.value;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Unlike setValue, this marks the item changed even when the text is the same.
     */
    synchronized void setTextValue(String text) {
        try {
            writeLock.lock();
            this.textValue = text;
            this.changed = true;
            pendingSave = true;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Maps the stored index through values, so it needs a values array and an index in range; with
     * values {10,20,30} and a stored 2 it returns 30.
     */
    synchronized int getSelectedValue() {
        int idx = getValue();
        return this.values[idx];
    }

    synchronized String getTextValue() {
        try {
            readLock.lock();
            return this.textValue;
        } finally {
            readLock.unlock();
        }
    }

    // The names callers use. Switches read isOn; a number (threshold, colour, count, volume) is
    // the mapped entry of values, or the stored value for items without values; a spinner
    // position is the stored index.
    boolean isEnabled() { return isOn(); }
    boolean getBoolean() { return isOn(); }
    boolean getBooleanValue() { return isOn(); }
    boolean getAccValue() { return isOn(); }
    int getInt() { return values == null ? getValue() : getSelectedValue(); }
    int getIntValue() { return getInt(); }
    int getLevel() { return getInt(); }
    int getState() { return getInt(); }
    int getConditionValue() { return getInt(); }
    int getPriorityLevel() { return getInt(); }
    int getSelection() { return getValue(); }
    void setInt(int val) { setValue(val); }
    void setIntValue(int val) { setValue(val); }
    String getString() { return getTextValue(); }
    String getStringValue() { return getTextValue(); }
    void setString(String text) { setTextValue(text); }
}
