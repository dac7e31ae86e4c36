/*
 * Shows the profile settings screen from R.xml.profile: age, height, gender and ideal weight. Each
 * summary is rebuilt by establecerSumarios on creation and after any preference change while the
 * activity is resumed. The height and ideal weight summaries take their unit label from the unit
 * preferences kept on the main settings screen.
 */
package com.norvevel.myweight;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.support.v4.app.NavUtils;
import android.view.MenuItem;

public class ProfilePreferencesActivity extends PreferenceActivity implements
		SharedPreferences.OnSharedPreferenceChangeListener {

	private EditTextPreference agePref;
	private EditTextPreference alturaPref;
	private EditTextPreference pesoIdealPref;
	private ListPreference genderPref;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.profile);
		
		agePref = (EditTextPreference) findPreference("pref_key_age");
		alturaPref = (EditTextPreference) findPreference("pref_key_height");
		pesoIdealPref = (EditTextPreference) findPreference("pref_key_peso_ideal");
		genderPref = (ListPreference) findPreference("pref_key_sexo");

		establecerSumarios();
	}
	
	/**
	 * An empty text preference shows the sin_especificar string; otherwise the value is followed
	 * by a unit, e.g. age "30" becomes 30 plus the years string.
	 */
	private void establecerSumarios() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		
		String edad = pref.getString("pref_key_age", "");
		agePref.setSummary((edad.equalsIgnoreCase("")) ? getString(R.string.sin_especificar) : edad + " " + getString(R.string.years));
		
		String altura = pref.getString("pref_key_height", "");
		String[] unidadesAltura = getResources().getStringArray(R.array.unidades_altura_entries);
		// Unit values are stored as strings and used as indexes; defaults are 0 for height and 1
		// for weight, the same as in PesoPreferencesActivity.
		String unidadAltura = unidadesAltura[Integer.valueOf(pref.getString("pref_key_unidad_altura", "0"))];
		alturaPref.setSummary((altura.equalsIgnoreCase("")) ? getString(R.string.sin_especificar) : altura + " " + unidadAltura);
		
		String[] generos = getResources().getStringArray(R.array.gender_entries);
		String genero = pref.getString("pref_key_sexo", "0");
		// Gender defaults to index 0 when nothing is stored.
		genderPref.setSummary(generos[Integer.valueOf(genero)]);
		
		String peso = pref.getString("pref_key_peso_ideal", "");
		String[] unidadesPeso = getResources().getStringArray(R.array.unidades_peso_entries);
		String unidadPeso = unidadesPeso[Integer.valueOf(pref.getString("pref_key_unidad_peso", "1"))];
		pesoIdealPref.setSummary((peso.equalsIgnoreCase("")) ? getString(R.string.sin_especificar) : peso + " " + unidadPeso);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {	    
        
        switch (item.getItemId()) {
        	case android.R.id.home: //evento pulsación sobre el icono del menú de la actionbar
                // Up navigation returns to PesoListActivity.
                NavUtils.navigateUpTo(ProfilePreferencesActivity.this, new Intent(ProfilePreferencesActivity.this, PesoListActivity.class));
                return true;
        	default:
        		return super.onOptionsItemSelected(item);
        }
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Every key change refreshes all summaries, because the height and weight summaries also
		// depend on the unit keys.
		establecerSumarios();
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
