/*
 * Prepayment and payable figures for a contract, drawn from two sources: the rows of the bills
 * being processed and saved pmct_paymentapply bills in the two status values queried. isEntryOf
 * decides which entry rows belong to the contract and the optional project.
 * getThisDeductionAmountByContract and getThisPrePaySplitBudgetData read only in-memory rows, and
 * getDeductibleAmountByContract and getPayAbleAmount only query. getPayAbleAmountBySupplier
 * combines both: it passes the ids of the given bills to sumPayableAmount, which leaves them out
 * of the query so no bill is counted twice.
 */
package kd.pmgt.pmct.business.service;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.common.enums.ContractPayTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 预付款服务
 */
public class PrePayService {

	private static final String PAYMENT_APPLY = "pmct_paymentapply";

	/**
	 * 本单在该合同（及项目）分录上的本次预付款抵扣合计
	 */
	public BigDecimal getThisDeductionAmountByContract(DynamicObject contract, Object projectId, DynamicObjectCollection entries) {
		// A null projectId sums the rows of the contract across all projects.
		BigDecimal amount = BigDecimal.ZERO;
		for (DynamicObject entry : entries) {
			if (isEntryOf(entry, contract, projectId)) {
				amount = amount.add(entry.getBigDecimal("thisprepaydeduction"));
			}
		}
		return amount;
	}

	/**
	 * 合同在组织内的剩余可抵扣预付款：已提交、已审核请款单的预付款分录应付金额，减去其他分录已抵扣的金额
	 */
	public BigDecimal getDeductibleAmountByContract(DynamicObject contract, Object projectId, Object orgId) {
		QFilter filter = new QFilter("billstatus", "in", new String[] { StatusEnum.UNCHECKED.getValue(), StatusEnum.CHECKED.getValue() })
				.and(new QFilter("org", "=", orgId))
				.and(new QFilter("entryentity.entrycontract", "=", contract.getPkValue()));
		if (projectId != null) {
			filter.and(new QFilter("entryentity.contpro", "=", projectId));
		}
		DynamicObjectCollection rows = QueryServiceHelper.query(PAYMENT_APPLY,
				"entryentity.paymenttype,entryentity.thispayableamount,entryentity.thisprepaydeduction", new QFilter[] { filter });
		BigDecimal amount = BigDecimal.ZERO;
		for (DynamicObject row : rows) {
			// Prepayment rows add their payable amount and every other row subtracts its
			// deduction: one prepayment of 1000 and two payments deducting 300 and 200 leave 500.
			if (ContractPayTypeEnum.PREPAYMENT.getValue().equals(row.getString("entryentity.paymenttype"))) {
				amount = amount.add(row.getBigDecimal("entryentity.thispayableamount"));
			} else {
				amount = amount.subtract(row.getBigDecimal("entryentity.thisprepaydeduction"));
			}
		}
		return amount;
	}

	/**
	 * 本单该合同（及项目）分录的预付款分摊行，按预算项汇总：prepaydeduction、budgetitem、project
	 */
	public Map<Object, Map<String, Object>> getThisPrePaySplitBudgetData(DynamicObject contract, Object projectId, DynamicObjectCollection entries) {
		Map<Object, Map<String, Object>> result = new HashMap<>(16);
		for (DynamicObject entry : entries) {
			if (!isEntryOf(entry, contract, projectId)) {
				continue;
			}
			// Split rows not flagged as prepayment splits, or without a budget item, are skipped.
			for (DynamicObject split : entry.getDynamicObjectCollection("payapplysplitentry")) {
				DynamicObject budgetItem = split.getDynamicObject("bugdetitem");
				if (!split.getBoolean("prepaysplit") || budgetItem == null) {
					continue;
				}
				// Keyed by budget item id; the first split for an item fixes its budgetitem and
				// project values.
				Map<String, Object> data = result.computeIfAbsent(budgetItem.getLong("id"), key -> {
					Map<String, Object> value = new HashMap<>(4);
					value.put("budgetitem", budgetItem);
					// The project comes from the budget item, or from the entry's contpro when the
					// item has none.
					value.put("project", budgetItem.getDynamicObject("project") == null
							? entry.getDynamicObject("contpro") : budgetItem.getDynamicObject("project"));
					value.put("prepaydeduction", BigDecimal.ZERO);
					return value;
				});
				// Two prepayment splits of 100 and 50 on one item give a prepaydeduction of 150.
				data.put("prepaydeduction", ((BigDecimal) data.get("prepaydeduction")).add(split.getBigDecimal("cursplitamt")));
			}
		}
		return result;
	}

	/**
	 * 合同的累计应付金额（已提交、已审核的请款单）
	 */
	public BigDecimal getPayAbleAmount(DynamicObject contract) {
		// Passing null as the exclusion set counts every matching bill.
		return sumPayableAmount(new QFilter("entryentity.entrycontract", "=", contract.getPkValue()), null);
	}

	/**
	 * 合同某供应商的累计应付金额：已提交、已审核的请款单，加上本次提交的请款单（只计一次）
	 */
	public BigDecimal getPayAbleAmountBySupplier(DynamicObject contract, DynamicObject supplier, List<DynamicObject> payApplyBills) {
		Set<Object> billIds = new HashSet<>(payApplyBills.size());
		BigDecimal amount = BigDecimal.ZERO;
		for (DynamicObject bill : payApplyBills) {
			// A bill whose id repeats in the list is counted only once.
			if (!billIds.add(bill.getLong("id"))) {
				continue;
			}
			for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
				DynamicObject partB = entry.getDynamicObject("contpartb");
				// The entry must belong to the contract, for any project, and its party B must
				// have the supplier's id.
				if (isEntryOf(entry, contract, null) && partB != null && partB.getLong("id") == supplier.getLong("id")) {
					amount = amount.add(entry.getBigDecimal("thispayableamount"));
				}
			}
		}
		QFilter filter = new QFilter("entryentity.entrycontract", "=", contract.getPkValue())
				.and(new QFilter("entryentity.contpartb", "=", supplier.getPkValue()));
		// For example, 200 from the given bills plus 800 from other saved bills gives 1000.
		return amount.add(sumPayableAmount(filter, billIds));
	}

	private BigDecimal sumPayableAmount(QFilter entryFilter, Set<Object> excludedBillIds) {
		QFilter filter = new QFilter("billstatus", "in", new String[] { StatusEnum.UNCHECKED.getValue(), StatusEnum.CHECKED.getValue() })
				.and(entryFilter);
		// An empty exclusion set adds no id condition.
		if (excludedBillIds != null && !excludedBillIds.isEmpty()) {
			filter.and(new QFilter("id", "not in", excludedBillIds));
		}
		BigDecimal amount = BigDecimal.ZERO;
		for (DynamicObject row : QueryServiceHelper.query(PAYMENT_APPLY, "entryentity.thispayableamount", new QFilter[] { filter })) {
			amount = amount.add(row.getBigDecimal("entryentity.thispayableamount"));
		}
		return amount;
	}

	private static boolean isEntryOf(DynamicObject entry, DynamicObject contract, Object projectId) {
		DynamicObject entryContract = entry.getDynamicObject("entrycontract");
		// Contracts are matched by their long id, so an entry without a contract never matches.
		if (entryContract == null || entryContract.getLong("id") != contract.getLong("id")) {
			return false;
		}
		DynamicObject project = entry.getDynamicObject("contpro");
		// A null projectId matches any project; otherwise the ids are compared as text.
		return projectId == null || (project != null && project.getPkValue().toString().equals(projectId.toString()));
	}
}
