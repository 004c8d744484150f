/*
 * Stand-in for the host platform (kd.bos.*): deletes records from the store.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Query;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

	public static int delete(String entityName, QFilter[] filters) {
		int deleted = 0;
		for (DynamicObject record : Query.find(entityName, filters)) {
			deleted += Store.current().delete(entityName, record.getPkValue()) ? 1 : 0;
		}
		return deleted;
	}
}
