/*
 * Stops an audited contract revision, change bill, supplementary agreement or claim bill from
 * being un-audited once later work depends on it. validate reloads each audited bill and first
 * asks checkExistNewData whether newer bills of those kinds exist for the same contract. If none
 * exist, it hands the bill to checkPlanItemList. That method picks the plan entry, card entry and
 * plan-source field by form id and the contract's pay direction. It then runs the settled-listing
 * check, the pay or collection plan checks and the matching downstream-bill checks. Every finding
 * is reported through addErrorMessage on the entity being validated.
 */
package kd.pmgt.pmct.opplugin.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.basedataref.BaseDataCheckRefrence;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.pmgt.pmbs.common.enums.ContractPayTypeEnum;
import kd.pmgt.pmbs.common.enums.OperationEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 与合同相关的单据反审核校验器。<br>
 * 用于控制在相关下游已结算或计划项已执行报销、付款、收款等情况下不能反审核的业务约束。
 */
public class ContractRelationBillUnAuditValidator extends AbstractValidator {

    /**
     * Acts only for the un-audit operation and a non-empty batch. Error messages go to the
     * incoming data entity, while the field reads below use the reloaded copy of the bill.
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // 先获取操作标识
        String key = this.getOperateKey();
        if (StringUtils.equals(key, OperationEnum.UNAUDIT.getValue()) && dataEntities.length > 0) {
            // The form id of the first entity serves the whole batch, so every entity is loaded
            // and routed as that same form.
            String curFormId = dataEntities[0].getDataEntity().getDataEntityType().getName();
            // Primary keys of all entities, used to reload the stored bills in one call instead of
            // one call per bill.
            Object[] pkArray = Arrays.stream(dataEntities).map(dyn -> dyn.getDataEntity().getPkValue()).toArray();
            //重新加载单据
            DynamicObject[] bills = BusinessDataServiceHelper.load(pkArray, EntityMetadataCache.getDataEntityType(curFormId));
            // Keys the reloaded bills by id so each incoming entity can find its stored copy. If
            // two loaded bills share an id, the merge function keeps the first.
            Map<Long, DynamicObject> billsMap = Arrays.stream(bills).collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn, (existing, replacement) -> existing));
            for (ExtendedDataEntity dataEntity : dataEntities) {
                // The audited-status test reads the incoming entity, before it is swapped for the
                // reloaded bill.
                DynamicObject bill = dataEntity.getDataEntity();
                // 只处理已审核的单据
                if (!StatusEnum.CHECKED.getValue().equals(bill.getString("billstatus"))) {
                    continue;
                }
                // From here on, bill is the stored copy. An id with no stored bill is skipped, so
                // nothing is checked for it.
                bill = billsMap.get(bill.getLong("id"));
                if (bill == null) {
                    continue;
                }
                // 检查本单据审核后是否已存在新的合同修订单、变更单、补充协议或索赔单
                if (this.checkExistNewData(dataEntity, bill)) {
                    // When newer bills exist, this bill's plan checks are skipped; later entities in
                    // the batch are still checked.
                    continue;
                }
                // 检查清单及计划项是否已执行
                checkPlanItemList(dataEntity, bill, curFormId);
            }

        }

    }

    /**
     * Fills three things from the pair of pay direction and form id: the plan entry collection,
     * the card entry that holds listing changes, and the field naming a plan row's source. For
     * example, an outgoing claim bill uses kapianentry, subclaimtype, claimpayplanentry and
     * payplansourceid, and also reads issettle. A form id that matches no branch leaves planEntry
     * as the empty collection built here.
     */
    private void checkPlanItemList(ExtendedDataEntity dataEntity, DynamicObject bill, String curFormId) {
        // 付款计划项（合同、补充协议、变更单税价款数据计划）
        DynamicObjectCollection planEntry = new DynamicObjectCollection();
        // The bill must carry a contract here, because its paydirection is read with no null test.
        DynamicObject contract = bill.getDynamicObject("contract");
        String payDirection = contract.getString("paydirection");
        // 清单变更明细
        List<DynamicObject> newInventoryList = new ArrayList<>(16);
        List<DynamicObject> priceChangeList = new ArrayList<>(16);
        List<DynamicObject> numberChangeList = new ArrayList<>(16);
        // Stays null for contract revisions, which have no card entry, so revisions skip the
        // listing check.
        DynamicObjectCollection cardEntry = null;
        // Names the field on each listing row whose value "0" marks a quantity change and "1"
        // marks a price change. Which field is used depends on the form.
        String subBillType = "";
        String planSourceIdKey = null;
        boolean isSettle = false;
        // Any direction other than OUT, including a missing one, takes the income branch.
        if (StringUtils.equals(PayDirectionEnum.OUT.getValue(), payDirection)) {
            // Revisions share one form id for both directions; only the plan entry and source
            // field differ by direction.
            if (StringUtils.equals("pmct_contractrevision", curFormId)) {
                // 合同修订单（合同付款计划）
                planEntry = bill.getDynamicObjectCollection("outcontpayplanentry");
                planSourceIdKey = "payplansourceid";
            } else if (StringUtils.equals("pmct_outcontractrevision", curFormId)) {
                // （支出）合同变更单（变更付款计划）
                cardEntry = bill.getDynamicObjectCollection("kapianentry");
                //合同变更
                subBillType = "subchangetype";
                planEntry = bill.getDynamicObjectCollection("changepayplanentry");
                planSourceIdKey = "payplansourceid";
            } else if (StringUtils.equals("pmct_outclaimbill", curFormId)) {
                // 支出合同索赔单（付款结算计划）
                cardEntry = bill.getDynamicObjectCollection("kapianentry");
                //合同索赔
                subBillType = "subclaimtype";
                planEntry = bill.getDynamicObjectCollection("claimpayplanentry");
                planSourceIdKey = "payplansourceid";
                // 是否已结算
                isSettle = bill.getBoolean("issettle");
            } else if (StringUtils.equals("pmct_outaddagreement", curFormId)) {
                // 支出合同补充协议（付款计划）
                cardEntry = bill.getDynamicObjectCollection("cardentry");
                //合同补充协议
                subBillType = "subaddtype";
                planEntry = bill.getDynamicObjectCollection("payplanentry");
                planSourceIdKey = "payplansourceid";
            }
        } else {
            if (StringUtils.equals("pmct_contractrevision", curFormId)) {
                // 合同修订单（合同收款计划）
                planEntry = bill.getDynamicObjectCollection("incontpayplanentry");
                planSourceIdKey = "incomeplansourceid";
            } else if (StringUtils.equals("pmct_incontractrevision", curFormId)) {
                // 收入合同变更（变更收款计划）
                cardEntry = bill.getDynamicObjectCollection("kapianentry");
                //合同变更
                subBillType = "subchangetype";
                planEntry = bill.getDynamicObjectCollection("incomeplanentry");
                planSourceIdKey = "incomeplansourceid";
            } else if (StringUtils.equals("pmct_inclaimbill", curFormId)) {
                // 收入合同索赔（收款结算计划）
                cardEntry = bill.getDynamicObjectCollection("kapianentry");
                //合同索赔
                subBillType = "subclaimtype";
                planEntry = bill.getDynamicObjectCollection("claimincomeplanentry");
                // 是否已结算
                isSettle = bill.getBoolean("issettle");
                planSourceIdKey = "incomeplansourceid";
            } else if (StringUtils.equals("pmct_inaddagreement", curFormId)) {
                // 收入合同补充协议（收款计划）
                cardEntry = bill.getDynamicObjectCollection("cardentry");
                //合同补充协议
                subBillType = "subaddtype";
                planEntry = bill.getDynamicObjectCollection("incomeplanentry");
                planSourceIdKey = "incomeplansourceid";
            }
        }
        // 已结算的无法反审核
        if (isSettle) {
            String msg = ResManager.loadKDString("已结算的索赔单无法反审核。", "ContractRelationBillUnAuditValidator_21",
                    "pmgt-pmct-opplugin", new Object[0]);
            // A settled claim gets an error, but the method goes on, so the plan checks below can
            // add more messages for the same bill.
            addErrorMessage(dataEntity, msg);
        }

        // （非合同修订单）检查卡片分录中的清单变更
        if (cardEntry != null && cardEntry.size() > 0) {
            // Copied into a local variable that is effectively final so the stream lambdas below
            // can use it.
            String billType = subBillType;
            // 是否存在清单明细
            boolean contractListingFlag = false;
            for (DynamicObject cardObject : cardEntry) {
                // Each card row carries its own entryentity of listing rows; card rows without any
                // are passed over.
                DynamicObjectCollection inventoryEntry = cardObject.getDynamicObjectCollection("entryentity");
                if (inventoryEntry != null && inventoryEntry.size() > 0) {
                    // 新增清单
                    newInventoryList.addAll(
                            inventoryEntry.stream().filter(o -> o.getLong("newlistingid") > 0).collect(Collectors.toList()));
                    // 清单数量
                    numberChangeList.addAll(
                            inventoryEntry.stream().filter(o -> o.getString(billType).equals("0")).collect(Collectors.toList()));
                    // 清单单价
                    priceChangeList.addAll(
                            inventoryEntry.stream().filter(o -> o.getString(billType).equals("1")).collect(Collectors.toList()));
                    // Set as soon as any card row has listing rows, even if all three lists stay
                    // empty. In that case checkContractListing still queries settlements but finds
                    // nothing to flag.
                    contractListingFlag = true;
                }
            }
            // 此处变更单及索赔单明细清单使用相同校验规则
            if (contractListingFlag) {
                // 检查工程清单是否已结算
                this.checkContractListing(dataEntity, contract, newInventoryList, priceChangeList, numberChangeList);
            }
        }


        // Uses the same direction test as the branch selection above, so the plan entry always
        // matches its checker. Outgoing bills go to pay plan checks and all others to collection
        // plan checks.
        if (StringUtils.equals(PayDirectionEnum.OUT.getValue(), payDirection)) {

            // 付款计划反审核校验
            checkPayPlanItem(dataEntity, bill, planEntry, curFormId);
            // 下游单据校验（付款结算单和计划项）
            checkPayPlanItemTargetBill(dataEntity, planEntry, curFormId, planSourceIdKey);
        } else {
            // 收款计划反审核校验
            checkCollectionPlanItem(dataEntity, bill, planEntry, curFormId);
            // 下游单据校验（收款结算单和计划项）
            checkCollectionPlanItemTargetBill(dataEntity, planEntry, curFormId, planSourceIdKey);
        }

    }

