package kd.pmgt.pmct.opplugin.addition;

import kd.bos.entity.validate.AbstractValidator;

/**
 * 合同增补协议校验器。<br>
 * The checks of a supplement agreement are registered on its forms (OutContractAdditionOpValidator,
 * ContractRelationBillUnAuditValidator); this validator, which ContractAdditionOp attaches, adds
 * no message of its own.
 */
public class ContractAdditionValidator extends AbstractValidator {

	@Override
	public void validate() {
	}
}
