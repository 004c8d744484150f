package kd.pmgt.pmct.business.helper;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 合同清单帮助类
 */
public class ContractListHelper {

	public static void updateContractParentDataOnAudit(List<DynamicObject> listUpdateList, DynamicObject parentListing,
			BigDecimal changedTaxAmount, BigDecimal changedAmount) {
		throw new UnsupportedOperationException("not yet filled");
	}
}
