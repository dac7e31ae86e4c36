/*
 * Stand-in for Google Analytics' HitBuilders (play-services-analytics is not served here):
 * builds an empty screen-view hit for the Tracker stand-in.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

	public static class AppViewBuilder {

		/**
		 * The real builder puts the screen-view hit type in the map, but this one stays empty.
		 */
		public Map<String, String> build() {
			return new HashMap<String, String>();
		}
	}
}
