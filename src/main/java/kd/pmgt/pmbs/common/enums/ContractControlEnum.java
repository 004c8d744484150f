/*
 * Control level of a contract type's amount and settlement checks (fields such as
 * ammountcontrolapply, ammountcontrolsettle, settlecontrolapply). No control skips the check,
 * remind control adds a warning and strict control an error.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * Contract amount control level.
 */
public enum ContractControlEnum {
	/** 不控制 */
	NOTCONTROL("notcontrol"),

	/** 提示控制 */
	REMINDCONTROL("remindcontrol"),

	/** 严格控制 */
	STRICTCONTROL("strictcontrol");

	private final String value;

	ContractControlEnum(String value) {
		this.value = value;
	}

	/**
	 * The value stored in the bill field or passed to the helpers.
	 */
	public String getValue() {
		return this.value;
	}
}
