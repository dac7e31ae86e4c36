/*
 * Stand-in for the ADA framework (com.desandroid.framework.ada), which no registry serves:
 * a stored field, its column and its datatype (1 boolean, 4 double, 6 text, 8 date).
 */
package com.desandroid.framework.ada.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface TableField {
	String name();

	boolean required() default false;

	int datatype();
}
