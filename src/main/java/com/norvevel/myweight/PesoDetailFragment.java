/*
 * Shows one stored weight entry: its value in the unit chosen in preferences, the change from the
 * entry just before it, its date, its notes, and a line chart of up to ten entries ending with it,
 * with an optional flat target line. onCreate loads the entry and up to nine earlier non-deleted
 * entries into dataContext.PesosSet, and onCreateView reads that set, so it relies on onCreate
 * having run first. The edit menu item passes the entry ID to the host activity through
 * OnEditListener. The delete item shows a confirmation dialog that reports the answer to the host
 * through OnBorrarListener. borrarPeso either flags the entry or removes it outright, depending on
 * the sync settings.
 */
package com.norvevel.myweight;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.desandroid.framework.ada.exceptions.AdaFrameworkException;
import com.norvevel.myweight.model.datacontexts.MyWeightDataContext;
import com.norvevel.myweight.model.entities.PesoEntity;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import lecho.lib.hellocharts.formatter.SimpleLineChartValueFormatter;
import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.Line;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;
import lecho.lib.hellocharts.view.LineChartView;

/**
 * A fragment representing a single Peso detail screen.
 */
public class PesoDetailFragment extends Fragment
{
  /**
   * Confirmation dialog whose buttons report the user's choice to the host activity rather than to
   * this fragment.
   */
  public static class MyAlertDialogFragment extends DialogFragment
  {
    public interface OnBorrarListener {
      void onBorrar(boolean confirmado);
    }

    OnBorrarListener mListener;

    @Override
    public void onAttach(Activity activity) {
      super.onAttach(activity);

      try{
        // The host activity must implement OnBorrarListener, or attaching fails with a
        // ClassCastException naming the activity.
        mListener = (OnBorrarListener) activity;
      }catch (ClassCastException e) {
        throw new ClassCastException(activity.toString() + " must implement OnBorrarListener");
      }
    }

    /**
     * The message resource id goes into the arguments bundle so the framework can rebuild the
     * dialog with the same text through the empty constructor.
     */
    public static MyAlertDialogFragment newInstance(int title) {
      MyAlertDialogFragment frag = new MyAlertDialogFragment();
      Bundle args = new Bundle();
      args.putInt("title", title);
      frag.setArguments(args);
      return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        int title = getArguments().getInt("title");

        return new AlertDialog.Builder(getActivity())
            .setMessage(title)
            .setPositiveButton(R.string.aceptar,
                new DialogInterface.OnClickListener()
                {
                  public void onClick(DialogInterface dialog, int whichButton)
                  {
                    // The positive button passes true and the negative button passes false;
                    // dismissing the dialog any other way calls neither.
                    mListener.onBorrar(true);
                  }
                }
            )
            .setNegativeButton(R.string.discard,
                new DialogInterface.OnClickListener()
                {
                  public void onClick(DialogInterface dialog, int whichButton)
                  {
                    mListener.onBorrar(false);
                  }
                }
            )
            .create();
    }
  }

  public interface OnEditListener {
    /**
     * Receives the ID of the entry to edit.
     */
    void onEdit(Long idPeso);
  }

  /**
   * The fragment argument representing the item ID that this fragment
   * represents.
   */
  public static final String ARG_ITEM_ID = "item_id";

  OnEditListener mEditListener;

  /**
   * The weight entry this fragment is presenting.
   */
  private PesoEntity mPeso;

