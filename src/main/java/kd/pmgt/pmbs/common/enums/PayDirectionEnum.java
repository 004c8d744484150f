/*
 * Pay direction of a contract, as stored in its paydirection field: income contracts collect
 * money, expense contracts pay it.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * Contract pay direction.
 */
public enum PayDirectionEnum {
	/** 收入（收款） */
	IN("in"),

	/** 支出（付款） */
	OUT("out");

	private final String value;

	PayDirectionEnum(String value) {
		this.value = value;
	}

	/**
	 * The value stored in the bill field or passed to the helpers.
	 */
	public String getValue() {
		return this.value;
	}
}
