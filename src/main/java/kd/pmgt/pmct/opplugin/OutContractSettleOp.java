/*
 * Operation plugin for outward contract settlement bills. It loads the bill fields the plugin
 * needs and registers the bill validator. Before the transaction, it blocks unaudit for any bill
 * that a contract cost allocation references. Inside the transaction, audit adds each bill's
 * settled amounts to its contract totals, to the contract amount update records and to the
 * contract listing lines, and unaudit subtracts the same values. Because audit and unaudit apply
 * mirror-image changes, running audit then unaudit on one bill returns the totals to where they
 * started.
 */
package kd.pmgt.pmct.opplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmct.business.helper.ContractAmtUpdateRecordsHelper;
import kd.pmgt.pmct.opplugin.validator.OutContractSettleValidator;

/**
 * @Description 对外合同结算单 操作插件
 */
public class OutContractSettleOp extends AbstractContractSettleOp {


    /**
     * 预置数据字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The keys added below are loaded onto the data entities given to the later events, so the
        // listing write-back and the contract checks can read them without another query.
        super.onPreparePropertys(e);
        List<String> fields = e.getFieldKeys();
        fields.add("begindate");
        fields.add("billstatus");//BOS单据状态
        fields.add("billno");
        fields.add("currency");
        fields.add("contract");
        /*清单listentry合同清单*/
        fields.add("listentry");
        fields.add("contpartb");
        fields.add("conttotaloftaxamount");
        fields.add("totalsettleoftaxamount");
        fields.add("listmodelentry");
        fields.add("thisqty");
        fields.add("thisoftaxmount");
        fields.add("lstamount");
        fields.add("thistax");
        fields.add("listing");
        fields.add("itementry");
        fields.add("payitemdetailentry");
        fields.add("itemid");
        fields.add("payitemid");
        fields.add("itemrate");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        // The validator runs before beforeExecuteOperationTransaction, so bills it rejects never
        // reach the checks and write-backs below.
        e.getValidators().add(new OutContractSettleValidator());
    }

    @Override
    @Deprecated
    public void reverseWritingToContract(boolean isAudit, DynamicObject settle) {

    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // The superclass checks run first, then the contract cost check, which can still cancel
        // the operation before the transaction starts.
        super.beforeExecuteOperationTransaction(e);
        contractCostLimit(e);
    }

    /*反审核卡控：已被合同成本分摊引用的单据不能反审核*/
    private void contractCostLimit(BeforeOperationArgs e) {
        String operateKey = e.getOperationKey();
        // Only unaudit is blocked, because only unaudit would take back totals that a cost
        // allocation may already rely on.
        if (operateKey.equals("unaudit")) {
            List<ExtendedDataEntity> settleBills = e.getValidExtDataEntities();
            for (ExtendedDataEntity entity : settleBills) {
                DynamicObject dataEntity = entity.getDataEntity();
                // The cast assumes a Long primary key, while the filter compares settleid with the
                // key's string form.
                Long pkValue = (Long) dataEntity.getPkValue();
                QFilter qFilter = new QFilter("entryentity.settleid", "=", String.valueOf(pkValue));
                // The cheap existence query runs first, so allocation bills are loaded only when a
                // reference is known to exist.
                boolean isExists = QueryServiceHelper.exists("pmco_contractcost", new QFilter[]{qFilter});
                if (isExists) {
                    DynamicObject[] contractCosts = BusinessDataServiceHelper.load("pmco_contractcost", "billno,billname,entryentity.settleid", new QFilter[]{qFilter});
                    for (DynamicObject contractCost : contractCosts) {
                        String formatText = String.format(ResManager.loadKDString("当前单据已被合同成本分摊“%1$s”引用，不能反审核。", "OutContractSettleOp_3", "pmgt-pmct-opplugin", new Object[0]), contractCost.getString("billno"));
                        this.addErrMessage(entity, formatText);
                        // Setting cancel stops the whole operation for every bill in the batch,
                        // not only this one, and each referencing allocation adds its own error
                        // message.
                        e.cancel = true;
                    }
                }
            }
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // 本次操作标识
        String operation = e.getOperationKey();
        // 单据实体
        DynamicObject[] settleBills = e.getDataEntities();
        // Contract totals are written back once for the whole batch, while listing lines are
        // written back once for each bill in the loop below.
        if (StringUtils.equals(operation, "audit") || StringUtils.equals(operation, "unaudit")) {
            this.reverseWritingToContract(settleBills, operation);
        }
        for (DynamicObject settleBill : settleBills) {
            if ("audit".equals(operation) || "unaudit".equals(operation)) {
                // 回写合同清单
                List<DynamicObject> listingEntries = settleBill.getDynamicObjectCollection("listmodelentry")
                        .stream().flatMap((modelObj) -> modelObj.getDynamicObjectCollection("listentry").stream())
                        .collect(Collectors.toList());
                boolean isAudit = "audit".equals(operation);
                this.updateListing(listingEntries, isAudit);
            }
        }

    }

    /**
     * 审核/反审核时回写合同累计结算金额，并生成合同金额更新记录
     *
     * @param settleBills
     */
    private void reverseWritingToContract(DynamicObject[] settleBills, String operation) {
        Set<Long> contractIds = new HashSet<>();
        // Bills with no contract are filtered out, and if none remain the method returns without
        // loading or saving anything.
        if (settleBills.length > 0) {
            contractIds = Arrays.stream(settleBills).
                    filter((bill) -> bill.getDynamicObject("contract") != null).
                    map((bill) -> Long.parseLong(bill.getDynamicObject("contract").getPkValue().toString())).
                    collect(Collectors.toSet());
        }
        if (contractIds.size() == 0) {
            return;
        }
        // Holds one instance per contract id. When several bills in a batch share a contract,
        // their amounts build up on the same object, so a total of 100 with bills of 30 and 20
        // becomes 150 on audit and is saved once.
        Map<String, DynamicObject> contractMap = new HashMap<>(16);
        QFilter qFilter = new QFilter("id", "in", contractIds);
        DynamicObject[] contracts = BusinessDataServiceHelper.load("pmct_outcontract", String.join(",", "totalcalofamt", "totalcaloftaxamt", "totalnotcalofamt", "totalnotcaloftaxamt", "totalsettleamount", "totalsettleoftaxamount"), new QFilter[]{qFilter});
        for (DynamicObject contract : contracts) {
            contractMap.put(contract.getPkValue().toString(), contract);
        }
        List<Map<String, Object>> params = new ArrayList<>(16);
        for (DynamicObject settleBill : settleBills) {
            if (settleBill.getDynamicObject("contract") != null) {
                String contractId = settleBill.getDynamicObject("contract").getPkValue().toString();
                DynamicObject contract = contractMap.get(contractId);
                // A contract id that the load did not return is skipped, so that bill changes no
                // totals and gets no update record.
                if (contract == null) {
                    continue;
                }
                BigDecimal totalSettleAmount = contract.getBigDecimal("totalsettleamount");
                BigDecimal totalSettleOfTaxAmount = contract.getBigDecimal("totalsettleoftaxamount");
                BigDecimal settleAmount = settleBill.getBigDecimal("settleamount");
                BigDecimal settleOfTaxAmount = settleBill.getBigDecimal("settleoftaxamount");
                String calculationType;
                if (StringUtils.equals(operation, "audit")) {
                    contract.set("totalsettleamount", totalSettleAmount.add(settleAmount));
                    contract.set("totalsettleoftaxamount", totalSettleOfTaxAmount.add(settleOfTaxAmount));

                    contract.set("totalcalofamt", contract.getBigDecimal("totalcalofamt").add(settleBill.getBigDecimal("calofamt")));
                    contract.set("totalcaloftaxamt", contract.getBigDecimal("totalcaloftaxamt").add(settleBill.getBigDecimal("caloftaxamt")));
                    contract.set("totalnotcalofamt", contract.getBigDecimal("totalnotcalofamt").add(settleBill.getBigDecimal("notcalofamt")));
                    contract.set("totalnotcaloftaxamt", contract.getBigDecimal("totalnotcaloftaxamt").add(settleBill.getBigDecimal("notcaloftaxamt")));

                    calculationType = "+";
                } else {
                    contract.set("totalsettleamount", totalSettleAmount.subtract(settleAmount));
                    contract.set("totalsettleoftaxamount", totalSettleOfTaxAmount.subtract(settleOfTaxAmount));

                    contract.set("totalcalofamt", contract.getBigDecimal("totalcalofamt").subtract(settleBill.getBigDecimal("calofamt")));
                    contract.set("totalcaloftaxamt", contract.getBigDecimal("totalcaloftaxamt").subtract(settleBill.getBigDecimal("caloftaxamt")));
                    contract.set("totalnotcalofamt", contract.getBigDecimal("totalnotcalofamt").subtract(settleBill.getBigDecimal("notcalofamt")));
                    contract.set("totalnotcaloftaxamt", contract.getBigDecimal("totalnotcaloftaxamt").subtract(settleBill.getBigDecimal("notcaloftaxamt")));

                    calculationType = "-";
                }
                // Each record below holds this shared contract object and only the tax-inclusive
                // settle amount of its own bill, with the sign carried in calculationtype.
                contractMap.put(contractId, contract);
                Map<String, Object> param = new HashMap<>(16);
                param.put("bizBill", "pmct_outcontract_settle");
                param.put("billid", settleBill.getPkValue().toString());
                param.put("billNumber", settleBill.getString("billno"));
                param.put("contract", contract);
                param.put("amount", settleOfTaxAmount);
                param.put("currency", settleBill.getDynamicObject("currency"));
                param.put("amounttype", "4");
                param.put("calculationtype", calculationType);
                params.add(param);
            }
        }
        if (!contractMap.isEmpty()) {
            // All changed contracts are saved in one call before any update record is created.
            SaveServiceHelper.save(contractMap.values().toArray(new DynamicObject[0]));
        }

        if (params.size() > 0) {
            for (Map<String, Object> param : params) {
                // One record is created for each settle bill that has a contract, in the same
                // order as the bills.
                ContractAmtUpdateRecordsHelper.createConAmtUpdateRecords(param);
            }
        }

    }


    //回写合同清单的结算累计数量、金额、税额
    private void updateListing(List<DynamicObject> listingEntries, boolean isaudit) {
        List<DynamicObject> listingArr = new ArrayList<>();
        BigDecimal coefficient;
        // The coefficient flips the sign of the quantity and tax-inclusive amount. With unaudit, a
        // thisqty of 5 becomes -5, so a lstsettleqty of 20 becomes 15.
        if (isaudit) {
            //审核
            coefficient = BigDecimal.ONE;
        } else {
            //反审核
            coefficient = BigDecimal.valueOf(-1L);
        }
        // Each listing is loaded once, and distinct keeps toMap below from meeting duplicate keys
        // when several rows point to the same listing.
        DynamicObject[] listingObjArrays = BusinessDataServiceHelper.load(listingEntries.stream().
                filter((listingEntry) -> listingEntry.getDynamicObject("listing") != null).
                map((listingEntry) -> listingEntry.getDynamicObject("listing").getPkValue()).
                distinct().toArray(), EntityMetadataCache.getDataEntityType("pmct_contractlist"));
        Map<Object, DynamicObject> listingMap = Arrays.stream(listingObjArrays).collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v));
        listingEntries.forEach((listingEntry) -> {
            BigDecimal thisQty = coefficient.multiply(listingEntry.getBigDecimal("thisqty"));
            BigDecimal thisOfTaxAmount = coefficient.multiply(listingEntry.getBigDecimal("thisoftaxmount"));
            DynamicObject listing = listingEntry.getDynamicObject("listing");
            Object listingId = listing.get("id");
            // Rows whose listing was not loaded are skipped. Rows sharing a listing change the
            // same loaded object one after another, so all their quantities are counted.
            DynamicObject listingObj = listingMap.get(listingId);
            if (listingObj != null) {
                listingObj.set("lstsettleqty", thisQty.add(listingObj.getBigDecimal("lstsettleqty")));
                BigDecimal settleOfTaxAmount = thisOfTaxAmount.add(listingObj.getBigDecimal("lstsettleoftaxamount"));
                listingObj.set("lstsettleoftaxamount", settleOfTaxAmount);
                // 回写结算税额
                BigDecimal lstSettleTaxAmt = listingObj.getBigDecimal("lstsettletaxamt");
                // 审核加上本次税额，反审核减去本次税额
                if (isaudit) {
                    // Tax uses add or subtract directly instead of the coefficient, but the result
                    // is the same sign rule as for quantity and amount.
                    listingObj.set("lstsettletaxamt", lstSettleTaxAmt.add(listingEntry.getBigDecimal("thistax")));
                } else {
                    listingObj.set("lstsettletaxamt", lstSettleTaxAmt.subtract(listingEntry.getBigDecimal("thistax")));
                }
                // A listing shared by several rows is added to the list once per row. Saving it
                // repeats the same object, whose values already include every row.
                listingArr.add(listingObj);
            }

        });

        if (listingArr.size() > 0) {
            // The entity type is taken from the first element, which is valid because every
            // element was loaded as a contract list.
            SaveServiceHelper.save(listingArr.get(0).getDataEntityType(), listingArr.toArray(new DynamicObject[0]));
        }
    }


    private void addErrMessage(ExtendedDataEntity dataEntity, String errMsg) {
        Object pkId = dataEntity.getDataEntity().getPkValue();
        int dataIndex = dataEntity.getDataEntityIndex();
        // Row index 0 and the Error level report the message against the whole bill, not one entry
        // row, and make it block the operation.
        int rowIndex = 0;
        ValidationErrorInfo errInfo = new ValidationErrorInfo("", pkId, dataIndex, rowIndex, "OutContractSettleCheckBeforeOp", ResManager.loadKDString("合同结算单操作前校验。", "OutContractSettleOp_2", "pmgt-pmct-opplugin", new Object[0]), errMsg, ErrorLevel.Error);
        // The error goes onto the operation result, so it reaches the user together with the
        // validator errors.
        this.operationResult.addErrorInfo(errInfo);
    }
}
