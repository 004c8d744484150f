/*
 * Contract status values, compared with the number of the contract status record that a
 * contract's contractstatus field refers to.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * Contract status number.
 */
public enum ContractStatusEnum {
	/** 已批准 */
	APPROVED("approved"),

	/** 执行中 */
	RUNNING("running"),

	/** 已关闭 */
	CLOSED("closed");

	private final String value;

	ContractStatusEnum(String value) {
		this.value = value;
	}

	/**
	 * The value stored in the bill field or passed to the helpers.
	 */
	public String getValue() {
		return this.value;
	}
}
