/*
 * Base of the contract settlement operation plug-ins: on audit and unaudit it hands each bill of
 * the transaction to reverseWritingToContract, which a subclass implements.
 */
package kd.pmgt.pmct.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.pmgt.pmct.opplugin.base.AbstractPmctOperationServicePlugin;

/**
 * <p>
 * 合同结算单操作插件基类
 * </p>
 */
public abstract class AbstractContractSettleOp extends AbstractPmctOperationServicePlugin {

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		String operationKey = e.getOperationKey();
		if ("audit".equals(operationKey) || "unaudit".equals(operationKey)) {
			for (DynamicObject settle : e.getDataEntities()) {
				this.reverseWritingToContract("audit".equals(operationKey), settle);
			}
		}
	}

	/**
	 * 审核、反审核时反写合同
	 *
	 * @param isAudit 是否审核
	 * @param settle  结算单
	 */
	public abstract void reverseWritingToContract(boolean isAudit, DynamicObject settle);
}
