/*
 * Values of the parameter that controls the check of invoice sellers against the contract's
 * party B.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * Invoice seller check level.
 */
public enum InvoiceSellerParamEnum {
	/** 提示控制 */
	REMINDCTRL("remindctrl"),

	/** 严格控制 */
	STRICTCTRL("strictctrl");

	private final String value;

	InvoiceSellerParamEnum(String value) {
		this.value = value;
	}

	/**
	 * The value stored in the bill field or passed to the helpers.
	 */
	public String getValue() {
		return this.value;
	}
}
