/*
 * Checks outgoing-contract settlement bills on submit, audit and unaudit. Contract types for the
 * whole batch are loaded once and used to find each contract's settlement control, which is read
 * from a separate field for opened contracts. Each bill's contract total is then compared with its
 * cumulative settled amount. Submit also requires a tax rate on pay items that no listing or
 * detail row refers to. Unaudit is refused while a contract cost allocation refers to the
 * settlement.
 */
package kd.pmgt.pmct.opplugin.validator;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.common.enums.ContractControlEnum;

public class OutContractSettleValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String operateKey = this.getOperateKey();

        DynamicObjectType contractTypeDt = EntityMetadataCache.getDataEntityType("pmct_conttype");
        // Every bill must carry a contract; only contract types that are set are collected, and
        // the set removes repeats before one batch load.
        Set<Object> contractTypeIds = Arrays
                .stream(dataEntities).filter(obj ->
                        obj.getDataEntity().getDynamicObject("contract").getDynamicObject("contracttype") != null)
                .map(obj -> obj.getDataEntity().getDynamicObject("contract").getDynamicObject("contracttype").getPkValue())
                .collect(Collectors.toSet());
        DynamicObject[] contractTypes = BusinessDataServiceHelper.load(contractTypeIds.toArray(),contractTypeDt);
        Map<Object, DynamicObject> contractTypeMap = Arrays.stream(contractTypes)
                .collect(Collectors.toMap(DataEntityBase::getPkValue, v->v));

        for (ExtendedDataEntity dataEntity : dataEntities) {
            if (operateKey.equals("submit") || operateKey.equals("audit")
            || operateKey.equals("unaudit")) { // 提交、审核、反审核时处理合同金额控制
                DynamicObject settleBill = dataEntity.getDataEntity();
                DynamicObject contract = settleBill.getDynamicObject("contract");
                DynamicObject contractType = contract.getDynamicObject("contracttype");
                if (contractType != null) {
                    // Swaps the reference for the loaded type, which carries the control fields.
                    contractType = contractTypeMap.get(contractType.getPkValue());
                    boolean openedContract = contract.getBoolean("openedcontract");
                    String amountControlSettleParam;
                    // Opened contracts use their own settlement control setting, so one contract
                    // type can control the two kinds of contract differently.
                    if (openedContract) {
                        amountControlSettleParam = contractType.getString("ammountcontrolsettleopen");
                    } else {
                        amountControlSettleParam = contractType.getString("ammountcontrolsettle");
                    }
                    if (ContractControlEnum.REMINDCONTROL.getValue().equals(amountControlSettleParam)) {
                        // A negative result means the cumulative settlement exceeds the contract
                        // total. Example: a contract of 100 with 120 settled gives -1, so a
                        // warning is added.
                        int compare = amountCompare(settleBill);
                        if (compare < 0) {
                            addWarningMessage(dataEntity, ResManager.loadKDString("累计结算金额已超过合同总金额。", "OutContractSettleValidator_1", "pmgt-pmct-opplugin", new Object[0]));
                        }
                    } else if (ContractControlEnum.STRICTCONTROL.getValue().equals(amountControlSettleParam)) {
                        int compare = amountCompare(settleBill);
                        if (compare < 0) {
                            // Strict control throws instead of adding a message, which ends
                            // validation of the whole batch at this bill.
                            throw new KDBizException(ResManager.loadKDString("累计结算金额已超出合同总金额。", "OutContractSettleValidator_2", "pmgt-pmct-opplugin", new Object[0]));
                        }
                    }

                    if (StringUtils.equals("submit", operateKey)){
                        this.validatePaymentRate(dataEntity);
                    }

                    if (StringUtils.equals("audit", operateKey)){
                        String billStatus = settleBill.getString("billstatus");
                        // On audit, a bill whose status is not B skips the rest of its checks;
                        // later bills in the batch are still checked.
                        if (!StringUtils.equals("B", billStatus)){
                            continue;
                        }
                    }
                    
                    // Receives only this bill, so each bill's references are checked once.
                    if (operateKey.equals("unaudit")){
                        // 校验是否已被合同成本分摊引用
                        this.contractCostLimit(new ExtendedDataEntity[]{dataEntity});
                    }
                }
            }
        }
    }

    /**
     * <b>@Description:合同总金额和总结算金额比较</b><br>
     *
     */
    protected int amountCompare(DynamicObject settleBill) {
        // Returns the sign of the contract total minus the cumulative settled amount, both
        // tax-inclusive and both read from the settlement bill itself.
        BigDecimal contractAmount = settleBill.getBigDecimal("conttotaloftaxamount");
        BigDecimal totalSettleAmount = settleBill.getBigDecimal("totalsettleoftaxamount");
        return contractAmount.compareTo(totalSettleAmount);
    }

    /**
     * 反审核时控制：结算单已被合同成本分摊引用时不能反审核
     * @param dataEntities
     */
    private void contractCostLimit(final ExtendedDataEntity[] dataEntities) {
        for(final ExtendedDataEntity entity:dataEntities){
            final DynamicObject bill = entity.getDataEntity();
            final Long pkValue = (Long)bill.getPkValue();
            // The settle id on cost allocation rows is compared with the text form of this bill's
            // primary key.
            final QFilter qFilter = new QFilter("entryentity.settleid", "=", String.valueOf(pkValue));
            // exists runs first so that documents are only loaded when a reference is found; one
            // fatal message is added for each referencing document.
            final boolean isExists = QueryServiceHelper.exists("pmco_contractcost", new QFilter[]{qFilter});
            if (isExists) {
                DynamicObject[] contractCosts = BusinessDataServiceHelper.load("pmco_contractcost", "billno,billname,entryentity.settleid",new QFilter[]{qFilter});
                for(DynamicObject contractCost : contractCosts){
                    final String formatText = String.format(ResManager.loadKDString("当前单据已被合同成本分摊“%1$s”引用，不能反审核。", "OutContractSettleValidator_4", "pmgt-pmct-opplugin", new Object[0]),contractCost.getString("billno"));
                    this.addFatalErrorMessage(entity, formatText);
                }
            }
        }
    }
    
    private void validatePaymentRate(ExtendedDataEntity dataEntity) {
        DynamicObject settleBill = dataEntity.getDataEntity();
        DynamicObjectCollection itemEntry = settleBill.getDynamicObjectCollection("itementry");
        DynamicObjectCollection modelEntry = settleBill.getDynamicObjectCollection("listmodelentry");
        DynamicObjectCollection detailEntry = settleBill.getDynamicObjectCollection("payitemdetailentry");
        StringBuilder detailStringBuilder;
        StringBuilder listStringBuilder;
        // A pay item needs a tax rate only when no listing row of any list model and no detail row
        // refers to it; the two builders only record whether such a reference was found.
        for(int rowIndex = 0; rowIndex < itemEntry.size(); rowIndex++){
            listStringBuilder = new StringBuilder();
            detailStringBuilder = new StringBuilder();
            Object payItemId = itemEntry.get(rowIndex).getPkValue();
            modelLoop:
            for (DynamicObject model : modelEntry){
                Iterator<DynamicObject> iterator = model.getDynamicObjectCollection("listentry").iterator();
                while (iterator.hasNext()){
                    DynamicObject list = iterator.next();
                    if (payItemId.equals(list.getLong("payitemid"))){
                        listStringBuilder.append(rowIndex + 1).append("，");
                        // One match anywhere is enough, so the labelled break leaves the model
                        // loop and goes on to the detail rows.
                        break modelLoop;
                    }
                }
            }
            for (DynamicObject detail : detailEntry){
                if (payItemId.equals(detail.getLong("itemid"))){
                    detailStringBuilder.append(rowIndex + 1).append("，");
                    break;
                }
            }
            if (listStringBuilder.length() == 0 && detailStringBuilder.length() == 0){
                DynamicObject item = itemEntry.get(rowIndex);
                DynamicObject rate = item.getDynamicObject("itemrate");
                if (rate == null){
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("合同支付项第%s行：请填写“税率”。",
                            "OutContractSettleValidator_5", "pmgt-pmct-opplugin", new Object[0]), rowIndex + 1));
                    // Stops at the first missing rate, so at most one row is reported per bill.
                    return;
                }
            }
        }
    }

}
