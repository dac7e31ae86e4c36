/*
 * Hosts the weight-entry form fragment and replaces the action bar with a custom Done/Discard
 * view. Done asks the fragment to save and, only if that succeeds, refreshes the home-screen
 * widgets on API 11 and later and finishes with RESULT_OK. Discard finishes with RESULT_CANCELED.
 * When the intent carries extras, the "idPeso" value is passed to the fragment so the form edits
 * that record. The activity also receives the date and time picker callbacks and hands them back
 * to the fragment, and on start it reports a screen view to the analytics tracker.
 */
package com.norvevel.myweight;

import android.annotation.SuppressLint;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class PesoNewActivity extends ActionBarActivity implements
		PesoNewFragment.TimePickerFragment.OnTimeChangedListener,
		PesoNewFragment.DatePickerFragment.OnDateChangedListener {
	private PesoNewFragment mFragment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_peso_new);
		// Lets the form be shown over the lock screen and dismisses a non-secure keyguard.
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
						| WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

	    Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
	    setSupportActionBar(toolbar);
		
		LayoutInflater inflater = (LayoutInflater) getSupportActionBar()
				.getThemedContext().getSystemService(LAYOUT_INFLATER_SERVICE);
		View customActionBarView = inflater.inflate(
				R.layout.actionbar_done_discard, null);
		customActionBarView.findViewById(R.id.actionbar_done).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Done
						if (mFragment.guardarNuevoPeso()) {
							// notifyAppWidgetViewDataChanged only exists from API 11, hence this
							// guard and the NewApi suppression on actualizarWidgets.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)					
								actualizarWidgets(getApplicationContext());
							setResult(RESULT_OK);
							finish();
						}
					}
				});

		customActionBarView.findViewById(R.id.actionbar_discard).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Discard changes and finish
						setResult(RESULT_CANCELED);
						finish();
					}
				});

		// Show the custom action bar view and hide the normal Home icon and
		// title.
	    ActionBar actionBar = getSupportActionBar();
	    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
				ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME
						| ActionBar.DISPLAY_SHOW_TITLE);
		actionBar.setCustomView(customActionBarView, new ActionBar.LayoutParams(
				ActionBar.LayoutParams.MATCH_PARENT,
				ActionBar.LayoutParams.MATCH_PARENT));
	 
		//Recuperamos el fragmento
		mFragment = (PesoNewFragment) getSupportFragmentManager().findFragmentById(R.id.peso_new);

		Bundle extras = getIntent().getExtras();
        // rellenarDatos writes into the fragment's views and calendar, so the fragment must
        // already have built its view by this point.
        if (extras != null) {
            mFragment.rellenarDatos(extras.getLong("idPeso"));
        }		
	}

	@SuppressLint("NewApi") private void actualizarWidgets(Context ctx) {
		AppWidgetManager mgr = AppWidgetManager.getInstance(ctx);
		ComponentName cn = new ComponentName(ctx,
				MyWeightWidgetProvider.class);
		// Tells every placed instance of the widget provider that the collection behind
		// R.id.peso_list changed, so each one reloads its rows.
		mgr.notifyAppWidgetViewDataChanged(mgr.getAppWidgetIds(cn),
				R.id.peso_list);	
	}
	
	@Override
	public void onTimeChanged() {
		// Both callbacks make the same call because actualizaFechaHora redraws both buttons from
		// the shared calendar.
		mFragment.actualizaFechaHora();
	}

	@Override
	public void onDateChanged() {
		mFragment.actualizaFechaHora();
	}
	
	@Override  
    public void onStart() {  
            super.onStart();  
            // Set screen name.
    		Tracker t = ((MyWeightApp) getApplication()).getTracker();  
            // The screen name is set on the tracker before the hit is built, so the view is
            // recorded under this path.
            t.setScreenName("/Peso/Nuevo");  
            t.send(new HitBuilders.AppViewBuilder().build());  
    }  
  
	@Override  
	public void onStop() {  
		super.onStop();  
	}  
    
}
