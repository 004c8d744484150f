/*
 * Stand-in for the host platform (kd.bos.*): the base of a data entity.
 */
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public abstract class DataEntityBase {

	private final DataEntityState dataEntityState = new DataEntityState();

	public abstract Object getPkValue();

	public abstract DynamicObjectType getDataEntityType();

	public DataEntityState getDataEntityState() {
		return dataEntityState;
	}
}
