/*
 * Stand-in for the host platform (kd.bos.*): a bill of an operation with its place in the batch.
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

	private final DynamicObject dataEntity;

	private final int dataEntityIndex;

	public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex) {
		this.dataEntity = dataEntity;
		this.dataEntityIndex = dataEntityIndex;
	}

	public DynamicObject getDataEntity() {
		return dataEntity;
	}

	public int getDataEntityIndex() {
		return dataEntityIndex;
	}

	public Object getValue(String name) {
		return dataEntity.get(name);
	}

	public Object getBillPkId() {
		return dataEntity.getPkValue();
	}
}
