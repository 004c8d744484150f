/*
 * Result of a contract-related check: either ok, or an error with the message to show on the
 * bill.
 */
package kd.pmgt.pmct.business.model;

/**
 * 合同校验结果
 */
public class ContractValidateResult {

	private final boolean error;

	private final String msg;

	private ContractValidateResult(boolean error, String msg) {
		this.error = error;
		this.msg = msg == null ? "" : msg;
	}

	/**
	 * A result that passed the check, with an empty message.
	 */
	public static ContractValidateResult success() {
		return new ContractValidateResult(false, "");
	}

	/**
	 * A failed result carrying the given message.
	 */
	public static ContractValidateResult fail(String msg) {
		return new ContractValidateResult(true, msg);
	}

	/**
	 * Whether the check failed.
	 */
	public boolean error() {
		return this.error;
	}

	/**
	 * The error message; empty for a result that passed.
	 */
	public String getMsg() {
		return this.msg;
	}
}
