/*
 * Budget validator for payment apply bills built on PayRegisterBudgetValidator, overriding its
 * protected methods: the pre-check returns false, the amount type is PAY, the form is
 * pmct_paymentapply, getProIdSet picks the projects of a contract row, and the two
 * buildBudgetAmountMap overloads fill the per-budget-item amounts. Both overloads go through
 * addSplitAmounts, one with a rate for each project taken from project approvals and the other
 * with a single rate for all splits.
 */
package kd.pmgt.pmct.opplugin.apply;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateAndUpdateHelper;
import kd.pmgt.pmct.opplugin.register.PayRegisterBudgetValidator;

/**
 * 付款申请单预算校验：提交、审核、反审核时，按付款分摊（不含预付款分摊）各预算项的本次请款金额校验项目预算；
 * 校验流程、项目成本控制的判断与校验结果的提示与付款登记单相同。
 */
public class PayApplyBudgetValidator extends PayRegisterBudgetValidator {

	private static final String FORM_PAYMENT_APPLY = "pmct_paymentapply";

	/**
	 * 付款申请单没有“本次实付含税金额”与分摊合计的预校验。
	 */
	@Override
	protected boolean payRegistAmountValidate(ExtendedDataEntity dataEntity, Map<String, Boolean> isProCostMap) {
		return false;
	}

	@Override
	protected PerformAmountTypeEnum amountType() {
		return PerformAmountTypeEnum.PAY;
	}

	@Override
	protected String formId() {
		return FORM_PAYMENT_APPLY;
	}

	/**
	 * 表头无项目时的项目：多方结算合同取各分摊预算项的项目，否则取合同的项目。
	 */
	@Override
	protected Set<Object> getProIdSet(DynamicObject bill, DynamicObject contractEntryRow) {
		Set<Object> proIdSet = new HashSet<>(1);
		// The contract is loaded as pmct_outcontract to read its multipartsettlement flag and
		// project.
		DynamicObject contract = BusinessDataServiceHelper.loadSingle(contractEntryRow.getDynamicObject("entrycontract").getPkValue(),
				"pmct_outcontract");
		// For multi-party contracts each split's budget item adds its project; the set keeps each
		// project only once.
		if (contract.getBoolean("multipartsettlement")) {
			for (DynamicObject split : contractEntryRow.getDynamicObjectCollection("payapplysplitentry")) {
				DynamicObject budgetItem = split.getDynamicObject("bugdetitem");
				if (budgetItem != null) {
					proIdSet.add(budgetItem.getDynamicObject("project").getPkValue());
				}
			}
		} else if (contract.getDynamicObject("project") != null) {
			proIdSet.add(contract.getDynamicObject("project").getPkValue());
		}
		return proIdSet;
	}

	/**
	 * 按各项目立项的汇率折算（均无立项时汇率为1），不在项目集合内的预算项不计。
	 */
	@Override
	protected void buildBudgetAmountMap(Map<String, BigDecimal> budgetAmountMap, DynamicObject contractEntryRow, Set<Object> controlProIdSet) {
		DynamicObject contract = BusinessDataServiceHelper.loadSingle(contractEntryRow.getDynamicObject("entrycontract").getPkValue(),
				"pmct_outcontract");
		Map<Object, BigDecimal> exchangeRateMap = new HashMap<>(16);
		// One query fetches the approvals of all controlled projects, and each gives the
		// contract's exchange rate for that project.
		for (DynamicObject proApp : BusinessDataServiceHelper.load("pmas_pro_approval", "pro,org,currencyfield",
				new QFilter[] { new QFilter("pro", "in", controlProIdSet) })) {
			exchangeRateMap.put(proApp.getDynamicObject("pro").getPkValue(), BudgetValidateAndUpdateHelper.getExchangeRate(contract, proApp));
		}
		// Rate 1 is used only when no approval exists at all; with approvals for A but not B, B
		// gets no rate and its splits are dropped.
		if (exchangeRateMap.isEmpty()) {
			controlProIdSet.forEach(proId -> exchangeRateMap.put(proId, BigDecimal.ONE));
		}
		addSplitAmounts(budgetAmountMap, contractEntryRow, exchangeRateMap, null);
	}

	@Override
	protected void buildBudgetAmountMap(Map<String, BigDecimal> budgetAmountMap, DynamicObject contractEntryRow, BigDecimal exchangeRate) {
		addSplitAmounts(budgetAmountMap, contractEntryRow, null, exchangeRate);
	}

	/**
	 * 累加付款分摊（跳过预付款分摊）的本次分摊金额×汇率；按项目取汇率时，无汇率的项目不计。
	 */
	private void addSplitAmounts(Map<String, BigDecimal> budgetAmountMap, DynamicObject contractEntryRow, Map<Object, BigDecimal> exchangeRateMap,
			BigDecimal exchangeRate) {
		for (DynamicObject split : contractEntryRow.getDynamicObjectCollection("payapplysplitentry")) {
			BigDecimal amount = split.getBigDecimal("cursplitamt");
			DynamicObject budget = split.getDynamicObject("bugdetitem");
			// Prepayment splits, splits without a budget item and zero amounts are skipped.
			if (split.getBoolean("prepaysplit") || budget == null || amount.signum() == 0) {
				continue;
			}
			// The single-rate overload applies exchangeRate to every split; a null rate drops all
			// of them.
			BigDecimal rate = exchangeRateMap == null ? exchangeRate : exchangeRateMap.get(budget.getDynamicObject("project").getPkValue());
			if (rate != null) {
				// Amounts merge by budget item key: splits of 100 and 200 on one item at rate 1.5
				// add 450.
				budgetAmountMap.merge(budget.getPkValue().toString(), amount.multiply(rate), BigDecimal::add);
			}
		}
	}
}
