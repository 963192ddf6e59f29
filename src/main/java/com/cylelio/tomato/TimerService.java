/*
 * Runs a one-second tick on the main thread. Each start resets the count and schedules the first
 * tick a second later, each tick reschedules itself, and destruction removes the pending tick.
 */
package com.cylelio.tomato;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

/**
 * Counts the seconds since it was started and broadcasts them once a second as
 * "com.cylelio.tomato.progress" with the int extra "progress", until it is stopped.
 */
public class TimerService extends Service {

	private final Handler handler = new Handler(Looper.getMainLooper());
	private int seconds;
	private final Runnable tick = new Runnable() {
		@Override
		public void run() {
			seconds++;
			Intent intent = new Intent("com.cylelio.tomato.progress");
			intent.putExtra("progress", seconds);
			sendBroadcast(intent);
			handler.postDelayed(this, 1000);
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Drops any pending tick, so a repeated start restarts the count instead of running two
		// loops at once.
		handler.removeCallbacks(tick);
		seconds = 0;
		handler.postDelayed(tick, 1000);
		// If the process is killed, the system does not recreate the service on its own.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		handler.removeCallbacks(tick);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
