package com.norvevel.myweight;

import static android.app.Activity.RESULT_CANCELED;
import static android.app.Activity.RESULT_OK;
import static com.norvevel.myweight.Pesos.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import com.norvevel.myweight.model.entities.PesoEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;

import lecho.lib.hellocharts.view.LineChartView;

@RunWith(RobolectricTestRunner.class)
public class PesoEntriesTest {

	private Intent abierto;

	private PesoNewActivity abrirNuevo(Intent intent, String peso) {
		PesoNewActivity nuevo = Robolectric.buildActivity(PesoNewActivity.class, intent).setup().get();
		if (peso != null)
			((EditText) nuevo.findViewById(R.id.editTextPeso)).setText(peso);
		return nuevo;
	}

	private PesoDetailActivity abrirDetalle(PesoListActivity lista, int fila) {
		lista(lista).getWrappedList().performItemClick(null, fila, 0);
		abierto = shadowOf(lista).getNextStartedActivityForResult().intent;
		return Robolectric.buildActivity(PesoDetailActivity.class, abierto).setup().get();
	}

	private PesoDetailActivity borrar(PesoListActivity lista, int boton) {
		PesoDetailActivity detalle = abrirDetalle(lista, 0);
		shadowOf(detalle).clickMenuItem(R.id.itemDelete);
		idle();
		ShadowAlertDialog.getLatestAlertDialog().getButton(boton).performClick();
		idle();
		shadowOf(lista).receiveResult(abierto, shadowOf(detalle).getResultCode(), null);
		return detalle;
	}

	@Test
	public void addSavesKilogramsWithTheChosenDateAndTheListShowsIt() throws Exception {
		pref("pref_key_unidad_peso", "0");
		PesoListActivity lista = abrirLista();
		lista.findViewById(R.id.btnCreate).performClick();
		Intent intent = shadowOf(lista).getNextStartedActivityForResult().intent;
		PesoNewActivity nuevo = abrirNuevo(intent, "176.5");
		((EditText) nuevo.findViewById(R.id.editTextNotas)).setText("after the run");
		nuevo.findViewById(R.id.buttonDia).performClick();
		idle();
		((PesoNewFragment.DatePickerFragment) nuevo.getSupportFragmentManager().findFragmentByTag("datePicker"))
				.onDateSet(null, 2026, 2, 14);
		nuevo.findViewById(R.id.buttonHora).performClick();
		idle();
		((PesoNewFragment.TimePickerFragment) nuevo.getSupportFragmentManager().findFragmentByTag("timePicker"))
				.onTimeSet(null, 7, 45);
		assertEquals("March 14, 2026", texto(nuevo.findViewById(R.id.peso_new), R.id.buttonDia));
		nuevo.findViewById(R.id.actionbar_done).performClick();

		assertEquals(RESULT_OK, shadowOf(nuevo).getResultCode());
		assertTrue(nuevo.isFinishing());
		PesoEntity p = datos().PesosSet.getElementByID(1L);
		assertEquals(80.059053305, p.Peso, 1e-9);
		assertEquals("after the run", p.Notas);
		assertEquals("2026-03-14 07:45", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(p.Fecha));
		shadowOf(lista).receiveResult(intent, RESULT_OK, null);
		assertEquals(1, lista(lista).getAdapter().getCount());
	}

	@Test
	public void emptyWeightWarnsAndDiscardSavesNothing() throws Exception {
		PesoNewActivity nuevo = abrirNuevo(null, null);
		nuevo.findViewById(R.id.actionbar_done).performClick();
		assertEquals(nuevo.getString(R.string.peso_obligatorio), ShadowToast.getTextOfLatestToast());
		assertFalse(nuevo.isFinishing());
		((EditText) nuevo.findViewById(R.id.editTextPeso)).setText(".");
		nuevo.findViewById(R.id.actionbar_done).performClick();
		assertFalse(nuevo.isFinishing());

		((EditText) nuevo.findViewById(R.id.editTextPeso)).setText("70");
		nuevo.findViewById(R.id.actionbar_discard).performClick();
		assertEquals(RESULT_CANCELED, shadowOf(nuevo).getResultCode());
		assertTrue(nuevo.isFinishing());
		datos().PesosSet.fill();
		assertEquals(0, datos().PesosSet.size());
	}

