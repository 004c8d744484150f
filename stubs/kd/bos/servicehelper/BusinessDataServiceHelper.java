/*
 * Stand-in for the host platform (kd.bos.*): loads records from the store as copies. A field
 * list is accepted but whole records are returned.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

	public static DynamicObject[] load(Object[] pkArray, DynamicObjectType type) {
		List<DynamicObject> result = new ArrayList<>();
		for (Object pk : pkArray) {
			DynamicObject record = Store.current().find(type.getName(), pk);
			if (record != null) {
				result.add(record);
			}
		}
		return result.toArray(new DynamicObject[0]);
	}

	public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
		// The selectProperties argument is ignored here, so whole records come back. The platform
		// loads only the selected properties and the id.
		return Query.find(entityName, filters).toArray(new DynamicObject[0]);
	}

	public static DynamicObject loadSingle(Object pk, String entityName) {
		DynamicObject record = Store.current().find(entityName, pk);
		if (record == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("数据不存在：%1$s（%2$s）。", "BusinessDataServiceHelper_0", "bos-servicehelper"),
					EntityMetadataCache.getDataEntityType(entityName).getDisplayName(), pk));
		}
		return record;
	}

	public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
		// The selected properties are ignored here too, so the whole record is loaded.
		return loadSingle(pk, entityName);
	}

	public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
		return loadSingle(pk, type.getName());
	}

	public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
		List<DynamicObject> found = Query.find(entityName, filters);
		return found.isEmpty() ? null : found.get(0);
	}

	public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
		return loadSingle(entityName, "", filters);
	}

	public static DynamicObject newDynamicObject(String entityName) {
		return new DynamicObject(EntityMetadataCache.getDataEntityType(entityName));
	}
}
