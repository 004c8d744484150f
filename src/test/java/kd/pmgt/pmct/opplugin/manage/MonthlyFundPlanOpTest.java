/*
 * Checks that unauditing monthly fund plans is refused while a downstream bill points at one of
 * their plan rows, and allowed otherwise. Plan 10's three rows are each referred to by an income
 * apply row, an apply-pay bill head and a payment apply row, so plan 10 stays audited with one
 * message per reference. Plan 20 has no referrer and drops back to status A.
 */
package kd.pmgt.pmct.opplugin.manage;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.host.Operation;
import kd.pmgt.pmct.opplugin.OperationTestSupport;

public class MonthlyFundPlanOpTest extends OperationTestSupport {

	@Test
	public void unauditIsRefusedWhileDownstreamBillsReferToThePlanRows() {
		store("{'pmct_incontract': [{'id': 1, 'billno': 'SR-001'}], 'pmct_outcontract': [{'id': 2, 'billno': 'ZC-002'}],"
				+ "'pmct_monthlyfundplan': [{'id': 10, 'billstatus': 'C', 'incontractplanentity': [{'id': 11, 'incontract': {'id': 1}}],"
				+ " 'outcontractplanentity': [{'id': 12, 'outcontract': {'id': 2}}, {'id': 13, 'outcontract': {'id': 2}}]},"
				+ "{'id': 20, 'billstatus': 'C', 'outcontractplanentity': [{'id': 21, 'outcontract': {'id': 2}}]}],"
				+ "'pmct_incomeapply': [{'id': 30, 'billno': 'SK-030', 'entryentity': [{'id': 31, 'fundplan': {'id': 11}}]}],"
				+ "'pmct_applymentpay': [{'id': 40, 'billno': 'FS-040', 'fundplan': {'id': 12}}],"
				+ "'pmct_paymentapply': [{'id': 50, 'billno': 'FK-050', 'entryentity': [{'id': 51, 'fundplan': {'id': 13}}]}]}");

		Operation unaudit = run("pmct_monthlyfundplan", "unaudit", 10L, 20L);
		assertEquals(1, succeeded(unaudit));
		// Each message names the contract bill number of the referenced row, so ZC-002 appears
		// twice, once for each bill that refers to one of its rows.
		assertEquals("SR-001已存在下游单据“收款申请”（单据编号：SK-030），不允许反审核。\n"
				+ "ZC-002已存在下游单据“付款申请”（单据编号：FS-040），不允许反审核。\n"
				+ "ZC-002已存在下游单据“合同支付请款单”（单据编号：FK-050），不允许反审核。", messages(unaudit));
		assertEquals("C", load("pmct_monthlyfundplan", 10).getString("billstatus"));
		assertEquals("A", load("pmct_monthlyfundplan", 20).getString("billstatus"));
	}
}
