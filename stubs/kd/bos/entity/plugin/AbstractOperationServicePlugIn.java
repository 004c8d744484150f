/*
 * Stand-in for the host platform (kd.bos.*): an operation plug-in. The operation calls its
 * events in order: onPreparePropertys, onAddValidators, beforeExecuteOperationTransaction, then
 * in the transaction beginOperationTransaction and endOperationTransaction.
 */
package kd.bos.entity.plugin;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {

	protected OperationResult operationResult;

	public void initialize(OperationResult operationResult) {
		this.operationResult = operationResult;
	}

	public void onPreparePropertys(PreparePropertysEventArgs e) {
	}

	public void onAddValidators(AddValidatorsEventArgs e) {
	}

	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
	}

	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
	}

	public void endOperationTransaction(EndOperationTransactionArgs e) {
	}
}
