/*
 * Posts the actual-pay amounts of payment registration bills into project and contract budgets
 * when a bill is submitted, unsubmitted, audited or un-audited. beginOperationTransaction passes
 * those four keys to updateBudgetData. updateBudgetData first batch-loads the expense contracts
 * and project approvals for all bills, then, per bill, sums each contract row's cost-split amounts
 * by budget item twice: once converted with a contract-to-approval exchange rate (project side),
 * once at rate one (contract side). Projects under the new project budget control are left out of
 * these sums. The two maps for each contract then go to the BudgetValidateAndUpdateHelper method
 * that matches the operation key.
 */
package kd.pmgt.pmct.opplugin.register;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateAndUpdateHelper;
import kd.pmgt.pmbs.common.utils.budget.PerformBillInfo;
import kd.pmgt.pmbs.common.utils.budget.PerformBillInfoBuilder;
import kd.pmgt.pmct.opplugin.base.AbstractPmctOperationServicePlugin;

public class PayRegisterBudgetOp extends AbstractPmctOperationServicePlugin {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// The subentryentity, budgetitem and curactualpaysplitamt fields feed the amount sums,
		// while billno, billname, creator, createtime, auditor and auditdate feed the
		// PerformBillInfo built for each contract.
		super.onPreparePropertys(e);
		List<String> fields = e.getFieldKeys();
		//主表
		fields.add("entryentity");//付款登记完整分录
		fields.add("entrycontract");//支出合同
		fields.add("contpro");//所属工程项目
		fields.add("sourcetype");//数据来源
		fields.add("project");//项目

		fields.add("id");//主键
		fields.add("currency");//币别
		fields.add("creator");//创建人
		fields.add("createtime");//创建时间
		fields.add("auditor");//审核人
		fields.add("auditdate");//审核日期
		fields.add("billno");//单据编号
		fields.add("billname");//单据名称

