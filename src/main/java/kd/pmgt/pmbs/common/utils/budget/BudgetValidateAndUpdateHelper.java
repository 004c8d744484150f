/*
 * Keeps project budget items' occupied amounts in step with bills. A bill's per-item amounts are
 * stored as performance records on a project side and on a contract side; the entity for each side
 * is chosen by amount type. Only project-side changes move occupyamt, and each change is applied
 * to the item and every ancestor. Validation should run before the matching update: it works on
 * freshly loaded items and does not save them. Each write first deletes the bill's existing
 * records for that contract and amount type, so repeating an operation replaces amounts rather
 * than adding them again.
 */
package kd.pmgt.pmbs.common.utils.budget;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.common.enums.CtrlStrategyEnum;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;

/**
 * 预算校验与更新帮助类
 * <p>
 * 单据的金额按预算项记为履约记录（项目侧按项目币别、合同侧按合同币别），预算项的占用金额
 * （occupyamt）等于其本身及下级预算项的项目侧履约记录金额之和。
 */
public class BudgetValidateAndUpdateHelper {

	/** 预算项 */
	private static final String BUDGET_ITEM = "pmas_budgetitem";

	/** 汇率 */
	private static final String EXCHANGE_RATE = "bd_exrate";

	/** 履约记录状态：已提交 */
	private static final String STATUS_SUBMITTED = "B";

	/** 履约记录状态：已审核 */
	private static final String STATUS_AUDITED = "C";

	/**
	 * 合同币别到项目立项币别的汇率：币别相同（或任一未填）为 1，否则取汇率表中生效日期最晚的一条。
	 */
	public static BigDecimal getExchangeRate(DynamicObject contract, DynamicObject proApproval) {
		DynamicObject from = contract.getDynamicObject("currency");
		DynamicObject to = proApproval.getDynamicObject("currencyfield");
		// Matching ids, or a missing currency on either side, need no conversion.
		if (from == null || to == null || from.getLong("id") == to.getLong("id")) {
			return BigDecimal.ONE;
		}
		// Rows run from the contract currency (orgcur) to the project currency (cur).
		DynamicObject[] rates = BusinessDataServiceHelper.load(EXCHANGE_RATE, "orgcur,cur,excval,effdate",
				new QFilter[] { new QFilter("orgcur", "=", from.getPkValue()).and("cur", "=", to.getPkValue()) });
		DynamicObject latest = null;
		for (DynamicObject rate : rates) {
			// A row with no effective date is kept only until another row follows. Among dated
			// rows the latest date wins, and ties keep the first one seen.
			if (latest == null || latest.getDate("effdate") == null
					|| (rate.getDate("effdate") != null && rate.getDate("effdate").after(latest.getDate("effdate")))) {
				latest = rate;
			}
		}
		// With no rate row at all, the exception names both currencies.
		if (latest == null) {
			throw new KDBizException(String.format(ResManager.loadKDString("未找到币别“%1$s”到“%2$s”的汇率。",
					"BudgetValidateAndUpdateHelper_0", "pmgt-pmct-opplugin"), from.getString("name"), to.getString("name")));
		}
		return latest.getBigDecimal("excval");
	}

	/**
	 * 提交：按预算项记下本单（该合同）的履约记录，并增加预算项的占用金额。
	 */
	public static void updateBudgetOnSubmit(Map<String, BigDecimal> projectAmountMap, Map<String, BigDecimal> contractAmountMap, PerformBillInfo billInfo) {
		// The project side adjusts occupancy (last argument true); the contract side only stores
		// records.
		writeRecords(projectPerformEntity(billInfo.getAmountType()), projectAmountMap, billInfo, STATUS_SUBMITTED, true);
		writeRecords(contractPerformEntity(billInfo.getAmountType()), contractAmountMap, billInfo, STATUS_SUBMITTED, false);
	}

	/**
	 * 撤销提交：删除本单（该合同）的履约记录，并减少预算项的占用金额。
	 */
	public static void updateBudgetOnUnsubmit(Map<String, BigDecimal> projectAmountMap, Map<String, BigDecimal> contractAmountMap, PerformBillInfo billInfo) {
		// Unsubmit and unaudit both just delete the bill's records, so record status plays no part
		// here.
		updateBudgetOnUnaudit(projectAmountMap, contractAmountMap, billInfo.getFormBillId(), billInfo.getId(), billInfo.getContractId(),
				billInfo.getAmountType());
	}

