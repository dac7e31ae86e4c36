/*
 * Stand-in for the ADA framework (com.desandroid.framework.ada), which no registry serves:
 * the base of a stored entity, with its row ID and its status (1 new, 2 modified).
 */
package com.desandroid.framework.ada;

public class Entity {

	static final int STATUS_SAVED = 0;
	static final int STATUS_NEW = 1;
	static final int STATUS_MODIFIED = 2;

	Long ID;
	int status = STATUS_NEW;

	public Long getID() {
		return ID;
	}

	public void setStatus(int status) {
		this.status = status;
	}
}
