package kd.pmgt.pmct.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.pmgt.pmct.business.model.ContractValidateResult;

/**
 * 合同相关单据校验帮助类
 */
public class ContractRelationBillValidateHelper {

	public static ContractValidateResult checkOriginalOfTaxAmount(BigDecimal latestAmountOfTax, DynamicObjectCollection planEntry, String payDirection) {
		throw new UnsupportedOperationException("not yet filled");
	}

	public static ContractValidateResult checkOriginalOfTaxAmount(DynamicObject currency, BigDecimal latestAmountOfTax,
			DynamicObjectCollection planEntry, String payDirection) {
		throw new UnsupportedOperationException("not yet filled");
	}

	public static ContractValidateResult checkPayAmount(DynamicObjectCollection planEntry) {
		throw new UnsupportedOperationException("not yet filled");
	}

	public static ContractValidateResult checkCollectAmount(DynamicObjectCollection planEntry) {
		throw new UnsupportedOperationException("not yet filled");
	}

	public static boolean isProjectCostControl(DynamicObject bill, DynamicObject row) {
		throw new UnsupportedOperationException("not yet filled");
	}

	public static boolean isProjectCostControlByOut(DynamicObject bill, DynamicObject row) {
		throw new UnsupportedOperationException("not yet filled");
	}
}
