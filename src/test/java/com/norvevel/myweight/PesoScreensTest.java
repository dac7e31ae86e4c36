package com.norvevel.myweight;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static com.norvevel.myweight.Pesos.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import lecho.lib.hellocharts.view.LineChartView;

@RunWith(RobolectricTestRunner.class)
public class PesoScreensTest {

	private static final String AUTHORITY = "com.norvevel.myweight.provider";

	/** Answers in place of the Play Services app, which this host lacks. */
	@Implements(GooglePlayServicesUtil.class)
	public static class ShadowPlayServices {
		@Implementation
		protected static int isGooglePlayServicesAvailable(Context context) {
			return ConnectionResult.SUCCESS;
		}
	}

	private static Intent menu(PesoListActivity lista, int item) {
		shadowOf(lista).clickMenuItem(item);
		return shadowOf(lista).getNextStartedActivity();
	}

	@Test
	public void statisticsChartAllEntriesWithIdealLineMinimumAndMaximum() throws Exception {
		guardar(80.0, "2026-01-10 08:00");
		guardar(78.0, "2026-01-11 08:00");
		guardar(82.0, "2026-01-12 08:00");
		marcarBorrado(guardar(90.0, "2026-01-13 08:00"));
		pref("pref_key_peso_ideal", "75");
		PesoStatsActivity stats = Robolectric.buildActivity(PesoStatsActivity.class, menu(abrirLista(), R.id.itemStats))
				.setup().get();
		assertEquals("78.0 kg", texto(stats.findViewById(R.id.layoutDatos1), R.id.textMin));
		assertEquals("82.0 kg", texto(stats.findViewById(R.id.layoutDatos1), R.id.textMax));
		LineChartView chart = (LineChartView) stats.findViewById(R.id.chartPeso);
		assertEquals(3, chart.getLineChartData().getLines().get(0).getValues().size());
		assertEquals(75f, chart.getLineChartData().getLines().get(1).getValues().get(2).getY(), 0);
	}

	@Test
	public void settingsShowUnitsThatChangeTheListAndNoSyncWithoutPlayServices() throws Exception {
		guardar(80.0, "2026-01-10 08:00");
		PesoListActivity lista = abrirLista();
		Intent intent = menu(lista, R.id.itemSettings);
		PesoPreferencesActivity ajustes = Robolectric.buildActivity(PesoPreferencesActivity.class, intent).setup().get();
		assertFalse(ajustes.findPreference("pref_key_sync").isEnabled());
		assertFalse(ajustes.findPreference("pref_key_sync_interval").isEnabled());
		ListPreference unidad = (ListPreference) ajustes.findPreference("pref_key_unidad_peso");
		assertEquals("Kilograms", unidad.getSummary());
		unidad.setValue("0");
		assertEquals("Pounds", unidad.getSummary());

		shadowOf(lista).receiveResult(intent, RESULT_CANCELED, null);
		assertEquals("176.4 lb", texto(lista(lista).getAdapter().getView(0, null, null), R.id.textPeso));
	}

	@Test
	@Config(shadows = ShadowPlayServices.class)
	public void syncOnPicksAnAccountAndSchedulesPeriodicSyncAndOffStopsIt() {
		Account cuenta = new Account("me@example.com", "com.google");
		PesoPreferencesActivity ajustes = Robolectric.buildActivity(PesoPreferencesActivity.class).setup().get();
		shadowOf(AccountManager.get(ajustes)).addAccount(cuenta);
		CheckBoxPreference sync = (CheckBoxPreference) ajustes.findPreference("pref_key_sync");
		sync.setChecked(true);
		Intent picker = shadowOf(ajustes).getNextStartedActivityForResult().intent;
		shadowOf(ajustes).receiveResult(picker, RESULT_OK, new Intent().putExtra("authAccount", "me@example.com"));

		assertEquals("me@example.com", PreferenceManager.getDefaultSharedPreferences(ajustes).getString("authAccount", ""));
		assertTrue(sync.getSummary().toString().endsWith("me@example.com"));
		assertTrue(ajustes.findPreference("pref_key_sync_interval").isEnabled());
		assertTrue(ContentResolver.getSyncAutomatically(cuenta, AUTHORITY));
		assertEquals(86400, ContentResolver.getPeriodicSyncs(cuenta, AUTHORITY).get(0).period);

		sync.setChecked(false);
		assertFalse(ContentResolver.getSyncAutomatically(cuenta, AUTHORITY));
	}

	@Test
	public void profileShowsSummariesAndUpGoesToTheList() {
		pref("pref_key_age", "30");
		pref("pref_key_height", "180");
		ProfilePreferencesActivity perfil = Robolectric
				.buildActivity(ProfilePreferencesActivity.class, menu(abrirLista(), R.id.itemProfile)).setup().get();
		assertEquals("30 years", perfil.findPreference("pref_key_age").getSummary());
		assertEquals("180 cm", perfil.findPreference("pref_key_height").getSummary());
		assertEquals("Male", perfil.findPreference("pref_key_sexo").getSummary());
		EditTextPreference ideal = (EditTextPreference) perfil.findPreference("pref_key_peso_ideal");
		assertEquals(perfil.getString(R.string.sin_especificar), ideal.getSummary());
		ideal.setText("70");
		assertEquals("70 Kilograms", ideal.getSummary());

		// The manifest's parent shows the up arrow; up navigates to it
		assertEquals(PesoListActivity.class.getName(), perfil.getParentActivityIntent().getComponent().getClassName());
		assertTrue(shadowOf(perfil).clickMenuItem(android.R.id.home));
	}
}