	/**
	 * 审核：确认本单（该合同）的履约记录（未提交过的则新增），占用金额随之调整。
	 */
	public static void updateBudgetOnAudit(Map<String, BigDecimal> projectAmountMap, Map<String, BigDecimal> contractAmountMap, PerformBillInfo billInfo) {
		// Old submitted records are deleted in the same step, so occupancy moves by the net.
		// Example: submitted 500, audited at 450, gives item and ancestors minus 50.
		writeRecords(projectPerformEntity(billInfo.getAmountType()), projectAmountMap, billInfo, STATUS_AUDITED, true);
		writeRecords(contractPerformEntity(billInfo.getAmountType()), contractAmountMap, billInfo, STATUS_AUDITED, false);
	}

	/**
	 * 反审核：删除本单（该合同）的履约记录，并减少预算项的占用金额。
	 */
	public static void updateBudgetOnUnaudit(Map<String, BigDecimal> projectAmountMap, Map<String, BigDecimal> contractAmountMap, String formBillId,
			Long billId, String contractId, PerformAmountTypeEnum amountType) {
		// A null map skips that side; otherwise only its presence matters, not its contents.
		if (projectAmountMap != null) {
			// The removed amounts come back negative, so occupyamt falls by them.
			changeOccupyAmount(removeRecords(projectPerformEntity(amountType), billFilter(formBillId, billId, contractId, amountType)));
		}
		if (contractAmountMap != null) {
			removeRecords(contractPerformEntity(amountType), billFilter(formBillId, billId, contractId, amountType));
		}
	}

	/**
	 * 提交前校验：各预算项及其上级预算项加上本次金额后的占用金额不得超出预算金额。
	 * 金额为整张单据按预算项的合计，故不按合同区分。
	 */
	public static BudgetValidateInfo validateBudgetAmountOnSubmit(Map<String, BigDecimal> amountMap, String contractId, PerformAmountTypeEnum amountType) {
		// No existing records are subtracted, so the full amounts are added onto the current
		// occupancy.
		return validate(amountMap, Collections.emptyMap(), true);
	}

	/**
	 * 审核、反审核前校验：本单已有的履约记录只计一次（审核以本次金额替换，反审核则去掉）。
	 */
	public static BudgetValidateInfo validateBudgetAmountOnAuditAndUnaudit(Map<String, BigDecimal> amountMap, String contractId, Long billId,
			String formBillId, PerformAmountTypeEnum amountType, boolean isUnaudit) {
		// Passing a null contract to billFilter collects the bill's records for all its contracts.
		Map<Long, BigDecimal> ownAmounts = new HashMap<>(16);
		for (DynamicObject record : BusinessDataServiceHelper.load(projectPerformEntity(amountType), "budgetitem,amount",
				new QFilter[] { billFilter(formBillId, billId, null, amountType) })) {
			ownAmounts.merge(record.getLong("budgetitem"), record.getBigDecimal("amount"), BigDecimal::add);
		}
		// For unaudit nothing is added; only the bill's own records are taken away.
		return validate(amountMap, ownAmounts, !isUnaudit);
	}

