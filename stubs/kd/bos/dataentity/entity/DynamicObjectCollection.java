/*
 * Stand-in for the host platform (kd.bos.*): the rows of an entry, or rows a query returns.
 * A row added to it gets the collection's owner as its parent.
 */
package kd.bos.dataentity.entity;

import java.util.ArrayList;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

	private static final long serialVersionUID = 1L;

	private Object parent;

	public DynamicObjectCollection() {
	}

	void setParent(Object parent) {
		this.parent = parent;
		forEach(row -> row.setParent(parent));
	}

	@Override
	public boolean add(DynamicObject row) {
		row.setParent(parent);
		return super.add(row);
	}
}
