/*
 * Writes payment-application amounts back to project and contract budgets when a payment
 * application is submitted, unsubmitted, audited or unaudited. The field list makes contract rows,
 * split rows and bill header values available, and the transaction hook hands the bills to
 * updateBudgetData. That method batch-loads the referenced outside contracts and the
 * budget-control flag of each header project. For each bill it then sums split amounts into two
 * maps keyed by contract id and budget item id: project amounts converted by an exchange rate, and
 * contract amounts at rate 1. Each contract's pair of maps goes to the budget helper call that
 * matches the operation.
 */
package kd.pmgt.pmct.opplugin.apply;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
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

/**
 * 付款申请预算回写
 */

public class PayApplyBudgetOp extends AbstractOperationServicePlugIn {

    /**
     * Adds the contract entry, split entry, amount, project, currency and creator and audit fields
     * to the loaded properties, so that updateBudgetData and the bill-info builders can read them
     * from the data entities.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("payapplysplitentry");
        e.getFieldKeys().add("entrycontract");//合同
        e.getFieldKeys().add("bugdetitem");//预算项目
        e.getFieldKeys().add("cursplitamt");//拆分金额
        e.getFieldKeys().add("createtime");//创建时间
        e.getFieldKeys().add("creator");//创建人
        e.getFieldKeys().add("auditdate");//审核日期
        e.getFieldKeys().add("auditor");//审核人
        e.getFieldKeys().add("billname");//单据名称
        e.getFieldKeys().add("project");
        e.getFieldKeys().add("contcurrency");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Registers PayApplyBudgetValidator for the operations bound to this plugin.
        e.getValidators().add(new PayApplyBudgetValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] entities = e.getDataEntities();
        // Only these four operation keys touch budgets, and any other key passes through
        // unchanged. The key is passed on so that updateBudgetData can pick the matching helper
        // call.
        if (StringUtils.equals(operationKey, "submit") || StringUtils.equals(operationKey, "unsubmit") ||
                StringUtils.equals(operationKey, "audit") || StringUtils.equals(operationKey, "unaudit")) {
            updateBudgetData(entities, operationKey);
        }
    }

    /**
     * 预算回写
     */
    protected void updateBudgetData(DynamicObject[] entities, String operationKey) {
        // 批量加载合同
        Set<Object> contractSet = new HashSet<>(16);
        // Collects distinct contract primary keys across all bills so they can be loaded in one
        // call rather than once per row. Rows without a contract are skipped here.
        for (DynamicObject dataEntity : entities) {
            DynamicObjectCollection entryEntity = dataEntity.getDynamicObjectCollection("entryentity");
            for (DynamicObject entity : entryEntity) {
                DynamicObject contract = entity.getDynamicObject("entrycontract");
                if (contract != null) {
                    contractSet.add(contract.getPkValue());
                }
            }

        }
        DynamicObject[] contracts = BusinessDataServiceHelper.load(contractSet.toArray(), EntityMetadataCache.getDataEntityType(
                "pmct_outcontract"));
        // Indexes the loaded contracts by id, and if the same id appears twice the first object is
        // kept.
        Map<Long, DynamicObject> contractMap = Arrays.stream(contracts).collect(Collectors.toMap(dyn -> dyn.getLong("id"),
                dyn -> dyn, (existing, replacement) -> existing));
        // 批量检查项目预算管控版本
        Set<Long> projectIdSet = Arrays.stream(entities).filter(dyn -> dyn.getDynamicObject("project") != null)
                .map(dyn -> dyn.getDynamicObject("project").getLong("id")).collect(Collectors.toSet());
        // Maps each header project id to whether it uses the newer budget control. Bills without a
        // project are left out of this set and take their project ids from getProIdSet below.
        Map<Long, Boolean> checkNewProjectMap = ProBudgetControlHelper.batchCheckIsNewProBudgetCtrl(projectIdSet);

        for (DynamicObject payBill : entities) {
            DynamicObject project = payBill.getDynamicObject("project");
            DynamicObjectCollection contractEntrys = payBill.getDynamicObjectCollection("entryentity");
            // Maps each contract id string to that contract's currency. Its keys decide which
            // contracts get a helper call after the rows are summed, and a contract used on
            // several rows appears only once.
            Map<String, DynamicObject> contractCurrencyMap = new HashMap<>(16);
            // 合同id -> (预算id -> 金额)
            Map<String, Map<String, BigDecimal>> contractToProAmountMap = new HashMap<>(16);
            Map<String, Map<String, BigDecimal>> contractToContAmountMap = new HashMap<>(16);
            for (DynamicObject contractEntryRow : contractEntrys) {
                DynamicObject contract = contractEntryRow.getDynamicObject("entrycontract");
                // Replaces the row's contract with the batch-loaded one, and skips the row
                // entirely when it has no contract or that contract was not loaded.
                contract = contract == null ? null : contractMap.get(contract.getLong("id"));
                if (contract == null) {
                    continue;
                }
                contractCurrencyMap.put(contract.getPkValue().toString(), contract.getDynamicObject("currency"));
                // 回写项目预算
                if (project != null) {
                    // For a header project under the newer budget control, continue skips both the
                    // project and the contract accumulation for this row, although the contract
                    // already stays in contractCurrencyMap.
                    boolean isNew = checkNewProjectMap.get(project.getLong("id"));
                    if (isNew) {
                        continue;
                    }
                    // Loads the approval of the header project once per row, and its first record
                    // supplies the single exchange rate applied to every split of the row.
                    DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval",
                            "projectcostcontrol,org,currencyfield", new QFilter[]{new QFilter("pro", "=", project.getPkValue())});
                    // 只有传入projectId，只会有一个项目
                    if (proApps != null && proApps.length > 0) {
                        buildBudgetAmountMap(contractToProAmountMap, contractEntryRow,
                                BudgetValidateAndUpdateHelper.getExchangeRate(contract, proApps[0]));
                    }
                } else {
                    // Without a header project, the project ids come from the contract or its
                    // split rows. Projects on the newer control are then dropped, so only
                    // old-control projects receive amounts.
                    Set<Object> proIdSet = getProIdSet(payBill, contractEntryRow);
                    Set<Object> oldProIdSet = proIdSet.stream().map(Object::toString).map(Long::valueOf)
                            .filter(proId -> !ProBudgetControlHelper.checkIsNewProBudgetCtrl(proId)).collect(Collectors.toSet());
                    buildBudgetAmountMap(contractToProAmountMap, contractEntryRow, oldProIdSet);
                }
                // 合同预算金额，汇率为1
                buildBudgetAmountMap(contractToContAmountMap, contractEntryRow, BigDecimal.ONE);
            }
            // Makes one helper call per distinct contract on the bill, using the totals summed
            // over all of its rows.
            for (Map.Entry<String, DynamicObject> entry : contractCurrencyMap.entrySet()) {
                String contractId = entry.getKey();
                DynamicObject contCurrency = entry.getValue();
                Map<String, BigDecimal> projectAmountMap = contractToProAmountMap.get(contractId);
                Map<String, BigDecimal> contractAmountMap = contractToContAmountMap.get(contractId);
                // Submit records the full bill identity plus the contract currency, while unsubmit
                // below passes only the form, bill id, contract and amount type.
                if (StringUtils.equals(operationKey, "submit")) {
                    PerformBillInfo billInfo = new PerformBillInfoBuilder()
                            .formBillId("pmct_paymentapply")
                            .billNo(payBill.getString("billno"))
                            .billName(payBill.getString("billname"))
                            .creator(payBill.getDynamicObject("creator"))
                            .createDate(payBill.getDate("createtime"))
                            .id(payBill.getLong("id"))
                            .contractId(contractId)
                            .amountType(PerformAmountTypeEnum.PAY)
                            .contractCurrency(contCurrency)
                            .build();
                    BudgetValidateAndUpdateHelper.updateBudgetOnSubmit(projectAmountMap, contractAmountMap, billInfo);
                } else if (StringUtils.equals(operationKey, "unsubmit")) {
                    PerformBillInfo billInfo = new PerformBillInfoBuilder()
                            .formBillId("pmct_paymentapply")
                            .id(payBill.getLong("id"))
                            .contractId(contractId)
                            .amountType(PerformAmountTypeEnum.PAY)
                            .build();
                    BudgetValidateAndUpdateHelper.updateBudgetOnUnsubmit(projectAmountMap, contractAmountMap, billInfo);
                } else if (StringUtils.equals(operationKey, "audit")) {
                    // Audit adds the auditor and audit date to the bill identity but sets no
                    // contract currency.
                    PerformBillInfo billInfo = new PerformBillInfoBuilder()
                            .formBillId("pmct_paymentapply")
                            .billNo(payBill.getString("billno"))
                            .billName(payBill.getString("billname"))
                            .creator(payBill.getDynamicObject("creator"))
                            .createDate(payBill.getDate("createtime"))
                            .auditor(payBill.getDynamicObject("auditor"))
                            .auditDate(payBill.getDate("auditdate"))
                            .id(payBill.getLong("id"))
                            .contractId(contractId)
                            .amountType(PerformAmountTypeEnum.PAY)
                            .build();
                    BudgetValidateAndUpdateHelper.updateBudgetOnAudit(projectAmountMap, contractAmountMap, billInfo);
                } else if (StringUtils.equals(operationKey, "unaudit")) {
                    // Unaudit passes the identifying values directly instead of building a
                    // PerformBillInfo.
                    BudgetValidateAndUpdateHelper.updateBudgetOnUnaudit(projectAmountMap, contractAmountMap, "pmct_paymentapply",
                            payBill.getLong("id"), contractId, PerformAmountTypeEnum.PAY);
                }
            }
        }
    }

    /**
     * 获取项目id
     */
    private Set<Object> getProIdSet(DynamicObject payBill, DynamicObject contractEntryRow) {
        // Returns the project ids whose budgets a row affects when the bill has no header project.
        // For a multi-project contract these are the projects of each split row's budget item, and
        // otherwise the contract's own project. The only caller runs when the header project is
        // null, so a non-null header project would yield an empty set.
        Set<Object> proIdSet = new HashSet<Object>(1);
        DynamicObject contract = contractEntryRow.getDynamicObject("entrycontract");
        DynamicObject project = payBill.getDynamicObject("project");
        // Reloads the full contract to read multipartsettlement and project, one load per call.
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
        boolean multipartSettlement = contract.getBoolean("multipartsettlement");
        if (multipartSettlement) {
            // 多项目拆分
            if (project == null) {
                DynamicObjectCollection splitEntries = contractEntryRow.getDynamicObjectCollection("payapplysplitentry");
                proIdSet = new HashSet<>(splitEntries.size());
                for (DynamicObject entry : splitEntries) {
                    DynamicObject budgetItem = entry.getDynamicObject("bugdetitem");
                    if (budgetItem != null) {
                        DynamicObject budgetProject = budgetItem.getDynamicObject("project");
                        // Duplicate project ids across split rows collapse into a single set
                        // entry.
                        proIdSet.add(budgetProject.getPkValue());
                    }
                }
            }
        } else {
            // 单项目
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
     * 构建预算金额 map
     */
    protected void buildBudgetAmountMap(Map<String, Map<String, BigDecimal>> contractToAmountMap, DynamicObject contractEntryRow,
                                        Set<Object> proIdSet) {
        // Sums the non-prepayment split amounts of one contract row per budget item, converting
        // each by the rate of that budget item's project. The totals go into the inner map for
        // that contract.
        DynamicObject contract = contractEntryRow.getDynamicObject("entrycontract");
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");

        // Loads one approval per project in the set, and each rate is computed from that approval
        // together with the reloaded contract.
        DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval", "pro,org,currencyfield", new QFilter[]{new QFilter(
                "pro", "in", proIdSet)});

        Map<Object, BigDecimal> exchangeRateMap = new HashMap<>(16);
        if (proApps != null && proApps.length > 0) {
            for (DynamicObject proApp : proApps) {
                BigDecimal exchangeRate = BudgetValidateAndUpdateHelper.getExchangeRate(contract, proApp);
                DynamicObject pro = proApp.getDynamicObject("pro");
                exchangeRateMap.put(pro.getPkValue(), exchangeRate);
            }
        } else {
            // Without any approval record, every requested project falls back to rate 1. An empty
            // id set leaves the rate map empty, so every split is then skipped at the containsKey
            // check.
            for (Object proId : proIdSet) {
                exchangeRateMap.put(proId, BigDecimal.ONE);
            }
        }

        // Reusing an existing inner map lets several rows of the same contract add into the same
        // totals rather than overwrite them.
        Map<String, BigDecimal> budgetAmountMap = contractToAmountMap.get(contract.getPkValue().toString());
        if (budgetAmountMap == null) {
            budgetAmountMap = new HashMap<>(16);
        }
        DynamicObjectCollection splitEntries = contractEntryRow.getDynamicObjectCollection("payapplysplitentry");
        for (DynamicObject entry : splitEntries) {
            // 跳过预付款拆分
            if (entry.getBoolean("prepaysplit")) {
                continue;
            }
            BigDecimal amount = entry.getBigDecimal("cursplitamt");
            DynamicObject budget = entry.getDynamicObject("bugdetitem");
            // Rows with no budget item or with a null or zero amount add nothing.
            if (budget == null || amount == null || amount.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            BigDecimal budgetAmount = budgetAmountMap.get(budget.getPkValue().toString());
            if (budgetAmount == null) {
                budgetAmount = BigDecimal.ZERO;
            }
            DynamicObject project = budget.getDynamicObject("project");
            // Splits whose budget project has no rate, such as a new-control project filtered out
            // earlier, are dropped.
            if (!exchangeRateMap.containsKey(project.getPkValue())) {
                continue;
            }
            // For example, splits of 100 and 50 on one budget item with rate 0.5 give a total of
            // 50 and then 75.
            budgetAmountMap.put(budget.getPkValue().toString(), budgetAmount.add(amount.multiply(exchangeRateMap.get(project.getPkValue()))));
        }
        contractToAmountMap.put(contract.getPkValue().toString(), budgetAmountMap);
    }

    /**
     * 构建预算金额 map
     */
    protected void buildBudgetAmountMap(Map<String, Map<String, BigDecimal>> contractToAmountMap, DynamicObject contractEntryRow,
                                        BigDecimal exchangeRate) {
        // Does the same summation but with one rate for every split of the row. It is used with
        // the header project's rate and with rate 1 for contract budgets, and it takes the
        // contract from the row as is.
        DynamicObject contract = contractEntryRow.getDynamicObject("entrycontract");
        Map<String, BigDecimal> budgetAmountMap = contractToAmountMap.get(contract.getPkValue().toString());
        if (budgetAmountMap == null) {
            budgetAmountMap = new HashMap<>(16);
        }
        DynamicObjectCollection splitEntries = contractEntryRow.getDynamicObjectCollection("payapplysplitentry");
        for (DynamicObject entry : splitEntries) {
            // 跳过预付款拆分
            if (entry.getBoolean("prepaysplit")) {
                continue;
            }
            BigDecimal amount = entry.getBigDecimal("cursplitamt");
            DynamicObject budget = entry.getDynamicObject("bugdetitem");
            if (budget == null || amount == null || amount.compareTo(BigDecimal.ZERO) == 0) {
                continue;
            }
            BigDecimal budgetAmount = budgetAmountMap.get(budget.getPkValue().toString());
            if (budgetAmount == null) {
                budgetAmount = BigDecimal.ZERO;
            }
            // With rate 1, splits of 100 and 50 on the same item total 150.
            budgetAmountMap.put(budget.getPkValue().toString(), budgetAmount.add(amount.multiply(exchangeRate)));
        }
        contractToAmountMap.put(contract.getPkValue().toString(), budgetAmountMap);
    }

}