	private static BudgetValidateInfo validate(Map<String, BigDecimal> amountMap, Map<Long, BigDecimal> ownAmounts, boolean addAmounts) {
		BudgetValidateInfo info = new BudgetValidateInfo();
		// A null or empty map returns the empty result, even if the bill has existing records.
		if (amountMap == null || amountMap.isEmpty()) {
			return info;
		}
		// 各预算项（含上级）占用金额的变动：加本次金额，减本单已有记录
		Map<Long, DynamicObject> items = new HashMap<>(16);
		Map<Long, List<Long>> chains = new LinkedHashMap<>(16);
		Map<Long, BigDecimal> change = new HashMap<>(16);
		for (Map.Entry<String, BigDecimal> entry : amountMap.entrySet()) {
			// Keys are budget item ids as text; a non-numeric key throws NumberFormatException.
			Long itemId = Long.valueOf(entry.getKey());
			List<Long> chain = chain(itemId, items);
			chains.put(itemId, chain);
			if (addAmounts) {
				// Example: amount 200 on item 11 under item 10 gives change {11: 200, 10: 200}.
				chain.forEach(id -> change.merge(id, entry.getValue(), BigDecimal::add));
			}
		}
		// Items found only among the bill's existing records are loaded here too, and their chains
		// receive the negated amounts.
		ownAmounts.forEach((itemId, amount) -> chain(itemId, items).forEach(id -> change.merge(id, amount.negate(), BigDecimal::add)));

		Map<Long, BigDecimal> after = new HashMap<>(16);
		items.forEach((id, item) -> after.put(id, item.getBigDecimal("occupyamt").add(change.getOrDefault(id, BigDecimal.ZERO))));
		Map<DynamicObject, DynamicObject> outOfControl = new LinkedHashMap<>(16);
		Map<DynamicObject, DynamicObject> outOfRemind = new LinkedHashMap<>(16);
		for (Map.Entry<Long, List<Long>> entry : chains.entrySet()) {
			DynamicObject charged = items.get(entry.getKey());
			for (Long id : entry.getValue()) {
				DynamicObject item = items.get(id);
				// Reaching the budget amount exactly is allowed; only exceeding it counts.
				if (after.get(id).compareTo(item.getBigDecimal("budgetamount")) <= 0) {
					continue;
				}
				String strategy = item.getString("ctrlstrategy");
				if (CtrlStrategyEnum.STRONG.getValue().equals(strategy)) {
					// The first strong item over its limit in the chain, counted from the charged
					// item upward, is recorded, and the walk stops.
					outOfControl.put(charged, item);
					break;
				}
				if (CtrlStrategyEnum.WEAK.getValue().equals(strategy)) {
					// For weak items the lowest hit is kept, and the walk goes on in case a strong
					// ancestor is over its limit.
					outOfRemind.putIfAbsent(charged, item);
				}
			}
		}
		// 提示中的累计金额为本次操作后的占用金额
		items.forEach((id, item) -> item.set("occupyamt", after.get(id)));
		info.setOutOfControl(!outOfControl.isEmpty());
		info.setOutOfRemind(!outOfRemind.isEmpty());
		// When both kinds occur, only the strong-control entries are returned.
		info.setResultMap(outOfControl.isEmpty() ? outOfRemind : outOfControl);
		return info;
	}

	/**
	 * 预算项及其上级预算项的id，自身在前；预算项放入 items。
	 */
	private static List<Long> chain(Long itemId, Map<Long, DynamicObject> items) {
		List<Long> chain = new ArrayList<>(4);
		DynamicObject item = items.computeIfAbsent(itemId, id -> BusinessDataServiceHelper.loadSingle(id, BUDGET_ITEM));
		// The contains check stops a parent loop from running forever; a null parent ends the
		// chain.
		while (item != null && !chain.contains(item.getLong("id"))) {
			chain.add(item.getLong("id"));
			DynamicObject parent = item.getDynamicObject("parent");
			// Shared items map: an ancestor reached from several items is loaded once.
			item = parent == null ? null : items.computeIfAbsent(parent.getLong("id"), id -> BusinessDataServiceHelper.loadSingle(id, BUDGET_ITEM));
		}
		return chain;
	}

	/**
	 * 以本次金额替换本单（该合同）在一侧的履约记录；项目侧同时调整占用金额。空映射不处理。
	 */
	private static void writeRecords(String entity, Map<String, BigDecimal> amounts, PerformBillInfo billInfo, String status, boolean occupy) {
		// Only null skips the side; an empty map still deletes the bill's existing records.
		if (amounts == null) {
			return;
		}
		// Deleting first means the saved records always equal the latest amounts for this bill,
		// contract and amount type.
		Map<Long, BigDecimal> change = removeRecords(entity,
				billFilter(billInfo.getFormBillId(), billInfo.getId(), billInfo.getContractId(), billInfo.getAmountType()));
		// Actual income belongs to income contracts; every other amount type loads the contract
		// from the expense contract entity.
		String contractEntity = billInfo.getAmountType() == PerformAmountTypeEnum.ACTUAL_INCOME ? "pmct_incontract" : "pmct_outcontract";
		DynamicObject contract = BusinessDataServiceHelper.loadSingle(Long.valueOf(billInfo.getContractId()), contractEntity);
		List<DynamicObject> records = new ArrayList<>(amounts.size());
		for (Map.Entry<String, BigDecimal> entry : amounts.entrySet()) {
			DynamicObject item = BusinessDataServiceHelper.loadSingle(Long.valueOf(entry.getKey()), BUDGET_ITEM);
			DynamicObject record = BusinessDataServiceHelper.newDynamicObject(entity);
			record.set("billformid", billInfo.getFormBillId());
			record.set("billid", billInfo.getId());
			record.set("billno", billInfo.getBillNo());
			record.set("billname", billInfo.getBillName());
			record.set("contract", contract);
			record.set("budgetitem", item);
			record.set("project", item.getDynamicObject("project"));
			record.set("amounttype", billInfo.getAmountType().getValue());
			record.set("amount", entry.getValue());
			record.set("billstatus", status);
			record.set("creator", billInfo.getCreator());
			record.set("createtime", billInfo.getCreateDate());
			record.set("auditor", billInfo.getAuditor());
			record.set("auditdate", billInfo.getAuditDate());
			// Only contract-side records carry a currency: the bill's contract currency when
			// given, else the contract's own.
			if (!occupy) {
				record.set("currency", billInfo.getContractCurrency() == null ? contract.getDynamicObject("currency") : billInfo.getContractCurrency());
			}
			records.add(record);
			// Removed (negative) and new (positive) amounts are combined, so occupancy moves only
			// by the net per item.
			change.merge(item.getLong("id"), entry.getValue(), BigDecimal::add);
		}
		SaveServiceHelper.save(records.toArray(new DynamicObject[0]));
		if (occupy) {
			changeOccupyAmount(change);
		}
	}

