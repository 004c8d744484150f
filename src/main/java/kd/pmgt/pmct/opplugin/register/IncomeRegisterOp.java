/*
 * Handles operations on income registration bills (pmct_incomeregister): it validates them, and on
 * submit, unsubmit, audit and unaudit it updates linked income contracts, budgets and contract
 * collection items. onPreparePropertys lists the fields the later steps read. The validator checks
 * split totals on submit and checks the source income apply bill on recconfirm.
 * beginOperationTransaction first writes received totals back to contracts (audit and unaudit
 * only) and then sends per-budget-item amounts to BudgetValidateAndUpdateHelper.
 * endOperationTransaction then reloads the bills and writes the summed amounts per income item
 * back through ContractCollectItemHelper.
 */
package kd.pmgt.pmct.opplugin.register;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.helper.ContractCollectItemHelper;
import kd.pmgt.pmbs.common.enums.OperationEnum;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;
import kd.pmgt.pmbs.common.utils.NumberHelper;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateAndUpdateHelper;
import kd.pmgt.pmbs.common.utils.budget.PerformBillInfo;
import kd.pmgt.pmbs.common.utils.budget.PerformBillInfoBuilder;
import kd.pmgt.pmct.business.helper.ContractRelationBillValidateHelper;
import kd.pmgt.pmct.opplugin.AbstractReverseWritingPmctContractOp;

/**
 * 实收登记操作插件
 **/
public class IncomeRegisterOp extends AbstractReverseWritingPmctContractOp {

    /**
     * Operation key for confirming receipt. The validator compares this bill's amounts with the
     * entries of the source income apply bill, and warns before going on because the step cannot
     * be undone.
     */
    private static final String OP_RECCONFIRM = "recconfirm";

