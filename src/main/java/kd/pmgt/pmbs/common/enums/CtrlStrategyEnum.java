/*
 * Control strategy of a pay item tied to a task node (ctrlstrategy field): a weak strategy
 * warns, a strong one refuses.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * Pay item control strategy.
 */
public enum CtrlStrategyEnum {
	/** 弱控 */
	WEAK("weak"),

	/** 强控 */
	STRONG("strong");

	private final String value;

	CtrlStrategyEnum(String value) {
		this.value = value;
	}

	/**
	 * The value stored in the bill field or passed to the helpers.
	 */
	public String getValue() {
		return this.value;
	}
}
