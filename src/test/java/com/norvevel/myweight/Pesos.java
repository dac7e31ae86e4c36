package com.norvevel.myweight;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.norvevel.myweight.model.datacontexts.MyWeightDataContext;
import com.norvevel.myweight.model.entities.PesoEntity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Test data: entries saved through the app's own data context, and settings. */
final class Pesos {

	static MyWeightDataContext datos() throws Exception {
		return new MyWeightDataContext(RuntimeEnvironment.getApplication());
	}

	static PesoEntity guardar(double kg, String fecha) throws Exception {
		PesoEntity p = new PesoEntity();
		p.Peso = kg;
		p.Fecha = new SimpleDateFormat("yyyy-MM-dd HH:mm").parse(fecha);
		MyWeightDataContext d = datos();
		d.PesosSet.add(p);
		d.PesosSet.save();
		return p;
	}

	static void marcarBorrado(PesoEntity p) throws Exception {
		p.Borrar = true;
		p.setStatus(2);
		datos().PesosSet.save(p);
	}

	static PesoListActivity abrirLista() {
		return Robolectric.buildActivity(PesoListActivity.class).setup().get();
	}

	static StickyListHeadersListView lista(Activity a) {
		return (StickyListHeadersListView) a.findViewById(R.id.list);
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void pref(String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(key, value).commit();
	}

	static String texto(android.view.View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