    /**
     * Lists every header, entry (entryentity) and sub-entry (subentryentity) field this class
     * reads from the operation's data entities. endOperationTransaction reloads whole bills, so
     * fields it reads, such as incomeitem, do not need to appear here.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        fields.add("entryentity");
        fields.add("receiptoftaxamount");
        fields.add("entrycontract");
        fields.add("receiptamount");
        fields.add("sourcetype");
        fields.add("project");
        fields.add("id");
        fields.add("currency");
        fields.add("creator");
        fields.add("createtime");
        fields.add("auditor");
        fields.add("auditdate");
        fields.add("billno");
        fields.add("billname");
        fields.add("entryentity");
        fields.add("contpro");
        fields.add("contcurrency");
        fields.add("subentryentity");
        fields.add("budgetitem");
        fields.add("contractamount");
        fields.add("receiptshareamount");
        fields.add("pushed");
        fields.add("isbillrec");
    }

    /**
     * Adds (audit) or subtracts (unaudit) each entry row's receipt tax amount and receipt amount
     * to totalrealoftaxamount and totalrealamount on the referenced pmct_incontract contract.
     * Contracts are loaded once in a batch, and every row works on the same map instance, so
     * several rows or bills for one contract stack up. Example: a contract total of 100 with
     * audited rows of 30 and 20 ends at 150. All loaded contracts are then saved in one call.
     */
    private void reverseWritingToContract(String operationKey, DynamicObject[] entities) {

        // Distinct contract ids are collected over all bills first, so that one batch load covers
        // every row that refers to a contract.
        Set<Long> conIds = new HashSet<>();
        for (DynamicObject entity : entities) {
            DynamicObjectCollection entryEntity = entity.getDynamicObjectCollection("entryentity");

            if (entryEntity.size() > 0) {
                Set<Long> curConIds = entryEntity.stream().filter(contractEntryRow ->
                        null != contractEntryRow.getDynamicObject("entrycontract"))
                        .map(contractEntryRow -> contractEntryRow.getDynamicObject("entrycontract").getLong("id"))
                        .collect(Collectors.toSet());

                if (curConIds.size() > 0) {
                    conIds.addAll(curConIds);
                }
            }
        }

        // Keyed by the primary key as a string. The update loop looks contracts up with the same
        // string form, and the saved values come from this map.
        Map<String, DynamicObject> conDynMap = new HashMap<>(conIds.size());

        if (conIds.size() > 0) {
            DynamicObject[] contracts = BusinessDataServiceHelper.load(conIds.toArray(),
                    EntityMetadataCache.getDataEntityType("pmct_incontract"));

            for (DynamicObject contract : contracts) {
                conDynMap.put(contract.getPkValue().toString(), contract);
            }
        }

        for (DynamicObject entity : entities) {
            // A pushed bill writes back only when BOTP tracking finds a pmct_incomeapply source
            // for it. Otherwise all of its rows are skipped, but its contracts are still in the
            // map and are still saved unchanged.
            boolean isPush = entity.getBoolean("pushed");
            if (isPush) {
                Map<String, HashSet<Long>> sourceBills = BFTrackerServiceHelper.findSourceBills("pmct_incomeregister", new Long[]{(Long) entity.getPkValue()});
                HashSet<Long> sourcePks = sourceBills.getOrDefault("pmct_incomeapply", new HashSet<>());
                if (sourcePks.isEmpty()) {
                    continue;
                }
            }

            DynamicObjectCollection entryEntity = entity.getDynamicObjectCollection("entryentity");

            if (entryEntity.size() == 0) {
                continue;
            }

            for (DynamicObject contractEntryRow : entryEntity) {
                DynamicObject contract = contractEntryRow.getDynamicObject("entrycontract");
                if (contract == null) {
                    continue;
                }
                // The tax amount goes through NumberHelper.toBigDecimal before the arithmetic. The
                // contract totals below are read the same way.
                BigDecimal thisReceiptOfTaxAmount = NumberHelper.toBigDecimal(contractEntryRow.getBigDecimal("receiptoftaxamount"));
                String contractId = contract.getPkValue().toString();
                // Replaces the entry's reference object with the loaded instance, so each change
                // lands on the object that is saved at the end. A contract missing from the batch
                // result is skipped.
                contract = conDynMap.get(contractId);
                if (contract == null) {
                    continue;
                }
                BigDecimal totalRealOfTaxAmount = NumberHelper.toBigDecimal(contract.getBigDecimal("totalrealoftaxamount"));
                BigDecimal totalRealAmount = NumberHelper.toBigDecimal(contract.get("totalrealamount"));
                BigDecimal thisReceiptAmount = contractEntryRow.getBigDecimal("receiptamount");
                // Only audit and unaudit change the totals. beginOperationTransaction calls this
                // method only for those two keys.
                if (operationKey.equals("audit")) {
                    contract.set("totalrealoftaxamount", totalRealOfTaxAmount.add(thisReceiptOfTaxAmount));
                    contract.set("totalrealamount", totalRealAmount.add(thisReceiptAmount));
                } else if (operationKey.equals("unaudit")) {
                    contract.set("totalrealoftaxamount", totalRealOfTaxAmount.subtract(thisReceiptOfTaxAmount));
                    contract.set("totalrealamount", totalRealAmount.subtract(thisReceiptAmount));
                }
                conDynMap.put(contractId, contract);

            }
        }

        // Saves every loaded contract, not only those whose totals changed, within the operation
        // transaction event that called this method.
        if (!conDynMap.isEmpty()) {
            List<DynamicObject> updateContracts = new ArrayList<>(conDynMap.values());
            SaveServiceHelper.save(updateContracts.toArray(new DynamicObject[0]));
        }
    }


    @Override
    @Deprecated
    public void reverseWritingToContract(String operationKey, DynamicObject source) {

    }


