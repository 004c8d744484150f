/*
 * Stand-in for the host platform (kd.bos.*): runs an operation on bills of a form as the
 * platform does. It loads the bills, creates the classes registered on the form, calls
 * onPreparePropertys and onAddValidators, runs every check (a bill with an error or fatal error
 * leaves the batch; warnings do not stop it), calls beforeExecuteOperationTransaction (cancel
 * stops the operation), then in one transaction beginOperationTransaction (an audit's bills carry
 * their audit date by then), the operation's own effect and endOperationTransaction; any
 * exception rolls the store back.
 */
package kd.bos.host;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.OperateOption;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.entity.validate.ValidationErrorInfo;

public final class Operation {

	private final String form;

	private final String operationKey;

	private final OperationResult result = new OperationResult();

	private final Map<Object, String> billNumbers = new LinkedHashMap<>();

	private int billCount;

	private boolean cancelled;

	private String failure;

	private Operation(String form, String operationKey) {
		this.form = form;
		this.operationKey = operationKey;
	}

	public static Operation run(String form, String operationKey, List<Long> billIds, Map<String, String> options) {
		Operation operation = new Operation(form, operationKey);
		operation.execute(billIds, options);
		return operation;
	}

	private void execute(List<Long> billIds, Map<String, String> options) {
		OperateOption option = OperateOption.create();
		options.forEach(option::setVariableValue);
		List<ExtendedDataEntity> valid = new ArrayList<>();
		for (Long billId : billIds) {
			DynamicObject bill = Store.current().find(form, billId);
			if (bill == null) {
				addError(billId, "数据不存在：" + FormMeta.displayName(form) + "（" + billId + "）。");
				continue;
			}
			billNumbers.put(bill.getPkValue(), bill.getString("billno"));
			valid.add(new ExtendedDataEntity(bill, valid.size()));
		}
		billCount = billIds.size();
		try {
			List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
			AddValidatorsEventArgs validators = new AddValidatorsEventArgs();
			List<Object> registered = new ArrayList<>();
			for (String className : FormMeta.registeredClasses(form)) {
				registered.add(Class.forName(className).getDeclaredConstructor().newInstance());
			}
			PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
			for (Object instance : registered) {
				if (instance instanceof AbstractOperationServicePlugIn) {
					AbstractOperationServicePlugIn plugIn = (AbstractOperationServicePlugIn) instance;
					plugIn.initialize(result);
					plugIn.onPreparePropertys(prepare);
					plugIns.add(plugIn);
				}
			}
			for (Object instance : registered) {
				if (instance instanceof AbstractOperationServicePlugIn) {
					((AbstractOperationServicePlugIn) instance).onAddValidators(validators);
				} else {
					validators.getValidators().add((AbstractValidator) instance);
				}
			}
			for (AbstractValidator validator : validators.getValidators()) {
				validate(validator, valid, option);
			}
			if (valid.isEmpty()) {
				return;
			}
			BeforeOperationArgs before = new BeforeOperationArgs(operationKey, valid);
			for (AbstractOperationServicePlugIn plugIn : plugIns) {
				plugIn.beforeExecuteOperationTransaction(before);
			}
			if (before.cancel) {
				cancelled = true;
				return;
			}
			transaction(plugIns, before.getDataEntities());
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot create a class registered on " + form, e);
		} catch (RuntimeException e) {
			failure = message(e);
		}
	}

	private void validate(AbstractValidator validator, List<ExtendedDataEntity> valid, OperateOption option) {
		validator.setDataEntities(valid.toArray(new ExtendedDataEntity[0]));
		validator.setOperateKey(operationKey);
		validator.setOption(option);
		validator.validate();
		for (ValidationErrorInfo info : validator.getValidateResult()) {
			result.addErrorInfo(info);
			if (!"Warning".equals(info.getLevel())) {
				valid.removeIf(entity -> entity.getDataEntity().getPkValue().equals(info.getPkValue()));
			}
		}
	}

	private void transaction(List<AbstractOperationServicePlugIn> plugIns, DynamicObject[] bills) {
		Object snapshot = Store.current().snapshot();
		try {
			if ("audit".equals(operationKey)) {
				for (DynamicObject bill : bills) {
					bill.set("auditdate", new Date());
				}
			}
			BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operationKey, bills);
			for (AbstractOperationServicePlugIn plugIn : plugIns) {
				plugIn.beginOperationTransaction(begin);
			}
			DynamicObject[] done = begin.getDataEntities();
			for (DynamicObject bill : done) {
				ownEffect(bill);
			}
			EndOperationTransactionArgs end = new EndOperationTransactionArgs(operationKey, done);
			for (AbstractOperationServicePlugIn plugIn : plugIns) {
				plugIn.endOperationTransaction(end);
			}
			for (DynamicObject bill : done) {
				result.getSuccessPkIds().add(bill.getPkValue());
			}
		} catch (RuntimeException e) {
			Store.current().restore(snapshot);
			throw e;
		}
	}

	/** The built-in operation's own effect on a bill, which is then saved (or removed). */
	private void ownEffect(DynamicObject bill) {
		switch (operationKey) {
		case "save":
			if (bill.getString("billstatus").isEmpty()) {
				bill.set("billstatus", "A");
			}
			break;
		case "submit":
			bill.set("billstatus", "B");
			break;
		case "unsubmit":
		case "unaudit":
			bill.set("billstatus", "A");
			break;
		case "audit":
			bill.set("billstatus", "C");
			break;
		case "delete":
			Store.current().delete(form, bill.getPkValue());
			return;
		default:
			break;
		}
		Store.current().save(bill, null);
	}

	private void addError(Object pkValue, String message) {
		OperateErrorInfo info = new OperateErrorInfo();
		info.setPkValue(pkValue);
		info.setMessage(message);
		info.setErrorLevel("Error");
		result.addErrorInfo(info);
	}

	private static String message(Throwable e) {
		String message = e.getMessage();
		return message == null ? e.toString() : message;
	}

	public OperationResult getResult() {
		return result;
	}

	public boolean isCancelled() {
		return cancelled;
	}

	/** The message of the exception that stopped the operation, or null. */
	public String getFailure() {
		return failure;
	}

	public List<String> getMessages() {
		List<String> messages = new ArrayList<>();
		for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
			messages.add(info.getMessage());
		}
		return messages;
	}

	public void print(PrintStream out) {
		out.println(FormMeta.displayName(form) + " " + operationKey + ": " + billCount + " bill(s)");
		for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
			String billNo = billNumbers.get(info.getPkValue());
			out.println("  [" + info.getLevel() + "] bill " + info.getPkValue() + (billNo == null || billNo.isEmpty() ? "" : " " + billNo)
					+ ": " + info.getMessage());
		}
		if (cancelled) {
			out.println("  operation cancelled");
		}
		if (failure != null) {
			out.println("  operation failed: " + failure);
		}
		out.println("  succeeded: " + result.getSuccessPkIds().size() + " of " + billCount);
	}
}
