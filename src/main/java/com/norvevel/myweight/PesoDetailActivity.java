/*
 * Hosts the detail fragment for one weight entry and handles its callbacks. The fragment gets the
 * launching intent's extras. Editing opens PesoNewActivity for a result and rebuilds the detail
 * when that succeeds. A confirmed delete asks the fragment to remove the entry, reports RESULT_OK
 * and closes.
 */
package com.norvevel.myweight;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

public class PesoDetailActivity extends ActionBarActivity implements PesoDetailFragment.OnEditListener,
		PesoDetailFragment.MyAlertDialogFragment.OnBorrarListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Skipped on recreation, because the fragment manager restores the existing fragment.
		if (savedInstanceState == null)
			mostrarDetalle();
	}

	private void mostrarDetalle() {
		PesoDetailFragment fragment = new PesoDetailFragment();
		fragment.setArguments(getIntent().getExtras());
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
	}

	@Override
	public void onEdit(Long idPeso) {
		Intent intent = new Intent(this, PesoNewActivity.class);
		intent.putExtra("idPeso", idPeso);
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK) {
			// The entry was edited: show its new values and have the list reload
			mostrarDetalle();
			setResult(RESULT_OK);
		}
	}

	@Override
	public void onBorrar(boolean confirmado) {
		if (confirmado) {
			((PesoDetailFragment) getSupportFragmentManager().findFragmentById(android.R.id.content)).borrarPeso();
			setResult(RESULT_OK);
			finish();
		}
	}
}