    /**
     * Registers one inline validator. On submit it makes two passes: the first gathers entry
     * projects (contpro) so their pmas_pro_approval cost-control flags load in one query; the
     * second checks each bill that was not pushed. On recconfirm it checks each bill against its
     * source income apply bill.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                String operateKey = this.getOperateKey();
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                // Maps a project primary key string to its projectcostcontrol flag. A project
                // without an entry here falls back to ContractRelationBillValidateHelper in
                // incomeRegistAmountValidate.
                Map<String, Boolean> isProjectCost = new HashMap<>(16);
                List<Long> projectIds = new ArrayList<>();
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject incomeRegBill = dataEntity.getDataEntity();
                    // Project ids are gathered only for submit. For any other key the list stays
                    // empty and no approval query runs.
                    if (StringUtils.equals(operateKey, OperationEnum.SUBMIT.getValue())) {
                        DynamicObjectCollection registInfoEntry = incomeRegBill.getDynamicObjectCollection("entryentity");
                        if (registInfoEntry == null || registInfoEntry.isEmpty()) {
                            continue;
                        }
                        List<Long> curProjectIds = registInfoEntry.stream().filter(o -> {
                            return o.getDynamicObject("contpro") != null;
                        }).map(o -> {
                            // Assumes the project primary key's string form is a number that fits
                            // in a long.
                            return Long.parseLong(o.getDynamicObject("contpro").getPkValue().toString());
                        }).collect(Collectors.toList());
                        projectIds.addAll(curProjectIds);
                    }
                }

                if (projectIds.size() > 0) {
                    DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval",
                            String.join(",", "pro", "projectcostcontrol"),
                            new QFilter[]{new QFilter("pro", "in", projectIds)});
                    if (proApps != null && proApps.length > 0) {
                        for (DynamicObject proApp : proApps) {
                            isProjectCost.put(proApp.getDynamicObject("pro").getPkValue().toString(), proApp.getBoolean("projectcostcontrol"));
                        }

                    }
                }

                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject incomeRegBill = dataEntity.getDataEntity();
                    if (StringUtils.equals(operateKey, OperationEnum.SUBMIT.getValue())) {
                        // Pushed bills are exempt from the split-total check on submit. They still
                        // count toward the project ids gathered above.
                        if (incomeRegBill.getBoolean("pushed")) {
                            continue;
                        }

                        DynamicObjectCollection registInfoEntry = incomeRegBill.getDynamicObjectCollection("entryentity");

                        if (registInfoEntry == null || registInfoEntry.isEmpty()) {
                            continue;
                        }

                        this.incomeRegistAmountValidate(dataEntity, incomeRegBill, registInfoEntry, isProjectCost);
                    } else if (operateKey.equals(OP_RECCONFIRM)) {
                        // Maps each row's sourceentryid to its receipt tax amount.
                        // Collectors.toMap rejects duplicate keys and null values, so every row
                        // here needs its own source entry id and a non-null amount.
                        DynamicObjectCollection entryEntities = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
                        Map<Object, BigDecimal> entryAmtSumMap = entryEntities.stream()
                                .collect(Collectors.toMap(obj -> obj.getLong("sourceentryid"),
                                        val -> val.getBigDecimal("receiptoftaxamount")));
                        // Loads the single pmct_incomeapply bill that owns any of those source
                        // entries. All of its entries are checked, and an entry this registration
                        // does not cover counts as an amount of zero.
                        DynamicObject incomeApply = BusinessDataServiceHelper.loadSingle("pmct_incomeapply", new QFilter[]{
                                new QFilter("entryentity.id", "in", entryAmtSumMap.keySet())});
                        DynamicObjectCollection applyEntries = incomeApply.getDynamicObjectCollection("entryentity");
                        boolean isError = false;
                        for (DynamicObject applyEntry : applyEntries) {
                            BigDecimal entryRecAmount = applyEntry.getBigDecimal("entryrecamount");
                            BigDecimal entryLockAmount = applyEntry.getBigDecimal("entrylockamount");
                            BigDecimal applyOfTaxAmount = applyEntry.getBigDecimal("applyoftaxamount");
                            DynamicObject contract = applyEntry.getDynamicObject("entrycontract");
                            BigDecimal thisReceiptOfTaxAmount = entryAmtSumMap.get(applyEntry.getPkValue()) != null ? entryAmtSumMap.get(applyEntry.getPkValue()) : BigDecimal.ZERO;
                            // The locked-amount check comes first, and the received-amount check
                            // runs only when it passes, so each apply row gives at most one error.
                            // Example: with an apply amount of 100, 60 locked, 50 received and 45
                            // this time, 60+45=105>100 gives the lock error. With 30 this time, 90
                            // and 80 both pass.
                            if (entryLockAmount.add(thisReceiptOfTaxAmount).compareTo(applyOfTaxAmount) > 0) {
                                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s的“已锁定含税金额”将超出限额。",
                                        "IncomeRegisterOp_6", "pmgt-pmct-opplugin"), contract.getString("billname")));
                                isError = true;
                            } else if (entryRecAmount.add(thisReceiptOfTaxAmount).compareTo(applyOfTaxAmount) > 0) {
                                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("%s的“已实收含税金额”将超出限额。",
                                        "IncomeRegisterOp_3", "pmgt-pmct-opplugin"), contract.getString("billname")));
                                isError = true;
                            }
                        }
                        // The irreversibility warning appears only when no row failed, so the user
                        // is asked to confirm only amounts that fit within the limits.
                        if (!isError) {
                            this.addWarningMessage(dataEntity, ResManager.loadKDString("“确认收款”操作不可逆，请检查本次实收含税金额是否正确，是否确认收款？",
                                    "IncomeRegisterOp_5", "pmgt-pmct-opplugin"));
                        }
                    }
                }
            }

            // For each row, takes the cost-control flag from the batch map when contpro is set and
            // has an entry; otherwise it asks ContractRelationBillValidateHelper. For a controlled
            // row it sums the non-zero receiptshareamount values of the sub-entries and compares
            // the sum with receiptoftaxamount using compareTo, so a difference in scale alone is
            // not a mismatch. Example: a receipt of 100 split as 60 and 30 sums to 90, so a
            // message is added. It stops at the first mismatch (one message per bill) and returns
            // true; otherwise it returns false.
            private boolean incomeRegistAmountValidate(ExtendedDataEntity dataEntity, DynamicObject bill, DynamicObjectCollection infoEntry, Map<String, Boolean> isProjectCost) {
                for (DynamicObject contractEntryRow : infoEntry) {
                    DynamicObject project = contractEntryRow.getDynamicObject("contpro");
                    boolean projectCostControl;
                    if (project == null) {
                        projectCostControl = ContractRelationBillValidateHelper.isProjectCostControl(bill, contractEntryRow);
                    } else {
                        String projectId = project.getPkValue().toString();
                        if (isProjectCost.get(projectId) == null) {
                            projectCostControl = ContractRelationBillValidateHelper.isProjectCostControl(bill, contractEntryRow);
                        } else {
                            projectCostControl = isProjectCost.get(projectId);
                        }
                    }

                    if (projectCostControl) {
                        DynamicObjectCollection incomeSplitEntry = contractEntryRow.getDynamicObjectCollection("subentryentity");
                        BigDecimal curSplitTotalAmount = BigDecimal.ZERO;

                        for (DynamicObject entry : incomeSplitEntry) {
                            BigDecimal curSplitAmount = entry.getBigDecimal("receiptshareamount");
                            if (curSplitAmount.compareTo(BigDecimal.ZERO) != 0) {
                                curSplitTotalAmount = curSplitTotalAmount.add(curSplitAmount);
                            }
                        }

                        BigDecimal curReceiptTotal = contractEntryRow.getBigDecimal("receiptoftaxamount");
                        if (curReceiptTotal.compareTo(curSplitTotalAmount) != 0) {
                            this.addMessage(dataEntity, ResManager.loadKDString("提交失败，“收款分摊”的“本次实收分摊金额”总计应等于“收款信息”的“本次实收含税金额”。",
                                    "IncomeRegisterOp_1", "pmgt-pmct-opplugin"));
                            return true;
                        }
                    }
                }

                return false;
            }
        });
    }

    /**
     * The order for submit, unsubmit, audit and unaudit: contract write-back (audit and unaudit
     * only), then budget updates for all four keys, then the received flag for pushed bills on
     * audit. Other operation keys do nothing beyond the superclass call.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        if (StringUtils.equals(operationKey, "submit")
                || StringUtils.equals(operationKey, "unsubmit")
                || StringUtils.equals(operationKey, "audit")
                || StringUtils.equals(operationKey, "unaudit")) {
            if (StringUtils.equals(operationKey, "audit") || StringUtils.equals(operationKey, "unaudit")) {
                reverseWritingToContract(operationKey, dataEntities);
            }
            updateBudgetData(dataEntities, operationKey);

            for (DynamicObject dataEntity : dataEntities) {
                boolean isPush = dataEntity.getBoolean("pushed");

                if ("audit".equals(operationKey)) {
                    if (isPush) {
                        // Marks pushed bills as received when audited. endOperationTransaction
                        // sets the same flag again for every audited bill.
                        dataEntity.set("isbillrec", true);
                    }
                }
            }

        }
    }

    /**
     * 处理实收登记单的预算处理
     */
    protected void updateBudgetData(DynamicObject[] entities, String operationKey) {
        // 获取关于实收单的是否计算控制项，预算科目，交易币种，实收单的项目币种

        Map<String, DynamicObject> conMap = new HashMap<>();
        // Batch-loads project approvals for header projects and all referenced contracts. Then,
        // for each bill, builds two maps from contract to budget item to amount: one converted
        // into project currency and one at rate one in contract currency. Finally it calls the
        // BudgetValidateAndUpdateHelper method that matches the operation key, once for each
        // distinct contract on the bill. All maps are keyed by primary key strings.
        Set<Long> conIds = new HashSet<>();
        Map<String, DynamicObject> proAppMap = new HashMap<>();
        Set<Long> proIds = new HashSet<>();
        for (DynamicObject incomeBill : entities) {
            DynamicObject project = incomeBill.getDynamicObject("project");
            if (project != null) {
                // Only the header project is gathered here. Projects reached through budget items
                // are resolved per row later by getProIdSet.
                proIds.add(Long.parseLong(project.getPkValue().toString()));
            }
            DynamicObjectCollection contractEntrys = incomeBill.getDynamicObjectCollection("entryentity");

            for (DynamicObject contractEntry : contractEntrys) {
                DynamicObject contract = contractEntry.getDynamicObject("entrycontract");
                if (contract != null) {
                    conIds.addAll(Collections.singleton(Long.parseLong(contract.getPkValue().toString())));
                }
            }
        }

        // Maps each approval by its project primary key string, which is the key the per-row
        // lookup below uses.
        if (proIds.size() > 0) {
            DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval",
                    "projectcostcontrol,org,currencyfield,pro", new QFilter[]{new QFilter("pro", "in", proIds)});
            if (proApps.length > 0) {
                for (DynamicObject proApp : proApps) {
                    String proId = proApp.getDynamicObject("pro").getPkValue().toString();
                    proAppMap.put(proId, proApp);
                }
            }
        }

