/*
 * Keeps a list of earthquake Token entries that survives restarts: onDestroy serializes it to a
 * private file, and onCreate reads it back. Start intents add an entry or clear the list under a
 * partial wake lock, and the service stops itself after each command; bound clients reach it
 * through HistoryServiceBinder. After each change the whole list is handed to up to two
 * ListCallback listeners. The list's own monitor guards access to it once it has been loaded.
 */
package com.fc2.web.kyomoniex;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import com.fc2.web.kyomoniex.quake.QuakeReport;
import com.fc2.web.kyomoniex.quake.Token;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

public class EarthquakeHistoryService extends Service {
    
    private final String fileName = "earthquake_history_data";
    
    /**
     * Listener slot filled by setHistoryListener and cleared in onUnbind; the secondary slot below
     * works the same way through setSecondaryListener.
     */
    private ListCallback historyListener;
    
    private ListCallback secondaryListener;
    
    /**
     * Loaded in onCreate; reads and writes synchronize on this list.
     */
    private ArrayList history;
    
    private PowerManager.WakeLock wakeLock;
    
    private PowerManager powerManager;
    
    private final IBinder binder = new HistoryServiceBinder(this);
    
    /**
     * Returned from onUnbind; when true, the system calls onRebind for later binds instead of
     * onBind.
     */
    boolean rebindAllowed = false;
    
    private ArrayList readHistory(ObjectInputStream stream)
            throws IOException, ClassNotFoundException {
        return (ArrayList) stream.readObject();
    }
    
    /**
     * Looks back from the newest entry over those at most one hour older than the new one. If the
     * first match in that window isCompatible with the new entry, it is removed so the new entry
     * replaces it; if the first match only isSameKind, the new entry is dropped. The scan stops at
     * a null entry or at the first entry older than the window.
     */
    private void addToHistory(Token earthquake) {
        long beginningTime = earthquake.getTime() - 60 * 60 * 1000;
        boolean ignore = false;
        synchronized (this.history) {
            int sz = this.history.size();
            if (sz > 0) {
                for (int i = sz - 1; i >= 0; i--) {
                    Token item = (Token) this.history.get(i);
                    if (item == null) {
                        break;
                    } else if (item.getTime() < beginningTime) {
                        break;
                    } else if (item.isCompatible(earthquake)) {
                        sz--;
                        this.history.remove(i);
                        break;
                    } else if (item.isSameKind(earthquake)) {
                        ignore = true;
                        break;
                    }
                }
                if (ignore) {
                    return;
                }
            }
            this.history.add(earthquake);
            sz++;
            // Oldest entries are trimmed from the front: with a limit of 50 and 52 entries after
            // the append, two removals at index 0 leave the newest 50.
            final int sizeLimit = AppConfig.historyNumber.getSelectedValue();
            if (sz > sizeLimit) {
                for (int i = 0; i < sz - sizeLimit; i++) {
                    history.remove(0);
                }
            }
        }
    }
    
    /**
     * Locks the listener and then the list, the same order notifySecondaryListener uses, and
     * delivers the list while both locks are held.
     */
    private void notifyHistoryListener() {
        if (this.historyListener!= null) {
            synchronized (this.historyListener) {
                synchronized (this.history) {
                    this.historyListener.onItemsLoaded(
                            this.history);
                }
            }
        }
    }
    
    private void notifySecondaryListener() {
        if (this.secondaryListener != null) {
            synchronized (this.secondaryListener) {
                synchronized (this.history) {
                    this.secondaryListener.onItemsLoaded(this.history);
                }
            }
        }
    }
    
    /**
     * Counts back from the newest entry. With 5 entries, i = 0 returns index 4 and i = 4 returns
     * index 0; i = 5 or a negative i returns null.
     */
    Token getFromEnd(int i) {
        synchronized (this.history) {
            if (this.history != null) {
                int size = this.history.size();
                if (size > i && i >= 0) {
                    return (Token) history.get(size - i - 1);
                }
            }
            return null;
        }
    }
    
    /**
     * Both listeners are notified after the list lock is released, and they receive the now empty
     * list.
     */
    void clearHistory() {
        synchronized (this.history) {
        	this.history.clear();
        }
        this.notifyHistoryListener();
        this.notifySecondaryListener();
    }
    
    /**
     * A null entry is ignored, and no listener is notified.
     */
    void addEarthquake(Token earthquakeInfo) {
        if (earthquakeInfo != null) {
            this.addToHistory(earthquakeInfo);
            this.notifyHistoryListener();
            this.notifySecondaryListener();
        }
    }
    
    /**
     * Setting a listener delivers the current list to it at once; the same holds for
     * setSecondaryListener.
     */
    void setHistoryListener(ListCallback listener) {
        this.historyListener = listener;
        this.notifyHistoryListener();
    }
    
