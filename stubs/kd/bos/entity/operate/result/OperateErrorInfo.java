/*
 * Stand-in for the host platform (kd.bos.*): a message a plug-in adds to the operation result.
 */
package kd.bos.entity.operate.result;

public class OperateErrorInfo implements IOperateInfo {

	private Object pkValue;

	private String message;

	private String errorLevel;

	@Override
	public Object getPkValue() {
		return pkValue;
	}

	public void setPkValue(Object pkValue) {
		this.pkValue = pkValue;
	}

	@Override
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	@Override
	public String getLevel() {
		return errorLevel;
	}

	public void setErrorLevel(String errorLevel) {
		this.errorLevel = errorLevel;
	}
}