        if (conIds.size() > 0) {
            DynamicObject[] contracts = BusinessDataServiceHelper.load(conIds.toArray(), EntityMetadataCache.getDataEntityType("pmct_incontract"));
            if (contracts.length > 0) {
                for (DynamicObject contract : contracts) {
                    conMap.put(contract.getPkValue().toString(), contract);
                }
            }
        }

        for (DynamicObject incomeBill : entities) {
            DynamicObject project = incomeBill.getDynamicObject("project");
            DynamicObjectCollection contractEntrys = incomeBill.getDynamicObjectCollection("entryentity");
            Map<String, DynamicObject> contractCurrencyMap = new HashMap<>(16);
            Map<String, Map<String, BigDecimal>> contractToProAmountMap = new HashMap<>(16);
            Map<String, Map<String, BigDecimal>> contractToContAmountMap = new HashMap<>(16);

            for (DynamicObject contractEntryRow : contractEntrys) {
                DynamicObject contract = contractEntryRow.getDynamicObject("entrycontract");
                if (contract == null) {
                    continue;
                }
                // Uses the batch-loaded contract when present; otherwise loads that one contract,
                // so currency and exchange-rate data always come from the stored contract.
                if (!conMap.isEmpty() && conMap.get(contract.getPkValue().toString()) != null) {
                    contract = conMap.get(contract.getPkValue().toString());
                } else {
                    contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_incontract");
                }

                // Holds one entry per distinct contract, with its currency. The update loop
                // iterates over this map, so a contract cited by several rows triggers a single
                // budget update carrying their combined amounts.
                contractCurrencyMap.put(contract.getPkValue().toString(), contract.getDynamicObject("currency"));
                // With a header project, one rate from contract currency to that project's
                // approval applies to every split row. Without one, getProIdSet decides which
                // projects' rates are needed, and a rate is looked up per budget item project.
                if (project != null) {
                    if (!proAppMap.isEmpty() && proAppMap.get(project.getPkValue().toString()) != null) {
                        buildBudgetAmountMap(contractToProAmountMap, contractEntryRow, BudgetValidateAndUpdateHelper.getExchangeRate(contract, proAppMap.get(project.getPkValue().toString())));
                    } else {
                        // Queries the approval directly when it is not in the batch map. If no
                        // approval exists, this row adds nothing to the project-currency map.
                        DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval", "projectcostcontrol,org,currencyfield",
                                new QFilter[]{new QFilter("pro", "=", project.getPkValue())});
                        if (proApps != null && proApps.length > 0) {
                            buildBudgetAmountMap(contractToProAmountMap, contractEntryRow, BudgetValidateAndUpdateHelper.getExchangeRate(contract, proApps[0]));
                        }
                    }
                } else {
                    Set<Object> proIdSet = getProIdSet(incomeBill, contractEntryRow);
                    buildBudgetAmountMap(contractToProAmountMap, contractEntryRow, proIdSet);
                }

                // The contract-currency map uses rate one, so it holds the raw split amounts
                // summed per budget item.
                buildBudgetAmountMap(contractToContAmountMap, contractEntryRow, BigDecimal.ONE);
            }

