/*
 * Checks a payment register bill's budget when it is submitted, unsubmitted, audited or unaudited.
 * validate first gathers the projects named on the contract rows and loads whether each one has
 * project cost control enabled. It passes that map to payRegistAmountValidate, a submit-only check
 * of each row's split total against its paid amount. It then passes the map to validBudget, which
 * adds up the split amounts per budget item. That per-item map is checked by
 * BudgetValidateAndUpdateHelper for each contract row, and analysisValidateInfo turns the helper's
 * result into errors or warnings.
 */
package kd.pmgt.pmct.opplugin.register;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.business.helper.ProBudgetControlHelper;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateAndUpdateHelper;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateInfo;
import kd.pmgt.pmct.business.helper.ContractRelationBillValidateHelper;

/**
 * 付款登记单-预算校验插件
 */
public class PayRegisterBudgetValidator extends AbstractValidator {

    /**
     * Runs only for the four operation keys listed below, so any other operation key leaves the
     * bill unchecked by this validator.
     */
    @Override
    public void validate() {
        String key = this.getOperateKey();
        if (StringUtils.equals(key, "submit") || StringUtils.equals(key, "unsubmit")
                || StringUtils.equals(key, "audit") || StringUtils.equals(key, "unaudit")) {
            ExtendedDataEntity[] entities = this.getDataEntities();
            // Maps a project primary key, as a string, to its projectcostcontrol flag. A project
            // with no approval record has no entry, and callers then ask
            // ContractRelationBillValidateHelper instead.
            Map<String, Boolean> isProCostMap = new HashMap<>(16);
            // Collects the project ids from all bills in the batch, so one query covers every bill
            // instead of one query per row.
            Set<Long> proIds = new HashSet<>();
            //1、统计出单据上所有项目ID集合
            for(ExtendedDataEntity dataEntity : entities) {
                DynamicObject bill = dataEntity.getDataEntity();
                DynamicObjectCollection contractEntrys = bill.getDynamicObjectCollection("entryentity");
                if (contractEntrys != null && !contractEntrys.isEmpty()) {
                    for(DynamicObject contractEntryRow : contractEntrys) {
                        DynamicObject conPro = contractEntryRow.getDynamicObject("contpro");
                        if (conPro != null) {
                            proIds.add(Long.parseLong(conPro.getPkValue().toString()));
                        }
                    }
                }
            }
            //2、统计项目ID集合中，各项目是否启用项目预算控制
            if (proIds.size() > 0) {
                // If several approval records share one project, the record put into the map last
                // decides that project's flag.
                QFilter proIdQFilter = new QFilter("pro", "in", proIds);
                DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval",
                        "projectcostcontrol,pro", new QFilter[]{proIdQFilter});

                if (proApps.length > 0) {
                    for(DynamicObject proApp : proApps) {
                        isProCostMap.put(proApp.getDynamicObject("pro").getPkValue().toString(),
                                proApp.getBoolean("projectcostcontrol"));
                    }
                }
            }

            // On submit, a row whose split total differs from its paid amount already produces an
            // error, and budget validation is then skipped for that bill. Every other operation
            // goes straight to validBudget.
            for(ExtendedDataEntity dataEntity : entities) {
                //提交操作先预校验付款登记“实付金额”和付款分摊上“实际付款金额”是否相等
                if(!StringUtils.equals(key, "submit") || !payRegistAmountValidate(dataEntity, isProCostMap)){
                    //进行其预算校验 预算取数计算逻辑，预算数据收集规则
                    validBudget(dataEntity, key, isProCostMap);
                }
            }
        }
    }


    /**
     * 预校验實際付款金額和付款分攤金額
     *
     * @param dataEntity 数据实体
     * @param isProCostMap 项目控制映射
     * @return 金额不一致时返回true
     */
    protected boolean payRegistAmountValidate(ExtendedDataEntity dataEntity,  Map<String, Boolean> isProCostMap){
        // Returns true at the first controlled row whose amounts differ, so only one such message
        // is added per bill.
        DynamicObject bill = dataEntity.getDataEntity();
        DynamicObjectCollection contractEntrys = bill.getDynamicObjectCollection("entryentity");
        if (contractEntrys != null && !contractEntrys.isEmpty()) {
            for (DynamicObject contractEntryRow : contractEntrys) {
                boolean projectCostControl;
                DynamicObject conPro = contractEntryRow.getDynamicObject("contpro");
                if (conPro == null) {
                    // A row without a contpro project, or whose project has no approval flag, gets
                    // its control flag from the contract-relation helper instead.
                    projectCostControl = ContractRelationBillValidateHelper.isProjectCostControlByOut(bill, contractEntryRow);
                } else {
                    String conProId = conPro.getPkValue().toString();
                    if (isProCostMap.get(conProId) == null) {
                        projectCostControl = ContractRelationBillValidateHelper.isProjectCostControlByOut(bill, contractEntryRow);
                    } else {
                        projectCostControl = isProCostMap.get(conProId);
                    }
                }

                // Rows without cost control are never compared, so their split amounts may differ
                // from the paid amount.
                if (projectCostControl) {
                    DynamicObjectCollection payRegistSplitEntry = contractEntryRow.getDynamicObjectCollection("subentryentity");
                    BigDecimal curSplitTotalAmount = BigDecimal.ZERO;
                    for(DynamicObject entry : payRegistSplitEntry){
                        BigDecimal curSplitAmount = entry.getBigDecimal("curactualpaysplitamt");
                        // Zero splits add nothing to the total, so skipping them leaves the sum
                        // unchanged. For splits 300, 0 and 200 the total is 500. A paid amount of
                        // 500 passes, while 480 adds the error and returns true.
                        if(curSplitAmount.compareTo(BigDecimal.ZERO)!=0){
                            curSplitTotalAmount = curSplitTotalAmount.add(curSplitAmount);
                        }
                    }
                    BigDecimal curPayRegistTotal = contractEntryRow.getBigDecimal("thispaymentoftaxamount");
                    if (curPayRegistTotal.compareTo(curSplitTotalAmount) != 0) {
                        this.addMessage(dataEntity, ResManager.loadKDString("提交失败，“付款分摊”的“本次实付分摊金额”总计应等于“付款信息”的“本次实付含税金额”。",
                                "PayRegisterBudgetValidator_10", "pmgt-pmct-opplugin", new Object[0]));
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Works in two passes over the same rows. The first pass fills budgetAmountMap with every
     * controlled row's split amounts, converted by exchange rate. The second pass checks each
     * contract against that whole map, so every contract sees the bill's combined total per budget
     * item.
     */
    private void validBudget(ExtendedDataEntity dataEntity, String operationKey, Map<String, Boolean> isProCostMap) {
        DynamicObject payRegistBill = dataEntity.getDataEntity();
        DynamicObjectCollection contractEntrys = payRegistBill.getDynamicObjectCollection("entryentity");
        //预算项ID - 本次付款累计金额
        Map<String, BigDecimal> budgetAmountMap = new HashMap<>(16);
        //设置合同下本次付款的最新挂接预算数据
        for (DynamicObject contractEntryRow : contractEntrys) {
            // Unlike the pre-check, a row with no contpro project is treated as uncontrolled here
            // and contributes nothing.
            boolean projectCostControl = false;
            DynamicObject conPro = contractEntryRow.getDynamicObject("contpro");
            if(conPro != null){
                String conProId = conPro.getPkValue().toString();
                if(isProCostMap.get(conProId) != null){
                    projectCostControl = isProCostMap.get(conProId);
                }else{
                    projectCostControl = ContractRelationBillValidateHelper.isProjectCostControlByOut(payRegistBill, contractEntryRow);
                }
            }
            if(!projectCostControl){
                continue;
            }

            // With a header project, every row uses that project's first approval record for its
            // exchange rate. Without one, the projects come from the contract and the split rows.
            DynamicObject project = payRegistBill.getDynamicObject("project");
            DynamicObject contract = contractEntryRow.getDynamicObject("entrycontract");
            if (project != null) {
                //是否启用项目预算控制
                boolean isNew = ProBudgetControlHelper.checkIsNewProBudgetCtrl((Long) project.getPkValue());
                if (isNew) {
                    continue;//启用新项目预算控制的项目不收集本行预算数据
                }

                DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval",
                        "projectcostcontrol,org,currencyfield", new QFilter[] {
                                new QFilter("pro", "=", project.getPkValue())});

                if (proApps != null && proApps.length > 0) {
                    // If the header project has no approval record, this row adds nothing to the
                    // map.
                    buildBudgetAmountMap(budgetAmountMap, contractEntryRow, BudgetValidateAndUpdateHelper.getExchangeRate(contract, proApps[0]));
                }
            }else {//表头无项目时，按合同及付款分摊取项目
                // Only ids whose project is not under the new budget control are kept; each id is
                // turned into a string and parsed as a Long before the check.
                Set<Object> controlProIdSet = getProIdSet(payRegistBill, contractEntryRow);
                // 只保留未启用新项目预算控制的项目
                Set<Object> oldProIdSet = controlProIdSet.stream().map(Object::toString).map(Long::valueOf).filter(proId -> !ProBudgetControlHelper.checkIsNewProBudgetCtrl(proId))
                        .collect(Collectors.toSet());
                buildBudgetAmountMap(budgetAmountMap, contractEntryRow, oldProIdSet);
            }
        }

        //预算校验，表头的每个合同下的付款分摊项目预算的累计金额不能超限
        for (DynamicObject contractEntryRow : contractEntrys) {
            // Repeats the first pass's control test, so the same rows are checked as were
            // collected.
            boolean projectCostControl = false;
            DynamicObject conPro = contractEntryRow.getDynamicObject("contpro");
            if(conPro != null){
                String conProId = conPro.getPkValue().toString();
                if(isProCostMap.get(conProId) != null){
                    projectCostControl = isProCostMap.get(conProId);
                }else{
                    projectCostControl = ContractRelationBillValidateHelper.isProjectCostControlByOut(payRegistBill, contractEntryRow);
                }
            }
            if(!projectCostControl){
                continue;
            }

            DynamicObject contract = contractEntryRow.getDynamicObject("entrycontract");
            BudgetValidateInfo validateInfo = null;
            //根据不同的业务操作，根据本次付款的金额数据，走不同的预算校验
            if (StringUtils.equals("submit", operationKey)) {
                // Unsubmit matches none of these branches, so validateInfo stays null and
                // analysisValidateInfo returns at once. For unsubmit the map is built but never
                // checked.
                validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnSubmit(
                        budgetAmountMap, contract.getPkValue().toString(), amountType());
            } else if (StringUtils.equals("audit", operationKey)) {
                // Audit and unaudit call the same helper with the bill id and entity name; the
                // final flag is false for audit and true for unaudit.
                validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnAuditAndUnaudit(
                        budgetAmountMap, contract.getPkValue().toString(), payRegistBill.getLong("id"), formId(), amountType(),
                        false);
            } else if (StringUtils.equals("unaudit", operationKey)) {
                validateInfo = BudgetValidateAndUpdateHelper.validateBudgetAmountOnAuditAndUnaudit(
                        budgetAmountMap, contract.getPkValue().toString(), payRegistBill.getLong("id"), formId(), amountType(),
                        true);
            }
            // Passes no currency, so the messages from this call show amounts at the default two
            // decimals.
            analysisValidateInfo(dataEntity, validateInfo, null);
        }
    }

    /**
     * 预算执行金额类型
     */
    protected PerformAmountTypeEnum amountType() {
        return PerformAmountTypeEnum.ACTUAL_PAY;
    }

    /**
     * 单据标识
     */
    protected String formId() {
        return "pmct_paymentregister";
    }

    /**
     * Returns the project ids whose budgets a split row may charge when the bill header has no
     * project. validBudget only calls it in that case, so the project == null checks below always
     * pass on that path.
     */
    protected Set<Object> getProIdSet(DynamicObject bill, DynamicObject contractEntryRow){
        Set<Object> proIdSet = new HashSet<>(1);
        DynamicObject contract = contractEntryRow.getDynamicObject("entrycontract");
        DynamicObject project = bill.getDynamicObject("project");
        // Reloads the contract as pmct_outcontract to read multipartsettlement and the contract's
        // own project, which the row's reference may not carry.
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
        boolean multipartSettlement = contract.getBoolean("multipartsettlement");
        // For a multi-party settlement contract, each split's budget item supplies its own
        // project. Otherwise the contract's single project is used, but only when the row has at
        // least one split.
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
                DynamicObjectCollection entryEntity = contractEntryRow.getDynamicObjectCollection("subentryentity");
                if (!entryEntity.isEmpty()) {
                    project = contract.getDynamicObject("project");
                    proIdSet.add(project.getPkValue());
                }
            }
        }

        return proIdSet;
    }
    /**
     * 预算对象数据收集方法
     *
     * @param budgetAmountMap 累计预算项目资金数据内码映射
     * @param contractEntryRow 单据数据行
     * @param controlProIdSet 启用预算项目保存最新挂接预算
     */
    protected void buildBudgetAmountMap(Map<String, BigDecimal> budgetAmountMap,
                                        DynamicObject contractEntryRow, Set<Object> controlProIdSet) {
        // Loads the approval records of every candidate project at once to get a rate per project.
        // An empty id set simply matches no records.
        final DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval",
                "pro,org,currencyfield", new QFilter[]{new QFilter("pro", "in", controlProIdSet)});
        DynamicObject contract = contractEntryRow.getDynamicObject("entrycontract");
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
        //存储项目id - 币别汇率的映射
        Map<Object, BigDecimal> exchangeRateMap = new HashMap<>(16);
        // Each approval's rate converts the contract currency into that project's currency, keyed
        // by the project id taken from the record.
        if (proApps != null && proApps.length > 0) {
            //项目立项数据
            for (final DynamicObject proApp : proApps) {
                final BigDecimal exchangeRate = BudgetValidateAndUpdateHelper.getExchangeRate(contract, proApp);
                DynamicObject pro = proApp.getDynamicObject("pro");
                exchangeRateMap.put(pro.getPkValue(), exchangeRate);
            }
        } else {
            // 未查到项目立项时，汇率按1处理
            for (final Object proId : controlProIdSet) {
                // When no approval record exists for any of the projects, every amount is added
                // unconverted.
                exchangeRateMap.put(proId, BigDecimal.ONE);
            }
        }

        final DynamicObjectCollection entryentity = contractEntryRow.getDynamicObjectCollection("subentryentity");
        DynamicObject project;
        for (final DynamicObject entry : entryentity) {
            BigDecimal amount = entry.getBigDecimal("curactualpaysplitamt");
            DynamicObject budget = entry.getDynamicObject("budgetitem");
            //存在无预算项填写场景，可能为空
            project = budget == null ? null : budget.getDynamicObject("project");
            // Splits with no budget item, a project outside the id set, or a zero amount are
            // ignored.
            if (budget != null && controlProIdSet.contains(project.getPkValue())
                    && amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal budgetAmount = budgetAmountMap.get(budget.getPkValue().toString());
                if(budgetAmount == null){
                    budgetAmount = BigDecimal.ZERO;
                }
                // If approval records were found but none for this project, it has no rate and the
                // split is skipped rather than added at an assumed rate.
                if (!exchangeRateMap.containsKey(project.getPkValue())) {
                    continue;
                }
                // Adds to any total the item already holds from earlier rows. For splits of 100
                // and 50 on one item at rate 2, the item ends at 300.
                budgetAmountMap.put(budget.getPkValue().toString(),
                        budgetAmount.add(amount.multiply(exchangeRateMap.get(project.getPkValue()))));
            }
        }
    }

    /**
     * Used when the header names a project: one rate from that project's first approval record
     * applies to every split on the row. Project membership is not checked here.
     */
    protected void buildBudgetAmountMap(Map<String, BigDecimal> budgetAmountMap,
                                        DynamicObject contractEntryRow, BigDecimal exchangeRate) {
        final DynamicObjectCollection entryentity = contractEntryRow.getDynamicObjectCollection("subentryentity");
        for (final DynamicObject entry : entryentity) {
            BigDecimal amount = entry.getBigDecimal("curactualpaysplitamt");
            DynamicObject budget = entry.getDynamicObject("budgetitem");
            //存在无预算项填写场景，可能为空
            if (budget != null && amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal budgetAmount = budgetAmountMap.get(budget.getPkValue().toString());
                if(budgetAmount == null){
                    budgetAmount = BigDecimal.ZERO;
                }
                // Keys are budget item ids as strings, matching the key form the first overload
                // uses. For example, 100 at rate 6.5 adds 650 to that item.
                budgetAmountMap.put(budget.getPkValue().toString(),
                        budgetAmount.add(amount.multiply(exchangeRate)));
            }
        }
    }

    /**
     * 解析校验结果，并提示各个项目预算的预占/实占金额
     *
     * @param dataEntity 单据数据包
     * @param validateInfo 预算对象校验结果
     * @param currency 币别信息
     */
    protected void analysisValidateInfo(ExtendedDataEntity dataEntity, BudgetValidateInfo validateInfo, DynamicObject currency) {
        // A null result or an empty result map means there is nothing to report.
        if (validateInfo == null) {
            return;
        }

        boolean outOfControl = validateInfo.isOutOfControl();
        boolean outOfRemind = validateInfo.isOutOfRemind();

        final Map<DynamicObject, DynamicObject> resultMap = validateInfo.getResultMap();
        if (resultMap == null || resultMap.isEmpty()) {
            return;
        }
        //默认显示两位小数
        int amtPrecision = 2;
        // A currency's amtprecision replaces the default of two decimals. Amounts are cut off, not
        // rounded: 1234.567 at precision 2 shows as 1234.56.
        if (currency != null) {
            amtPrecision = currency.getInt("amtprecision");
        }
        for (final Map.Entry<DynamicObject, DynamicObject> resultEntry : resultMap.entrySet()) {
            final DynamicObject originalBudget = resultEntry.getKey();
            final DynamicObject validateBudget = resultEntry.getValue();
            originalBudget.getDynamicObject("project").getString("number");
            final String proName = originalBudget.getDynamicObject("project").getString("name");
            // The map pairs each charged budget item with the item found over its limit. When the
            // two keys are equal, the item itself is reported; otherwise the value is a superior
            // item, and its figures are shown instead.
            if (originalBudget.getPkValue().equals(validateBudget.getPkValue())) {
                if (outOfControl) {
                    // Exceeding the control limit adds a blocking message. Reaching only the
                    // reminder level adds a warning, so the operation can still go ahead.
                    this.addMessage(dataEntity, String.format(ResManager.loadKDString(
                                    "项目“%1$s”的预算项“%2$s”的累计金额已经超出控制限额。",
                                    "PayRegisterBudgetValidator_11", "pmgt-pmct-opplugin", new Object[0]),
                            proName, originalBudget.getString("name")));
                } else if(outOfRemind) {
                    this.addWarningMessage(dataEntity, String.format(
                            ResManager.loadKDString("项目“%1$s”的预算项“%2$s”的累计金额已经达到%3$s，预算金额是%4$s。",
                                    "PayRegisterBudgetValidator_12", "pmgt-pmct-opplugin", new Object[0]),
                            proName, originalBudget.getString("name"),
                            originalBudget.getBigDecimal("occupyamt").setScale(amtPrecision, RoundingMode.DOWN).toString(),
                            originalBudget.getBigDecimal("budgetamount").setScale(amtPrecision, RoundingMode.DOWN).toString()));
                }
            } else {
                // Both over-limit messages name the charged item and its superior item, so the
                // user can see which budget item was charged.
                if (outOfControl) {
                    this.addMessage(dataEntity, String.format(ResManager.loadKDString(
                                    "项目“%1$s”的预算项“%2$s”的上级预算项“%3$s”的累计金额已经超出控制限额。",
                                    "PayRegisterBudgetValidator_13", "pmgt-pmct-opplugin", new Object[0]),
                            proName, originalBudget.getString("name"), validateBudget.getString("name")));
                } else if(outOfRemind) {
                    this.addWarningMessage(dataEntity, String.format(ResManager.loadKDString(
                                    "项目“%1$s”的预算项“%2$s”的上级预算项“%3$s”的累计金额已经达到%4$s，预算金额是%5$s。",
                                    "PayRegisterBudgetValidator_14", "pmgt-pmct-opplugin", new Object[0]),
                            proName, originalBudget.getString("name"), validateBudget.getString("name"),
                            validateBudget.getBigDecimal("occupyamt").setScale(amtPrecision, RoundingMode.DOWN).toString(),
                            validateBudget.getBigDecimal("budgetamount").setScale(amtPrecision, RoundingMode.DOWN).toString()));
                }
            }
        }
    }
}