	/**
	 * 删除符合条件的履约记录，返回各预算项减少的金额（负数）。
	 */
	private static Map<Long, BigDecimal> removeRecords(String entity, QFilter filter) {
		Map<Long, BigDecimal> change = new HashMap<>(16);
		// Amounts are read before deleting, since they are no longer available afterwards.
		for (DynamicObject record : BusinessDataServiceHelper.load(entity, "budgetitem,amount", new QFilter[] { filter })) {
			change.merge(record.getLong("budgetitem"), record.getBigDecimal("amount").negate(), BigDecimal::add);
		}
		DeleteServiceHelper.delete(entity, new QFilter[] { filter });
		return change;
	}

	/**
	 * 按变动金额调整预算项及其上级预算项的占用金额。
	 */
	private static void changeOccupyAmount(Map<Long, BigDecimal> change) {
		Map<Long, DynamicObject> items = new HashMap<>(16);
		Map<Long, BigDecimal> totals = new HashMap<>(16);
		change.forEach((itemId, amount) -> {
			// A zero net change, such as re-auditing the same amount, loads and saves nothing.
			if (amount.signum() != 0) {
				// Example: minus 50 on an item under a parent adds minus 50 to both totals.
				chain(itemId, items).forEach(id -> totals.merge(id, amount, BigDecimal::add));
			}
		});
		List<DynamicObject> changed = new ArrayList<>(totals.size());
		totals.forEach((id, amount) -> {
			DynamicObject item = items.get(id);
			item.set("occupyamt", item.getBigDecimal("occupyamt").add(amount));
			changed.add(item);
		});
		if (!changed.isEmpty()) {
			// Every affected item and ancestor is saved in one call.
			SaveServiceHelper.save(EntityMetadataCache.getDataEntityType(BUDGET_ITEM), changed.toArray());
		}
	}

	private static QFilter billFilter(String formBillId, Long billId, String contractId, PerformAmountTypeEnum amountType) {
		QFilter filter = new QFilter("billformid", "=", formBillId).and("billid", "=", billId).and("amounttype", "=", amountType.getValue());
		// A null contract id leaves out the contract condition, matching all of the bill's records
		// of that amount type.
		if (contractId != null) {
			filter.and("contract", "=", Long.valueOf(contractId));
		}
		return filter;
	}

	/** 项目侧履约记录：项目预算执行情况单（收入为项目收入预算执行情况单） */
	private static String projectPerformEntity(PerformAmountTypeEnum amountType) {
		// Actual income uses the project income entity; PAY and ACTUAL_PAY share the expense one.
		return amountType == PerformAmountTypeEnum.ACTUAL_INCOME ? "pmas_projectinbudgetperf" : "pmas_projectbudgetperform";
	}

	/** 合同侧履约记录：支出（收入）月度预算执行情况申报单 */
	private static String contractPerformEntity(PerformAmountTypeEnum amountType) {
		// The same split is used for contract-side records, so both sides follow one amount type.
		return amountType == PerformAmountTypeEnum.ACTUAL_INCOME ? "pmbs_incontractbudgetperf" : "pmbs_contbudgetperform";
	}
}
