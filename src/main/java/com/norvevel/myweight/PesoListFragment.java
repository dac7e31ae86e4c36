package com.norvevel.myweight;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.desandroid.framework.ada.exceptions.AdaFrameworkException;
import com.norvevel.myweight.model.datacontexts.MyWeightDataContext;
import com.norvevel.myweight.model.entities.PesoEntity;

import java.text.DecimalFormat;
import java.util.Calendar;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * A list fragment representing a list of Pesos. This fragment also supports
 * allowing list items to be given an 'activated' state upon selection.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class PesoListFragment extends Fragment implements AdapterView.OnItemClickListener {

	/**
	 * The serialization (saved instance state) Bundle key representing the
	 * activated item position.
	 */
	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	/**
	 * The fragment's current callback object, which is notified of list item
	 * clicks.
	 */
	private Callbacks mCallbacks = sDummyCallbacks;

	/**
	 * The current activated item position.
	 */
	private int mActivatedPosition = ListView.INVALID_POSITION;

	private PesosRowAdapter entitiesListAdapter;
	
	private MyWeightDataContext dataContext;
	private StickyListHeadersListView stickyList;
	
	private int mUnidadPeso;
	private Double mAltura;
	private int mUnidadAltura;
	private String[] mUnidadesPeso;

	/**
	 * A callback interface that all activities containing this fragment must
	 * implement. This mechanism allows activities to be notified of item
	 * selections.
	 */
	public interface Callbacks {
		/**
		 * Callback for when an item has been selected.
		 */
		public void onItemSelected(Long id);

		public void onItemDeleted();

		public void onAddItem();
	}

	/**
	 * A dummy implementation of the {@link Callbacks} interface that does
	 * nothing. Used only when this fragment is not attached to an activity.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onItemSelected(Long id) {
		}

		@Override
		public void onItemDeleted() {
		}

		@Override
		public void onAddItem() {
		}
	};

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public PesoListFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	/**
	 * Restores every soft-deleted entry: loads the rows with Borrar=1, clears the flag, marks each
	 * with status 2 and saves it one by one.
	 */
	public void recuperarDatosBorrados() {
		try {
			dataContext.PesosSet.fill("Borrar=1", null, "");
			for (int i = 0; i < dataContext.PesosSet.size(); i++) {
				PesoEntity p = dataContext.PesosSet.get(i);
				p.Borrar = false;
				p.setStatus(2);
				dataContext.PesosSet.save(p);
			}
			// PesosSet still holds the restored rows here, and the adapter reads PesosSet
			// directly, so it must be refilled with the visible rows, newest first, before
			// notifying.
			dataContext.PesosSet.fill("Borrar=0", null, "Fecha DESC");
			entitiesListAdapter.notifyDataSetChanged();
		} catch (AdaFrameworkException e) {
			Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_SHORT)
					.show();
		}
	}
	
	/**
	 * Must run after stickyList is assigned in onViewCreated, because it attaches the adapter to
	 * it. The unit preferences are stored as strings, so they are parsed here. An empty height
	 * becomes 0.0, which leaves the BMI column blank.
	 */
	public void cargarDatos(Bundle savedInstanceState) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		mUnidadesPeso = getResources()
				.getStringArray(R.array.unidades_peso_abr);
		// Used as an index into mUnidadesPeso for every row label, so it must stay within the
		// bounds of that array.
		mUnidadPeso = Integer
				.valueOf(pref.getString("pref_key_unidad_peso", "1"));
		String altura = pref.getString("pref_key_height", "0.0");
		mAltura = altura.isEmpty() ? 0.0 : Double.valueOf(altura);
		mUnidadAltura = Integer.valueOf(pref.getString("pref_key_unidad_altura",
				"0"));

		try {
			dataContext = new MyWeightDataContext(getActivity());
			// The list is ordered newest first. getView relies on this, treating position + 1 as
			// the earlier entry, and getHeaderId relies on it to keep each month contiguous.
			dataContext.PesosSet.fill("Borrar=0", null, "Fecha DESC");
			entitiesListAdapter = new PesosRowAdapter(getActivity());
			stickyList.setAdapter(entitiesListAdapter);

		} catch (Exception e) {
			Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_SHORT)
					.show();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater
				.inflate(R.layout.fragment_peso_list, container, false);

	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		stickyList = (StickyListHeadersListView) view.findViewById(R.id.list);
		stickyList.getWrappedList().setDividerHeight(0);
		stickyList.getWrappedList().setDivider(null);
		stickyList.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		
		stickyList.setOnItemClickListener(this);
		stickyList.setEmptyView(view.findViewById(R.id.empty));
		
		ImageButton buttonAdd = (ImageButton) view.findViewById(R.id.btnCreate);
		buttonAdd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mCallbacks.onAddItem();
			}

		});
		
		// Loads preferences and data only once stickyList exists; the saved activated position is
		// restored after that, once the adapter is set.
		cargarDatos(savedInstanceState);		
		
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			setActivatedPosition(savedInstanceState
					.getInt(STATE_ACTIVATED_POSITION));
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = sDummyCallbacks;
	}

	/**
	 * The adapter reads PesosSet in list order, so position indexes the same entity. The id
	 * argument is only the position, because getItemId returns it, so the entity ID is fetched
	 * instead.
	 */
	@Override
	public void onItemClick(AdapterView<?> listView, View view, int position,
			long id) {
		// Notify the active callbacks interface (the activity, if the
		// fragment is attached to one) that an item has been selected.
		mCallbacks.onItemSelected(dataContext.PesosSet.get(position).getID());
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (mActivatedPosition != ListView.INVALID_POSITION) {
			// Serialize and persist the activated item position.
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}

	/**
	 * Turns on activate-on-click mode. When this mode is on, list items will be
	 * given the 'activated' state when touched.
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		// When setting CHOICE_MODE_SINGLE, ListView will automatically
		// give items the 'activated' state when touched.
		stickyList
				.getWrappedList()
				.setChoiceMode(
						activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
								: ListView.CHOICE_MODE_NONE);
	}

	/**
	 * INVALID_POSITION unchecks the previously activated row instead of checking a new one.
	 */
	private void setActivatedPosition(int position) {
		if (position == ListView.INVALID_POSITION) {
			stickyList.getWrappedList().setItemChecked(mActivatedPosition,
					false);
		} else {
			stickyList.getWrappedList().setItemChecked(position, true);
		}

		mActivatedPosition = position;
	}

	/**
	 * Holds no copy of the data; every call reads the fragment's PesosSet. Any refill of that set
	 * must be followed by notifyDataSetChanged.
	 */
	public class PesosRowAdapter extends BaseAdapter implements StickyListHeadersAdapter {

		/**
		 * Gains get an explicit plus sign: 0.5 formats as "+0.5" and -0.3 as "-0.3".
		 */
		private DecimalFormat dfDif = new DecimalFormat("'+'#0.0;-#0.0");
		private DecimalFormat dfPeso = new DecimalFormat("#0.0");

		private Context mContext;

		public PesosRowAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return dataContext.PesosSet.size();
		}

		@Override
		public PesoEntity getItem(int position) {
			return dataContext.PesosSet.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Calendar.MONTH is zero-based and is always below 100, so each year and month gets its
		 * own id. For example, March 2015 gives 2015*100 + 2 = 201502.
		 */
		@Override
	    public long getHeaderId(int position) {
			PesoEntity p = dataContext.PesosSet.get(position);
			Calendar cal = Calendar.getInstance();
			cal.setTime(p.Fecha);
	        // Entries are grouped by year and month
	        return cal.get(Calendar.YEAR)*100 + cal.get(Calendar.MONTH);
	    }
		
		/**
		 * The weight passed in is in kilograms as stored. Height is converted to metres by unit: 0
		 * divides by 100, 1 multiplies by 2.54 then divides by 100, and 2 multiplies by 30.48 then
		 * divides by 100. For example, 70 kg at 175 in unit 0 gives 1.75 m and 70 / 3.0625 =
		 * 22.857, shown as "22.86".
		 */
		private String dameIMC(Double peso) {
			DecimalFormat decf = new DecimalFormat("#.00");
			String s;

			if (mAltura > 0) {
				Double altura = 0.0;
				switch (mUnidadAltura) {
				case 0:
					altura = mAltura / 100;
					break;
				case 1:
					altura = (mAltura * 2.54) / 100;
					break;
				case 2:
					altura = (mAltura * 30.48) / 100;
					break;
				}
				Double imc = (peso / Math.pow(altura, 2));
				s = decf.format(imc);
			} else
				s = "";

			return s;
		}

		/**
		 * Because the list is sorted newest first, the row at position + 1 is the previous
		 * weighing. The last row has no earlier entry, so its difference is blank.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			PesoEntity pAnterior = null;
			if (position < dataContext.PesosSet.size() - 1)
				pAnterior = dataContext.PesosSet.get(position + 1);
			PesoEntity p = dataContext.PesosSet.get(position);

			ViewGroup rowLayout;

			if (convertView == null) {
				rowLayout = (ViewGroup) LayoutInflater.from(mContext).inflate(
						R.layout.fragment_peso_list_row, null);
			} else {
				rowLayout = (ViewGroup) convertView;

			}
			TextView tPeso = (TextView) rowLayout.findViewById(R.id.textPeso);
			TextView tDif = (TextView) rowLayout.findViewById(R.id.textDif);
			TextView tFecha = (TextView) rowLayout.findViewById(R.id.textFecha);
			TextView tHora = (TextView) rowLayout.findViewById(R.id.textHora);
			TextView tIMC = (TextView) rowLayout.findViewById(R.id.textIMC);

			if (pAnterior != null) {
				// The difference is taken in kilograms and then converted to the display unit. For
				// example, 70.0 kg now against 70.5 kg before gives -0.5 kg.
				Double difPeso = p.Peso - pAnterior.Peso;
				difPeso = PesoEntity.convertirDeKilogramos(difPeso,
						mUnidadPeso);
				tDif.setText(dfDif.format(difPeso) + " "
						+ mUnidadesPeso[mUnidadPeso]);
			} else
				tDif.setText("");
			tPeso.setText(dfPeso.format(PesoEntity.convertirDeKilogramos(
					p.Peso, mUnidadPeso)) + " " + mUnidadesPeso[mUnidadPeso]);
			// The year is omitted here because the sticky month header already shows it.
			tFecha.setText(DateUtils.formatDateTime(getActivity(), p.Fecha.getTime(),
					DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR));
			tHora.setText(DateUtils.formatDateTime(getActivity(), p.Fecha.getTime(),
					DateUtils.FORMAT_SHOW_TIME));
			tIMC.setText(dameIMC(p.Peso));

			return rowLayout;
		}

		class HeaderViewHolder {
	        TextView text;
	    }
		
		@Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            HeaderViewHolder holder;
			// Reuses the holder stored in the tag of a recycled header view, so findViewById runs
			// only on first inflation.
			PesoEntity p = dataContext.PesosSet.get(position);
            if (convertView == null) {
                holder = new HeaderViewHolder();
                convertView = LayoutInflater.from(mContext).inflate(R.layout.header, null);
                holder.text = (TextView) convertView.findViewById(R.id.textHeader);
                convertView.setTag(holder);
            } else {
                holder = (HeaderViewHolder) convertView.getTag();
            }
            // Header text is the month and year, capitalized
            String fecha = DateUtils.formatDateTime(mContext, p.Fecha.getTime(),
					DateUtils.FORMAT_NO_MONTH_DAY | DateUtils.FORMAT_SHOW_YEAR);
			fecha = fecha.substring(0, 1).toUpperCase() + fecha.substring(1);
            holder.text.setText(fecha);

            return convertView;
        }
	}
}
