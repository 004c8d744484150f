/*
 * Operation keys of the host platform, equal to the keys a plug-in receives for the built-in
 * operations.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * Operation key.
 */
public enum OperationEnum {
	/** 保存 */
	SAVE("save"),

	/** 提交 */
	SUBMIT("submit"),

	/** 审核 */
	AUDIT("audit"),

	/** 反审核 */
	UNAUDIT("unaudit");

	private final String value;

	OperationEnum(String value) {
		this.value = value;
	}

	/**
	 * The value stored in the bill field or passed to the helpers.
	 */
	public String getValue() {
		return this.value;
	}
}
