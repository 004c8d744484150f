package kd.pmgt.pmct.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 反审核帮助类
 */
public class UnAuditHelper {

	public static void updateLastVersionData(DynamicObject bill, DynamicObjectCollection planEntry) {
		throw new UnsupportedOperationException("not yet filled");
	}
}
