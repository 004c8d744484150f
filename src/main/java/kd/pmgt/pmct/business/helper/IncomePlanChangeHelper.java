package kd.pmgt.pmct.business.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 收款计划变更单帮助类
 */
public class IncomePlanChangeHelper {

	public DynamicObject buildFundPlanChangeEntry(Object sourceId, Object contractId, String changeType, DynamicObject[] plans,
			String sourceEntity, boolean isChange) {
		throw new UnsupportedOperationException("not yet filled");
	}
}
