/*
 * Blocks un-auditing a monthly fund plan while downstream bills still reference its contract plan
 * rows. onPreparePropertys loads the header fields and both contract plan entry collections.
 * onAddValidators registers the inner validator, which runs three reference checks on every bill,
 * but only for the "unaudit" key. Each check queries one downstream form for bills whose fund-plan
 * field equals a plan row's primary key. Every hit becomes an error message prefixed with the
 * related contract's bill number, which stops the operation for that bill.
 */
package kd.pmgt.pmct.opplugin.manage;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class MonthlyFundPlanOp extends AbstractOperationServicePlugIn {

    /**
     * Compared with getOperateKey(); for any other key the validator adds no errors.
     */
    private static final String OPERATION_UNAUDIT = "unaudit";//反审核

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Fields listed here are loaded on the bills the validator receives; incontract and
        // outcontract must be among them because addErrorMessage reads billno through those
        // references.
        List<String> fields = e.getFieldKeys();
        fields.add("period");//期间
        fields.add("org");//组织
        fields.add("billno");//单据编号
        fields.add("inperiodplanamt");//本期收入计划合计金额
        fields.add("outperiodplanamt");//本期支出计划合计金额
        fields.add("incontractplanentity");//收入合同
        fields.add("outcontractplanentity");//支出合同
        fields.add("outcontract");//合同
        fields.add("incontract");//收款合同

    }
    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // Registered for every operation this plug-in serves; the operation key is filtered inside
        // validate().
        e.getValidators().add(new MonthlyFundPlanValidator());

    }

    /**
     * Declared as a non-static inner class, so it reads OPERATION_UNAUDIT directly; any error it
     * adds blocks the operation for that bill.
     */
    public class MonthlyFundPlanValidator extends AbstractValidator {
        @Override
        public void validate() {
            String key = this.getOperateKey();
            if (StringUtils.equals(OPERATION_UNAUDIT, key)) {//反审核存在引用时，进行验证拦截
                ExtendedDataEntity[] dataEntities = this.getDataEntities();
                // All three checks run for every bill, so one bill can collect messages from each
                // downstream form at once.
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    checkInContractReference(dataEntity);//校验收入合同计划是否有引用的下游的收入合同申请
                    checkApplymentPayReference(dataEntity);//校验支出合同计划是否有引用的下游的付款申请
                    checkPaymentApplyReference(dataEntity);//校验支出合同计划是否有引用的下游的付款申请
                }

            }
        }
        /**
         * 校验收入合同计划是否有引用的下游的收入合同申请
         *
         * @param dataEntity
         */
        protected void checkInContractReference(final ExtendedDataEntity dataEntity) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection entities = bill.getDynamicObjectCollection("incontractplanentity");
            //上游单据映射下游
            Map<DynamicObject, DynamicObject[]> referencedBillMap = new HashMap<>();
            for (DynamicObject entity : entities) {
                // Income apply bills hold the plan reference on their entry rows, hence the
                // entryentity prefix; one query runs per plan row, so a plan with 20 rows costs 20
                // loads.
                QFilter fundPlanPkFilter = new QFilter("entryentity.fundplan", "=", entity.getPkValue());
                DynamicObject[] referenceBills = BusinessDataServiceHelper.load("pmct_incomeapply", String.join(",", "id", "billno"),
                        new QFilter[]{fundPlanPkFilter});

                // Rows without downstream bills are left out, so an empty map means nothing blocks
                // the un-audit.
                if (referenceBills.length > 0) {
                    referencedBillMap.put(entity, referenceBills);
                }
            }

            if (!referencedBillMap.isEmpty()) {
                //在单据头创建错误信息
                referencedBillMap.forEach((entry, referencedBills) -> Arrays
                        .stream(referencedBills).forEach(referencedBill -> this.addErrorMessage(dataEntity, entry,  referencedBill , "incontract")));
            }
        }

        /**
         * 校验支出合同计划是否有引用的下游的付款申请
         *
         * @param dataEntity
         */
        protected void checkApplymentPayReference(final ExtendedDataEntity dataEntity) {
            DynamicObject bill = dataEntity.getDataEntity();
            DynamicObjectCollection entities = bill.getDynamicObjectCollection("outcontractplanentity");
            //上游单据映射下游
            Map<DynamicObject, DynamicObject[]> referencedBillMap = new HashMap<>();
            for (DynamicObject entity : entities) {
                // Unlike the other two checks, the fund-plan reference is matched on a header
                // field of pmct_applymentpay rather than on an entry field.
                QFilter fundPlanPkFilter = new QFilter("fundplan", "=", entity.getPkValue());
                DynamicObject[] referenceBills = BusinessDataServiceHelper.load("pmct_applymentpay", String.join(",", "id", "billno"),
                        new QFilter[]{fundPlanPkFilter});

                if (referenceBills.length > 0) {
                    referencedBillMap.put(entity, referenceBills);
                }
            }

            if (!referencedBillMap.isEmpty()) {
                //在单据头创建错误信息
                referencedBillMap.forEach((entry, referencedBills) -> Arrays
                        .stream(referencedBills).forEach(referencedBill -> this.addErrorMessage(dataEntity, entry,  referencedBill , "outcontract")));
            }
        }
        /**
         * 校验支出合同计划是否有引用的下游的付款申请
         *
         * @param dataEntity
         */
        protected void checkPaymentApplyReference(final ExtendedDataEntity dataEntity) {
            DynamicObject bill = dataEntity.getDataEntity();
            // Walks the same outcontractplanentity rows as checkApplymentPayReference, but queries
            // pmct_paymentapply, whose fund-plan field sits on its entry rows.
            DynamicObjectCollection entities = bill.getDynamicObjectCollection("outcontractplanentity");
            //上游单据映射下游
            Map<DynamicObject, DynamicObject[]> referencedBillMap = new HashMap<>();
            for (DynamicObject entity : entities) {
                QFilter fundPlanPkFilter = new QFilter("entryentity.fundplan", "=", entity.getPkValue());
                DynamicObject[] referenceBills = BusinessDataServiceHelper.load("pmct_paymentapply", String.join(",", "id", "billno"),
                        new QFilter[]{fundPlanPkFilter});

                if (referenceBills.length > 0) {
                    referencedBillMap.put(entity, referenceBills);
                }
            }

            if (!referencedBillMap.isEmpty()) {
                //在单据头创建错误信息
                referencedBillMap.forEach((entry, referencedBills) -> Arrays
                        .stream(referencedBills).forEach(referencedBill -> this.addErrorMessage(dataEntity, entry,  referencedBill , "outcontract")));
            }
        }
        /**
         * 为引用了计划分录的下游单据添加错误信息，信息前加上合同编号
         *
         * @param dataEntity
         * @param planEntry
         * @param referencedBill
         * @param contractFieldKey
         */
        protected void addErrorMessage(final ExtendedDataEntity dataEntity, final DynamicObject planEntry, final DynamicObject referencedBill, final String contractFieldKey) {
            // The localized template is filled with the downstream form's display name and that
            // bill's number; the key and module arguments select the translated text.
            String errorMsg = String.format(ResManager.loadKDString("已存在下游单据“%1$s”（单据编号：%2$s），不允许反审核。",
                    "MonthlyFundPlanOp_4", "pmgt-pmct-opplugin", new Object[0]), referencedBill.getDynamicObjectType().getDisplayName().getLocaleValue(), referencedBill.getString("billno"));
            //获取合同编号 加入到错误信息中
            String contractBillNo= planEntry.getDynamicObject(contractFieldKey).getString("billno");
            // 将合同编号放在错误信息提示之前
            errorMsg = String.format("%s%s",contractBillNo, errorMsg);
            // Uses the inherited two-argument overload, so the message is attached to the whole
            // bill rather than to a row.
            this.addErrorMessage(dataEntity, errorMsg);
        }
    }

}
