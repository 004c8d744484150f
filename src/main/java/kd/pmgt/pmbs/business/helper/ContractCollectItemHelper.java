package kd.pmgt.pmbs.business.helper;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmgt.pmbs.common.enums.PayPlanSourceEnum;

/**
 * 合同收款条目帮助类
 */
public class ContractCollectItemHelper {

	public void doSave(DynamicObject bill, PayPlanSourceEnum source) {
		throw new UnsupportedOperationException("not yet filled");
	}

	public static void writeBackToCollectItemForIncomeRegister(String operationKey, Map<Object, BigDecimal> amounts) {
		throw new UnsupportedOperationException("not yet filled");
	}
}
