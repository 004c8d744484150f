package kd.pmgt.pmbs.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 合同付款条目帮助类
 */
public class ContractPayItemHelper {

	public static void doUpdate(DynamicObject payApplyBill, DynamicObject[] entries, String operationKey) {
		throw new UnsupportedOperationException("not yet filled");
	}
}