	@Test
	public void detailShowsDifferenceNotesChartOrNoEarlierData() throws Exception {
		guardar(80.0, "2026-01-10 08:00");
		marcarBorrado(guardar(70.0, "2026-01-11 08:00"));
		guardar(81.0, "2026-01-12 08:00");
		pref("pref_key_peso_ideal", "75");
		PesoListActivity lista = abrirLista();

		View detalle = abrirDetalle(lista, 0).findViewById(android.R.id.content);
		assertEquals("81.0 kg", texto(detalle, R.id.textPeso));
		assertEquals("+1.0 kg", texto(detalle, R.id.textDif));
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_obser), texto(detalle, R.id.textNotas));
		LineChartView chart = (LineChartView) detalle.findViewById(R.id.chartPeso);
		assertEquals(2, chart.getLineChartData().getLines().size());
		assertEquals(2, chart.getLineChartData().getLines().get(0).getValues().size());
		assertEquals(75f, chart.getLineChartData().getLines().get(1).getValues().get(0).getY(), 0);

		View primero = abrirDetalle(lista, 1).findViewById(android.R.id.content);
		assertEquals("", texto(primero, R.id.textDif));
		assertEquals(View.GONE, primero.findViewById(R.id.chartPeso).getVisibility());
		assertEquals(View.VISIBLE, primero.findViewById(R.id.textNoDatos).getVisibility());
	}

	@Test
	public void editInPoundsKeepsTheWeightAndSavesChanges() throws Exception {
		pref("pref_key_unidad_peso", "0");
		long id = guardar(80.0, "2026-01-10 08:00").getID();
		PesoListActivity lista = abrirLista();
		PesoDetailActivity detalle = abrirDetalle(lista, 0);
		shadowOf(detalle).clickMenuItem(R.id.itemEdit);
		Intent intent = shadowOf(detalle).getNextStartedActivityForResult().intent;
		assertEquals(id, intent.getLongExtra("idPeso", 0));

		abrirNuevo(intent, null).findViewById(R.id.actionbar_done).performClick();
		assertEquals(80.0, datos().PesosSet.getElementByID(id).Peso, 1e-9);

		abrirNuevo(intent, "170").findViewById(R.id.actionbar_done).performClick();
		assertEquals(77.1107029, datos().PesosSet.getElementByID(id).Peso, 1e-6);
		shadowOf(detalle).receiveResult(intent, RESULT_OK, null);
		idle();
		assertEquals("170.0 lb", texto(detalle.findViewById(android.R.id.content), R.id.textPeso));
		assertEquals(RESULT_OK, shadowOf(detalle).getResultCode());

		PesoNewActivity fallido = abrirNuevo(intent, "160");
		RuntimeEnvironment.getApplication().deleteDatabase("myweight.db");
		fallido.findViewById(R.id.actionbar_done).performClick();
		assertFalse(fallido.isFinishing());
	}

	@Test
	public void deleteRemovesOrOnlyFlagsWhileSyncingAndDiscardKeeps() throws Exception {
		PesoEntity a = guardar(80.0, "2026-01-10 08:00");
		PesoEntity b = guardar(81.0, "2026-01-11 08:00");
		PesoEntity c = guardar(82.0, "2026-01-12 08:00");
		PesoListActivity lista = abrirLista();

		assertFalse(borrar(lista, DialogInterface.BUTTON_NEGATIVE).isFinishing());
		assertEquals(3, lista(lista).getAdapter().getCount());

		assertTrue(borrar(lista, DialogInterface.BUTTON_POSITIVE).isFinishing());
		assertNull(datos().PesosSet.getElementByID(c.getID()));
		assertEquals(2, lista(lista).getAdapter().getCount());

		PreferenceManager.getDefaultSharedPreferences(lista).edit().putBoolean("pref_key_sync", true).commit();
		pref("authAccount", "me@example.com");
		borrar(lista, DialogInterface.BUTTON_POSITIVE);
		assertTrue(datos().PesosSet.getElementByID(b.getID()).Borrar);
		assertEquals(1, lista(lista).getAdapter().getCount());
		assertFalse(datos().PesosSet.getElementByID(a.getID()).Borrar);
	}

	@Test
	public void restoreBringsFlaggedEntriesBack() throws Exception {
		marcarBorrado(guardar(80.0, "2026-01-10 08:00"));
		PesoListActivity lista = abrirLista();
		assertEquals(0, lista(lista).getAdapter().getCount());
		shadowOf(lista).clickMenuItem(R.id.itemRecuperar);
		assertEquals(1, lista(lista).getAdapter().getCount());
	}
}
