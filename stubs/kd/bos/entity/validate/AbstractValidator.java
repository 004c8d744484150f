/*
 * Stand-in for the host platform (kd.bos.*): a check that runs on an operation's bills before
 * the transaction. An error or fatal error takes a bill out of the batch; a warning does not.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.OperateOption;

public abstract class AbstractValidator {

	protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];

	private String operateKey;

	private OperateOption option = OperateOption.create();

	private final List<ValidationErrorInfo> validateResult = new ArrayList<>();

	public abstract void validate();

	public ExtendedDataEntity[] getDataEntities() {
		return dataEntities;
	}

	public void setDataEntities(ExtendedDataEntity[] dataEntities) {
		this.dataEntities = dataEntities;
	}

	public String getOperateKey() {
		return operateKey;
	}

	public void setOperateKey(String operateKey) {
		this.operateKey = operateKey;
	}

	public OperateOption getOption() {
		return option;
	}

	public void setOption(OperateOption option) {
		this.option = option;
	}

	public List<ValidationErrorInfo> getValidateResult() {
		return validateResult;
	}

	public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
		addMessage(dataEntity, message, ErrorLevel.Error);
	}

	public void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
		addMessage(dataEntity, message, ErrorLevel.Warning);
	}

	public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
		addMessage(dataEntity, message, ErrorLevel.FatalError);
	}

	public void addMessage(ExtendedDataEntity dataEntity, String message) {
		addMessage(dataEntity, message, ErrorLevel.Error);
	}

	public void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
		validateResult.add(new ValidationErrorInfo("", dataEntity.getBillPkId(), dataEntity.getDataEntityIndex(), 0,
				getClass().getSimpleName(), "", message, level));
	}
}
