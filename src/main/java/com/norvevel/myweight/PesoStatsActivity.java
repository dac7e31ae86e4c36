/*
 * Screen that only inflates the statistics layout, so all of its content comes from that layout.
 */
package com.norvevel.myweight;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

public class PesoStatsActivity extends ActionBarActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_peso_stats);
	}
}
