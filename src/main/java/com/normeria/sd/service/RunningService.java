package com.normeria.sd.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.normeria.sd.signin.SignInHelper;

/**
 * Signs in and reports the page views, the stored ones too, off the main thread, then stops.
 */
public class RunningService extends Service {
	/** Set once an APK has been downloaded. */
	public static boolean needsUpdate = false;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		new Thread() {
			public void run() {
				SignInHelper.signIn(RunningService.this);
				new SignInHelper(RunningService.this).reportUnreported();
				// stopSelf(startId) stops the service only if no newer start came in meanwhile.
				stopSelf(startId);
			}
		}.start();
		// A killed service is not restarted; the work waits for the next start.
		return START_NOT_STICKY;
	}
}
