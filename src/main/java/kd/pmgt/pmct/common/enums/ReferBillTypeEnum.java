/*
 * Kind of bill a settlement's pay item detail row refers to (referbilltype field): a claim bill
 * or a performance record entry.
 */
package kd.pmgt.pmct.common.enums;

/**
 * Referenced bill type of a pay item detail row.
 */
public enum ReferBillTypeEnum {
	/** 索赔单 */
	CLAIM("claim"),

	/** 履约记录 */
	PERFORM("perform");

	private final String value;

	ReferBillTypeEnum(String value) {
		this.value = value;
	}

	/**
	 * The value stored in the bill field or passed to the helpers.
	 */
	public String getValue() {
		return this.value;
	}
}
