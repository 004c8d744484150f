package kd.pmgt.pmbs.common.utils.budget;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;

/**
 * 预算校验与更新帮助类
 */
public class BudgetValidateAndUpdateHelper {

	public static BigDecimal getExchangeRate(DynamicObject contract, DynamicObject proApproval) {
		throw new UnsupportedOperationException("not yet filled");
	}

	public static void updateBudgetOnSubmit(Map<String, BigDecimal> projectAmountMap, Map<String, BigDecimal> contractAmountMap, PerformBillInfo billInfo) {
		throw new UnsupportedOperationException("not yet filled");
	}

	public static void updateBudgetOnUnsubmit(Map<String, BigDecimal> projectAmountMap, Map<String, BigDecimal> contractAmountMap, PerformBillInfo billInfo) {
		throw new UnsupportedOperationException("not yet filled");
	}

	public static void updateBudgetOnAudit(Map<String, BigDecimal> projectAmountMap, Map<String, BigDecimal> contractAmountMap, PerformBillInfo billInfo) {
		throw new UnsupportedOperationException("not yet filled");
	}

	public static void updateBudgetOnUnaudit(Map<String, BigDecimal> projectAmountMap, Map<String, BigDecimal> contractAmountMap, String formBillId,
			Long billId, String contractId, PerformAmountTypeEnum amountType) {
		throw new UnsupportedOperationException("not yet filled");
	}

	public static BudgetValidateInfo validateBudgetAmountOnSubmit(Map<String, BigDecimal> amountMap, String contractId, PerformAmountTypeEnum amountType) {
		throw new UnsupportedOperationException("not yet filled");
	}

	public static BudgetValidateInfo validateBudgetAmountOnAuditAndUnaudit(Map<String, BigDecimal> amountMap, String contractId, Long billId,
			String formBillId, PerformAmountTypeEnum amountType, boolean isUnaudit) {
		throw new UnsupportedOperationException("not yet filled");
	}
}
