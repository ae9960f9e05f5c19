package com.fc2.web.kyomoniex;

class AlarmRunnable
implements Runnable {
	AlarmRunnable(final AlarmSoundService service) {
		this.service = service;
	}

	@Override
	public void run() {
		// Reposts tickTask every 500 ms while playing, before processing the queue.
		if (service.playing) {
			service.handler.postDelayed(service.tickTask, 500);
		}
		try {
			service.processQueue();
		} catch (Exception x) {
			x.printStackTrace();
			// Any failure releases the wake lock, then stops the service.
			service.releaseWakeLock();
			service.stopSelf();
		}
	}
	
	final AlarmSoundService service;

}
