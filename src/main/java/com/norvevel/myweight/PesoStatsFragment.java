/*
 * Draws a line chart of the stored weights and shows their lowest and highest values in the user's
 * chosen unit. onCreate loads the entries not marked deleted, newest first; onCreateView binds the
 * text and layout views; onActivityCreated then draws the chart, because the chart view is looked
 * up through the activity. Weights are converted from kilograms with
 * PesoEntity.convertirDeKilogramos, and an ideal weight set in the profile adds a flat red line.
 */
package com.norvevel.myweight;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norvevel.myweight.model.datacontexts.MyWeightDataContext;
import com.norvevel.myweight.model.entities.PesoEntity;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.formatter.SimpleLineChartValueFormatter;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

public class PesoStatsFragment extends Fragment {

	private MyWeightDataContext dataContext; //vamos a llenar un conjunto con los pesos de la base de datos ordenados por fecha descendentemente, para poder iterarlos más fácilmente

	private TextView mTextMin;
	private TextView mTextMax;
	private TextView mTextDif;
	private TextView mTextAvg;
	private TextView mTextIdeal;
	private LinearLayout mDatos1;
	private LinearLayout mDatos2;
	private LinearLayout mDatosIdeal;
	
	public PesoStatsFragment() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		try {
			dataContext = new MyWeightDataContext(getActivity());
			// Filter and order are given as clauses: rows with Borrar=0, ordered by Fecha
			// descending.
			dataContext.PesosSet.fill("Borrar=0", null, "Fecha DESC");
		} catch (Exception e) {
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_peso_stats, container, false);

		mTextMin = (TextView) rootView.findViewById(R.id.textMin);
		mTextMax = (TextView) rootView.findViewById(R.id.textMax);
		mTextAvg = (TextView) rootView.findViewById(R.id.textAvg);
		mTextDif = (TextView) rootView.findViewById(R.id.textDif);
		mTextIdeal = (TextView) rootView.findViewById(R.id.textIdeal);
		mDatos1 = (LinearLayout) rootView.findViewById(R.id.layoutDatos1);
		mDatos2 = (LinearLayout) rootView.findViewById(R.id.layoutDatos2);
		mDatosIdeal = (LinearLayout) rootView.findViewById(R.id.layoutIdeal);
		
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		dibujarGrafica();

		super.onActivityCreated(savedInstanceState);
	}
		
	private void dibujarGrafica() {
		String[] mUnidadesPeso = getResources().getStringArray(R.array.unidades_peso_abr);
		Double total = 0.0;
		
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// Stored unit index, also used to pick the abbreviation from unidades_peso_abr for the min
		// and max texts.
		int mUnidadPeso = Integer.valueOf(pref.getString("pref_key_unidad_peso", "1"));
		String mPesoIdeal = pref.getString("pref_key_peso_ideal", "");
		
		//dibujar gráfica
		LineChartView lineChartView = (LineChartView) getActivity().findViewById(R.id.chartPeso);
		lineChartView.setInteractive(true);
		lineChartView.setZoomEnabled(true);
		lineChartView.setScrollEnabled(true);

		if (dataContext.PesosSet.size() > 0) {
			float max = Float.MIN_VALUE;
			float min = Float.MAX_VALUE;

			List<PointValue> values = new ArrayList<PointValue>();

			// Walks the newest-first list backwards so x grows with time: with 3 entries, i=2
			// gives x=0 and i=0, the newest, gives x=2.
			for (int i = dataContext.PesosSet.size() - 1; i >= 0; --i) {
				PesoEntity p = dataContext.PesosSet.get(i);
				// Going through Double.toString keeps the printed decimal digits, then HALF_UP
				// rounds to one place, e.g. 72.45 becomes 72.5; min and max use this rounded
				// value.
				BigDecimal bd = new BigDecimal(Double.toString(PesoEntity.convertirDeKilogramos(p.Peso, mUnidadPeso)));
				bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
				
				values.add(new PointValue(dataContext.PesosSet.size() - i - 1, bd.floatValue()));

				if (bd.floatValue() > max)
					max = bd.floatValue();
				if (bd.floatValue() < min)
					min = bd.floatValue();
				total += PesoEntity.convertirDeKilogramos(p.Peso, mUnidadPeso);
			}

			//dibujar línea principal
			Line linea = new Line(values).setColor(Color.rgb(51, 181, 229)).setCubic(false).setHasLabels(true).setFormatter(new SimpleLineChartValueFormatter(1));
			List<Line> lineas = new ArrayList<Line>();
			lineas.add(linea);
			
			//dibujar línea de peso ideal
			if (!TextUtils.isEmpty(mPesoIdeal)) {
				List<PointValue> values2 = new ArrayList<PointValue>();
				for (PointValue value : values) {
					// Uses the same x values as the weights so the ideal line spans the same
					// range; the stored ideal is converted as if in kilograms.
					values2.add(new PointValue(value.getX(), PesoEntity.convertirDeKilogramos(Double.valueOf(mPesoIdeal), mUnidadPeso).floatValue()));
				}
				
				Line lineaIdeal = new Line(values2).setColor(Color.RED).setCubic(false).setHasLabelsOnlyForSelected(true).setHasPoints(false).setFormatter(new SimpleLineChartValueFormatter(1));
				lineas.add(lineaIdeal);
			}
			
			LineChartData data = new LineChartData();
			data.setLines(lineas);

			Axis axisY = new Axis();
			axisY.setMaxLabelChars(4);
			data.setAxisYLeft(axisY);

			lineChartView.setLineChartData(data);

			// The vertical range pads 20% below the minimum and above the maximum, e.g. 70 and 80
			// give 56 to 96; horizontally the window ends at the newest point and starts nine
			// steps earlier, e.g. 25 entries give 15 to 24.
			Viewport v = new Viewport();
			v.bottom = 0.8f * min;
			v.top = 1.2f * max;
			v.right = dataContext.PesosSet.size() - 1;
			v.left = dataContext.PesosSet.size() - 10;
			lineChartView.setCurrentViewport(v);

			mTextMin.setText(String.valueOf(min) + " " + mUnidadesPeso[mUnidadPeso]);
			mTextMax.setText(String.valueOf(max) + " " + mUnidadesPeso[mUnidadPeso]);
		} else if (mDatos1 != null) {
			mDatos1.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

}
