/*
 * Completion status of a project task (completionstatus field).
 */
package kd.pmgt.pmbs.common.enums;

/**
 * Task completion status.
 */
public enum CompletionStatusEnum {
	/** 按时完成 */
	ONTIMECOMPLETE("ontimecomplete"),

	/** 逾期完成 */
	OVERDUECOMPLETE("overduecomplete");

	private final String value;

	CompletionStatusEnum(String value) {
		this.value = value;
	}

	/**
	 * The value stored in the bill field or passed to the helpers.
	 */
	public String getValue() {
		return this.value;
	}
}