    /**
     * 基于付款计划项生成的单据（付款结算单）校验，计划项不在已引用单据及下游中。
     *
     * @param dataEntity  单据数据实体
     * @param planEntry   当前单据分录
     * @param curFormId   当前单据标识
     * @param planSourceIdKey 计划项源头Id字段值
     */
    private void checkPayPlanItemTargetBill(ExtendedDataEntity dataEntity, DynamicObjectCollection planEntry, String curFormId, String planSourceIdKey) {

        // 索赔审核，若无需结算，则按条款生成的计划是否已引用或下推
        if (StringUtils.equals("pmct_outclaimbill", curFormId) && !dataEntity.getDataEntity().getBoolean("isneedsettle")) {
            // 判断付款计划项是否已引用或下推
            QFilter filter = new QFilter("payplanentryid", "=", dataEntity.getDataEntity().getPkValue()).and("autogenerated", "=", Boolean.TRUE);
            // Returns the first matching pay item. If none exists, there is nothing to check and
            // no error is raised.
            DynamicObject payItem = BusinessDataServiceHelper.loadSingle("pmbs_contractpayitem", "", new QFilter[]{filter});
            if (payItem != null) {
                String payItemName = payItem.getString("name");
                //根据付款计划项查询是否引用或下推：付款计划项
                Map<String, HashSet<Long>> targetBillIds =
                        BFTrackerServiceHelper.findTargetBills("pmbs_contractpayitembook", new Long[]{payItem.getLong("id")});
                // Any downstream bill tracked from the item's pay book blocks un-audit, whatever
                // its creation time.
                if (!targetBillIds.isEmpty()) {
                    String errorMsg = ResManager.loadKDString("“%s”已引用或下推，无法反审核。", "ContractRelationBillUnAuditValidator_22",
                            "pmgt-pmct-opplugin", new Object[0]);
                    errorMsg = String.format(errorMsg, payItemName);
                    addErrorMessage(dataEntity, errorMsg);
                }
            }
        } else {
            // Plan rows are first turned into contract pay item ids and loaded in one call.
            // Revisions keep the id in conpayitemid and the other forms in conplanitemid. Each row
            // must hold a numeric id, because Long.parseLong is applied without a test.
            List<Long> itemIds = new ArrayList<>(16);
            // 判断付款计划项是否已引用或下推
            for (DynamicObject plan : planEntry) {
                // 合同付款计划项id
                Long itemId = Long.parseLong(StringUtils.equals("pmct_contractrevision", curFormId)
                        ? plan.getString("conpayitemid") : plan.getString("conplanitemid"));
                itemIds.add(itemId);
            }

            // When there are no ids, the array stays empty, so the second loop matches nothing and
            // raises no error.
            DynamicObject[] contractPayItems = new DynamicObject[itemIds.size()];
            if (itemIds.size() > 0) {
                contractPayItems = BusinessDataServiceHelper.load(itemIds.toArray(),
                        EntityMetadataCache.getDataEntityType("pmbs_contractpayitem"));
            }
            for (DynamicObject plan : planEntry) {
                // 合同付款计划项id
                long itemId = Long.parseLong(StringUtils.equals("pmct_contractrevision", curFormId)
                        ? plan.getString("conpayitemid") : plan.getString("conplanitemid"));
                // 付款计划项id
                if (contractPayItems.length > 0) {
                    // Finds the loaded item for this row by a linear scan. A row whose item did
                    // not load, such as a deleted one, is skipped.
                    Optional<DynamicObject> first = Arrays.stream(contractPayItems).filter(o -> itemId == Long.parseLong(o.getPkValue().toString())).findFirst();
                    if (!first.isPresent()) {
                        continue;
                    }
                    DynamicObject item = first.get();
                    // 付款计划项名称
                    String itemName = item.getString("name");
                    // 计划源头ID
                    String planSourceId = plan.getString(planSourceIdKey);

                    //根据付款计划项查询是否引用或下推：付款计划项
                    //获取所有下游单据信息
                    Map<String, HashSet<Long>> targetBillIds =
                            BFTrackerServiceHelper.findTargetBills("pmbs_contractpayitembook", new Long[]{item.getLong("id")});
                    // A row without a plan source was added by this bill, so any downstream bill
                    // blocks un-audit. A row with a source existed before this bill, so only
                    // downstream bills created after this bill's audit block it. For example, with
                    // an audit at 10:00, a bill created at 09:00 passes and one created at 11:00
                    // fails.
                    if (!targetBillIds.isEmpty()) {
                        // 1、无计划源头，存在下游单据即不能反审核
                        if (StringUtils.isEmpty(planSourceId)) {
                            String errorMsg = ResManager.loadKDString("“%s” 该计划已经被引用或下推，不能反审核。", "ContractRelationBillUnAuditValidator_19",
                                    "pmgt-pmct-opplugin", new Object[0]);
                            errorMsg = String.format(errorMsg, itemName);
                            addErrorMessage(dataEntity, errorMsg);
                        } else {
                            //2、有计划源头，下游单据创建于本单审核之后则不能反审核
                            Date auditDate = dataEntity.getDataEntity().getDate("auditdate");
                            //判断是否产生下游单据
                            for (Map.Entry<String, HashSet<Long>> targetBillEntry : targetBillIds.entrySet()) {
                                // 下游单据标识
                                String billKey = targetBillEntry.getKey();
                                // 下游单据Id集合
                                HashSet<Long> targetIdsByBill = targetBillEntry.getValue();
                                // 遍历下游单据
                                for (Long billId : targetIdsByBill) {
                                    // Each downstream bill is loaded on its own to read
                                    // createtime, which costs one query per bill.
                                    DynamicObject targetBill = BusinessDataServiceHelper.loadSingle(billId, billKey);
                                    Date targetCreateTime = targetBill.getDate("createtime");
                                    // Every later downstream bill adds its own message, so one
                                    // plan item can produce several identical errors.
                                    if (auditDate.getTime() < targetCreateTime.getTime()) {
                                        String errorMsg = ResManager.loadKDString("“%s” 该计划已经被引用或下推，不能反审核。", "ContractRelationBillUnAuditValidator_19",
                                                "pmgt-pmct-opplugin", new Object[0]);
                                        errorMsg = String.format(errorMsg, itemName);
                                        addErrorMessage(dataEntity, errorMsg);
                                    }
                                }

                            }
                        }

                    }
                }

            }

        }

    }

