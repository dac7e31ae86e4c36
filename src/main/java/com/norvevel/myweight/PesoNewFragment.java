/*
 * Shows a form that creates or edits a single weight reading. The number is typed in the user's
 * preferred unit and stored in kilograms. The date and time live in a static Calendar shared with
 * the nested picker dialogs. Each dialog writes the user's choice into that calendar and notifies
 * the host activity, which calls actualizaFechaHora to relabel the buttons. rellenarDatos puts the
 * form into edit mode by loading a stored entity into mEditPeso, and guardarNuevoPeso then either
 * inserts a new entity or updates that one. Both methods depend on onCreateView having set cal,
 * the buttons, the fields and the unit.
 */
package com.norvevel.myweight;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TimePicker;
import android.widget.Toast;

import com.desandroid.framework.ada.exceptions.AdaFrameworkException;
import com.norvevel.myweight.model.datacontexts.MyWeightDataContext;
import com.norvevel.myweight.model.entities.PesoEntity;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class PesoNewFragment extends Fragment {

	private EditText mPeso;
	private EditText mNotas;
	
	private int mUnidadPeso;

	private PesoEntity mEditPeso;

	private MyWeightDataContext dataContext;
	/**
	 * Static so that the static picker classes can read and write it without holding a reference
	 * to the fragment. It is reset to the current time whenever the view is created.
	 */
	private static Calendar cal;

	private Button btnDia;
	private Button btnHora;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// If construction fails, dataContext stays null, and guardarNuevoPeso checks for that
		// before touching storage.
		try {
			dataContext = new MyWeightDataContext(getActivity());
		} catch (Exception e) {
			Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_SHORT)
					.show();
		}

	}
	
	/**
	 * The dialog is shown through the activity's fragment manager, so its onAttach receives the
	 * activity, which must implement the date listener.
	 */
	public void btnDiaClick(View v) {
		DialogFragment newFragment = new DatePickerFragment();
		newFragment.show(getActivity().getSupportFragmentManager(), "datePicker");
		
	}
	
	public void btnHoraClick(View v) {
		DialogFragment newFragment = new TimePickerFragment();
		newFragment.show(getActivity().getSupportFragmentManager(), "timePicker");
	}	

	/**
	 * Returns false only when the text is not a plain decimal or when saving an edited entity
	 * throws. Otherwise it returns true, so the caller may close.
	 */
	public boolean guardarNuevoPeso() {
		boolean salir = false;

		// Accepts unsigned decimals with a dot, such as "72", "72.", "72.5" and ".5". It rejects
		// empty text, signs, commas and exponents, which guarantees that Double.valueOf below will
		// not throw.
		if (!mPeso.getText().toString().matches("\\d+\\.?\\d*|\\.\\d+")) {
			Toast.makeText(getActivity(), getString(R.string.peso_obligatorio),
					Toast.LENGTH_SHORT).show();
			mPeso.requestFocus();
		} else {
			if (dataContext != null) {
				if (mEditPeso == null) {
					PesoEntity peso = new PesoEntity();
					double p = Double.valueOf(mPeso.getText().toString());
					// The typed value is converted from unit index mUnidadPeso to kilograms. The
					// list converts it back with convertirDeKilogramos for display.
					peso.Peso = PesoEntity.convertirAKilogramos(p, mUnidadPeso);
					peso.Fecha = cal.getTime();
					peso.Notas = mNotas.getText().toString();

					dataContext.PesosSet.add(peso);
					try {
						dataContext.PesosSet.save();
					} catch (Exception e) {
						Toast.makeText(getActivity(), e.toString(),
								Toast.LENGTH_SHORT).show();
					}
				} else {
					double p = Double.valueOf(mPeso.getText().toString());
					mEditPeso.Peso = PesoEntity.convertirAKilogramos(p,
							mUnidadPeso);
					// Takes the date and time from the shared calendar, which rellenarDatos seeded
					// with the record's own timestamp and the pickers may have changed since.
					mEditPeso.Fecha = cal.getTime();
					mEditPeso.Notas = mNotas.getText().toString();
					mEditPeso.LastModified = new Date();
					// Follows the same setStatus(2)-then-save(entity) sequence that the list
					// fragment uses to update existing rows.
					mEditPeso.setStatus(2);
					try {
						dataContext.PesosSet.save(mEditPeso);
					} catch (AdaFrameworkException ex) {
						Toast.makeText(getActivity(), ex.toString(),
								Toast.LENGTH_SHORT).show();
						// Returning false here keeps the activity open, so the user's edits are
						// not discarded.
						return false;
					}
				}
			}
			salir = true;
		}
		return salir;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		String[] unidadesPeso = getResources()
				.getStringArray(R.array.unidades_peso_abr);
		View rootView = inflater.inflate(R.layout.fragment_peso_new, container,
				false);
		
		btnDia = (Button)rootView.findViewById(R.id.buttonDia);
		btnDia.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btnDiaClick(v);
			}
			
		});
		
		btnHora = (Button)rootView.findViewById(R.id.buttonHora);
		btnHora.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				btnHoraClick(v);
			}
			
		});
		

		mPeso = (EditText) rootView.findViewById(R.id.editTextPeso);
		mNotas = (EditText) rootView.findViewById(R.id.editTextNotas);

		// The preference stores the unit index as a string, defaulting to "1". That index selects
		// the abbreviation from unidades_peso_abr, which is appended to the hint in parentheses.
		mUnidadPeso = Integer
				.valueOf(pref.getString("pref_key_unidad_peso", "1"));
		mPeso.setHint(mPeso.getHint() + " (" + unidadesPeso[mUnidadPeso] + ")");
		// Every newly created view defaults to the current moment; rellenarDatos overwrites this
		// when editing.
		cal = Calendar.getInstance();
		actualizaFechaHora();
		
		return rootView;
	}

	/**
	 * Looks up the entity by id and shows its weight converted to the preferred unit, its date and
	 * time on the buttons, and its notes. If the lookup throws, the form is left unchanged and
	 * mEditPeso keeps its previous value.
	 */
	public void rellenarDatos(Long idPeso) {
		try {
			mEditPeso = dataContext.PesosSet.getElementByID(idPeso);
			mPeso.setText(PesoEntity.convertirDeKilogramos(mEditPeso.Peso, mUnidadPeso).toString());
			btnDia.setText(
					SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG).format(
							mEditPeso.Fecha));
			btnHora.setText(DateUtils.formatDateTime(
					getActivity(),
					mEditPeso.Fecha.getTime(),
					DateUtils.FORMAT_SHOW_TIME));
			mNotas.setText(mEditPeso.Notas);
			// Without this, the pickers and the save would use the view-creation time instead of
			// the record's timestamp.
			cal.setTime(mEditPeso.Fecha);
		} catch (AdaFrameworkException ex) {

		}
	}
	
	public static class TimePickerFragment extends DialogFragment
			implements TimePickerDialog.OnTimeSetListener {

		OnTimeChangedListener mListener;

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			// Verify that the host activity implements the callback interface
			try {
				// Instantiate the OnTimeChangedListener so we can send events
				// to the host
				mListener = (OnTimeChangedListener) activity;
			} catch (ClassCastException e) {
				// The activity doesn't implement the interface, throw exception
				throw new ClassCastException(activity.toString()
						+ " must implement OnTimeChangedListener");
			}
		}

		public interface OnTimeChangedListener {
			public void onTimeChanged();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the currently selected time as the default time in the picker
			int hour = cal.get(Calendar.HOUR_OF_DAY);
			int minute = cal.get(Calendar.MINUTE);

			// The dialog opens at the calendar's current hour and minute, and uses 24-hour mode
			// only if the device is set to it.
			return new TimePickerDialog(getActivity(), this, hour, minute, DateFormat.is24HourFormat(getActivity()));
		}

		@Override
		public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
			// Changes only the hour and minute, so the date chosen separately is preserved.
			cal.set(Calendar.HOUR_OF_DAY,hourOfDay);
			cal.set(Calendar.MINUTE, minute);
			mListener.onTimeChanged();
		}
	}

	public static class DatePickerFragment extends DialogFragment
			implements DatePickerDialog.OnDateSetListener {

		OnDateChangedListener mListener;

		@Override
		public void onAttach(Activity activity) {
			super.onAttach(activity);
			// Verify that the host activity implements the callback interface
			try {
				// Instantiate the OnDateChangedListener so we can send events
				// to the host
				mListener = (OnDateChangedListener) activity;
			} catch (ClassCastException e) {
				// The activity doesn't implement the interface, throw exception
				throw new ClassCastException(activity.toString()
						+ " must implement OnDateChangedListener");
			}
		}

		public interface OnDateChangedListener {
			public void onDateChanged();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			// Use the currently selected date as the default date in the picker
			int year = cal.get(Calendar.YEAR);
			// Both Calendar.MONTH and DatePickerDialog count months from zero, with March as 2, so
			// the value passes through without adjustment.
			int month = cal.get(Calendar.MONTH);
			int day = cal.get(Calendar.DAY_OF_MONTH);

			// Create a new instance of DatePickerDialog and return it
			return new DatePickerDialog(getActivity(), this, year, month, day);
		}

		@Override
		public void onDateSet(DatePicker view, int year, int month, int day) {
			// Changes only year, month and day, so the time chosen separately is preserved.
			cal.set(Calendar.YEAR, year);
			cal.set(Calendar.MONTH, month);
			cal.set(Calendar.DAY_OF_MONTH, day);
			// The host activity responds by calling actualizaFechaHora, which redraws the buttons
			// from the updated calendar.
			mListener.onDateChanged();
		}
	}
	
	/**
	 * Relabels both buttons from cal: the date in the locale's long date format and the time in
	 * the device's 12- or 24-hour style. It runs from onCreateView and after every picker change.
	 */
	public void actualizaFechaHora() {
		btnDia.setText(
				SimpleDateFormat.getDateInstance(SimpleDateFormat.LONG).format(
						cal.getTime()));
		btnHora.setText(DateUtils.formatDateTime(
				getActivity(),
				cal.getTimeInMillis(),
				DateUtils.FORMAT_SHOW_TIME));
	}
}
