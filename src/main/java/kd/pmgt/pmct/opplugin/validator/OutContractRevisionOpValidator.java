/*
 * Checks an outgoing-contract revision bill on submit and on unaudit. On submit, each bill with a
 * contract is checked so that every changed non-leaf listing row has child rows and the changed
 * payment plan fits the latest tax-inclusive amount. A batch pass then compares each contract's
 * cumulative requested and settled amounts against that latest amount. On unaudit, the live
 * payment applications and settlements for the contract are summed and compared with the
 * revision's original tax-inclusive amount. The contract type governs every amount check: no
 * control skips it, remind control adds a warning and strict control adds an error.
 */
package kd.pmgt.pmct.opplugin.validator;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashSet;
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
import kd.pmgt.pmbs.common.utils.TypeUtils;
import kd.pmgt.pmct.business.helper.ContractRelationBillValidateHelper;
import kd.pmgt.pmct.business.model.ContractValidateResult;

/**
 * @描述: 支出合同修订操作校验器
 */
public class OutContractRevisionOpValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String key = this.getOperateKey();
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject contract = dataEntity.getDataEntity().getDynamicObject("contract");
            // Bills without a contract are skipped by every check, including the batch pass below,
            // which filters them out the same way.
            if(null == contract){
                continue;
            }
            if (StringUtils.equals("submit", key)) {
                this.validateListing(dataEntity);
                // 校验支付项与付款计划
                this.checkContractPayItem(dataEntity);
            }else if(StringUtils.equals("unaudit", key)){
                // 校验申请金额
                validatePaymentApplyAmount(dataEntity);
                // 校验结算金额
                validateSettleAmount(dataEntity);
            }

        }
        // Runs once after the loop, so contracts and contract types for all bills are loaded in
        // two batch queries rather than once per bill.
        if (StringUtils.equals("submit", key)) {
            this.validateContractRealAmount(dataEntities);
        }
    }

    public void validateContractRealAmount(ExtendedDataEntity[] dataEntities) {
        // Collecting into a set lets bills that revise the same contract load it only once, and it
        // keeps the map below free of duplicate keys, which Collectors.toMap would reject.
        Set<Object> contractIds = Arrays.stream(dataEntities).filter(o -> o.getDataEntity().getDynamicObject("contract") != null).map(o -> o.getDataEntity().getDynamicObject("contract").getPkValue()).collect(Collectors.toSet());
        DynamicObject[] contracts  = BusinessDataServiceHelper.load(contractIds.toArray(), EntityMetadataCache.getDataEntityType("pmct_outcontract"));

        Set<Object> contractTypeIds = Arrays.stream(contracts).filter(o -> o.getDynamicObject("contracttype") != null).map(o -> o.getDynamicObject("contracttype").getPkValue()).collect(Collectors.toSet());
        DynamicObject[] contractTypes  = BusinessDataServiceHelper.load(contractTypeIds.toArray(), EntityMetadataCache.getDataEntityType("pmct_conttype"));

        // Keyed by primary key, so each bill's contract reference can be swapped for the loaded
        // contract, which carries the cumulative amounts.
        Map<Object, DynamicObject> contractMap = Arrays.stream(contracts).collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o));
        Map<Object, DynamicObject> contractTypeMap = Arrays.stream(contractTypes).collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o));

        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject contract = dataEntity.getDataEntity().getDynamicObject("contract");
            if (contract == null || !contractMap.containsKey(contract.getPkValue())) {
                continue;
            }
            contract = contractMap.get(contract.getPkValue());
            // A contract with no type, or whose type did not load, has no control setting and is
            // skipped.
            if (contract == null || contract.getDynamicObject("contracttype") == null || !contractTypeMap.containsKey(contract.getDynamicObject("contracttype").getPkValue())) {
                continue;
            }

            DynamicObject contType = contractTypeMap.get(contract.getDynamicObject("contracttype").getPkValue());
            String applyAmountControl = contType.getString("ammountcontrolapply");
            String settleAmountControl = contType.getString("ammountcontrolsettle");
            if (!ContractControlEnum.NOTCONTROL.getValue().equals(applyAmountControl)) {
                BigDecimal applyAmount = contract.getBigDecimal("totalapplyoftaxamount");
                BigDecimal latestAmount = dataEntity.getDataEntity().getBigDecimal("latestamountoftax");
                // Equal amounts pass; only a cumulative requested amount above the latest amount
                // raises a message. Example: 500 requested against a latest amount of 450 gives
                // compareTo 1, so remind control warns and strict control adds an error.
                int compareResult = applyAmount.compareTo(latestAmount);
                if (compareResult > 0) {
                    if (ContractControlEnum.REMINDCONTROL.getValue().equals(applyAmountControl)) {
                        this.addWarningMessage(dataEntity,
                                ResManager.loadKDString("最新合同含税总金额必须大于等于合同累计支付请款金额，是否继续？", "OutContractRevisionOpValidator_0", "pmgt-pmct-opplugin", new Object[0]));
                    } else if (ContractControlEnum.STRICTCONTROL.getValue().equals(applyAmountControl)) {
                        this.addErrorMessage(dataEntity,
                                ResManager.loadKDString("最新合同含税总金额必须大于等于合同累计支付请款金额。", "OutContractRevisionOpValidator_1", "pmgt-pmct-opplugin", new Object[0]));
                    }
                }
            }

            // The cumulative settled amount is checked the same way but independently, so one bill
            // can receive both messages.
            if (!ContractControlEnum.NOTCONTROL.getValue().equals(settleAmountControl)) {
                BigDecimal settleAmount = contract.getBigDecimal("totalsettleoftaxamount");
                BigDecimal latestAmount = dataEntity.getDataEntity().getBigDecimal("latestamountoftax");
                int compareResult = settleAmount.compareTo(latestAmount);
                if (compareResult > 0) {
                    if (ContractControlEnum.REMINDCONTROL.getValue().equals(settleAmountControl)) {
                        this.addWarningMessage(dataEntity, ResManager.loadKDString("最新合同含税总金额必须大于等于合同累计结算金额，是否继续？",
                                "OutContractRevisionOpValidator_2", "pmgt-pmct-opplugin", new Object[0]));
                    } else if (ContractControlEnum.STRICTCONTROL.getValue().equals(settleAmountControl)) {
                        this.addErrorMessage(dataEntity, ResManager.loadKDString("最新合同含税总金额必须大于等于合同累计结算金额。",
                                "OutContractRevisionOpValidator_3", "pmgt-pmct-opplugin", new Object[0]));
                    }
                }
            }
        }
    }

    /**
     * <b>@Description:校验变更后的付款计划</b><br>
     *
     * @param dataEntity
     */
    private void checkContractPayItem(ExtendedDataEntity dataEntity) {
        DynamicObject curDataEntity = dataEntity.getDataEntity();
        DynamicObjectCollection changePayPlanEntry = curDataEntity.getDynamicObjectCollection("changepayplanentry");
        DynamicObject contract = curDataEntity.getDynamicObject("contract");
        // Reloads the full contract to read openedcontract, which decides whether the total check
        // below runs.
        contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(), "pmct_outcontract");
        boolean isOpenedContract = contract.getBoolean("openedcontract");
        // An empty changed payment plan leaves nothing to check, so both helper checks are
        // skipped.
        if (!changePayPlanEntry.isEmpty()) {
            BigDecimal latestAmountOfTax = (BigDecimal) dataEntity.getValue("latestamountoftax");
            // Only non-opened contracts must have the plan fit the latest tax-inclusive amount,
            // checked in the bill's currency. A failure here returns at once, so the pay-amount
            // check is not also reported for the same bill.
            if (!isOpenedContract) {
                ContractValidateResult result = ContractRelationBillValidateHelper.checkOriginalOfTaxAmount(
                        curDataEntity.getDynamicObject("currency"), latestAmountOfTax, changePayPlanEntry,
                        PayDirectionEnum.OUT.getValue());
                if (result.error()) {
                    this.addErrorMessage(dataEntity, result.getMsg());
                    return;
                }
            }
            ContractValidateResult result = ContractRelationBillValidateHelper.checkPayAmount(changePayPlanEntry);
            if (result.error()) {
                // The helper's message is added with its last character removed.
                this.addErrorMessage(dataEntity, result.getMsg().substring(0, result.getMsg().length() - 1));
            }
        }
    }

    private void validateListing(ExtendedDataEntity dataEntity) {
        DynamicObject revision = dataEntity.getDataEntity();
        // index is the 1-based card number used in the message; it advances once per card, after
        // that card's rows are checked.
        int index = 1;
        DynamicObjectCollection cardEntryEntity = revision.getDynamicObjectCollection("kapianentry");
        for (DynamicObject cardEntryObj : cardEntryEntity) {
            DynamicObjectCollection entryCollection = cardEntryObj.getDynamicObjectCollection("entryentity");
            // Rebuilt for each card, so a row only counts as a child of rows in the same card.
            HashSet<Long> superListingIds = new HashSet<>(16);
            for (int i = 0; i < entryCollection.size(); i++) {
                DynamicObject listingEntryObj = entryCollection.get(i);
                int subchangetype = TypeUtils.nullToInt(listingEntryObj.get("subchangetype"));
                // Only rows of subchange type 2 or 3 record their parent id; other rows do not
                // count as children of anything.
                if (subchangetype != 2
                        && subchangetype != 3) {
                    continue;
                }
                long superListingId = listingEntryObj.getLong("superlistingid");
                superListingIds.add(superListingId);
            }

            for (int i = 0; i < entryCollection.size(); i++) {
                DynamicObject listingEntry = entryCollection.get(i);
                int subchangetype = TypeUtils.nullToInt(listingEntry.get("subchangetype"));
                // A type-3 row must be the parent of at least one type-2 or type-3 row in this
                // card. Example: in card 2, row 4 has newlistingid 77; if no such row has
                // superlistingid 77, the error names card 2, row 4.
                if (subchangetype == 3) {
                    long listingId = listingEntry.getLong("newlistingid");
                    // 须存在以该清单为上级的下级明细行
                    if (!superListingIds.contains(listingId)) {
                        this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString(
                                        "变更清单第%1$s个卡片，第%2$s行为非明细清单节点，需要建立下级明细节点。",
                                        "OutContractRevisionOpValidator_4", "pmgt-pmct-opplugin", new Object[0]),
                                index, i + 1));
                    }
                }
            }
            index++;
        }
    }

    private void validatePaymentApplyAmount(ExtendedDataEntity dataEntity) {
        DynamicObject contract = dataEntity.getDataEntity().getDynamicObject("contract");
        // Expects the contract reference to carry a contract type; the type is loaded in full to
        // read its request control setting.
        DynamicObject contractType = contract.getDynamicObject("contracttype");
        DynamicObject contType = BusinessDataServiceHelper.loadSingle(contractType.getPkValue(),
                "pmct_conttype");
        String amountControl = contType.getString("ammountcontrolapply");
        if (ContractControlEnum.NOTCONTROL.getValue().equals(amountControl)) {
            return;
        }
        // Matches payment applications whose entry rows point at this contract, and counts both
        // unchecked and checked bills.
        QFilter contractFilter = new QFilter("entryentity.entrycontract", "in", contract.getPkValue());
        QFilter statusFilter = new QFilter("billstatus", "in", new String[]{ StatusEnum.UNCHECKED.getValue(),
                StatusEnum.CHECKED.getValue() });

        DynamicObjectCollection amountList = QueryServiceHelper.query("pmct_paymentapply",
                "entryentity.applyoftaxamount", new QFilter[] { contractFilter, statusFilter });
        // Sums the tax-inclusive requested amount of every matched entry row; when no rows match,
        // the total is zero and the check cannot fire.
        BigDecimal applyAmount = amountList.stream()
                .map(dyn -> dyn.getBigDecimal("entryentity.applyoftaxamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal originAmount = dataEntity.getDataEntity().getBigDecimal("srcamountoftax");
        // Compared with the revision's original amount, not the latest amount used on submit.
        // Example: rows of 300 and 250 total 550, which is above an original 500, so a message is
        // raised; a total of exactly 500 passes.
        int compareResult = applyAmount.compareTo(originAmount);
        if (compareResult > 0) {
            if (ContractControlEnum.REMINDCONTROL.getValue().equals(amountControl)) {
                this.addWarningMessage(dataEntity, ResManager.loadKDString("该操作会导致合同的累计应付含税金额超出含税合同总金额，是否继续？",
                        "OutContractRevisionOpValidator_5", "pmgt-pmct-opplugin", new Object[0]));
            } else if (ContractControlEnum.STRICTCONTROL.getValue().equals(amountControl)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("该操作会导致合同的累计应付含税金额超出含税合同总金额。",
                        "OutContractRevisionOpValidator_6", "pmgt-pmct-opplugin", new Object[0]));
            }
        }
    }

    private void validateSettleAmount(ExtendedDataEntity dataEntity) {
        DynamicObject contract = dataEntity.getDataEntity().getDynamicObject("contract");
        DynamicObject contractType = contract.getDynamicObject("contracttype");
        DynamicObject contType = BusinessDataServiceHelper.loadSingle(contractType.getPkValue(),
                "pmct_conttype");
        String amountControl = contType.getString("ammountcontrolsettle");
        if (ContractControlEnum.NOTCONTROL.getValue().equals(amountControl)) {
            return;
        }
        // Settlement bills link to the contract in a header field, so one amount per settlement
        // bill is summed.
        QFilter contractFilter = new QFilter("contract", "in", contract.getPkValue());
        QFilter statusFilter = new QFilter("billstatus", "in", new String[]{ StatusEnum.UNCHECKED.getValue(),
                StatusEnum.CHECKED.getValue() });

        DynamicObjectCollection amountList = QueryServiceHelper.query("pmct_outcontract_settle",
                "settleoftaxamount", new QFilter[] { contractFilter, statusFilter });
        BigDecimal settleAmount = amountList.stream().map(dyn -> dyn.getBigDecimal("settleoftaxamount"))
                .reduce(BigDecimal.ZERO, BigDecimal::add);
        BigDecimal originAmount = dataEntity.getDataEntity().getBigDecimal("srcamountoftax");
        // Same comparison against the original tax-inclusive amount as for payment applications,
        // with warning or error chosen by the settlement control setting.
        int compareResult = settleAmount.compareTo(originAmount);
        if (compareResult > 0) {
            if (ContractControlEnum.REMINDCONTROL.getValue().equals(amountControl)) {
                this.addWarningMessage(dataEntity, ResManager.loadKDString("该操作会导致合同的累计结算含税金额超出含税合同总金额，是否继续？",
                        "OutContractRevisionOpValidator_7", "pmgt-pmct-opplugin", new Object[0]));
            } else if (ContractControlEnum.STRICTCONTROL.getValue().equals(amountControl)) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("该操作会导致合同的累计结算含税金额超出含税合同总金额。",
                        "OutContractRevisionOpValidator_8", "pmgt-pmct-opplugin", new Object[0]));
            }
        }
    }

}
