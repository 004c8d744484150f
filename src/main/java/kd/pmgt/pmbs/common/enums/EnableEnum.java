/*
 * Enable flag of base data records (enable field, "1" when enabled).
 */
package kd.pmgt.pmbs.common.enums;

/**
 * Enable flag.
 */
public enum EnableEnum {
	/** 可用 */
	ENABLE("1");

	private final String value;

	EnableEnum(String value) {
		this.value = value;
	}

	/**
	 * The value stored in the bill field or passed to the helpers.
	 */
	public String getValue() {
		return this.value;
	}
}
