/*
 * Blocks un-audit and un-sign of project contracts when the contract's status or downstream data
 * forbids reversing it. validate branches on the operation key. For "unaudit" it checks each
 * bill's contract status, then, by pay direction, the contract pay or collect items and whether
 * those items were pushed to ledger bills. For "dounsign" it checks only the status. Both branches
 * end with checkRefrenced, which asks the base-data reference service and the contract F7 data
 * whether anything still points at the contracts. Errors are collected with addErrorMessage, so
 * one bill can get several messages.
 */
package kd.pmgt.pmct.opplugin.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataRefrenceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.pmgt.pmbs.common.enums.ContractStatusEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;

/**
 * <p>
 * 合同反审核、反签订校验器
 * </p>
 * 
 */
public class ContractValidator extends AbstractValidator {
   
   
    @Override
    public void validate() {
        final String key = this.getOperateKey();
        if (StringUtils.equals(key, "unaudit")) {
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                DynamicObject bill = dataEntity.getDataEntity();
                DynamicObject contractStatus = bill.getDynamicObject("contractstatus");
                // Un-audit is allowed for an approved contract, or for a running one whose
                // auditassign flag is set; runningWithAuditAssign captures that second case. A
                // bill failing both gets only the status error and skips the item checks below,
                // though the reference check still runs for it.
                boolean runningWithAuditAssign = bill.getBoolean("auditassign")
                        && StringUtils.equals(contractStatus.getString("number"), ContractStatusEnum.RUNNING.getValue());
                if (!StringUtils.equals(contractStatus.getString("number"), ContractStatusEnum.APPROVED.getValue())
                        && !runningWithAuditAssign) {
                    this.addErrorMessage(dataEntity, ResManager
                            .loadKDString("只有“已批准”合同状态才能反审核。", "ContractValidator_0", "pmgt-pmct-opplugin"));
                }
                // 付款方向的合同：校验付款条目
                else if (!bill.getString("paydirection").isEmpty()
                        && bill.getString("paydirection").equals(PayDirectionEnum.OUT.getValue())) {
                    // Pay items are linked to the contract through their contract field. Only the
                    // two accumulated amount fields are loaded, because nothing else is read from
                    // them here.
                    QFilter contractFilter = new QFilter("contract", "=", bill.getPkValue());
                    DynamicObject[] contractPayItems = BusinessDataServiceHelper.load("pmbs_contractpayitem",
                            String.join(",", "reimbursedcomamt", "paidcomamt"),
                            new QFilter[] { contractFilter });

                    // Every loaded pay item is examined. Any amount above zero on any item blocks
                    // un-audit: reimbursedcomamt 0 with paidcomamt 500 gives the payment error
                    // alone, and both positive gives both errors.
                    if (contractPayItems != null && contractPayItems.length > 0) {
                        BigDecimal reimbursedComAmt = Arrays.stream(contractPayItems).map(item -> item.getBigDecimal("reimbursedcomamt")).reduce(BigDecimal.ZERO, BigDecimal::max);
                        BigDecimal paidComAmt = Arrays.stream(contractPayItems).map(item -> item.getBigDecimal("paidcomamt")).reduce(BigDecimal.ZERO, BigDecimal::max);
                        if (BigDecimal.ZERO.compareTo(reimbursedComAmt) < 0) {
                            this.addErrorMessage(dataEntity, ResManager
                                    .loadKDString("反审核失败，合同付款条目已经发生报销。", "ContractValidator_6", "pmgt-pmct-opplugin"));
                        }
                        
                        if (BigDecimal.ZERO.compareTo(paidComAmt) < 0) {
                            this.addErrorMessage(dataEntity, ResManager
                                    .loadKDString("反审核失败，合同付款条目已经发生付款。", "ContractValidator_7", "pmgt-pmct-opplugin"));
                        }
                        
                    }
                    // 付款计划对应的付款条目已生成台账或被下推时，不能反审核
                    DynamicObjectCollection payPlanEntry = bill.getDynamicObjectCollection("outcontpayplanentry");
                    // Pay plan entry primary keys are gathered so that the pay items generated
                    // from these plan rows can be found through their payplanentryid.
                    Set<Object> entryIds = new HashSet<>(payPlanEntry.size());
                    payPlanEntry.forEach(payPlan -> {
                        entryIds.add(payPlan.getPkValue());
                    });
                    
                    DynamicObject[] payItems = BusinessDataServiceHelper.load("pmbs_contractpayitem",
                            "name, billno,  masterid, status, enable, supplier, paytype, payfeq, payway, paypercent, payamount, planpaytime, remarks, reimbursedamt, reimbursedcomamt, reimbursableamt, paidamt, paidcomamt, unpaidamt, source, payplansource, contract, autogenerated, creator, createtime, modifier, modifytime, payplanentryid, performentryid, currency, paydirection, appliedamt, appliedcomamt, appliableamt, ctrlstrategy, nodesettingsource, nodesetting, taskcompletestatus,paidamount,unpayamount",
                            new QFilter[] { new QFilter("payplanentryid", "in", entryIds) });
                    for (DynamicObject payItem : payItems) {
                        Long payItemId = payItem.getLong("id");
                        // BOTP tracking is asked for bills created from this item under
                        // pmbs_contractpayitembook. A non-empty result means the item was
                        // referenced or pushed down, and one error naming the item is added for
                        // each such item.
                        Map<String, HashSet<Long>> targetBillIds = BFTrackerServiceHelper.findTargetBills(
                                "pmbs_contractpayitembook", new Long[] { payItemId });
                        if (!targetBillIds.isEmpty()) {
                            this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("“%s”已引用或下推，无法反审核。",
                                    "ContractValidator_9", "pmgt-pmct-opplugin"), payItem.getString("name")));
                        }
                        
                    }
                    
                } else {
                    // A receiving-direction contract goes through the same downstream check on its
                    // income plan. A bill with any other or an empty pay direction gets no item
                    // check here.
                    if (!bill.getString("paydirection").isEmpty()
                            && bill.getString("paydirection").equals(PayDirectionEnum.IN.getValue())) {
                        // 收款计划对应的收款条目已生成台账或被下推时，不能反审核
                        DynamicObjectCollection incomePlanEntry = bill.getDynamicObjectCollection("incontpayplanentry");
                        Set<Object> entryIds = new HashSet<>(incomePlanEntry.size());
                        incomePlanEntry.forEach(incomePlan -> {
                            entryIds.add(incomePlan.getPkValue());
                        });
                        // Collect items are matched to income plan rows through their sourcebill
                        // field rather than a plan entry id, and are tracked against
                        // pmbs_contractcolitembook.
                        DynamicObject[] incomeItems = BusinessDataServiceHelper.load("pmbs_contractcollectitem",
                                "name, masterid, status, billno, enable, customer, collecttype, collectfeq, collectway, collectpercent, currency, collectamount, plancollecttime, remarks, collectedamt, collectedcomamt, uncollectedamt, contract, sourcebilltype, autogenerated, creator, createtime, modifier, modifytime, sourcebill, paydirection",
                                new QFilter[] { new QFilter("sourcebill", "in", entryIds) });
                        for (DynamicObject incomeItem : incomeItems) {
                            Long incomeItemId = incomeItem.getLong("id");
                            Map<String, HashSet<Long>> targetBillIds = BFTrackerServiceHelper
                                    .findTargetBills("pmbs_contractcolitembook", new Long[] { incomeItemId });
                            if (!targetBillIds.isEmpty()) {
                                this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("“%s”已引用或下推，无法反审核。",
                                        "ContractValidator_9", "pmgt-pmct-opplugin"), incomeItem.getString("name")));
                            }
                            
                        }
                    }
                }
            }
            // 校验合同是否被其他单据引用
            checkRefrenced(this.dataEntities);
        } else if (StringUtils.equals(key, "dounsign")) {
            // Un-sign needs the contract to be running. Unlike un-audit there is no item check,
            // only the reference check after the loop.
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
                DynamicObject bill = dataEntity.getDataEntity();
                DynamicObject contractStatus = bill.getDynamicObject("contractstatus");
                if (!StringUtils.equals(contractStatus.getString("number"), ContractStatusEnum.RUNNING.getValue())) {
                    this.addErrorMessage(dataEntity, ResManager
                            .loadKDString("只有“执行中”合同状态才能反签订。", "ContractValidator_2", "pmgt-pmct-opplugin"));
                }
            }
            
            // 校验合同是否被其他单据引用
            checkRefrenced(this.dataEntities);
        }
    }
    

    /**
     * 校验是否引用
     */
    private void checkRefrenced(ExtendedDataEntity[] dataEntities) {

        // Primary keys of every bill in the batch go to the reference service in one call; an
        // empty batch returns before any query.
        Object[] ids = Arrays.stream(dataEntities).map(obj -> obj.getDataEntity().getPkValue()).toArray();
        List<String> ignoreEntityIds = new ArrayList<>(10);
        if (dataEntities.length == 0) {
            return;
        }

        // The first bill's entity type picks the ignore list for the whole batch. For
        // pmct_outcontract the income-side settlement, agreement, revision, claim and
        // final-settlement forms are ignored; otherwise their payment-side counterparts are.
        if ("pmct_outcontract".equals(dataEntities[0].getDataEntity().getDynamicObjectType().getName())) {

            
            ignoreEntityIds.add("pmct_incontract_settle");
            ignoreEntityIds.add("pmct_inaddagreement");
            ignoreEntityIds.add("pmct_incontractrevision");
            ignoreEntityIds.add("pmct_inclaimbill");
            ignoreEntityIds.add("pmct_infinalsettle");
        } else {

            ignoreEntityIds.add("pmct_outcontract_settle");
            ignoreEntityIds.add("pmct_outaddagreement");
            ignoreEntityIds.add("pmct_outcontractrevision");
            ignoreEntityIds.add("pmct_outclaimbill");
            ignoreEntityIds.add("pmct_outfinalsettle");

        }

        // The entries from here on are ignored for both directions: contract forms, F7 lists,
        // templates, budget and budget-performance records, and the pay and collect items and
        // their ledgers, which the un-audit branch checks separately.
        ignoreEntityIds.add("pmct_contsign");// 合同签订单
        ignoreEntityIds.add("pmct_contractlist");// 合同清单
        ignoreEntityIds.add("pmct_contdocbill");// 合同归档登记单
        ignoreEntityIds.add("pmct_incontract");
        ignoreEntityIds.add("pmct_outcontract");
        ignoreEntityIds.add("pmct_all_contractf7");
        ignoreEntityIds.add("pmct_contracttpl");
        ignoreEntityIds.add("pmct_incontractf7");
        ignoreEntityIds.add("pmct_outcontractf7");
        ignoreEntityIds.add("pmct_contractf7");
        // 中标信息单
        ignoreEntityIds.add("pmbs_bidmessage");
        // 供应商标识
        ignoreEntityIds.add("pmfs_supplierident");
        // 合同变更单
        ignoreEntityIds.add("pmct_revisiontpl");
        // 项目预算
        ignoreEntityIds.add("pmas_projectbudget");
        ignoreEntityIds.add("pmbs_budgetuserecord");
        // 合同预算源数据
        ignoreEntityIds.add("pmbs_contractbudget");
        // 项目预算执行情况单
        ignoreEntityIds.add("pmas_projectbudgetperform");
        // 支出月度预算执行情况申报单
        ignoreEntityIds.add("pmbs_contbudgetperform");
        // 收入月度预算执行情况申报单
        ignoreEntityIds.add("pmbs_incontractbudgetperf");
        // 项目收入预算执行情况单
        ignoreEntityIds.add("pmas_projectinbudgetperf");
        // 合同变更记录
        ignoreEntityIds.add("pmct_conupdaterecord");
        // 合同付款条目
        ignoreEntityIds.add("pmbs_contractpayitem");
        // 合同付款条目台账
        ignoreEntityIds.add("pmbs_contractpayitembook");
        // 合同收款条目
        ignoreEntityIds.add("pmbs_contractcollectitem");
        // 合同收款条目台账
        ignoreEntityIds.add("pmbs_contractcolitembook");
        
        // References are looked up against pmct_contractf7 with the ignore list. The returned map
        // is keyed by bill primary key, so a bill absent from it falls through to the
        // contract-link query below.
        Map<Object, BaseDataCheckRefrenceResult> map = BaseDataRefrenceHelper.checkRefrenced("pmct_contractf7", ids,
                ignoreEntityIds, null, null);
        for (ExtendedDataEntity entity : dataEntities) {
            Object billPkid = entity.getDataEntity().getPkValue();
            // Only the one result stored for the bill is reported, naming the referencing form by
            // its display name.
            if (!map.isEmpty() && map.containsKey(billPkid)) {
                BaseDataCheckRefrenceResult referResult = map.get(billPkid);
                String refFormId = referResult.getRefenceKey().getRefEntityKey();
                // Any referencing key containing pmct_ininvoicef7 is mapped to pmct_ininvoice, so
                // the metadata lookup and the message use the invoice form's name.
                refFormId = refFormId.contains("pmct_ininvoicef7") ? "pmct_ininvoice" : refFormId;
                MainEntityType refMainType = EntityMetadataCache.getDataEntityType(refFormId);
                String billName = refMainType.getDisplayName().toString();
                // The localized word for template is stripped from the display name, so a form
                // named as a template appears without that word in the message.
                this.addErrorMessage(entity, String.format(
                        ResManager.loadKDString("当前合同已被单据“%s”引用，不能执行此操作。", "ContractValidator_3", "pmgt-pmct-opplugin"),
                        billName.replace(ResManager.loadKDString("模板", "ContractValidator_4", "pmgt-pmct-opplugin"), "")));
            } else {
                // Without a base-data reference, the pmct_contractf7 data is also queried for rows
                // whose contract field is this bill. Any match means another contract is linked to
                // it.
                boolean isRefed = QueryServiceHelper.exists("pmct_contractf7", new QFilter[] { new QFilter("contract", "=", billPkid) });
                if (isRefed) {
                    this.addErrorMessage(entity, ResManager.loadKDString("当前合同已被其他合同关联，不能执行此操作。", "ContractValidator_5", "pmgt-pmct-opplugin"));
                }
            }
        }
    }

}
