/*
 * Pairs each forwarded GCM intent with a wake lock through an integer id carried as an extra.
 * onReceive assigns the id, starts the service and stores a partial lock under that id;
 * handleIntent looks the id up, releases the lock and drops the entry. Both sides lock the static
 * wakeLocks map, because the receiver and the service share it.
 */
package com.fc2.web.kyomoniex.lib;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

import com.fc2.web.kyomoniex.GcmIntentService;

/**
 * Receives GCM messages and hands each one to GcmIntentService under a partial wake lock.
 * GcmIntentService calls handleIntent when it is done with the message, which releases that lock.
 */
public class GcmBroadcastReceiver extends BroadcastReceiver {
	private static final String EXTRA_WAKE_LOCK_ID = "com.fc2.web.kyomoniex.lib.wakelockid";
	private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<PowerManager.WakeLock>();
	private static int nextId = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		Intent service = new Intent(intent).setComponent(new ComponentName(context, GcmIntentService.class));
		synchronized (wakeLocks) {
			// Ids start at 1, so handleIntent can treat getIntExtra's default of 0 as meaning no
			// lock.
			int id = nextId++;
			service.putExtra(EXTRA_WAKE_LOCK_ID, id);
			// The lock is taken only when the service actually started; otherwise no entry is
			// stored, and handleIntent finds nothing to release.
			if (context.startService(service) != null) {
				PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
				PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "kyomoniex:gcm");
				// Not reference counted, so the single release frees the lock.
				lock.setReferenceCounted(false);
				// The timeout frees the lock after 60 seconds even if handleIntent is never
				// called.
				lock.acquire(60 * 1000);
				wakeLocks.put(id, lock);
			}
		}
	}

	/**
	 * Releases the wake lock taken for this message, if any.
	 */
	public static void handleIntent(Intent intent) {
		int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
		if (id == 0) return;
		synchronized (wakeLocks) {
			PowerManager.WakeLock lock = wakeLocks.get(id);
			if (lock != null) {
				lock.release();
				wakeLocks.remove(id);
			}
		}
	}
}
