/*
 * Stand-in for the host platform (kd.bos.*): the messages of an operation and the bills it
 * carried out.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

	private final List<IOperateInfo> allErrorOrValidateInfo = new ArrayList<>();

	private final List<Object> successPkIds = new ArrayList<>();

	public void addErrorInfo(IOperateInfo info) {
		allErrorOrValidateInfo.add(info);
	}

	public List<IOperateInfo> getAllErrorOrValidateInfo() {
		return allErrorOrValidateInfo;
	}

	public List<Object> getSuccessPkIds() {
		return successPkIds;
	}
}
