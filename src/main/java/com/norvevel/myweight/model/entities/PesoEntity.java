/*
 * Weight record mapped to table tPesos, with static helpers that convert between kilograms and
 * pounds or ounces and that turn a record into the three-line text stored in each Drive file.
 */
package com.norvevel.myweight.model.entities;

import com.desandroid.framework.ada.Entity;
import com.desandroid.framework.ada.annotations.Table;
import com.desandroid.framework.ada.annotations.TableField;

import java.util.Date;

@Table(name="tPesos")
public class PesoEntity extends Entity {

	@TableField(name = "Peso", required = true, datatype = 4)
	public Double Peso = null;

	@TableField(name = "Fecha", required = true, datatype = 8)
	public Date Fecha = new Date();

	@TableField(name = "Notas", datatype = 6)
	public String Notas = "";

	@TableField(name = "DriveId", datatype = 6)
	public String DriveId = "";

	@TableField(name = "Borrar", datatype = 1)
	public Boolean Borrar = false;

	/**
	 * Compared with the Drive file's modified time to decide whether a local edit must be pushed.
	 */
	@TableField(name = "LastModified", datatype = 8)
	public Date LastModified = new Date();

	/**
	 * Unit 0 is pounds and 2 is ounces, and any other unit returns the value unchanged: 10 lb
	 * gives 4.5359237 kg and 16 oz gives 0.45359237 kg.
	 */
	public static final Double convertirAKilogramos(Double peso, int unidad) {
		switch(unidad) {
		case 0:
			// De libras a kilos
			peso = peso * 0.45359237;
			break;
		case 2:
			// De onzas a kilos
			peso = peso * 0.028349523125;
			break;
		}
		return peso;
	}

	/**
	 * Inverse of convertirAKilogramos with the same unit codes: 1 kg becomes 2.20462262185 lb or
	 * 35.2739619496 oz, and other units pass through.
	 */
	public static final Double convertirDeKilogramos(Double kg, int unidad) {
		switch(unidad) {
		case 0:
			// De kilos a lbras
			kg = kg * 2.20462262185;
			break;
		case 2:
			// De kilos a onzas
			kg = kg * 35.2739619496;
			break;
		}
		return kg;
	}
	
	/**
	 * Gives date millis, weight and notes on three lines, e.g. 1000, 70.5 and "ok" give
	 * "1000\n70.5\nok"; notes go last so the reader's split with limit 3 keeps any newlines inside
	 * them.
	 */
	public static final String dameTextoPeso(PesoEntity peso) {
		return String.valueOf(peso.Fecha.getTime()) + "\n" + peso.Peso + "\n" + peso.Notas;
	}
}
