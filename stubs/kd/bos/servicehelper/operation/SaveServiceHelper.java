/*
 * Stand-in for the host platform (kd.bos.*): saves records to the store.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;

public class SaveServiceHelper {

	public static Object[] save(DynamicObject[] dataEntities) {
		for (DynamicObject dataEntity : dataEntities) {
			Store.current().save(dataEntity, null);
		}
		return dataEntities;
	}

	public static Object[] save(DynamicObjectType type, Object[] dataEntities) {
		for (Object dataEntity : dataEntities) {
			Store.current().save((DynamicObject) dataEntity, type.getName());
		}
		return dataEntities;
	}

	public static void update(DynamicObject[] dataEntities) {
		save(dataEntities);
	}

	public static void update(DynamicObject dataEntity) {
		save(new DynamicObject[] { dataEntity });
	}
}