    /**
     * 基于收款计划项生成的单据（收款结算单）校验，计划项不在已引用单据及下游中。
     *
     * @param dataEntity      单据实体
     * @param planEntry       当前单据计划项分录（付款计划项、收款计划项）
     * @param curFormId       当前单据标识
     * @param planSourceIdKey 计划源头Id字段值
     */
    private void checkCollectionPlanItemTargetBill(ExtendedDataEntity dataEntity, DynamicObjectCollection planEntry, String curFormId, String planSourceIdKey) {

        // 收入合同索赔，是否需要结算
        if (StringUtils.equals("pmct_inclaimbill", curFormId) && !dataEntity.getDataEntity().getBoolean("isneedsettle")) {
            // 判断收款计划项是否已引用或下推
            // 索赔单 收款计划 => 合同收款计划项
            QFilter filter = new QFilter("sourcebill", "=", dataEntity.getDataEntity().getPkValue()).and("autogenerated", "=", Boolean.TRUE);
            // 收款计划项
            DynamicObject collectionItem = BusinessDataServiceHelper.loadSingle("pmbs_contractcollectitem", "", new QFilter[]{filter});
            if (collectionItem != null) {
                // 收款计划项
                String collectItemName = collectionItem.getString("name"); //收款计划名称
                //根据收款计划项查询是否引用或下推
                Map<String, HashSet<Long>> targetBillIds =
                        BFTrackerServiceHelper.findTargetBills("pmbs_contractcolitembook", new Long[]{collectionItem.getLong("id")});
                // As on the pay side, any downstream bill from the collection item book blocks
                // un-audit.
                if (!targetBillIds.isEmpty()) {
                    String errorMsg = ResManager.loadKDString("“%s” 该计划已经被引用或下推，不能反审核。", "ContractRelationBillUnAuditValidator_19",
                            "pmgt-pmct-opplugin", new Object[0]);
                    errorMsg = String.format(errorMsg, collectItemName);
                    addErrorMessage(dataEntity, errorMsg);
                }
            }
        } else {
            // Revisions keep the collection item id in conincomeitemid and the other forms in
            // conplanitemid. The same numeric-id rule applies as on the pay side.
            List<Long> itemIds = new ArrayList<>(16);
            // 判断收款计划项是否已引用或下推
            for (DynamicObject plan : planEntry) {
                // 合同收款计划项id
                Long itemId = Long.parseLong(StringUtils.equals("pmct_contractrevision", curFormId)
                        ? plan.getString("conincomeitemid") : plan.getString("conplanitemid"));
                itemIds.add(itemId);
            }
            // 收款计划项
            DynamicObject[] collectItems = new DynamicObject[itemIds.size()];
            if (itemIds.size() > 0) {
                collectItems = BusinessDataServiceHelper.load(itemIds.toArray(),
                        EntityMetadataCache.getDataEntityType("pmbs_contractcollectitem"));
            }
            // Follows the same two rules as the pay version: no plan source means any downstream
            // bill blocks un-audit, and a plan source means only bills created after the audit
            // date block it.
            for (DynamicObject plan : planEntry) {
                Long itemId = Long.parseLong(StringUtils.equals("pmct_contractrevision", curFormId)
                        ? plan.getString("conincomeitemid") : plan.getString("conplanitemid"));
                if (collectItems != null && collectItems.length > 0) {
                    // itemId is a boxed Long here, so the match uses equals rather than ==.
                    Optional<DynamicObject> first = Arrays.stream(collectItems).filter(o -> itemId.equals(Long.parseLong(o.getPkValue().toString()))).findFirst();
                    if (!first.isPresent()) {
                        continue;
                    }
                    DynamicObject item = first.get();
                    // 收款计划项名称
                    String itemName = item.getString("name");
                    // 计划源头ID
                    String planSourceId = plan.getString(planSourceIdKey);

                    //根据收款计划项查询是否引用或下推
                    //获取所有下游单据信息
                    Map<String, HashSet<Long>> targetBillIds =
                            BFTrackerServiceHelper.findTargetBills("pmbs_contractcolitembook", new Long[]{item.getLong("id")});
                    if (!targetBillIds.isEmpty()) {
                        // 1、无计划源头，存在下游单据即不能反审核
                        if (StringUtils.isEmpty(planSourceId)) {
                            String errorMsg = ResManager.loadKDString("“%s” 该计划已经被引用或下推，不能反审核。", "ContractRelationBillUnAuditValidator_19",
                                    "pmgt-pmct-opplugin", new Object[0]);
                            errorMsg = String.format(errorMsg, itemName);
                            addErrorMessage(dataEntity, errorMsg);
                        } else {
                            // 2、有计划源头，下游单据创建于本单审核之后则不能反审核
                            Date auditDate = dataEntity.getDataEntity().getDate("auditdate");
                            //判断是否产生下游单据
                            for (Map.Entry<String, HashSet<Long>> targetBillEntry : targetBillIds.entrySet()) {
                                // 下游单据标识
                                String billKey = targetBillEntry.getKey();
                                // 下游单据Id集合
                                HashSet<Long> targetIdsByBill = targetBillEntry.getValue();
                                // 遍历下游单据
                                for (Long billId : targetIdsByBill) {
                                    DynamicObject targetBill = BusinessDataServiceHelper.loadSingle(billId, billKey);
                                    Date targetCreateTime = targetBill.getDate("createtime");
                                    // For example, with audit 2 ms before a target's createtime,
                                    // the error fires. With equal times, it does not, because the
                                    // test is strictly less-than.
                                    if (auditDate.getTime() < targetCreateTime.getTime()) {
                                        String errorMsg = ResManager.loadKDString("“%s” 该计划已经被引用或下推，不能反审核。", "ContractRelationBillUnAuditValidator_19",
                                                "pmgt-pmct-opplugin", new Object[0]);
                                        errorMsg = String.format(errorMsg, itemName);
                                        addErrorMessage(dataEntity, errorMsg);
                                    }
                                }

                            }
                        }

                    }

                }

            }

        }

    }

