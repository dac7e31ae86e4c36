/*
 * Stand-in for the ADA framework (com.desandroid.framework.ada), which no registry serves:
 * what a failed database operation throws.
 */
package com.desandroid.framework.ada.exceptions;

public class AdaFrameworkException extends Exception {

	public AdaFrameworkException(Throwable cause) {
		super(cause);
	}
}
