/*
 * Kind of amount a performance bill writes to the project and contract budgets.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * Budget performance amount type.
 */
public enum PerformAmountTypeEnum {
	/** 付款申请金额 */
	PAY("pay"),

	/** 实际付款金额 */
	ACTUAL_PAY("actual_pay"),

	/** 实际收款金额 */
	ACTUAL_INCOME("actual_income");

	private final String value;

	PerformAmountTypeEnum(String value) {
		this.value = value;
	}

	/**
	 * The value stored in the bill field or passed to the helpers.
	 */
	public String getValue() {
		return this.value;
	}
}