    /**
     * 检查变更单的工程清单是否已结算。
     *
     * @param dataEntity          变更单
     * @param contract            合同
     * @param newInventoryList    新增清单
     * @param priceChangeList     变更单价
     * @param numberChangeList    变更数量
     */
    private void checkContractListing(ExtendedDataEntity dataEntity, DynamicObject contract, List<DynamicObject> newInventoryList,
                                      List<DynamicObject> priceChangeList, List<DynamicObject> numberChangeList) {
        //按清单结算
        QFilter onListFilter = new QFilter("isonlist", "=", Boolean.TRUE);
        // Only settlements of this contract that settle by listing (isonlist) are relevant. The
        // settlement form follows the contract's pay direction.
        QFilter contractFilter = new QFilter("contract", "=", Long.parseLong(contract.getPkValue().toString()));
        String contractSettleFormId = "pmct_incontract_settle";
        if (PayDirectionEnum.OUT.getValue().equals(contract.get("paydirection"))) {
            contractSettleFormId = "pmct_outcontract_settle";
        }
        //查询合同结算单
        DynamicObject[] contractSettles = BusinessDataServiceHelper.load(contractSettleFormId, "id", new QFilter[]{contractFilter, onListFilter});
        // With no on-list settlement, no listing can have started settling, so every listing check
        // is skipped.
        if (contractSettles.length == 0) {
            return;
        }
        //清单内码：结算单清单明细
        Map<Object, DynamicObject> contractListingMap = new HashMap<>(16);
        Object[] contractSettleIds = Arrays.stream(contractSettles).map(DataEntityBase::getPkValue).collect(Collectors.toList()).toArray();
        if (contractSettleIds.length == 0) {
            return;
        }
        // The first load fetched only ids. This reload brings the full settlements with their
        // nested listmodelentry and listentry rows.
        contractSettles = BusinessDataServiceHelper.load(contractSettleIds,
                EntityMetadataCache.getDataEntityType(contractSettleFormId));
        for (DynamicObject contractSettle : contractSettles) {
            DynamicObjectCollection listModelCollection = contractSettle.getDynamicObjectCollection("listmodelentry");
            if (listModelCollection == null || listModelCollection.size() == 0) {
                continue;
            }
            for (DynamicObject listModel : listModelCollection) {
                DynamicObjectCollection listEntry = listModel.getDynamicObjectCollection("listentry");
                if (listEntry == null || listEntry.size() == 0) {
                    continue;
                }
                for (DynamicObject listObject : listEntry) {
                    if (listObject.getDynamicObject("listing") == null) {
                        continue;
                    }
                    // Builds a map from listing id to the first settlement row that mentions it,
                    // across all settlements. Later rows for the same listing are ignored, so
                    // lstqty and curtaxprice come from that first row.
                    if (contractListingMap.containsKey(listObject.getDynamicObject("listing").getPkValue())) {
                        continue;
                    }
                    contractListingMap.put(listObject.getDynamicObject("listing").getPkValue(), listObject);
                }
            }
        }
        // 结算单清单数量为零，不需要检查
        if (contractListingMap.size() == 0) {
            return;
        }
        // 检查新增清单
        if (newInventoryList.size() > 0) {
            // A new listing added by this bill blocks un-audit as soon as any on-list settlement
            // has a row for it. The message shows the listing's listnumber.
            for (DynamicObject inventory : newInventoryList) {
                // 清单单内码
                Object inventoryId = inventory.getLong("newlistingid");
                // 已结算工单关联清单
                DynamicObject contractListingSettle = contractListingMap.get(inventoryId);
                if (contractListingSettle != null) {
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("反审核失败，明细清单“%s”已经开始结算。",
                                    "ContractRelationBillUnAuditValidator_1", "pmgt-pmct-opplugin", new Object[0]),
                                    inventory.getString("listnumber")));
                }
            }
        }
        // 检查清单数量变更
        if (numberChangeList.size() > 0) {
            // A quantity change blocks un-audit when the settled quantity is above the row's
            // current qty. For example, lstqty 120 against qty 100 fails with 120 in the message,
            // while lstqty 100 against qty 100 passes. Rows without listid, or whose listing has
            // no settlement row, are skipped.
            for (DynamicObject inventory : numberChangeList) {
                DynamicObject contractList = inventory.getDynamicObject("listid");
                if (contractList == null) {
                    continue;
                }
                // 合同清单单内码
                // 已结算工单关联清单
                DynamicObject contractListingSettle = contractListingMap.get(contractList.getPkValue());
                if (contractListingSettle == null) {
                    continue;
                }
                // 已结算工单关联清单数量
                BigDecimal currentNumber = inventory.getBigDecimal("qty");
                BigDecimal lastQty = contractListingSettle.getBigDecimal("lstqty");
                // 已结算数量超过当前数量
                if (lastQty.compareTo(currentNumber) > 0) {
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("反审核失败，明细清单“%1$s”当前结算数为“%2$s”，已超过该清单的当前数量。",
                                    "ContractRelationBillUnAuditValidator_20", "pmgt-pmct-opplugin", new Object[0]),
                                    inventory.getString("listname"), lastQty.stripTrailingZeros().toPlainString()));
                }
            }
        }
        // The changed tax-price field differs by form. Claims use afterclaimoftaxprice, agreements
        // use changedpriceoftax, and any other form, such as a change bill, uses biangenghouhsdj.
        DynamicObject bill = dataEntity.getDataEntity();
        String curFormId = bill.getDataEntityType().getName();
        String changedTaxPrice = "biangenghouhsdj";
        if ("pmct_inclaimbill".equals(curFormId) || "pmct_outclaimbill".equals(curFormId)) {
            changedTaxPrice = "afterclaimoftaxprice";
        } else if ("pmct_inaddagreement".equals(curFormId) || "pmct_outaddagreement".equals(curFormId)) {
            changedTaxPrice = "changedpriceoftax";
        }
        // 检查清单单价变更
        if (priceChangeList.size() > 0) {
            for (DynamicObject inventory : priceChangeList) {
                DynamicObject contractList = inventory.getDynamicObject("listid");
                if (contractList == null) {
                    continue;
                }
                // 合同清单单内码
                // 已结算工单关联清单
                DynamicObject contractListingSettle = contractListingMap.get(contractList.getPkValue());
                if (contractListingSettle == null) {
                    continue;
                }
                BigDecimal currentTaxPrice = contractListingSettle.getBigDecimal("curtaxprice");
                BigDecimal newTaxPrice = inventory.getBigDecimal(changedTaxPrice);
                // When the settlement's curtaxprice already equals the changed price, settling at
                // the new price is taken as begun. compareTo ignores scale, so 12.50 against 12.5
                // counts as equal and raises the error.
                if (newTaxPrice.compareTo(currentTaxPrice) == 0) {
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("反审核失败，明细清单：%s已经开始基于新的单价进行结算。",
                                    "ContractRelationBillUnAuditValidator_3", "pmgt-pmct-opplugin", new Object[0]),
                                    inventory.getString("listname")));
                }
            }
        }

    }

    /**
     * 支出合同付款计划变更反审核校验。
     *
     * @param dataEntity 单据数据实体
     * @param bill       当前单据。
     * @param planEntry  当前单据分录
     * @param curFormId  当前单据标识
     */
    private void checkPayPlanItem(ExtendedDataEntity dataEntity, DynamicObject bill, DynamicObjectCollection planEntry, String curFormId) {
        // Sorts plan rows into new and changed. A row with no payplansourceid but with an item id
        // was added by this bill, and only its item id is kept. Every other row counts as changed
        // and is kept whole. payPlanMap maps each item id to its 1-based row number for messages.
        // For example, rows (source "a", item 101) and (no source, item 102) give changed=[row 1],
        // new=[102], map {101:1, 102:2}.
        ArrayList<DynamicObject> changePayPlanList = new ArrayList<>(16);
        ArrayList<Object> newPayPlanIdList = new ArrayList<>(16);
        Map<Object, Integer> payPlanMap = new HashMap<>(16);
        // The item-id field is chosen the same way as in checkPayPlanItemTargetBill, so both
        // methods read the same ids.
        String conPlanItemId = "pmct_contractrevision".equals(curFormId) ? "conpayitemid" : "conplanitemid";
        if (planEntry != null && planEntry.size() > 0) {
            int index = 1;
            for (DynamicObject plan : planEntry) {
                if (plan.getString("payplansourceid").isEmpty() && (!plan.getString(conPlanItemId).isEmpty())) {
                    newPayPlanIdList.add(Long.valueOf(plan.getString(conPlanItemId)));
                } else {
                    changePayPlanList.add(plan);
                }
                if (!plan.getString(conPlanItemId).isEmpty()) {
                    payPlanMap.put(Long.valueOf(plan.getString(conPlanItemId)), index);
                }
                index++;
            }
        } else {
            // With no plan rows, the check falls back to the contract's own pay items, limited to
            // claim-payment items for outgoing claims. Only the first returned item is examined.
            DynamicObject contract = bill.getDynamicObject("contract");
            QFilter contractFilter = new QFilter("contract", "=", contract.getPkValue());
            if ("pmct_outclaimbill".equals(curFormId)) {
                contractFilter.and(new QFilter("paytype", "=", ContractPayTypeEnum.CLAIM_PAYMENT.getValue()));
            }
            DynamicObject[] contractPayItems = BusinessDataServiceHelper.load("pmbs_contractpayitem",
                    String.join(",",
                            "reimbursedcomamt",
                            "paidcomamt"), new QFilter[]{contractFilter});
            if (contractPayItems != null && contractPayItems.length > 0) {
                DynamicObject contractPayItem = contractPayItems[0];
                BigDecimal reimbursedComAmt = contractPayItem.getBigDecimal("reimbursedcomamt");
                BigDecimal paidComAmt = contractPayItem.getBigDecimal("paidcomamt");
                // ZERO.compareTo(x) < 0 means x is greater than zero, so any reimbursed or paid
                // amount blocks un-audit.
                if (BigDecimal.ZERO.compareTo(reimbursedComAmt) < 0) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("反审核失败，合同付款条目已经发生报销。",
                            "ContractRelationBillUnAuditValidator_4", "pmgt-pmct-opplugin", new Object[0]));
                }
                if (BigDecimal.ZERO.compareTo(paidComAmt) < 0) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("反审核失败，合同付款条目已经发生付款。",
                            "ContractRelationBillUnAuditValidator_5", "pmgt-pmct-opplugin", new Object[0]));
                }
            }
        }

        // Items that this bill created must be untouched. Any reimbursement, any payment or any
        // reference to the item blocks un-audit, and each problem adds its own message.
        if (newPayPlanIdList.size() > 0) {
            // 新增的付款计划项：检查是否已报销、已付款或被引用
            DynamicObject[] contractPayItems = BusinessDataServiceHelper.load("pmbs_contractpayitem",
                    String.join(",",
                            "reimbursedcomamt",
                            "paidcomamt"),
                    new QFilter[]{new QFilter("id", "in", newPayPlanIdList.toArray())});
            for (DynamicObject contractPayItem : contractPayItems) {
                BigDecimal reimbursedComAmt = contractPayItem.getBigDecimal("reimbursedcomamt");
                BigDecimal paidComAmt = contractPayItem.getBigDecimal("paidcomamt");
                // The row number comes from payPlanMap by the item's primary key, which fills the
                // %s placeholder in each message.
                Integer index = payPlanMap.get(contractPayItem.getPkValue());
                if (BigDecimal.ZERO.compareTo(reimbursedComAmt) < 0) {
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("反审核失败，第%s行付款计划已经发生报销。",
                                    "ContractRelationBillUnAuditValidator_6", "pmgt-pmct-opplugin", new Object[0]), index));
                }
                if (BigDecimal.ZERO.compareTo(paidComAmt) < 0) {
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("反审核失败，第%s行付款计划已经发生付款。",
                                    "ContractRelationBillUnAuditValidator_7", "pmgt-pmct-opplugin", new Object[0]), index));
                }
                // The reference check counts draft bills too. It ignores references from this
                // bill's own entity type, so the bill's own link to the item does not count.
                BaseDataCheckRefrence baseDataCheckRefrence = new BaseDataCheckRefrence();
                //草稿状态的数据也进行引用校验
                baseDataCheckRefrence.setDraftValidReference(true);
                //忽略自身的引用
                baseDataCheckRefrence.getIgnoreRefEntityIds().add(bill.getDynamicObjectType().getName());
                boolean referenced = baseDataCheckRefrence.isRefrenced((BasedataEntityType) EntityMetadataCache.getDataEntityType("pmbs_contractpayitem"),
                        contractPayItem.getPkValue());
                // 如果付款计划项被引用，不让反审核。
                if (referenced) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("反审核失败，付款条目“%s”被引用，无法撤回。",
                            "ContractRelationBillUnAuditValidator_8", "pmgt-pmct-opplugin", new Object[0]), index));
                }
            }
        }
        // The remaining checks concern only changed rows, so with none the method ends here.
        if (changePayPlanList.size() == 0) {
            return;
        }
        // Finds the fund plan change bill whose sourcebillid is this bill. Without one there are
        // no old amounts to compare, so the check ends. The first query fetches only id, and the
        // bill is then reloaded in full to read changeentity.
        QFilter sourceBillIdFilter = new QFilter("sourcebillid", "=", Long.parseLong(bill.getPkValue().toString()));
        DynamicObject fundPlanChangeBill = BusinessDataServiceHelper.loadSingle(
                "pmct_fundplanchange", "id", new QFilter[]{sourceBillIdFilter});
        if (fundPlanChangeBill == null) {
            return;
        }
        fundPlanChangeBill = BusinessDataServiceHelper.loadSingle(Long.parseLong(fundPlanChangeBill.getPkValue()
                .toString()), "pmct_fundplanchange");
        DynamicObjectCollection changeEntry = fundPlanChangeBill.getDynamicObjectCollection("changeentity");
        Object[] contractPayItemIds = changePayPlanList.stream()
                .map(plan -> Long.parseLong(plan.getString(conPlanItemId))).collect(Collectors.toList()).toArray();
        //合同付款计划项
        DynamicObject[] contractPayItems = BusinessDataServiceHelper.load(contractPayItemIds, EntityMetadataCache.getDataEntityType("pmbs_contractpayitem"));
        // For each changed row, finds its loaded pay item and row number, then the change entries
        // that belong to the row. A row whose item did not load is skipped.
        for (DynamicObject changePlan : changePayPlanList) {
            long contractPayItemId = Long.parseLong(changePlan.getString(conPlanItemId));
            Optional<DynamicObject> first = Arrays.stream(contractPayItems).filter(item -> contractPayItemId == Long.parseLong(item.getPkValue().toString()))
                    .findFirst();
            if (!first.isPresent()) {
                continue;
            }
            DynamicObject contractItem = first.get();
            Integer index = payPlanMap.get(contractPayItemId);
            for (DynamicObject changeObject : changeEntry) {
                String currentPayPlanId = changeObject.getString("newpayplanid");
                // newpayplanid is compared with the id of the plan entry row itself, not with the
                // pay item id.
                if (StringUtils.isEmpty(currentPayPlanId) || !StringUtils.equals(currentPayPlanId, changePlan.getPkValue().toString())) {
                    continue;
                }
                BigDecimal reimbursedComAmt = contractItem.getBigDecimal("reimbursedcomamt");
                BigDecimal paidComAmt = contractItem.getBigDecimal("paidcomamt");
                BigDecimal oldPayAmount = changeObject.getBigDecimal("oldpayamount");
                // 1、付款计划已报销，但报销金额（含在途）大于 该项原含税金额
                if (reimbursedComAmt.compareTo(paidComAmt) > 0 && reimbursedComAmt.compareTo(oldPayAmount) > 0) {
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("付款计划第%s项，已报销金额（含在途）大于 该项原含税金额。",
                                    "ContractRelationBillUnAuditValidator_9", "pmgt-pmct-opplugin", new Object[0]), index));
                }
                // 2、付款计划项已付款，但付款金额（含在途）大于 该项原含税金额
                else if (paidComAmt.compareTo(oldPayAmount) > 0) {
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("付款计划第%s项，已付款金额（含在途）大于 该项原含税金额。",
                                    "ContractRelationBillUnAuditValidator_10", "pmgt-pmct-opplugin", new Object[0]), index));
                }
            }
        }
    }

    /**
     * 收入合同收款计划校验。
     *
     * @param dataEntity 数据实体
     * @param bill       当前单据。
     * @param planEntry  当前单据分录
     * @param curFormId  当前单据标识
     */
    private void checkCollectionPlanItem(ExtendedDataEntity dataEntity, DynamicObject bill, DynamicObjectCollection planEntry, String curFormId) {
        // Same new-versus-changed sorting as checkPayPlanItem, except a new row is detected by a
        // numeric incomeplansourceid of 0 rather than by an empty string.
        ArrayList<DynamicObject> changePayList = new ArrayList<>(16);
        ArrayList<Object> newPayPlanIdList = new ArrayList<>(16);
        Map<Object, Integer> payPlanMap = new HashMap<>(16);
        String conPlanItemId = "pmct_contractrevision".equals(curFormId) ? "conincomeitemid" : "conplanitemid";
        if (planEntry != null && planEntry.size() > 0) {
            int index = 1;
            for (DynamicObject plan : planEntry) {
                if (plan.getLong("incomeplansourceid") == 0L && (!plan.getString(conPlanItemId).isEmpty())) {
                    newPayPlanIdList.add(Long.valueOf(plan.getString(conPlanItemId)));
                } else {
                    changePayList.add(plan);
                }
                if (!plan.getString(conPlanItemId).isEmpty()) {
                    payPlanMap.put(Long.valueOf(plan.getString(conPlanItemId)), index);
                }
                index++;
            }
        } else {
            // 获取合同已收款金额
            DynamicObject contract = bill.getDynamicObject("contract");
            // With no plan rows, the contract's first collection item is checked, limited to
            // claim-type items for incoming claims. A positive amount in either collected field
            // blocks un-audit.
            QFilter contractFilter = new QFilter("contract", "=", Long.parseLong(contract.getPkValue().toString()));
            if ("pmct_inclaimbill".equals(curFormId)) {
                contractFilter.and(new QFilter("collecttype", "=", ContractPayTypeEnum.CLAIM_PAYMENT.getValue()));
            }
            DynamicObject[] contractCollectItems = BusinessDataServiceHelper.load("pmbs_contractcollectitem",
                    String.join(",",
                            "collectedcomamt",
                            "collectedamt"), new QFilter[]{contractFilter});
            if (contractCollectItems != null && contractCollectItems.length > 0) {
                DynamicObject contractCollectItem = contractCollectItems[0];
                BigDecimal collectComAmt = contractCollectItem.getBigDecimal("collectedcomamt");
                BigDecimal collectAmt = contractCollectItem.getBigDecimal("collectedamt");
                if (BigDecimal.ZERO.compareTo(collectComAmt) < 0
                        || BigDecimal.ZERO.compareTo(collectAmt) < 0) {
                    addErrorMessage(dataEntity, ResManager.loadKDString("反审核失败，合同收款条目已经发生收款。",
                            "ContractRelationBillUnAuditValidator_11", "pmgt-pmct-opplugin", new Object[0]));
                }
            }
        }

        if (newPayPlanIdList.size() > 0) {
            // 新增的收款计划项：检查是否已收款或被引用
            DynamicObject[] contractCollectItems = BusinessDataServiceHelper.load("pmbs_contractcollectitem",
                    String.join(",",
                            "collectedcomamt",
                            "collectedamt"),
                    new QFilter[]{new QFilter("id", "in", newPayPlanIdList.toArray())});
            // Each collection item this bill created is checked for any collected amount and for
            // references, with drafts included.
            for (DynamicObject contractCollectItem : contractCollectItems) {
                BigDecimal collectComAmt = contractCollectItem.getBigDecimal("collectedcomamt");
                BigDecimal collectAmt = contractCollectItem.getBigDecimal("collectedamt");
                Integer index = payPlanMap.get(contractCollectItem.getPkValue());
                if (BigDecimal.ZERO.compareTo(collectComAmt) < 0
                        || BigDecimal.ZERO.compareTo(collectAmt) < 0) {
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("反审核失败，第%s行收款计划已经发生收款。",
                                    "ContractRelationBillUnAuditValidator_12", "pmgt-pmct-opplugin", new Object[0]), index));
                }
                // 校验收款计划项是否被引用
                BaseDataCheckRefrence baseDataCheckRefrence = new BaseDataCheckRefrence();
                //草稿状态的数据也进行引用校验
                baseDataCheckRefrence.setDraftValidReference(true);
                // Unlike the pay version, no entity type is added to the ignore list, so
                // references from this bill's own type also count.
                boolean referenced = baseDataCheckRefrence.isRefrenced((BasedataEntityType) EntityMetadataCache.getDataEntityType("pmbs_contractcollectitem"),
                        contractCollectItem.getPkValue());
                // 如果收款计划项被引用，不让反审核。
                if (referenced) {
                    addErrorMessage(dataEntity, String.format(ResManager.loadKDString("反审核失败，第%s行收款计划已引用。",
                            "ContractRelationBillUnAuditValidator_23", "pmgt-pmct-opplugin", new Object[0]), index));
                }
            }
        }

        if (changePayList.size() == 0) {
            return;
        }
        // Collection item ids are read with getLong here, whereas the new-row path parses strings.
        Object[] changePayIds = changePayList.stream().map(plan -> plan.getLong(conPlanItemId)).collect(Collectors.toList()).toArray();
        if (changePayIds.length == 0) {
            return;
        }
        // If none of the changed rows' items load, nothing can be compared and the method ends.
        DynamicObject[] contractItems = BusinessDataServiceHelper.load(changePayIds, EntityMetadataCache.getDataEntityType("pmbs_contractcollectitem"));
        if (contractItems.length == 0) {
            return;
        }
        // The income plan change bill sourced from this bill supplies oldcollectamount. It is
        // found by id first and then reloaded in full, the same way as the fund plan change bill.
        QFilter sourceBillIdFilter = new QFilter("sourcebillid", "=", Long.parseLong(bill.getPkValue().toString()));
        DynamicObject incomePlanChangeBill = BusinessDataServiceHelper.loadSingle(
                "pmct_incomeplanchange", "id", new QFilter[]{sourceBillIdFilter});
        if (incomePlanChangeBill == null) {
            return;
        }
        incomePlanChangeBill = BusinessDataServiceHelper.loadSingle(Long.parseLong(incomePlanChangeBill.getPkValue()
                .toString()), "pmct_incomeplanchange");
        DynamicObjectCollection changeEntry = incomePlanChangeBill.getDynamicObjectCollection("changeentity");
        for (DynamicObject changePay : changePayList) {
            long conCollectPlanItemId = changePay.getLong(conPlanItemId);
            Optional<DynamicObject> first = Arrays.stream(contractItems).filter(item -> conCollectPlanItemId == Long.parseLong(item.getPkValue().toString())).findFirst();
            if (!first.isPresent()) {
                continue;
            }
            DynamicObject contractItem = first.get();
            Integer index = payPlanMap.get(conCollectPlanItemId);
            for (DynamicObject changeObject : changeEntry) {
                String curCollectPlanId = changeObject.getString("newsourcebillid");
                // Change entries are matched through newsourcebillid against the plan entry row's
                // own id.
                if (curCollectPlanId.isEmpty() || !StringUtils.equals(curCollectPlanId, changePay.getPkValue().toString())) {
                    continue;
                }
                BigDecimal collectComAmt = contractItem.getBigDecimal("collectedcomamt");
                // 收款计划原金额
                BigDecimal oldCollectAmt = changeObject.getBigDecimal("oldcollectamount");
                // Only collectedcomamt is compared with the old amount. For example, 120 collected
                // against an original 100 blocks un-audit, while exactly 100 passes.
                if (collectComAmt.compareTo(oldCollectAmt) > 0) {
                    addErrorMessage(dataEntity,
                            String.format(ResManager.loadKDString("收款计划第%s项，已收款金额（含在途）大于 该项原含税金额，不能反审核。",
                                    "ContractRelationBillUnAuditValidator_14", "pmgt-pmct-opplugin", new Object[0]), index));
                }
            }
        }
    }

    /**
     * 判断单据生成之后的相关依赖单据是否存在。
     *
     * @param dataEntity 当前单据数据实体
     * @param bill       当前单据
     * @return boolean true:存在,
     */
    private boolean checkExistNewData(ExtendedDataEntity dataEntity, DynamicObject bill) {
        // Runs all four existence checks and adds a message for each one that finds a bill, so one
        // bill can collect up to four errors. The result is true when any of them matched, and
        // validate then skips this bill's plan checks.
        boolean result = false;
        String curFormId = bill.getDataEntityType().getName();

        // 无需结算的索赔单不检查
        if ("pmct_outclaimbill".equals(curFormId) || "pmct_inclaimbill".equals(curFormId)) {
            // Claim bills that need no settlement return false before any query, so they always go
            // on to the plan checks.
            if (!bill.getBoolean("isneedsettle")) {
                return false;
            }
        }

        Date auditDate = bill.getDate("auditdate");
        // Without a contract, the direction defaults to OUT and no contract filter is added. The
        // queries then match bills of any contract created after this audit.
        String payDirection = PayDirectionEnum.OUT.getValue();
        // Only bills created strictly after this bill's audit time count. The same filter,
        // narrowed to the contract, is reused by every query below.
        QFilter billFilter = new QFilter("createtime", ">", auditDate);
        DynamicObject contract = bill.getDynamicObject("contract");
        if (contract != null) {
            payDirection = contract.getString("paydirection");
            billFilter.and(new QFilter("contract", "=", Long.parseLong(contract.getPkValue().toString())));
        }
        // 查询是否存在合同修订单
        boolean contractRevisionExist = QueryServiceHelper.exists("pmct_contractrevision", new QFilter[]{
                billFilter
        });
        if (contractRevisionExist) {
            addErrorMessage(dataEntity,
                    ResManager.loadKDString("反审核失败。在本单据审核后，存在新的合同修订单，反审核本单据会影响数据的正确性，请勿反审核。",
                            "ContractRelationBillUnAuditValidator_24", "pmgt-pmct-opplugin", new Object[0]));
            result = true;
        }

        // Change bills and supplementary agreements are checked on the form that matches the
        // contract's pay direction.
        String revisionFormId = PayDirectionEnum.OUT.getValue().equals(payDirection) ?
                "pmct_outcontractrevision" : "pmct_incontractrevision";
        // 检查是否存在合同变更单
        boolean revisionsExist = QueryServiceHelper.exists(revisionFormId, new QFilter[]{
                billFilter
        });
        if (revisionsExist) {
            addErrorMessage(dataEntity,
                    ResManager.loadKDString("反审核失败。在本单据审核后，存在新的合同变更单，反审核本单据会影响数据的正确性，请勿反审核。",
                            "ContractRelationBillUnAuditValidator_25", "pmgt-pmct-opplugin", new Object[0]));
            result = true;
        }
        String contAddAgreementFormId = PayDirectionEnum.OUT.getValue().equals(payDirection) ?
                "pmct_outaddagreement" : "pmct_inaddagreement";
        // 检查是否存在合同补充协议
        boolean contAddAgreementsExist = QueryServiceHelper.exists(contAddAgreementFormId, new QFilter[]{
                billFilter
        });
        if (contAddAgreementsExist) {
            addErrorMessage(dataEntity,
                    ResManager.loadKDString("反审核失败。本单据审核后，发现有新的合同补充协议。反审核会影响数据准确性，请勿反审核。",
                            "ContractRelationBillUnAuditValidator_26", "pmgt-pmct-opplugin", new Object[0]));
            result = true;
        }
        //查询是否存在索赔单
        QFilter isNeedSettleFilter = new QFilter("isneedsettle", "=", Boolean.TRUE);
        String claimFormId = PayDirectionEnum.OUT.getValue().equals(payDirection) ?
                "pmct_outclaimbill" : "pmct_inclaimbill";
        // Newer claims count only when they need settlement, which matches the early return above
        // for claims that do not.
        boolean claimsExist = QueryServiceHelper.exists(claimFormId, new QFilter[]{isNeedSettleFilter, billFilter});
        if (claimsExist) {
            addErrorMessage(dataEntity,
                    ResManager.loadKDString("反审核失败。在本单据审核后，存在新的合同索赔单，反审核本单据会影响数据的正确性，请勿反审核。",
                            "ContractRelationBillUnAuditValidator_27", "pmgt-pmct-opplugin", new Object[0]));
            result = true;
        }
        return result;
    }
}
