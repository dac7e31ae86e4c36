/*
 * Exposes the app's weight records through PesosSet, which the constructor builds right after the
 * base context so it is ready once construction returns.
 */
package com.norvevel.myweight.model.datacontexts;

import android.content.Context;

import com.desandroid.framework.ada.ObjectContext;
import com.desandroid.framework.ada.ObjectSet;
import com.norvevel.myweight.model.entities.PesoEntity;

public class MyWeightDataContext extends ObjectContext {
	
	public MyWeightDataContext(Context context) throws Exception {
		super(context);
		PesosSet = new ObjectSet<PesoEntity>(PesoEntity.class, this);
	}
	
	public ObjectSet<PesoEntity> PesosSet;

}
