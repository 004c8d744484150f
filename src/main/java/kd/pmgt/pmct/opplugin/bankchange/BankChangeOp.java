/*
 * Copies bank details from a bank change bill onto the payment apply bill it references when the
 * change is audited, and writes the old values back when it is unaudited. Both branches run inside
 * the operation transaction. Each one reloads every bill, pairs payment entry rows with change
 * entry rows by position, and saves all touched payment bills in one batch at the end.
 */
package kd.pmgt.pmct.opplugin.bankchange;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * @Description 银行信息变更单审核、反审核操作
 */
public class BankChangeOp extends AbstractOperationServicePlugIn {

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		String operateKey = e.getOperationKey();
		DynamicObject[] bankChanges = e.getDataEntities();
		if ("audit".equals(operateKey)) {// 审核时，更新付款申请单银行信息
			List<DynamicObject> paymentApplyList = new ArrayList<DynamicObject>(1);
			for (DynamicObject bankChange : bankChanges) {// 重新加载银行变更单
				// The entity passed in is replaced by a full load of pmct_bankchange, so the
				// reference and entry rows read below come from the stored bill.
				bankChange = BusinessDataServiceHelper.loadSingle(bankChange.getPkValue(),
						"pmct_bankchange");
				DynamicObject paymentApply = bankChange.getDynamicObject("paymentapply");// 付款流程申请单
				// A change bill with no referenced payment apply bill is skipped and adds nothing
				// to the save list.
				if (paymentApply != null) {
					DynamicObject payment = BusinessDataServiceHelper.loadSingle(
							paymentApply.getPkValue(), "pmct_paymentapply");
					// 付款申请单表体数据源
					DynamicObjectCollection paymentEntry = payment
							.getDynamicObjectCollection("entryentity");
					// 银行变更单表体数据源
					DynamicObjectCollection bankChangeEntry = bankChange
							.getDynamicObjectCollection("bankchangeentry");
					// 按行号对应更新
					int i = 0;
					// Row i of the payment entry takes row i of the change entry, so the change
					// entry must hold at least as many rows as the payment entry or get(i) fails;
					// with three payment rows, change rows 0, 1 and 2 are read and any extra
					// change rows are ignored.
					for (DynamicObject paymentEntryRow : paymentEntry) {
						DynamicObject bankChangeRow = bankChangeEntry.get(i);
						paymentEntryRow.set("bankaccount", bankChangeRow.get("bankaccount"));
						paymentEntryRow.set("bankname", bankChangeRow.get("bankname"));
						paymentEntryRow.set("accountname", bankChangeRow.get("accountname"));
						paymentEntryRow.set("bebank", bankChangeRow.get("bebank"));
						i++;
					}
					// If two change bills reference the same payment bill, each adds its own
					// loaded copy. The collected bills are saved together only after the loop, so
					// the saves share the operation transaction.
					paymentApplyList.add(payment);
				}
			}
			// 保存
			SaveServiceHelper.save(paymentApplyList.toArray(new DynamicObject[0]));
		} else if ("unaudit".equals(operateKey)) {// 反审核时，将银行信息再设置为原来的值
			List<DynamicObject> paymentApplyList = new ArrayList<DynamicObject>(1);
			for (DynamicObject bankChange : bankChanges) {// 重新加载银行变更单
				bankChange = BusinessDataServiceHelper.loadSingle(bankChange.getPkValue(),
						"pmct_bankchange");
				DynamicObject paymentApply = bankChange.getDynamicObject("paymentapply");// 付款流程申请单
				if (paymentApply != null) {
					DynamicObject payment = BusinessDataServiceHelper.loadSingle(
							paymentApply.getPkValue(), "pmct_paymentapply");
					// 付款申请单表体数据源
					DynamicObjectCollection contractPayments = payment
							.getDynamicObjectCollection("entryentity");
					// 银行变更单表体数据源
					DynamicObjectCollection bankChangeEntry = bankChange
							.getDynamicObjectCollection("bankchangeentry");
					int i = 0;
					// Writes back bankaccount, bankname, accountname and bebank from the old-value
					// fields of the change row at the same index, under the same row-count rule as
					// audit.
					for (DynamicObject contractPayment : contractPayments) {
						DynamicObject bankChangeRow = bankChangeEntry.get(i);
						contractPayment.set("bankaccount", bankChangeRow.get("oldbankaccount"));
						contractPayment.set("bankname", bankChangeRow.get("oldbankname"));
						contractPayment.set("accountname", bankChangeRow.get("oldaccountname"));
						contractPayment.set("bebank", bankChangeRow.get("oldbebank"));
						i++;
					}
					paymentApplyList.add(payment);
				}
			}
			// 保存
			SaveServiceHelper.save(paymentApplyList.toArray(new DynamicObject[0]));
		}
	}
}
