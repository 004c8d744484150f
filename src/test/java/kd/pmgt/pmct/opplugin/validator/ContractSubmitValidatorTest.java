/*
 * Submits four outgoing contracts covering each pairing of payment control mode and whether a pay
 * plan is present.
 */
package kd.pmgt.pmct.opplugin.validator;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.host.Operation;
import kd.pmgt.pmct.opplugin.OperationTestSupport;

public class ContractSubmitValidatorTest extends OperationTestSupport {

	@Test
	public void submitChecksThePayPlanAgainstThePaymentControlMode() {
		store("{'pmct_outcontract': ["
				+ "{'id': 1, 'billstatus': 'A', 'contractpaycontrol': 'paycontrol'},"
				+ "{'id': 2, 'billstatus': 'A', 'contractpaycontrol': 'settlecontrol', 'outcontpayplanentry': [{'id': 3}]},"
				+ "{'id': 4, 'billstatus': 'A', 'contractpaycontrol': 'paycontrol', 'outcontpayplanentry': [{'id': 5}]},"
				+ "{'id': 6, 'billstatus': 'A', 'contractpaycontrol': 'settlecontrol'}]}");

		// Contract 1 is pay-plan controlled without a plan and contract 2 is settlement controlled
		// with one, so both are refused; contracts 4 and 6 match their mode and move to status B.
		Operation submit = run("pmct_outcontract", "submit", 1L, 2L, 4L, 6L);
		assertEquals(2, succeeded(submit));
		assertEquals("合同付款控制方式为“按收付款计划控制”的合同必须编制收款计划。\n"
				+ "合同付款控制方式为“按结算控制”的合同无需编制付款计划，请删除对应数据。", messages(submit));
		assertEquals("B", load("pmct_outcontract", 4).getString("billstatus"));
		assertEquals("A", load("pmct_outcontract", 1).getString("billstatus"));
	}
}
