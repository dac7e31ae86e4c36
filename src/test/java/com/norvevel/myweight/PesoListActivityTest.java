package com.norvevel.myweight;

import static com.norvevel.myweight.Pesos.*;
import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListAdapter;

import com.norvevel.myweight.model.entities.PesoEntity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

@RunWith(RobolectricTestRunner.class)
public class PesoListActivityTest {

	static String fila(PesoListActivity a, int i) {
		StickyListHeadersListView list = lista(a);
		View row = list.getAdapter().getView(i, null, list);
		return texto(row, R.id.textPeso) + " | " + texto(row, R.id.textDif) + " | " + texto(row, R.id.textFecha)
				+ " | " + texto(row, R.id.textHora).replace('\u202f', ' ') + " | " + texto(row, R.id.textIMC);
	}

	@Test
	public void listShowsEntriesNewestFirstUnderMonthHeaders() throws Exception {
		guardar(80.0, "2026-01-10 08:00");
		guardar(79.0, "2026-02-20 09:15");
		guardar(78.5, "2026-02-05 07:30");
		PesoEntity borrado = guardar(70.0, "2026-03-01 08:00");
		marcarBorrado(borrado);
		pref("pref_key_height", "180");

		PesoListActivity a = abrirLista();
		StickyListHeadersListView list = lista(a);
		StickyListHeadersAdapter adapter = list.getAdapter();
		assertEquals(3, list.getAdapter().getCount());
		assertEquals(View.GONE, a.findViewById(R.id.empty).getVisibility());
		for (int i = 0; i < 3; i++) {
			String header = texto(adapter.getHeaderView(i, null, list), R.id.textHeader);
			System.out.println(header + " | " + fila(a, i));
		}
		assertEquals("79.0 kg | +0.5 kg | February 20 | 9:15 AM | 24.38", fila(a, 0));
		assertEquals("78.5 kg | -1.5 kg | February 5 | 7:30 AM | 24.23", fila(a, 1));
		assertEquals("80.0 kg |  | January 10 | 8:00 AM | 24.69", fila(a, 2));
		assertEquals("February 2026", texto(adapter.getHeaderView(0, null, list), R.id.textHeader));
		assertEquals(adapter.getHeaderId(0), adapter.getHeaderId(1));
		assertEquals("January 2026", texto(adapter.getHeaderView(2, null, list), R.id.textHeader));
	}

	@Test
	public void emptyListShowsTheEmptyView() {
		PesoListActivity a = abrirLista();
		assertEquals(View.VISIBLE, a.findViewById(R.id.empty).getVisibility());
	}

	@Test
	public void rowsShowWeightsInTheUnitSetting() throws Exception {
		guardar(45.359237, "2026-01-01 08:00");
		guardar(50.0, "2026-01-02 08:00");
		pref("pref_key_unidad_peso", "0");
		assertEquals("110.2 lb | +10.2 lb", fila(abrirLista(), 0).substring(0, 19));
		pref("pref_key_unidad_peso", "2");
		assertEquals("1763.7 oz | +163.7 oz", fila(abrirLista(), 0).substring(0, 21));
	}

	@Test
	public void unitConversionsGoBothWays() {
		assertEquals(0.45359237, PesoEntity.convertirAKilogramos(1.0, 0), 1e-12);
		assertEquals(0.028349523125, PesoEntity.convertirAKilogramos(1.0, 2), 1e-12);
		assertEquals(70.0, PesoEntity.convertirAKilogramos(70.0, 1), 0);
		assertEquals(70.0, PesoEntity.convertirDeKilogramos(70.0, 1), 0);
		for (int unidad = 0; unidad < 3; unidad++)
			assertEquals(70.0, PesoEntity.convertirAKilogramos(PesoEntity.convertirDeKilogramos(70.0, unidad), unidad), 1e-9);
	}

	@Test
	public void bmiFollowsTheHeightUnitAndNeedsAHeight() throws Exception {
		guardar(72.0, "2026-01-01 08:00");
		String[][] alturas = { { "180", "0" }, { "70.8661417", "1" }, { "5.905511811", "2" } };
		for (String[] altura : alturas) {
			pref("pref_key_height", altura[0]);
			pref("pref_key_unidad_altura", altura[1]);
			assertEquals("22.22", fila(abrirLista(), 0).replaceAll(".* ", ""));
		}
		for (String sinAltura : new String[] { "0", "" }) {
			pref("pref_key_height", sinAltura);
			assertEquals("", fila(abrirLista(), 0).replaceAll(".*\\| ?", ""));
		}
	}
}