            for (Map.Entry<String, DynamicObject> entry : contractCurrencyMap.entrySet()) {
                String contractId = entry.getKey();
                DynamicObject contCurrency = entry.getValue();
                Map<String, BigDecimal> projectAmountMap = contractToProAmountMap.get(contractId);
                Map<String, BigDecimal> contractAmountMap = contractToContAmountMap.get(contractId);
                PerformBillInfo billInfo;
                // The builders differ by operation. Submit sends creator, creation date and
                // contract currency; unsubmit sends only the identifying fields; audit adds
                // auditor and audit date. Unaudit passes its identifiers straight to the helper
                // without building a PerformBillInfo.
                if (StringUtils.equals(operationKey, "submit")) {
                    billInfo = (new PerformBillInfoBuilder()).formBillId("pmct_incomeregister").billNo(incomeBill.getString("billno")).billName(incomeBill.getString("billname")).creator(incomeBill.getDynamicObject("creator")).createDate(incomeBill.getDate("createtime")).id(incomeBill.getLong("id")).contractId(contractId).amountType(PerformAmountTypeEnum.ACTUAL_INCOME).contractCurrency(contCurrency).build();
                    BudgetValidateAndUpdateHelper.updateBudgetOnSubmit(projectAmountMap, contractAmountMap, billInfo);
                } else if (StringUtils.equals(operationKey, "unsubmit")) {
                    billInfo = (new PerformBillInfoBuilder()).formBillId("pmct_incomeregister").id(incomeBill.getLong("id")).contractId(contractId).amountType(PerformAmountTypeEnum.ACTUAL_INCOME).build();
                    BudgetValidateAndUpdateHelper.updateBudgetOnUnsubmit(projectAmountMap, contractAmountMap, billInfo);
                } else if (StringUtils.equals(operationKey, "audit")) {
                    billInfo = (new PerformBillInfoBuilder()).formBillId("pmct_incomeregister").billNo(incomeBill.getString("billno")).billName(incomeBill.getString("billname")).creator(incomeBill.getDynamicObject("creator")).createDate(incomeBill.getDate("createtime")).auditor(incomeBill.getDynamicObject("auditor")).auditDate(incomeBill.getDate("auditdate")).id(incomeBill.getLong("id")).contractId(contractId).amountType(PerformAmountTypeEnum.ACTUAL_INCOME).build();
                    BudgetValidateAndUpdateHelper.updateBudgetOnAudit(projectAmountMap, contractAmountMap, billInfo);
                } else if (StringUtils.equals(operationKey, "unaudit")) {
                    BudgetValidateAndUpdateHelper.updateBudgetOnUnaudit(projectAmountMap, contractAmountMap, "pmct_incomeregister", incomeBill.getLong("id"), contractId, PerformAmountTypeEnum.ACTUAL_INCOME);
                }
            }
        }

    }

    /**
     * Returns the project ids whose exchange rates buildBudgetAmountMap needs for a row on a bill
     * without a header project. For a multipartsettlement contract on a bill with no header
     * project, these are the projects of each split row's budget item. Otherwise it is the
     * contract's own project, or an empty set if the contract has none. A multipartsettlement
     * contract on a bill that has a header project gives an empty set. The contract is reloaded to
     * read multipartsettlement and project.
     */
    private Set<Object> getProIdSet(DynamicObject incomeBill, DynamicObject contractEntryRow) {
        Set<Object> proIdSet = new HashSet<>(1);
        DynamicObject contract = contractEntryRow.getDynamicObject("entrycontract");
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_incontract");
        boolean multipartSettlement = contract.getBoolean("multipartsettlement");
        if (multipartSettlement) {
            DynamicObject project = incomeBill.getDynamicObject("project");
            if (project == null) {
                DynamicObjectCollection entryEntity = contractEntryRow.getDynamicObjectCollection("subentryentity");
                proIdSet = new HashSet<>(entryEntity.size());

                for (DynamicObject entry : entryEntity) {
                    DynamicObject budgetItem = entry.getDynamicObject("budgetitem");
                    DynamicObject budgetProject = budgetItem.getDynamicObject("project");
                    proIdSet.add(budgetProject.getPkValue());
                }
            }
        } else {
            DynamicObject contPro = contract.getDynamicObject("project");
            if (contPro != null) {
                proIdSet.add(contPro.getPkValue());
            }
        }

        return proIdSet;
    }

    /**
     * Computes a contract-to-project rate for each project approval found for proIdSet. If none is
     * found, every id in the set gets rate one. It then adds amount × rate for each non-zero split
     * row to that row's budget item total under the contract key. Rows whose budget item project
     * has no rate are skipped. Example: at rate 7, rows of 10 and 5 on one budget item give 105.
     */
    protected void buildBudgetAmountMap(Map<String, Map<String, BigDecimal>> contractToAmountMap, DynamicObject contractEntryRow, Set<Object> proIdSet) {
        DynamicObject contract = contractEntryRow.getDynamicObject("entrycontract");
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_incontract");
        DynamicObject[] proApps = BusinessDataServiceHelper.load("pmas_pro_approval",
                "pro,org,currencyfield",
                new QFilter[]{new QFilter("pro", "in", proIdSet)});
        Map<Object, BigDecimal> exchangeRateMap = new HashMap<>(16);
        if (proApps != null && proApps.length > 0) {
            for (DynamicObject proApp : proApps) {
                BigDecimal exchangeRate = BudgetValidateAndUpdateHelper.getExchangeRate(contract, proApp);
                DynamicObject pro = proApp.getDynamicObject("pro");
                exchangeRateMap.put(pro.getPkValue(), exchangeRate);
            }
        } else {
            // With no approvals found, amounts pass through unconverted for every requested
            // project.
            for (Object proId : proIdSet) {
                exchangeRateMap.put(proId, BigDecimal.ONE);
            }
        }

        DynamicObjectCollection entryentity = contractEntryRow.getDynamicObjectCollection("subentryentity");
        // Starts from any map already built for this contract, so rows of the same contract on one
        // bill add to the same totals instead of replacing them.
        Map<String, BigDecimal> budgetAmountMap = contractToAmountMap.get(contract.getPkValue().toString());
        if (budgetAmountMap == null) {
            budgetAmountMap = new HashMap<>(16);
        }

        for (DynamicObject entry : entryentity) {
            BigDecimal amount = entry.getBigDecimal("receiptshareamount");
            DynamicObject budget = entry.getDynamicObject("budgetitem");
            if (budget != null && amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal budgetAmount = budgetAmountMap.get(budget.getPkValue().toString());
                if (budgetAmount == null) {
                    budgetAmount = BigDecimal.ZERO;
                }

                DynamicObject project = budget.getDynamicObject("project");
                if (!exchangeRateMap.containsKey(project.getPkValue())) {
                    continue;
                }

                budgetAmountMap.put(budget.getPkValue().toString(), budgetAmount.add(amount.multiply(exchangeRateMap.get(project.getPkValue()))));
            }
        }

        contractToAmountMap.put(contract.getPkValue().toString(), budgetAmountMap);
    }

    /**
     * Does the same accumulation as the overload above, but with one rate for every split row.
     * Example: at rate 0.5, rows of 200 and 100 on one budget item add 150 to that item. Rows
     * without a budget item, or with a null or zero amount, are skipped. The result is stored back
     * under the contract's primary key string.
     */
    protected void buildBudgetAmountMap(Map<String, Map<String, BigDecimal>> contractToAmountMap, DynamicObject contractEntryRow, BigDecimal exchangeRate) {
        DynamicObject contract = contractEntryRow.getDynamicObject("entrycontract");
        Map<String, BigDecimal> budgetAmountMap = contractToAmountMap.get(contract.getPkValue().toString());
        if (budgetAmountMap == null) {
            budgetAmountMap = new HashMap<>(16);
        }

        DynamicObjectCollection entryentity = contractEntryRow.getDynamicObjectCollection("subentryentity");

        for (DynamicObject entry : entryentity) {
            BigDecimal amount = entry.getBigDecimal("receiptshareamount");
            DynamicObject budget = entry.getDynamicObject("budgetitem");
            if (budget != null && amount != null && amount.compareTo(BigDecimal.ZERO) != 0) {
                BigDecimal budgetAmount = budgetAmountMap.get(budget.getPkValue().toString());
                if (budgetAmount == null) {
                    budgetAmount = BigDecimal.ZERO;
                }

                budgetAmountMap.put(budget.getPkValue().toString(), budgetAmount.add(amount.multiply(exchangeRate)));
            }
        }

        contractToAmountMap.put(contract.getPkValue().toString(), budgetAmountMap);
    }

    /**
     * For the four bill operations, reloads each bill whole (in a batch, loading single bills that
     * are missing). It sums receipt tax amounts per income item and hands the sums with the
     * operation key to ContractCollectItemHelper.writeBackToCollectItemForIncomeRegister. The
     * reload supplies fields such as incomeitem that onPreparePropertys does not list.
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        String operationKey = e.getOperationKey();

        if ("submit".equals(operationKey)
                || "unsubmit".equals(operationKey)
                || "audit".equals(operationKey)
                || "unaudit".equals(operationKey)) {
            DynamicObject[] dataEntities = e.getDataEntities();
            DynamicObject[] bills;
            Map<Object, DynamicObject> billMap = new HashMap<>(16);
            Set<Object> billIds = Arrays.stream(dataEntities)
                    .map(DynamicObject::getPkValue)
                    .collect(Collectors.toSet());

            // Maps the loaded bills by primary key object so that each data entity can find its
            // full copy. Any missing copy is loaded singly below.
            bills = BusinessDataServiceHelper.load(billIds.toArray(), EntityMetadataCache.getDataEntityType("pmct_incomeregister"));
            for (DynamicObject bill : bills) {
                billMap.put(bill.getPkValue(), bill);
            }

            for (DynamicObject dataEntity : dataEntities) {
                DynamicObject incomeRegisterObj;
                if (!billMap.isEmpty() && billMap.get(dataEntity.getPkValue()) != null) {
                    incomeRegisterObj = billMap.get(dataEntity.getPkValue());
                } else {
                    incomeRegisterObj = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(), "pmct_incomeregister");
                }

                DynamicObjectCollection entryColl = incomeRegisterObj.getDynamicObjectCollection("entryentity");

                Map<Object, BigDecimal> entryAmtSumMap = getEntryAmtSumMap(entryColl);

                // Called once per bill with that bill's own sums, so collect items referenced by
                // several bills receive separate calls.
                ContractCollectItemHelper.writeBackToCollectItemForIncomeRegister(operationKey, entryAmtSumMap);

                if ("audit".equals(operationKey)) {
                    // Sets the received flag on every audited bill's data entity, not only pushed
                    // ones as in beginOperationTransaction.
                    dataEntity.set("isbillrec", true);
                    SaveServiceHelper.save(new DynamicObject[]{dataEntity});
                }
            }
        }
    }


    /**
     * 获取收款信息规则为 [合同收款计划来源，本次实收含税金额] 的数据集合
     */
    private Map<Object, BigDecimal> getEntryAmtSumMap(DynamicObjectCollection entryColl) {
        // Sums receiptoftaxamount per income item primary key. Rows without an income item, or
        // with an amount of zero or less, are left out. Example: rows for item A of 30 and 20 and
        // a row for item B of 0 give {A: 50}. The map's keys are the collect item ids passed to
        // the write-back helper.
        Map<Object, BigDecimal> entryAmtSumMap = new HashMap<>(entryColl.size());
        for (DynamicObject entry : entryColl) {
            DynamicObject incomeItemObj = entry.getDynamicObject("incomeitem");
            BigDecimal receiptOfTaxAmt = entry.getBigDecimal("receiptoftaxamount");
            if (null != incomeItemObj && receiptOfTaxAmt.compareTo(BigDecimal.ZERO) > 0) {
                if (entryAmtSumMap.containsKey(incomeItemObj.getPkValue())) {
                    entryAmtSumMap.put(incomeItemObj.getPkValue(), entryAmtSumMap.get(incomeItemObj.getPkValue()).add(receiptOfTaxAmt));
                    continue;
                }
                entryAmtSumMap.put(incomeItemObj.getPkValue(), receiptOfTaxAmt);
            }
        }
        return entryAmtSumMap;
    }

}
