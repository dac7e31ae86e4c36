/*
 * Holds one analytics Tracker for the whole process.
 */
package com.norvevel.myweight;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

public class MyWeightApp extends Application {

	private Tracker mTracker;

	/**
	 * Synchronized so that concurrent first calls cannot create two trackers.
	 */
	public synchronized Tracker getTracker() {
		if (mTracker == null)
			mTracker = new Tracker();
		return mTracker;
	}
}