  /**
   * After onCreate, PesosSet holds the earlier entries, newest first; borrarPeso later refills
   * this same set with the single entry matched by ID.
   */
  private MyWeightDataContext dataContext;

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);

    try{
      // The host activity must implement OnEditListener, or attaching fails with a
      // ClassCastException.
      mEditListener = (OnEditListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString() + " must implement OnBorrarListener");
    }
  }

  /**
   * Mandatory empty constructor for the fragment manager to instantiate the
   * fragment (e.g. upon screen orientation changes).
   */
  public PesoDetailFragment()
  {
  }

  @Override
  @SuppressLint("SimpleDateFormat")
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    // Needed so onCreateOptionsMenu is called and the edit and delete items appear.
    setHasOptionsMenu(true);

    try {
      dataContext = new MyWeightDataContext(getActivity());

      // Without the item id argument mPeso stays null, and onCreateView returns only the inflated
      // layout.
      if (getArguments().containsKey(ARG_ITEM_ID))
      {
        // Load the selected entry and up to 9 earlier entries, newest first
        mPeso = dataContext.PesosSet.getElementByID(getArguments().getLong(ARG_ITEM_ID));
        // This pattern matches the text form of SQLite datetime(), so the query keeps only entries
        // strictly before this one.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        dataContext.PesosSet.fill("Borrar=0 AND Fecha < datetime('" + sdf.format(mPeso.Fecha) + "')",null,"Fecha DESC", 9);
      }
    } catch (Exception e) {
      // Any failure shows the exception text and leaves the view to be built from whatever state
      // was loaded.
      Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_SHORT).show();
      return;
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState)
  {
    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getActivity());
    String[] mUnidadesPeso = getResources().getStringArray(R.array.unidades_peso_abr);
    // The unit is stored as a numeric string (default "1") and is used both as an index into the
    // abbreviations and as the conversion argument.
    int mUnidadPeso = Integer.valueOf(pref.getString("pref_key_unidad_peso", "1"));
    // Shows one decimal place, e.g. 72.46 becomes "72.5".
    DecimalFormat df = new DecimalFormat("#0.0");
    // An empty value means no target line is drawn.
    String mPesoIdeal = pref.getString("pref_key_peso_ideal","");

    View rootView = inflater.inflate(R.layout.fragment_peso_detail,
        container, false);

    if (mPeso != null) {
      ((TextView) rootView.findViewById(R.id.textPeso))
          .setText(df.format(PesoEntity.convertirDeKilogramos(mPeso.Peso, mUnidadPeso)) + " " + mUnidadesPeso[mUnidadPeso]);

      PesoEntity pAnterior = null;

      if (dataContext.PesosSet.size() > 0){
        // The set is ordered newest first, so index 0 is the entry immediately before the shown
        // one.
        pAnterior = dataContext.PesosSet.get(0);
      }

      if (pAnterior != null) {
        // The difference is taken in kilograms and then converted. Positives get an explicit "+",
        // negatives already carry "-", and zero prints "0.0": 72.0 after 73.5 gives "-1.5".
        Double difPeso = mPeso.Peso - pAnterior.Peso;
        difPeso = PesoEntity.convertirDeKilogramos(difPeso, mUnidadPeso);

        ((TextView) rootView.findViewById(R.id.textDif))
            .setText((difPeso > 0 ? "+" + df.format(difPeso) : df.format(difPeso)) + " " + mUnidadesPeso[mUnidadPeso]);
      } else
        ((TextView) rootView.findViewById(R.id.textDif)).setText("");

      ((TextView) rootView.findViewById(R.id.textFecha))
          .setText(SimpleDateFormat
              .getDateTimeInstance(SimpleDateFormat.LONG, SimpleDateFormat.SHORT)
              .format(mPeso.Fecha));

      ((TextView) rootView.findViewById(R.id.textNotas))
          .setText(mPeso.Notas.equalsIgnoreCase("") ? getString(R.string.no_obser) : mPeso.Notas);

      LineChartView lineChartView = (LineChartView) rootView.findViewById(R.id.chartPeso);

      lineChartView.setInteractive(true);
      lineChartView.setZoomEnabled(false);

      // The chart needs at least one earlier entry; otherwise it is hidden and the no-data text is
      // shown instead.
      if (dataContext.PesosSet.size() > 0) {
        List<PointValue> values = new ArrayList<>();

        float valorMaximo = Float.MIN_VALUE;
        float valorMinimo = Float.MAX_VALUE;

        // Walking backwards gives the oldest entry x=0. With three earlier entries, index 2 maps
        // to x=0 and index 0 to x=2, and the shown entry then gets x=3.
        for (int i = dataContext.PesosSet.size() - 1; i >= 0; i--) {
          PesoEntity p = dataContext.PesosSet.get(i);

          // Building from Double.toString and rounding half-up keeps one decimal as written, e.g.
          // 72.45 becomes 72.5.
          BigDecimal bd = new BigDecimal(Double.toString(PesoEntity.convertirDeKilogramos(p.Peso, mUnidadPeso)));
          bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);
          values.add(new PointValue(dataContext.PesosSet.size() - 1 - i, bd.floatValue()));

          if (bd.floatValue() > valorMaximo)
            valorMaximo = bd.floatValue();

          if (bd.floatValue() < valorMinimo)
            valorMinimo = bd.floatValue();
        }

        BigDecimal bd = new BigDecimal(Double.toString(PesoEntity.convertirDeKilogramos(mPeso.Peso, mUnidadPeso)));
        bd = bd.setScale(1, BigDecimal.ROUND_HALF_UP);

        values.add(new PointValue(dataContext.PesosSet.size(), bd.floatValue()));

        if (bd.floatValue() > valorMaximo)
          valorMaximo = bd.floatValue();

        if (bd.floatValue() < valorMinimo)
          valorMinimo = bd.floatValue();

        valorMinimo *= 0.98;
        valorMaximo *= 1.02;

        Line linea = new Line(values);
        linea.setColor(Color.rgb(51, 181, 229));
        linea.setCubic(false);
        linea.setHasLabelsOnlyForSelected(true);
        // The value label appears only for a selected point, with one decimal.
        linea.setFormatter(new SimpleLineChartValueFormatter(1));

        List<Line> lineas = new ArrayList<>();
        lineas.add(linea);

        if (!TextUtils.isEmpty(mPesoIdeal)) {
          List<PointValue> valuesIdeal = new ArrayList<>();

          // The target line reuses each x of the weight line with a constant y, and the target
          // preference is converted as a kilogram value.
          for (PointValue value : values)
            valuesIdeal.add(new PointValue(value.getX(), PesoEntity.convertirDeKilogramos(Double.valueOf(mPesoIdeal), mUnidadPeso).floatValue()));

          Line lineaIdeal = new Line(valuesIdeal);
          lineaIdeal.setColor(Color.RED);
          lineaIdeal.setCubic(false);
          lineaIdeal.setHasLabelsOnlyForSelected(true);
          lineaIdeal.setHasPoints(false);
          lineaIdeal.setFormatter(new SimpleLineChartValueFormatter(1));

          lineas.add(lineaIdeal);
        }

        LineChartData data = new LineChartData();
        data.setLines(lineas);

        // Only a left Y axis is added; the x values are just positions, so no X axis is drawn.
        Axis axisY = new Axis();
        data.setAxisYLeft(axisY);

        lineChartView.setLineChartData(data);
      } else {
        lineChartView.setVisibility(View.GONE);
        rootView.findViewById(R.id.textNoDatos).setVisibility(View.VISIBLE);
      }
    }

    return rootView;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.detail_fragment, menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Returns true for the edit and delete items; any other item is left to the superclass.
    boolean retorno = true;

    switch(item.getItemId()){
      case R.id.itemEdit :
        // Requires mPeso to be loaded; if it is null this line throws.
        mEditListener.onEdit(mPeso.getID());
        break;
      case R.id.itemDelete :
        DialogFragment newFragment = MyAlertDialogFragment.newInstance(R.string.confirmar_borrar);
        // The dialog attaches to the activity, so the confirmation is delivered there under the
        // "alertDialog" tag.
        newFragment.show(getActivity().getSupportFragmentManager(), "alertDialog");
        break;
      default:
        retorno = super.onOptionsItemSelected(item);
        break;
    }

    return retorno;
  }

  public void borrarPeso(){
    try
    {
      SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
      // Reloads the entry by ID. Nothing happens unless exactly one row matches, so an entry that
      // is already gone is skipped.
      dataContext.PesosSet.fill("ID = " + mPeso.getID(), null, "ID");

      if (dataContext.PesosSet.size() == 1) {
        // With sync enabled the entry is only flagged so the deletion can be synchronized
        if (prefs.getBoolean("pref_key_sync", false) && !TextUtils.isEmpty(prefs.getString("authAccount", ""))) {
          PesoEntity peso = dataContext.PesosSet.get(0);
          peso.Borrar = true;
          // Marks the entity as deleted with status 2 and saves only that entity, so the row stays
          // in the table.
          peso.setStatus(2);
          dataContext.PesosSet.save(peso);
        } else {
          // Removes the entry from the set, then saves the set so the removal is written.
          dataContext.PesosSet.remove(0);
          dataContext.PesosSet.save();
        }
      }
    } catch (AdaFrameworkException e) {
      // Only framework exceptions are caught, and they are shown as a short toast.
      Toast.makeText(getActivity(),
          e.toString(),
          Toast.LENGTH_SHORT)
      .show();
    }
  }
}
