/*
 * Keeps the settlement flag of source bills in step with a contract settlement bill's audit state.
 * Each settlement carries pay item detail rows that point either to a whole outbound claim bill or
 * to one entry of a performance record bill. For audit, an added validator rejects rows whose
 * source is already settled. Inside the transaction, audit marks those sources settled and unaudit
 * clears the mark, and at the end of the transaction the settlement bills are saved again.
 */
package kd.pmgt.pmct.opplugin;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmct.common.enums.ReferBillTypeEnum;

public class ContractSettlePayItemDetailOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);

		List<String> fields = e.getFieldKeys();
		// Without these fields, the detail rows and their reference columns would not be loaded
		// into the data entities that the validator and the transaction hooks read.
		fields.add("payitemdetailentry");
		fields.add("referbilltype");
		fields.add("referbillid");
		fields.add("referentryid");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		super.onAddValidators(args);

		args.getValidators().add(new ContractSettlePayItemDetailValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		String operationKey = e.getOperationKey();
		DynamicObject[] settleBillArr = e.getDataEntities();

		// Other operations pass through untouched; audit and unaudit share this code and differ
		// only in the flag value they write.
		if (StringUtils.equals("audit", operationKey) || StringUtils.equals("unaudit", operationKey)) {
			for (int i = 0; i < settleBillArr.length; ++i) {
				// The sets are rebuilt for each settlement bill, so each bill's sources are loaded
				// and saved in their own batch, and duplicate references within one bill collapse
				// to one.
				Set<Long> claimBillIdSet = new HashSet<>(16);

				Set<Long> performRecordBillIdSet = new HashSet<>(16);
				Set<Long> performRecordEntryIdSet = new HashSet<>(16);

				DynamicObject settleBill = settleBillArr[i];
				DynamicObjectCollection payItemDetailEntryCol = settleBill.getDynamicObjectCollection("payitemdetailentry");
				for (DynamicObject payItemDetailEntry : payItemDetailEntryCol) {
					String referBillType = payItemDetailEntry.getString("referbilltype");
					Long referBillId = payItemDetailEntry.getLong("referbillid");

					// Rows with any other reference type are ignored. A claim reference covers the
					// whole bill, while a perform reference names one entry, so for it both the
					// bill ID and the entry ID are kept.
					if (StringUtils.equals("claim", referBillType)) {
						claimBillIdSet.add(referBillId);
					} else if (StringUtils.equals("perform", referBillType)) {
						Long performRecordEntryId = payItemDetailEntry.getLong("referentryid");

						performRecordBillIdSet.add(referBillId);
						performRecordEntryIdSet.add(performRecordEntryId);
					}
				}

				// Audit writes "1" and unaudit writes "0", which matches the "0" that the
				// validator treats as not yet settled.
				String isSettle = "1";
				if (StringUtils.equals("unaudit", operationKey)) {
					isSettle = "0";
				}

				// Skipping an empty set avoids a load and save with an empty in filter.
				if (claimBillIdSet.size() > 0) {
					DynamicObject[] updateClaimBillArr = BusinessDataServiceHelper.load("pmct_outclaimbill", "id,issettle", new QFilter[] { new QFilter("id", "in", claimBillIdSet) });
					for (int j = 0; j < updateClaimBillArr.length; ++j) {
						updateClaimBillArr[j].set("issettle", isSettle);
					}
					SaveServiceHelper.save(updateClaimBillArr);
				}

				if (performRecordBillIdSet.size() > 0) {
					// Only the entry issettle field is loaded, because the flag is set on each
					// entry rather than on the bill header.
					DynamicObject[] updatePerformRecordBillArr = BusinessDataServiceHelper.load("pmct_outperformrecords", "entryentity.issettle", new QFilter[] { new QFilter("id", "in", performRecordBillIdSet) });
					for (int j = 0; j < updatePerformRecordBillArr.length; ++j) {
						DynamicObjectCollection entryentity = updatePerformRecordBillArr[j].getDynamicObjectCollection("entryentity");
						for (DynamicObject performEntry : entryentity) {
							// Entry IDs are pooled across all referenced bills of this settlement
							// and matched by primary key, so an entry is flagged only when its own
							// ID was referenced.
							if (performRecordEntryIdSet.contains(performEntry.getPkValue())) {
								performEntry.set("issettle", isSettle);
							}
						}
					}
					SaveServiceHelper.save(updatePerformRecordBillArr);
				}
			}
		}
	}

	/**
	 * Runs after the transaction body for audit and unaudit. It reloads the first settlement bill
	 * by primary key from pmct_incontract_settle, then saves all settlement bills of the
	 * operation.
	 */
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		String operationKey = e.getOperationKey();
		DynamicObject[] settleBillArr = e.getDataEntities();
		if (StringUtils.equals("audit", operationKey) 
				|| StringUtils.equals("unaudit", operationKey)) {
			Object pkValue = settleBillArr[0].getPkValue();
			settleBillArr[0].get("settleoftaxamount");
			DynamicObject settle = BusinessDataServiceHelper.loadSingle(pkValue, "pmct_incontract_settle");
			settle.get("settleoftaxamount");
			SaveServiceHelper.save(settleBillArr);
		}
	}

	/**
	 * <p>
	 * 支付项明细验证类<br/>
	 */
	private static class ContractSettlePayItemDetailValidator extends AbstractValidator {

		/**
		 * Checks run only for audit, so unaudit is never blocked here.
		 */
		@Override
		public void validate() {
			String operateKey = this.getOperateKey();
			ExtendedDataEntity[] dataEntities = this.getDataEntities();

			if (StringUtils.equals("audit", operateKey)) {
				QFilter isNotSettledFilter = new QFilter("issettle", QCP.equals, "0");
				for (ExtendedDataEntity extendedDataEntity : dataEntities) {
					DynamicObject settle = extendedDataEntity.getDataEntity();
					DynamicObjectCollection payItemDetailEntryCol = settle.getDynamicObjectCollection("payitemdetailentry");

					for (int i = 0; i < payItemDetailEntryCol.size(); ++i) {
						DynamicObject payItemDetailEntry = payItemDetailEntryCol.get(i);
						String referBillType = payItemDetailEntry.getString("referbilltype");
						Long referBillId = payItemDetailEntry.getLong("referbillid");
						// Row numbers in the message are one-based, so the first row reads as row
						// 1.
						String formatText = String.format(ResManager.loadKDString("支付项明细分录的第%s行已结算，请修改数据。",
								"ContractSettlePayItemDetailOp_0", "pmgt-pmct-opplugin", new Object[]{}), i + 1);

						if (StringUtils.equals(ReferBillTypeEnum.CLAIM.getValue(), referBillType)) {
							// exists returns true only when the claim bill has issettle "0", so a
							// missing claim bill is also reported as settled.
							boolean isNotSettled = QueryServiceHelper.exists("pmct_outclaimbill", new QFilter[] { isNotSettledFilter, new QFilter("id", QCP.equals, referBillId)});
							if (!isNotSettled) {
								this.addErrorMessage(extendedDataEntity, formatText);
							}
						} else if (StringUtils.equals(ReferBillTypeEnum.PERFORM.getValue(), referBillType)) {
							Long performRecordEntryId = payItemDetailEntry.getLong("referentryid");

							QFilter billIdFilter = new QFilter("id", QCP.equals, referBillId);
							QFilter entryIdFilter = new QFilter("entryentity.id", QCP.equals, performRecordEntryId);
							QFilter entrySettledFilter = new QFilter("entryentity.issettle", QCP.equals, "0");
							// All three filters must hold together, so an error is added when the
							// given entry is not in that bill or its issettle is not "0".
							boolean isNotSettled = QueryServiceHelper.exists("pmct_outperformrecords", new QFilter[] { billIdFilter, entryIdFilter, entrySettledFilter });
							if (!isNotSettled) {
								this.addErrorMessage(extendedDataEntity, formatText);
							}
						}
					}
				}
			}
		}
	}
}
