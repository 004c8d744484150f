/*
 * Usage status of an invoice as sent to the invoice cloud with a bill's invoices.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * Invoice cloud usage status.
 */
public enum InvoiceCloudVOStatusEnum {
	/** 部分使用 */
	INUSE("inuse"),

	/** 已使用 */
	USED("used");

	private final String value;

	InvoiceCloudVOStatusEnum(String value) {
		this.value = value;
	}

	/**
	 * The value stored in the bill field or passed to the helpers.
	 */
	public String getValue() {
		return this.value;
	}
}
