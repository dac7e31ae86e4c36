/*
 * Bound service whose binder is the sync adapter's; the adapter is created once per service
 * instance.
 */
package com.norvevel.myweight.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hands the Drive sync adapter to Android's sync manager.
 */
public class DriveSyncService extends Service {

	private DriveSyncAdapter mSyncAdapter;

	@Override
	public void onCreate() {
		super.onCreate();
		mSyncAdapter = new DriveSyncAdapter(getApplicationContext(), true);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Relies on onCreate having run first, which Android guarantees before any bind.
		return mSyncAdapter.getSyncAdapterBinder();
	}
}
