package kd.pmgt.pmct.opplugin.apply;

import kd.bos.entity.validate.AbstractValidator;

/**
 * 付款申请单预算校验
 */
public class PayApplyBudgetValidator extends AbstractValidator {

	@Override
	public void validate() {
		throw new UnsupportedOperationException("not yet filled");
	}
}
