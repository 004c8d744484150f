/*
 * Totals, per budget item, the split amounts of submitted and audited payment-apply bills that
 * belong to one contract in one organization. Prepayment rows contribute prepayamount, and other
 * rows contribute prepaydeduction. Each result entry also carries the budget item and a project.
 */
package kd.pmgt.pmbs.business.service;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.ContractPayTypeEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 预付款预算服务
 */
public class BudgetPrePayService {

	/**
	 * 合同在组织内已提交、已审核请款单的预付款分摊（prepayamount）与已抵扣分摊（prepaydeduction），按预算项汇总，
	 * 并带出 budgetitem、project
	 */
	public Map<Object, Map<String, Object>> getPrePaySplitBudgetData(DynamicObject contract, Object projectId, Object orgId) {
		// The query matches bills with any row on the contract, so rows are re-checked below.
		QFilter filter = new QFilter("billstatus", "in", new String[] { StatusEnum.UNCHECKED.getValue(), StatusEnum.CHECKED.getValue() })
				.and(new QFilter("org", "=", orgId))
				.and(new QFilter("entryentity.entrycontract", "=", contract.getPkValue()));
		DynamicObject[] bills = BusinessDataServiceHelper.load("pmct_paymentapply",
				"entryentity.entrycontract,entryentity.contpro,entryentity.paymenttype,payapplysplitentry.bugdetitem,payapplysplitentry.cursplitamt,payapplysplitentry.prepaysplit",
				new QFilter[] { filter });
		Map<Object, Map<String, Object>> result = new HashMap<>(16);
		for (DynamicObject bill : bills) {
			for (DynamicObject entry : bill.getDynamicObjectCollection("entryentity")) {
				DynamicObject entryContract = entry.getDynamicObject("entrycontract");
				DynamicObject project = entry.getDynamicObject("contpro");
				// Rows of other contracts on the same bill are skipped. A null projectId accepts
				// every project; otherwise ids are compared as strings, so Long and String ids
				// match.
				if (entryContract == null || entryContract.getLong("id") != contract.getLong("id")
						|| (projectId != null && (project == null || !project.getPkValue().toString().equals(projectId.toString())))) {
					continue;
				}
				boolean prePayment = ContractPayTypeEnum.PREPAYMENT.getValue().equals(entry.getString("paymenttype"));
				for (DynamicObject split : entry.getDynamicObjectCollection("payapplysplitentry")) {
					DynamicObject budgetItem = split.getDynamicObject("bugdetitem");
					// 预付款分录取非预付款分摊行（预付金额），其他分录取预付款分摊行（抵扣金额）
					if (budgetItem == null || split.getBoolean("prepaysplit") == prePayment) {
						continue;
					}
					String amountKey = prePayment ? "prepayamount" : "prepaydeduction";
					Map<String, Object> data = result.computeIfAbsent(budgetItem.getLong("id"), key -> {
						Map<String, Object> value = new HashMap<>(4);
						value.put("budgetitem", budgetItem);
						// Set only when the item is first seen: the budget item's own project,
						// else the row's project.
						value.put("project", budgetItem.getDynamicObject("project") == null ? project : budgetItem.getDynamicObject("project"));
						return value;
					});
					// An amount key absent so far starts from zero.
					BigDecimal amount = (BigDecimal) data.getOrDefault(amountKey, BigDecimal.ZERO);
					data.put(amountKey, amount.add(split.getBigDecimal("cursplitamt")));
				}
			}
		}
		return result;
	}
}