		//entryentity
		fields.add("entryentity");//付款登记完整分录
		fields.add("contcurrency");//币别
		//subentryentity
		fields.add("subentryentity");//费用分摊
		fields.add("budgetitem");//预算项目
		fields.add("curactualpaysplitamt");//本次实付分摊金额
	}
	@Override
	public void onAddValidators(final AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.getValidators().add(new PayRegisterBudgetValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// Budget updates are made at the start of the operation's transaction rather than in a
		// validator or after the operation completes.
		super.beginOperationTransaction(e);
		String operationKey = e.getOperationKey();
		DynamicObject[] dataEntities = e.getDataEntities();
		// Any other operation key leaves budgets untouched.
		if (StringUtils.equals(operationKey, "submit") || StringUtils.equals(operationKey, "unsubmit") || StringUtils.equals(operationKey, "audit") || StringUtils.equals(operationKey, "unaudit")) {
			updateBudgetData(dataEntities, operationKey);
		}
	}

	protected void updateBudgetData(DynamicObject[] entities, String operationKey) {
		// The first pass collects distinct contract ids from the entry rows and header project
		// ids, so the loads below run once for the whole batch instead of once per row.
		Set<Long> conIds = new HashSet<>();
		Set<Long> proIds = new HashSet<>();
		for (DynamicObject payRegistBill : entities) {
			DynamicObjectCollection contractEntrys = payRegistBill.getDynamicObjectCollection("entryentity");
			if (contractEntrys.size() > 0) {
				// Rows without a contract are not collected here.
				Set<Long> conIdSet = contractEntrys.stream().filter(row -> row.getDynamicObject("entrycontract") != null)
						.map(row -> Long.parseLong(row.getDynamicObject("entrycontract").getPkValue().toString()))
						.collect(Collectors.toSet());
				if (conIdSet.size() > 0) {
					conIds.addAll(conIdSet);
				}
			}
			DynamicObject project = payRegistBill.getDynamicObject("project");
			if (project != null) {
				proIds.add(Long.parseLong(project.getPkValue().toString()));
			}
		}
		// 批量加载支出合同
		Map<String, DynamicObject> conMap = new HashMap<>(16);
		Map<String, DynamicObject> proAppMap = new HashMap<>(16);
		// Stays empty when no bill has a header project; it is only read when a header project is
		// set, and in that case proIds was non-empty and this map was filled.
		Map<Long, Boolean> checkNewProjectMap = new HashMap<>(16);
		if (conIds.size() > 0) {
			DynamicObject[] contracts = BusinessDataServiceHelper.load(conIds.toArray(),
					EntityMetadataCache.getDataEntityType("pmct_outcontract"));
			for (DynamicObject contract : contracts) {
				// Keyed by the primary key as a string, which is how the per-row loop looks
				// contracts up.
				conMap.put(contract.getPkValue().toString(), contract);
			}
		}
		// 批量加载立项单
		if (proIds.size() > 0) {
			DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval",
					"projectcostcontrol,org,currencyfield,pro", new QFilter[]{new QFilter("pro", "in", proIds)});
			if (proApps.length > 0) {
				for (DynamicObject proApp : proApps) {
					DynamicObject pro = proApp.getDynamicObject("pro");
					// Keyed by project id string to match the lookups below; if one project has
					// several approvals, the last one loaded wins.
					proAppMap.put(pro.getPkValue().toString(), proApp);
				}
			}
			// 判断项目是否启用了新的预算管控
			checkNewProjectMap = ProBudgetControlHelper.batchCheckIsNewProBudgetCtrl(proIds);
		}
		//处理单据
		for (DynamicObject payRegistBill : entities) {
			DynamicObject project = payRegistBill.getDynamicObject("project");

			DynamicObjectCollection contractEntrys = payRegistBill.getDynamicObjectCollection("entryentity");
			// Maps contract id to contract currency, one entry per distinct contract, so two rows
			// of the same contract lead to a single budget update carrying their summed amounts.
			Map<String, DynamicObject> contractCurrencyMap = new HashMap<>(16);
			Map<String, Map<String, BigDecimal>> contractToProAmountMap = new HashMap<>(16);//支出合同-》(预算项id,按立项汇率折算的金额总和)
			Map<String, Map<String, BigDecimal>> contractToContAmountMap = new HashMap<>(16);//支出合同-》(预算项id,金额总和)
			for (DynamicObject contractEntryRow : contractEntrys) {
				DynamicObject contract = contractEntryRow.getDynamicObject("entrycontract");
				if (contract == null) {
					continue;
				}
				// Contracts missing from the batch are loaded one at a time.
				if (conMap.isEmpty() || !conMap.containsKey(contract.getPkValue().toString())) {
					contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
				} else {
					contract = conMap.get(contract.getPkValue().toString());
				}

				// Recorded before the new-control check, so a contract whose rows all take the
				// continue below still gets a budget call, with null for both of its maps.
				contractCurrencyMap.put(contract.getPkValue().toString(), contract.getDynamicObject("currency"));
				if (project != null) {
					// 判断项目是否启用了新的预算管控
					Boolean isNew = checkNewProjectMap.get(Long.parseLong(project.getPkValue().toString()));
					// For a new-control project, continue skips both the project-side and the
					// contract-side sum for this row.
					if (isNew) {
						continue;
					}
					// 构造立项金额
					DynamicObject proApp = null;
					// Reuses the batch-loaded approval when possible; otherwise queries by project
					// and takes the first result.
					if (!proAppMap.isEmpty() && proAppMap.containsKey(project.getPkValue().toString())) {
						proApp = proAppMap.get(project.getPkValue().toString());
					} else {
						DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval",
								"projectcostcontrol,org,currencyfield",
								new QFilter[]{new QFilter("pro", "=", project.getPkValue())});
						if (proApps != null && proApps.length > 0) {
							proApp = proApps[0];
						}
					}
					if (proApp != null) {
						// With a header project, all split amounts on the row share one rate from
						// getExchangeRate; e.g. a split of 1000 at a rate of 0.9 adds 900 to its
						// budget item.
						buildBudgetAmountMap(contractToProAmountMap, contractEntryRow,
								BudgetValidateAndUpdateHelper.getExchangeRate(contract, proApp));
					}
				} else {
					// Without a header project, the projects come from the contract or its split
					// rows; projects under the new control are dropped, with one check call per
					// project.
					Set<Object> proIdSet = getProIdSet(payRegistBill, contractEntryRow);
					Set<Object> oldProIdSet = proIdSet.stream()
							.map(Object::toString)
							.map(Long::valueOf)
							.filter(proId -> !ProBudgetControlHelper.checkIsNewProBudgetCtrl(proId))
							.collect(Collectors.toSet());
					buildBudgetAmountMap(contractToProAmountMap, contractEntryRow, oldProIdSet);
				}
				// Rate one keeps the contract-side totals at their entered split amounts.
				buildBudgetAmountMap(contractToContAmountMap, contractEntryRow, BigDecimal.ONE);
			}
			for (Map.Entry<String, DynamicObject> entry : contractCurrencyMap.entrySet()) {
				String contractId = entry.getKey();
				DynamicObject contCurrency = entry.getValue();
				// Either map can be null for a contract on which no row contributed.
				Map<String, BigDecimal> projectAmountMap = contractToProAmountMap.get(contractId);
				Map<String, BigDecimal> contractAmountMap = contractToContAmountMap.get(contractId);
				// Submit and audit pass the bill's number, name, creator and creation date (submit
				// also passes the contract currency, audit the auditor and audit date); unsubmit
				// and unaudit identify the record only by form, bill id, contract and amount type.
				if (StringUtils.equals(operationKey, "submit")) {
					PerformBillInfo billInfo = new PerformBillInfoBuilder().formBillId("pmct_paymentregister")
							.billNo(payRegistBill.getString("billno"))
							.billName(payRegistBill.getString("billname"))
							.creator(payRegistBill.getDynamicObject("creator"))
							.createDate(payRegistBill.getDate("createtime"))
							.id(payRegistBill.getLong("id"))
							.contractId(contractId)
							.amountType(PerformAmountTypeEnum.ACTUAL_PAY)
							.contractCurrency(contCurrency)
							.build();
					BudgetValidateAndUpdateHelper.updateBudgetOnSubmit(projectAmountMap, contractAmountMap, billInfo);
				} else if (StringUtils.equals(operationKey, "unsubmit")) {
					PerformBillInfo billInfo = new PerformBillInfoBuilder().formBillId("pmct_paymentregister")
							.id(payRegistBill.getLong("id"))
							.contractId(contractId)
							.amountType(PerformAmountTypeEnum.ACTUAL_PAY)
							.build();
					BudgetValidateAndUpdateHelper.updateBudgetOnUnsubmit(projectAmountMap, contractAmountMap, billInfo);
				} else if (StringUtils.equals(operationKey, "audit")) {
					PerformBillInfo billInfo = new PerformBillInfoBuilder().formBillId("pmct_paymentregister")
							.billNo(payRegistBill.getString("billno"))
							.billName(payRegistBill.getString("billname"))
							.creator(payRegistBill.getDynamicObject("creator"))
							.createDate(payRegistBill.getDate("createtime"))
							.auditor(payRegistBill.getDynamicObject("auditor"))
							.auditDate(payRegistBill.getDate("auditdate"))
							.id(payRegistBill.getLong("id"))
							.contractId(contractId)
							.amountType(PerformAmountTypeEnum.ACTUAL_PAY)
							.build();
					BudgetValidateAndUpdateHelper.updateBudgetOnAudit(projectAmountMap, contractAmountMap, billInfo);
				} else {
					if (StringUtils.equals(operationKey, "unaudit")) {
						BudgetValidateAndUpdateHelper.updateBudgetOnUnaudit(projectAmountMap, contractAmountMap, "pmct_paymentregister", payRegistBill.getLong("id"), contractId, PerformAmountTypeEnum.ACTUAL_PAY);
					}
				}
			}
		}
	}

	/**
	 * Returns the projects whose budgets a row should hit; updateBudgetData calls it only when the
	 * bill has no header project. A multi-party settlement contract yields the project of each
	 * split row's budget item; any other contract yields its own project, or an empty set if it
	 * has none.
	 */
	private Set<Object> getProIdSet(DynamicObject payBill, DynamicObject contractEntryRow) {
		Set<Object> proIdSet = new HashSet<>(1);
		DynamicObject contract = contractEntryRow.getDynamicObject("entrycontract");
		DynamicObject project = payBill.getDynamicObject("project");
		contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
		boolean multipartSettlement = contract.getBoolean("multipartsettlement");
		if (multipartSettlement) {
			if (project == null) {
				DynamicObjectCollection entryEntity = contractEntryRow.getDynamicObjectCollection("subentryentity");
				proIdSet = new HashSet<>(entryEntity.size());
				for (DynamicObject entry : entryEntity) {
					DynamicObject budgetItem = entry.getDynamicObject("budgetitem");
					if (budgetItem != null) {
						DynamicObject budgetProject = budgetItem.getDynamicObject("project");
						proIdSet.add(budgetProject.getPkValue());
					}
				}
			}
		} else {
			if (project == null) {
				project = contract.getDynamicObject("project");
				if (project != null) {
					proIdSet.add(project.getPkValue());
				}
			}
		}
		return proIdSet;
	}

	/**
	 * Per-project rates come from the approvals of proIdSet; e.g. with projects A and B where only
	 * A has an approval at rate 0.9, A's splits add amount×0.9 and B's splits are dropped, while
	 * if neither has an approval both use rate one.
	 */
	protected void buildBudgetAmountMap(Map<String, Map<String, BigDecimal>> contractToAmountMap, DynamicObject contractEntryRow,Set<Object> proIdSet) {
		DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval",
				"pro,org,currencyfield", new QFilter[]{new QFilter("pro", "in", proIdSet)});
		DynamicObject contract = contractEntryRow.getDynamicObject("entrycontract");
		contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
		Map<Object, BigDecimal> exchangeRateMap = new HashMap<>(16);
		if (proApps != null && proApps.length > 0) {

			for (DynamicObject proApp : proApps) {
				BigDecimal exchangeRate = BudgetValidateAndUpdateHelper.getExchangeRate(contract, proApp);
				DynamicObject pro = proApp.getDynamicObject("pro");
				exchangeRateMap.put(pro.getPkValue(), exchangeRate);
			}
		}else {
			for (Object proId : proIdSet) {
				exchangeRateMap.put(proId,BigDecimal.ONE);
			}
		}
		// Reuses the contract's existing map, so several rows of the same contract add into one
		// set of totals.
		Map<String, BigDecimal> budgetAmountMap = contractToAmountMap.get(contract.getPkValue().toString());
		if (budgetAmountMap == null) {
			budgetAmountMap = new HashMap<>(16);
		}
		DynamicObjectCollection entryentity = contractEntryRow.getDynamicObjectCollection("subentryentity");
		for (DynamicObject entry : entryentity) {
			BigDecimal amount = entry.getBigDecimal("curactualpaysplitamt");
			DynamicObject budget = entry.getDynamicObject("budgetitem");
			if (budget == null) {
				continue;
			}
			DynamicObject project = budget.getDynamicObject("project");
			// Split rows charged to a project outside proIdSet, such as a new-control project
			// removed by the caller, add nothing.
			if (!proIdSet.contains(project.getPkValue())) {
				continue;
			}
			if (amount == null || amount.compareTo(BigDecimal.ZERO) == 0) {
				continue;
			}
			// Totals are keyed by budget item id string; e.g. splits of 300 and 200 on one item at
			// rate one leave 500.
			BigDecimal budgetAmount = budgetAmountMap.get(budget.getPkValue().toString());
			if (budgetAmount == null) {
				budgetAmount = BigDecimal.ZERO;
			}
			if (exchangeRateMap.containsKey(project.getPkValue())) {
				budgetAmountMap.put(budget.getPkValue().toString(), budgetAmount.add(amount.multiply(exchangeRateMap.get(project.getPkValue()))));
			}
		}
		// Stored even when nothing was added, so the contract gets a non-null, possibly empty map.
		contractToAmountMap.put(contract.getPkValue().toString(), budgetAmountMap);
	}

	/**
	 * Every split row with a budget item and a non-zero amount adds amount×exchangeRate to its
	 * budget item total, whatever project that item belongs to.
	 */
	protected void buildBudgetAmountMap(Map<String, Map<String, BigDecimal>> contractToAmountMap, DynamicObject contractEntryRow, BigDecimal exchangeRate) {
		DynamicObject contract = contractEntryRow.getDynamicObject("entrycontract");
		contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
		Map<String, BigDecimal> budgetAmountMap = contractToAmountMap.get(contract.getPkValue().toString());
		if (budgetAmountMap == null) {
			budgetAmountMap = new HashMap<>(16);
		}
		DynamicObjectCollection entryentity = contractEntryRow.getDynamicObjectCollection("subentryentity");
		for (DynamicObject entry : entryentity) {
			BigDecimal amount = entry.getBigDecimal("curactualpaysplitamt");
			DynamicObject budget = entry.getDynamicObject("budgetitem");
			if (budget == null || amount == null || amount.compareTo(BigDecimal.ZERO) == 0) {
				continue;
			}
			BigDecimal budgetAmount = budgetAmountMap.get(budget.getPkValue().toString());
			if (budgetAmount == null) {
				budgetAmount = BigDecimal.ZERO;
			}
			budgetAmountMap.put(budget.getPkValue().toString(), budgetAmount.add(amount.multiply(exchangeRate)));
		}
		contractToAmountMap.put(contract.getPkValue().toString(), budgetAmountMap);
	}

}