    void setSecondaryListener(ListCallback listener) {
        this.secondaryListener = listener;
        this.notifySecondaryListener();
    }
    
    boolean isHistoryEmpty() {
        synchronized (this.history) {
            return this.history == null || this.history.isEmpty();
        }
    }
    
    /**
     * Returns the newest QuakeReport whose time is within 180 seconds of now. It searches backward
     * and stops at the first older entry of any type; other Token types inside the window are
     * skipped.
     */
    QuakeReport getLatestEarthquake() {
        long beginningTime = System.currentTimeMillis() - 180000L;
        synchronized (this.history) {
            if (this.history != null) {
                for (int i = this.history.size() - 1; i >= 0; i--) {
                    Token item = (Token) this.history.get(i);
                    if (item.getTime() < beginningTime) {
                        break;
                    } else if (item instanceof QuakeReport) {
                        return (QuakeReport) item;
                    }
                }
            }
            return null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return this.binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppState.historyService = this;
        AppConfig.init(this);
        // Any failure to open or read the file, including the file not existing yet, leaves an
        // empty list.
        try (ObjectInputStream stream = new ObjectInputStream(
                    new BufferedInputStream(openFileInput(fileName)))) {
            this.history = this.readHistory(stream);
        } catch (FileNotFoundException e) {
            Log.d("kyomoniex", "EQHistService onCreate() "
                    + e.getMessage());
            this.history = new ArrayList();
        } catch (StreamCorruptedException e) {
            Log.d("kyomoniex", "EQHistService onCreate() "
                    + e.getMessage());
            this.history = new ArrayList();
        } catch (IOException e) {
            Log.d("kyomoniex", "EQHistService onCreate() "
                    + e.getMessage());
            this.history = new ArrayList();
        } catch (ClassNotFoundException e) {
            Log.d("kyomoniex", "EQHistService onCreate() "
                    + e.getMessage());
            this.history = new ArrayList();
        }
    }
    
    @Override
    public void onDestroy() {
        // Held while writing so no add or clear changes the list during serialization. The private
        // mode replaces the previous file, and a write failure is only logged.
        synchronized (this.history) {
            try (ObjectOutputStream stream = new ObjectOutputStream(
                        new BufferedOutputStream(openFileOutput(fileName,
                                Context.MODE_PRIVATE)))) {
                stream.writeObject(this.history);
            } catch (IOException e) {
                Log.d("kyomoniex", "EQHistService onDestroy() "
                        + e.getMessage());
            }
        }
        AppConfig.saveItems(this);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A null intent comes from a sticky restart. A new lock is built only to release it, the
        // reference is dropped, and the service stops without asking to be restarted.
        if (intent == null) {
            this.powerManager = (PowerManager)
                    this.getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wakeLock = this.powerManager.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK,
                    this.getClass().getSimpleName());
            while (wakeLock.isHeld()) {
                wakeLock.release();
            }
            this.wakeLock = null;
            this.stopSelf();
            return Service.START_NOT_STICKY;
        } else {
            // The finally block releases the wake lock and calls stopSelf after every handled
            // intent, even though START_STICKY is returned; a bound client keeps the service alive
            // past stopSelf.
            try {
                if (this.wakeLock == null) {
                    this.powerManager = (PowerManager)
                            this.getSystemService(
                                    Context.POWER_SERVICE);
                    this.wakeLock = this.powerManager.newWakeLock(
                            PowerManager.PARTIAL_WAKE_LOCK,
                            this.getClass().getSimpleName());
                }
                if (!this.wakeLock.isHeld()) {
                    this.wakeLock.acquire();
                }
                byte infoType = intent.getByteExtra("eqInfoType", (byte) 0);
                // Types 2, 12 and 13 carry a Token to add, and type 4 clears the history; any
                // other type only takes and releases the wake lock.
                if (infoType == 2
                        || infoType == 12
                        || infoType == 13) {
                    Serializable earthquakeInfo = intent.getSerializableExtra(
                            "earthquakeInfo");
                    this.addEarthquake((Token) earthquakeInfo);
                } else if (infoType == 4) {
                    this.clearHistory();
                }
                return Service.START_STICKY;
            } finally {
                if (this.wakeLock != null) {
                    while (this.wakeLock.isHeld()) {
                        this.wakeLock.release();
                    }
                    this.wakeLock = null;
                }
                this.stopSelf();
            }
        }
    }
    
    @Override
    public boolean onUnbind(Intent intent) {
        // Each listener is cleared while its own lock is held, so a notify already running on it
        // finishes first.
        if (this.historyListener != null) {
            synchronized (this.historyListener) {
                this.historyListener = null;
            }
        }
        if (this.secondaryListener != null) {
            synchronized (this.secondaryListener) {
                this.secondaryListener = null;
            }
        }
        super.onUnbind(intent);
        return this.rebindAllowed;
    }
    
}
