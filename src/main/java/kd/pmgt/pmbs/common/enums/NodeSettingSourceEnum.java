/*
 * Source of the node setting of a contract pay item (nodesettingsource field).
 */
package kd.pmgt.pmbs.common.enums;

/**
 * Pay item node setting source.
 */
public enum NodeSettingSourceEnum {
	/** 项目任务 */
	PMBS_TASK("pmbs_task");

	private final String value;

	NodeSettingSourceEnum(String value) {
		this.value = value;
	}

	/**
	 * The value stored in the bill field or passed to the helpers.
	 */
	public String getValue() {
		return this.value;
	}
}
