/*
 * Stand-in for the host platform (kd.bos.*): the event before the operation's transaction;
 * setting cancel stops the operation.
 */
package kd.bos.entity.plugin.args;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;

public class BeforeOperationArgs {

	public boolean cancel;

	private final String operationKey;

	private final List<ExtendedDataEntity> validExtDataEntities;

	public BeforeOperationArgs(String operationKey, List<ExtendedDataEntity> validExtDataEntities) {
		this.operationKey = operationKey;
		this.validExtDataEntities = validExtDataEntities;
	}

	public String getOperationKey() {
		return operationKey;
	}

	public List<ExtendedDataEntity> getValidExtDataEntities() {
		return validExtDataEntities;
	}

	public DynamicObject[] getDataEntities() {
		return validExtDataEntities.stream().map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList())
				.toArray(new DynamicObject[0]);
	}
}
