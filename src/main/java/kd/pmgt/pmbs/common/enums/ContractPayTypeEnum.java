/*
 * Payment type of a contract pay or collect item and of a payment apply row (paytype,
 * collecttype, paymenttype).
 */
package kd.pmgt.pmbs.common.enums;

/**
 * Contract payment type.
 */
public enum ContractPayTypeEnum {
	/** 预付款 */
	PREPAYMENT("prepayment"),

	/** 索赔款 */
	CLAIM_PAYMENT("claim_payment");

	private final String value;

	ContractPayTypeEnum(String value) {
		this.value = value;
	}

	/**
	 * The value stored in the bill field or passed to the helpers.
	 */
	public String getValue() {
		return this.value;
	}
}
