package kd.pmgt.pmct.business.service;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 预付款服务
 */
public class PrePayService {

	public BigDecimal getThisDeductionAmountByContract(DynamicObject contract, Object projectId, DynamicObjectCollection entries) {
		throw new UnsupportedOperationException("not yet filled");
	}

	public BigDecimal getDeductibleAmountByContract(DynamicObject contract, Object projectId, Object orgId) {
		throw new UnsupportedOperationException("not yet filled");
	}

	public Map<Object, Map<String, Object>> getThisPrePaySplitBudgetData(DynamicObject contract, Object projectId, DynamicObjectCollection entries) {
		throw new UnsupportedOperationException("not yet filled");
	}

	public BigDecimal getPayAbleAmount(DynamicObject contract) {
		throw new UnsupportedOperationException("not yet filled");
	}

	public BigDecimal getPayAbleAmountBySupplier(DynamicObject contract, DynamicObject supplier, List<DynamicObject> payApplyBills) {
		throw new UnsupportedOperationException("not yet filled");
	}
}
