/*
 * Keeps the most recent alert, a QuakeAlert or an EewInfo, as one serialized object in the app's
 * private file "latest_alert_infomation", with one copy held in memory. load reads the file into
 * that copy, save and delete touch only the file, and the is/get methods answer from the memory
 * copy. Callers need load after save or delete to see the new state. All instance methods
 * synchronize on the shared instance.
 */
package com.fc2.web.kyomoniex;

import android.content.Context;
import android.util.Log;

import com.fc2.web.kyomoniex.quake.EewInfo;
import com.fc2.web.kyomoniex.quake.QuakeAlert;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

// 最新発表保存機構
class LatestAlertStore {
    /**
     * Created lazily on the first getInstance call and shared from then on.
     */
    private static LatestAlertStore instance = null;
    /**
     * Holds whatever object was last read by load; null before any load or after a failed read.
     */
    private Object alert;

    private LatestAlertStore() {
    }

    static LatestAlertStore getInstance() {
        if (instance == null) {
            instance = new LatestAlertStore();
        }
        return instance;
    }

    synchronized void load(Context context) {
        // A missing file raises FileNotFoundException, which is an IOException, so a first run
        // ends with alert null.
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(context.openFileInput("latest_alert_infomation")))) {
            alert = in.readObject();
        } catch (IOException e) {
            alert = null;
        } catch (ClassNotFoundException e) {
            alert = null;
        }
    }

    /**
     * Writes only the file. The alert in memory changes on the next load. The private mode replaces any
     * existing file.
     */
    synchronized void save(Context context, Object alert) {
        try (ObjectOutputStream obj = new ObjectOutputStream(new BufferedOutputStream(context.openFileOutput("latest_alert_infomation", Context.MODE_PRIVATE)))) {
            obj.writeObject(alert);
        } catch (IOException e) {
            Log.d("kyomoniex", "LatestAlertManager save(): " + e.getMessage());
        }
    }

    /**
     * The memory copy is kept; isQuakeAlert and the getters still report it until load runs.
     */
    synchronized void delete(Context context) {
        context.deleteFile("latest_alert_infomation");
    }

    synchronized boolean isQuakeAlert() {
        if (alert == null) {
            return false;
        }
        // Compares exact classes, so an instance of a subclass of QuakeAlert gives false.
        Class clazz = alert.getClass();
        return clazz.equals(QuakeAlert.class);
    }

    synchronized boolean isEewInfo() {
        if (alert == null) {
            return false;
        }
        Class clazz = alert.getClass();
        return clazz.equals(EewInfo.class);
    }

    /**
     * Returns null both when nothing is loaded and when the stored alert is an EewInfo.
     */
    synchronized QuakeAlert getQuakeAlert() {
        if (isQuakeAlert()) {
            return (QuakeAlert) alert;
        }
        return null;
    }

    synchronized EewInfo getEewInfo() {
        if (isEewInfo()) {
            return (EewInfo) alert;
        }
        return null;
    }
}
