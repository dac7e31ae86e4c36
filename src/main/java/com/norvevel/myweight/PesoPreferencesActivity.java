/*
 * Shows the app's settings screen from R.xml.preferences and keeps each summary and the sync
 * controls in step with the stored values. onCreate binds the four preferences, disables sync when
 * Google Play services is unavailable and fills the summaries. While the activity is resumed,
 * changes arrive in onSharedPreferenceChanged, which turns automatic sync for the matching Google
 * account on or off, opens an account picker when sync is enabled with no stored account, or
 * updates the periodic interval. The picker's answer returns through onActivityResult under
 * request code 0, which stores the account under "authAccount" and starts the periodic sync.
 */
package com.norvevel.myweight;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.view.MenuItem;

import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

public class PesoPreferencesActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	/**
	 * Authority under which automatic and periodic sync are switched on or off for the chosen
	 * account.
	 */
	private static final String AUTHORITY = "com.norvevel.myweight.provider";

	private ListPreference unidadesAlturaPref;
	private ListPreference unidadesPesoPref;
	private CheckBoxPreference syncPref;
	private ListPreference syncIntervalPref;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.preferences);
		
		unidadesAlturaPref = (ListPreference) findPreference("pref_key_unidad_altura");
		unidadesPesoPref = (ListPreference) findPreference("pref_key_unidad_peso");
		syncPref = (CheckBoxPreference) findPreference("pref_key_sync");
		syncIntervalPref = (ListPreference) findPreference("pref_key_sync_interval");

		// Without Play services, sync is unchecked and both sync controls are disabled; setChecked
		// also writes false to the stored preference, and the listener is not registered yet, so
		// the write is not acted on.
		if (GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(PesoPreferencesActivity.this) != ConnectionResult.SUCCESS) {
			syncPref.setChecked(false);
			syncPref.setEnabled(false);
			syncIntervalPref.setEnabled(false);
			
		} else {
			// The interval can only be edited while sync is checked.
			if (syncPref.isChecked()) {
				syncIntervalPref.setEnabled(true);
			} else {
				syncIntervalPref.setEnabled(false);
			}
		}

		establecerSumarios();
	}
	
 	/**
 	 * Rebuilds every summary from the stored values; list values are stored as strings and used as
 	 * indexes into the matching entries arrays.
 	 */
 	private void establecerSumarios() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		
		String[] unidadesPeso = getResources().getStringArray(R.array.unidades_peso_entries);
		// A stored "2" shows entry 2 of unidades_peso_entries; with nothing stored, weight falls
		// back to index 1 and height to index 0.
		String unidadPeso = unidadesPeso[Integer.valueOf(pref.getString("pref_key_unidad_peso", "1"))];
		unidadesPesoPref.setSummary(unidadPeso);

		String[] unidadesAltura = getResources().getStringArray(R.array.unidades_altura_entries);
		String unidadAltura = unidadesAltura[Integer.valueOf(pref.getString("pref_key_unidad_altura", "0"))];
		unidadesAlturaPref.setSummary(unidadAltura);
		
		// With sync on but no account stored yet, as while the picker is open, the sync summary is
		// left as it was.
		if (pref.getBoolean("pref_key_sync", false) && !TextUtils.isEmpty(pref.getString("authAccount", ""))) {
			syncPref.setSummary(getString(R.string.summary_sync_on) + " " + pref.getString("authAccount", ""));
		} else if (!pref.getBoolean("pref_key_sync", false)) {
			syncPref.setSummary(R.string.summary_sync_off);
		}

		int intervalo = Integer.valueOf(pref.getString("pref_key_sync_interval", "86400")); //los valores vienen por defecto en segundos
		String[] intervalos = getResources().getStringArray(R.array.sync_interval_entries);
		
		// Only these five periods map to a label, in the order of sync_interval_entries; e.g.
		// 21600 picks entry 2. Any other value leaves the summary unchanged.
		switch (intervalo) {
		case 3600:
			syncIntervalPref.setSummary(intervalos[0]);
			break;
		case 7200:
			syncIntervalPref.setSummary(intervalos[1]);
			break;
		case 21600:
			syncIntervalPref.setSummary(intervalos[2]);
			break;
		case 43200:
			syncIntervalPref.setSummary(intervalos[3]);
			break;
		case 86400:
			syncIntervalPref.setSummary(intervalos[4]);
			break;
		}
		

	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    
		switch (item.getItemId()) {
	    	case android.R.id.home: //evento pulsación sobre el icono del menú de la actionbar
                // Up navigation returns to PesoListActivity.
                NavUtils.navigateUpTo(PesoPreferencesActivity.this, new Intent(PesoPreferencesActivity.this, PesoListActivity.class));
                return true;
	    	default:
	    		return super.onOptionsItemSelected(item);
		}
	}
 	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Four cases by account and checkbox: no account and sync on opens the picker; account and
		// sync on schedules periodic sync; account and sync off stops automatic sync; no account
		// and sync off does nothing.
		if (key.equalsIgnoreCase("pref_key_sync")) {
			String cuentaSync = sharedPreferences.getString("authAccount", "");
			int intervalo = Integer.valueOf(sharedPreferences.getString("pref_key_sync_interval", "86400"));
			
			if (cuentaSync.equalsIgnoreCase("") && sharedPreferences.getBoolean(key, false)) {
				// Request code 0 is the one onActivityResult checks; only accounts of type
				// com.google are offered.
				startActivityForResult(AccountPicker.newChooseAccountIntent(null, null, new String[] { "com.google" }, false, null, null, null, null), 0);
			} else if (!cuentaSync.equalsIgnoreCase("") && sharedPreferences.getBoolean(key, false)) {
				// The stored name is matched case-insensitively against the device's Google
				// accounts; if that account is no longer on the device, nothing is scheduled and
				// the interval stays disabled.
				Account[] accounts = AccountManager.get(PesoPreferencesActivity.this).getAccountsByType("com.google");
				for (Account account : accounts) {
					if (account.name.equalsIgnoreCase(cuentaSync)) {
						setSyncFrequency(account, intervalo);
						syncIntervalPref.setEnabled(true);
					}
				}
			} else if (!cuentaSync.equalsIgnoreCase("") && !sharedPreferences.getBoolean(key, false)) {
				Account[] accounts = AccountManager.get(PesoPreferencesActivity.this).getAccountsByType("com.google");
				for (Account account : accounts) {
					if (account.name.equalsIgnoreCase(cuentaSync)) {
						ContentResolver.setSyncAutomatically(account, AUTHORITY, false);
						syncIntervalPref.setEnabled(false);
					}
				}
			} 
		
		} else if (key.equalsIgnoreCase("pref_key_sync_interval")) {
			String cuentaSync = sharedPreferences.getString("authAccount", "");
			int intervalo = Integer.valueOf(sharedPreferences.getString("pref_key_sync_interval", "86400"));
			
			Account[] accounts = AccountManager.get(PesoPreferencesActivity.this).getAccountsByType("com.google");
			for (Account account : accounts) {
				if (account.name.equalsIgnoreCase(cuentaSync))
					setSyncFrequency(account, intervalo);
			}
		}

		// Runs for every key, including the authAccount write made in onActivityResult.
		establecerSumarios();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0) {
    		// A cancelled picker or a result without an account unchecks sync again.
    		if (resultCode == Activity.RESULT_OK && (data != null && data.hasExtra("authAccount"))) {
    			String syncAccount = data.getStringExtra("authAccount");
    			
    			if (!TextUtils.isEmpty(syncAccount)) {
    				SharedPreferences.Editor prefs = PreferenceManager.getDefaultSharedPreferences(PesoPreferencesActivity.this).edit();
    				prefs.putString("authAccount", syncAccount);
    				prefs.commit();
    				
    				int intervalo = Integer.valueOf(PreferenceManager.getDefaultSharedPreferences(PesoPreferencesActivity.this).getString("pref_key_sync_interval", "86400"));
    				
    				Account[] accounts = AccountManager.get(PesoPreferencesActivity.this).getAccountsByType("com.google");
    				for (Account account : accounts) {
    					if (account.name.equalsIgnoreCase(syncAccount)) {
    						setSyncFrequency(account, intervalo);
    						syncIntervalPref.setEnabled(true);
    					}
    				}

    				// onActivityResult runs before onResume registers the listener again, so
    				// summaries are refreshed here directly rather than through
    				// onSharedPreferenceChanged.
    				establecerSumarios();
    			}
    		} else {
    			// The listener is not registered at this point, so unchecking only stores false
    			// and no sync call is made.
    			syncPref.setChecked(false);
    			establecerSumarios();
    		}
		}
	}
	
	/**
	 * Enables automatic sync and adds a periodic sync every syncFrequency seconds; e.g. 86400
	 * syncs once a day.
	 */
	private void setSyncFrequency(Account account, long syncFrequency) {
		ContentResolver.setSyncAutomatically(account, AUTHORITY, true);
		ContentResolver.addPeriodicSync(account, AUTHORITY, new Bundle(), syncFrequency);
	}
	
	/**
	 * Register listener for preference changes.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	/**
	 * Unregister listener for preferences changes.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

}
