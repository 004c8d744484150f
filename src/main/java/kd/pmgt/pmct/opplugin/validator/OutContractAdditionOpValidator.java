/*
 * Checks a supplement bill against its outgoing contract when the bill is submitted or unaudited,
 * using tax-inclusive amounts and the control level set on the contract's type. On submit, each
 * bill's pay plan entries are checked one at a time. Then all bills are checked together against
 * the contract's stored cumulative apply and settle totals, using one batch load of contracts and
 * contract types. On unaudit, each bill's srcamountoftax is compared with sums queried from
 * payment applications and settlements in UNCHECKED or CHECKED status. NOTCONTROL skips a check,
 * REMINDCONTROL adds a warning the user may accept, and STRICTCONTROL adds a blocking error.
 */
package kd.pmgt.pmct.opplugin.validator;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.common.enums.ContractControlEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmct.business.helper.ContractRelationBillValidateHelper;
import kd.pmgt.pmct.business.model.ContractValidateResult;

/**
 *@Description 外部合同补充协议操作校验
 */
public class OutContractAdditionOpValidator extends AbstractValidator {

    /**
     * Dispatches on the operate key, and any other key adds no message. Per-bill checks run inside
     * the loop.
     */
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String key = this.getOperateKey();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            if (StringUtils.equals("submit", key)) {
                checkContractPayItem(dataEntity);
            } else if (StringUtils.equals("unaudit", key)) {
                validatePaymentApplyAmount(dataEntity);
                validateSettleAmount(dataEntity);
            }
        }
        // The submit batch check runs after the loop, so contracts and types are loaded once for
        // all bills rather than once per bill.
        if (StringUtils.equals("submit", key)) {
            validateContractRealAmount(dataEntities);
        }
    }

    /**
     * 检查计划数据金额及含税原币金额为一致
     */
    private void checkContractPayItem(ExtendedDataEntity dataEntity) {
        // Checks that the pay plan entries match the bill's latestamountoftax and pass the
        // helper's pay amount rule.
        DynamicObject curDataEntity = dataEntity.getDataEntity();
        DynamicObject contract = curDataEntity.getDynamicObject("contract");
        // Reloads the contract by its primary key, so openedcontract is read from the stored
        // contract record.
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
        boolean isOpenedContract = contract.getBoolean("openedcontract");
        DynamicObjectCollection changePayPlanEntry = curDataEntity.getDynamicObjectCollection("payplanentry");
        // An empty pay plan skips both checks, so a bill with no plan rows always passes here.
        if (!changePayPlanEntry.isEmpty()) {
            BigDecimal latestAmountOfTax = (BigDecimal) dataEntity.getValue("latestamountoftax");
            ContractValidateResult result;
            // Only for contracts not flagged openedcontract are the plan amounts checked against
            // latestamountoftax. On failure the method returns, so one bill gets at most one error
            // and checkPayAmount is not run.
            if(!isOpenedContract){
                result = ContractRelationBillValidateHelper.checkOriginalOfTaxAmount(latestAmountOfTax, changePayPlanEntry, PayDirectionEnum.OUT.getValue());
                if (result.error()) {
                    addErrorMessage(dataEntity, result.getMsg());
                    return;
                }
            }
            // Runs for opened and non-opened contracts alike, once the original-amount check has
            // passed or been skipped.
            result = ContractRelationBillValidateHelper.checkPayAmount(changePayPlanEntry);
            if (result.error()) {
                addErrorMessage(dataEntity, result.getMsg());
            }
        }
    }

    /**
     * 累计申请付款金额是否大于合同总金额
     */
    public void validatePaymentApplyAmount(ExtendedDataEntity dataEntity) {
        // Uses the contract reference held on the bill. A contract without a type is not checked
        // at all.
        DynamicObject bill = dataEntity.getDataEntity();
        DynamicObject contract = bill.getDynamicObject("contract");
        DynamicObject contractType = contract.getDynamicObject("contracttype");
        if (contractType == null) {
            return;
        }
        // Reloads the type so that ammountcontrolapply is read from the stored record.
        contractType = BusinessDataServiceHelper.loadSingle(contractType.getPkValue(), "pmct_conttype");
        String amountControl = contractType.getString("ammountcontrolapply");
        if (ContractControlEnum.NOTCONTROL.getValue().equals(amountControl)) {
            return;
        }
        // Payment applications point to contracts from their entry rows, so this matches any
        // application with an entry for this contract. Only UNCHECKED and CHECKED bills count
        // toward the total.
        QFilter filterContract = new QFilter("entryentity.entrycontract", "in", contract.getPkValue());
        QFilter filterBillStatus = new QFilter("billstatus", "in",
                new String[]{StatusEnum.UNCHECKED.getValue(), StatusEnum.CHECKED.getValue()});
        DynamicObjectCollection amountList = QueryServiceHelper.query("pmct_paymentapply",
                "entryentity.applyoftaxamount", new QFilter[]{filterContract, filterBillStatus});
        // Adds one value per matched entry row, starting from zero. With no rows the total is
        // zero, so the check passes whenever srcamountoftax is zero or more.
        BigDecimal applyAmount = amountList.stream().map(dyn -> dyn.getBigDecimal("entryentity.applyoftaxamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        // Compared with srcamountoftax, whereas the submit checks use latestamountoftax.
        BigDecimal originAmount = dataEntity.getDataEntity().getBigDecimal("srcamountoftax");
        int compareResult = applyAmount.compareTo(originAmount);
        // Only a strictly greater total triggers a message, so equal amounts pass. Example:
        // entries of 300 and 500 total 800, which is above a srcamountoftax of 700. A control
        // value other than the two named here adds nothing.
        if (compareResult > 0) {
            if (ContractControlEnum.REMINDCONTROL.getValue().equals(amountControl)) {
                addWarningMessage(dataEntity, ResManager.loadKDString(
                        "该操作会导致合同的累计应付含税金额超出含税合同总金额，是否继续？", "OutContractAdditionOpValidator_0", "pmgt-pmct-opplugin", new Object[]{}));
            } else if (ContractControlEnum.STRICTCONTROL.getValue().equals(amountControl)) {
                addErrorMessage(dataEntity, ResManager.loadKDString(
                        "该操作会导致合同的累计应付含税金额超出含税合同总金额。", "OutContractAdditionOpValidator_1", "pmgt-pmct-opplugin", new Object[]{}));
            }
        }
    }

    /**
     * 累计结算金额是否大于合同总金额
     */
    public void validateSettleAmount(ExtendedDataEntity dataEntity) {
        // Follows the same steps as validatePaymentApplyAmount, but reads ammountcontrolsettle and
        // sums settlement bills instead.
        DynamicObject bill = dataEntity.getDataEntity();
        DynamicObject contract = bill.getDynamicObject("contract");
        DynamicObject contractType = contract.getDynamicObject("contracttype");
        if (contractType == null) {
            return;
        }
        contractType = BusinessDataServiceHelper.loadSingle(contractType.getPkValue(), "pmct_conttype");
        String amountControl = contractType.getString("ammountcontrolsettle");
        if (ContractControlEnum.NOTCONTROL.getValue().equals(amountControl)) {
            return;
        }
        // Settlements reference the contract in a header field, so one settleoftaxamount is summed
        // per settlement bill.
        QFilter filterContract = new QFilter("contract", "in", contract.getPkValue());
        QFilter filterBillStatus = new QFilter("billstatus", "in",
                new String[]{StatusEnum.UNCHECKED.getValue(), StatusEnum.CHECKED.getValue()});
        DynamicObjectCollection amountList = QueryServiceHelper.query("pmct_outcontract_settle",
                "settleoftaxamount", new QFilter[]{filterContract, filterBillStatus});
        BigDecimal settleAmount = amountList.stream()
                .map(dyn -> dyn.getBigDecimal("settleoftaxamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal originAmount = dataEntity.getDataEntity().getBigDecimal("srcamountoftax");
        // Example: settlements of 400 and 350 total 750. Against a srcamountoftax of 700,
        // compareResult is 1, so a warning or an error is added depending on the control level.
        int compareResult = settleAmount.compareTo(originAmount);
        if (compareResult > 0) {
            if (ContractControlEnum.REMINDCONTROL.getValue().equals(amountControl)) {
                addWarningMessage(dataEntity, ResManager.loadKDString(
                        "该操作会导致合同的累计结算含税金额超出含税合同总金额，是否继续？", "OutContractAdditionOpValidator_2", "pmgt-pmct-opplugin", new Object[]{}));
            } else if (ContractControlEnum.STRICTCONTROL.getValue().equals(amountControl)) {
                addErrorMessage(dataEntity, ResManager.loadKDString(
                        "该操作会导致合同的累计结算含税金额超出含税合同总金额。", "OutContractAdditionOpValidator_3", "pmgt-pmct-opplugin", new Object[]{}));
            }
        }
    }

    /**
     * Collects the distinct contract ids of bills that have a contract, then loads those contracts
     * and their types in two batch calls and indexes each by primary key.
     */
    public void validateContractRealAmount(ExtendedDataEntity[] dataEntities) {
        //取出单据中BD字段
        Set<Object> contractIds = Arrays.stream(dataEntities).filter(o -> o.getDataEntity().getDynamicObject("contract") != null)
                .map(o -> o.getDataEntity().getDynamicObject("contract").getPkValue()).collect(Collectors.toSet());
        //获取BD数据对
        DynamicObject[] contracts = BusinessDataServiceHelper.load(contractIds.toArray(), EntityMetadataCache.getDataEntityType("pmct_outcontract"));
        // Loads only the types present on the loaded contracts. Contracts without a type produce
        // no check later.
        Set<Object> contractTypeIds = Arrays.stream(contracts).filter(o -> o.getDynamicObject("contracttype") != null)
                .map(o -> o.getDynamicObject("contracttype").getPkValue()).collect(Collectors.toSet());
        DynamicObject[] contractTypes = BusinessDataServiceHelper.load(contractTypeIds.toArray(), EntityMetadataCache.getDataEntityType("pmct_conttype"));
        //将BD数据转换为Map
        Map<Object, DynamicObject> contractMap = Arrays.stream(contracts).collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o));
        Map<Object, DynamicObject> contractTypeMap = Arrays.stream(contractTypes).collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o));
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject contract = dataEntity.getDataEntity().getDynamicObject("contract");
            // A bill is skipped without a message when its contract or the contract's type is
            // missing from the loaded maps.
            if (contract != null && contractMap.containsKey(contract.getPkValue())) {
                contract = contractMap.get(contract.getPkValue());
                if (contract != null && contract.getDynamicObject("contracttype") != null
                        && contractTypeMap.containsKey(contract.getDynamicObject("contracttype").getPkValue())) {
                    DynamicObject contType = contractTypeMap.get(contract.getDynamicObject("contracttype").getPkValue());
                    // Both settings come from the same type. The two checks below run
                    // independently, so one bill can get both a payment message and a settlement
                    // message.
                    String applyAmountControl = contType.getString("ammountcontrolapply");
                    String settleAmountControl = contType.getString("ammountcontrolsettle");
                    //累计申请付款校验
                    if (!ContractControlEnum.NOTCONTROL.getValue().equals(applyAmountControl)) {
                        // The contract's stored running total is compared with this bill's
                        // latestamountoftax. Raising or keeping the amount passes, while lowering
                        // it below what has already been requested fails. Example: a total of 900
                        // against a latest amount of 800 gives compareResult 1.
                        BigDecimal applyAmount = contract.getBigDecimal("totalapplyoftaxamount");
                        BigDecimal latestAmount = dataEntity.getDataEntity().getBigDecimal("latestamountoftax");
                        int compareResult = applyAmount.compareTo(latestAmount);
                        if (compareResult > 0) {
                            if (ContractControlEnum.REMINDCONTROL.getValue().equals(applyAmountControl)) {
                                addWarningMessage(dataEntity, ResManager.loadKDString("最新合同含税总金额必须大于等于合同累计支付请款金额，是否继续？"
                                        , "OutContractAdditionOpValidator_4", "pmgt-pmct-opplugin", new Object[]{}));
                            } else if (ContractControlEnum.STRICTCONTROL.getValue().equals(applyAmountControl)) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("最新合同含税总金额必须大于等于合同累计支付请款金额。"
                                        , "OutContractAdditionOpValidator_5", "pmgt-pmct-opplugin", new Object[]{}));
                            }
                        }
                    }
                    //累计结算校验
                    if (!ContractControlEnum.NOTCONTROL.getValue().equals(settleAmountControl)) {
                        // Applies the same comparison to totalsettleoftaxamount under its own
                        // control level. A settled total equal to the latest amount passes.
                        BigDecimal settleAmount = contract.getBigDecimal("totalsettleoftaxamount");
                        BigDecimal latestAmount = dataEntity.getDataEntity().getBigDecimal("latestamountoftax");
                        int compareResult = settleAmount.compareTo(latestAmount);
                        if (compareResult > 0) {
                            if (ContractControlEnum.REMINDCONTROL.getValue().equals(settleAmountControl)) {
                                addWarningMessage(dataEntity, ResManager.loadKDString("最新合同含税总金额必须大于等于合同累计结算金额，是否继续？"
                                        , "OutContractAdditionOpValidator_6", "pmgt-pmct-opplugin", new Object[]{}));
                            } else if (ContractControlEnum.STRICTCONTROL.getValue().equals(settleAmountControl)) {
                                addErrorMessage(dataEntity, ResManager.loadKDString("最新合同含税总金额必须大于等于合同累计结算金额。"
                                        , "OutContractAdditionOpValidator_7", "pmgt-pmct-opplugin", new Object[]{}));
                            }
                        }
                    }
                }
            }
        }
    }
}
