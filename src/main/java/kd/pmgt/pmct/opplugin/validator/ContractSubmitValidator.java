/*
 * Checks, on the submit operation only, that each contract's payment plan rows agree with its
 * payment control mode. A bill that breaks the rule gets an error message, and the remaining bills
 * are still checked.
 */
package kd.pmgt.pmct.opplugin.validator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * <p>
 * 合同提交时，根据付款控制方式判断是否编制收付款计划
 * </p>
 */
public class ContractSubmitValidator extends AbstractValidator {
	@Override
	public void validate() {
		final String key = this.getOperateKey();
		if (StringUtils.equals(key, "submit")) {
			// 合同付款控制方式为“按收付款计划控制”的合同必须编制计划，“按结算控制”的合同不能有付款计划
			for (ExtendedDataEntity dataEntity : this.dataEntities) {
				DynamicObject bill = dataEntity.getDataEntity();
				String contractPayControl = bill.getString("contractpaycontrol");
				DynamicObjectCollection planEntry = bill.getDynamicObjectCollection("outcontpayplanentry");
				// The value "paycontrol" requires at least one outcontpayplanentry row, and
				// "settlecontrol" requires none. Any other mode, including an empty one, passes
				// without a check.
				if ("paycontrol".equals(contractPayControl)) {
					if (planEntry.isEmpty()) {
						this.addErrorMessage(dataEntity, ResManager
								.loadKDString("合同付款控制方式为“按收付款计划控制”的合同必须编制收款计划。", "ContractSubmitValidator_1", "pmgt-pmct-opplugin"));
					}
				}else if("settlecontrol".equals(contractPayControl)) {
					if (!planEntry.isEmpty()) {
						this.addErrorMessage(dataEntity, ResManager
								.loadKDString("合同付款控制方式为“按结算控制”的合同无需编制付款计划，请删除对应数据。", "ContractSubmitValidator_2", "pmgt-pmct-opplugin"));
					}
				}
			}
		}
	}
}
