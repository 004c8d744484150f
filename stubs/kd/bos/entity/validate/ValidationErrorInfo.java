/*
 * Stand-in for the host platform (kd.bos.*): a message on a bill from a check.
 */
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.IOperateInfo;

public class ValidationErrorInfo implements IOperateInfo {

	private final Object pkValue;

	private final String message;

	private final ErrorLevel level;

	public ValidationErrorInfo(String entryKey, Object pkValue, int dataEntityIndex, int rowIndex, String errorCode,
			String title, String message, ErrorLevel level) {
		this.pkValue = pkValue;
		this.message = message;
		this.level = level;
	}

	@Override
	public Object getPkValue() {
		return pkValue;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public String getLevel() {
		return level.name();
	}
}
