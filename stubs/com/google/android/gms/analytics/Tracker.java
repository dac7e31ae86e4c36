/*
 * Stand-in for Google Analytics' Tracker (play-services-analytics is not served here):
 * it takes the screen name and the hits MyWeight gives it and sends nothing anywhere.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

	public void setScreenName(String screenName) {
	}

	public void send(Map<String, String> hit) {
	}
}
