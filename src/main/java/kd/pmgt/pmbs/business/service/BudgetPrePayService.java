package kd.pmgt.pmbs.business.service;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 预付款预算服务
 */
public class BudgetPrePayService {

	public Map<Object, Map<String, Object>> getPrePaySplitBudgetData(DynamicObject contract, Object projectId, Object orgId) {
		throw new UnsupportedOperationException("not yet filled");
	}
}
