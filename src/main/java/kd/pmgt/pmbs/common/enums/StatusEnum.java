/*
 * Bill status values of the host platform, as stored in a bill's billstatus field and in the
 * status field of base data records.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * Bill status: temporary save, submitted (not yet audited) and audited.
 */
public enum StatusEnum {
	/** 暂存 */
	TEMPSAVE("A"),

	/** 已提交 */
	UNCHECKED("B"),

	/** 已审核 */
	CHECKED("C");

	private final String value;

	StatusEnum(String value) {
		this.value = value;
	}

	/**
	 * The value stored in the bill field or passed to the helpers.
	 */
	public String getValue() {
		return this.value;
	}
}
