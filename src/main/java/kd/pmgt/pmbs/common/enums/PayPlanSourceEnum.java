/*
 * Source of a contract pay or collect plan item, stored in the item's source field and used as
 * the change type of a plan change bill.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * Plan item source.
 */
public enum PayPlanSourceEnum {
	/** 履约产生 */
	PERFORM("perform"),

	/** 变更产生 */
	MODIFY("modify");

	private final String value;

	PayPlanSourceEnum(String value) {
		this.value = value;
	}

	/**
	 * The value stored in the bill field or passed to the helpers.
	 */
	public String getValue() {
		return this.value;
	}
}
