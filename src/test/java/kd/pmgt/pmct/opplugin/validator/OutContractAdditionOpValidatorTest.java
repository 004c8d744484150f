/*
 * Submits four supplementary agreements on one contract so that each submit check is hit. It then
 * audits and unaudits one of them to show the applied-amount check on unaudit, and how moving the
 * payment apply back to draft lets the unaudit pass.
 */
package kd.pmgt.pmct.opplugin.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Operation;
import kd.bos.host.Store;
import kd.pmgt.pmct.opplugin.OperationTestSupport;

public class OutContractAdditionOpValidatorTest extends OperationTestSupport {

	private static final String FORM = "pmct_outaddagreement";

	@Test
	public void submitChecksThePayPlanAndTheLatestAmountAndUnauditTheAppliedTotal() {
		store("{'pmbs_contractstatus': [{'id': 1, 'number': 'running'}],"
				+ "'pmct_conttype': [{'id': 2, 'ammountcontrolapply': 'strictcontrol', 'ammountcontrolsettle': 'remindcontrol'}],"
				+ "'pmct_outcontract': [{'id': 10, 'paydirection': 'out', 'contractstatus': {'id': 1}, 'contracttype': {'id': 2},"
				+ " 'totalapplyoftaxamount': 1000.00, 'totalsettleoftaxamount': 950.00}],"
				+ "'pmbs_contractpayitem': [{'id': 50, 'contract': {'id': 10}, 'paidcomamt': 500.00, 'appliedcomamt': 550.00},"
				+ " {'id': 51, 'contract': {'id': 10}}],"
				+ "'pmct_paymentapply': [{'id': 60, 'billstatus': 'C', 'entryentity': [{'id': 61, 'entrycontract': {'id': 10}, 'applyoftaxamount': 1200.00}]}],"
				+ "'pmct_outaddagreement': ["
				+ agreement(100, "1130.00", "600.00", "530.00") + ", " + agreement(110, "1130.00", "600.00", "400.00") + ", "
				+ agreement(120, "1130.00", "400.00", "730.00") + ", " + agreement(130, "940.00", "600.00", "340.00") + "]}");

		// Agreement 100 plans 600 + 530 = 1130 and passes. Agreement 110 plans 1000 against 1130.
		// Agreement 120 plans 400 on item 50, below its 550 applied. Agreement 130's latest 940 is
		// below the contract's 1000 applied (strict, refused) and its 950 settled (remind, asked).
		Operation submit = run(FORM, "submit", 100L, 110L, 120L, 130L);
		assertEquals(1, succeeded(submit));
		String messages = messages(submit);
		assertTrue(messages.contains("付款计划的含税金额合计1000.00与最新合同含税总金额1130.00不一致。"));
		assertTrue(messages.contains("付款计划第1行的金额400.00小于该付款条目的已付款或已请款金额550.00；"));
		assertTrue(messages.contains("最新合同含税总金额必须大于等于合同累计支付请款金额。"));
		assertTrue(messages.contains("最新合同含税总金额必须大于等于合同累计结算金额，是否继续？"));
		assertEquals("B", load(FORM, 100).getString("billstatus"));

		assertEquals(1, succeeded(run(FORM, "audit", 100L)));
		// Unaudit is refused while audited apply 60 holds 1200, above the 1130 the agreement
		// started from.
		Operation unaudit = run(FORM, "unaudit", 100L);
		assertEquals(0, succeeded(unaudit));
		assertEquals("该操作会导致合同的累计应付含税金额超出含税合同总金额。", messages(unaudit));

		// With the apply back in draft its 1200 no longer counts, so the same unaudit passes.
		DynamicObject apply = load("pmct_paymentapply", 60);
		apply.set("billstatus", "A");
		Store.current().save(apply, "pmct_paymentapply");
		assertEquals(1, succeeded(run(FORM, "unaudit", 100L)));
	}

	/**
	 * Builds an agreement with source total 1130 and two plan rows: the first on pay item 50 with
	 * a source id, the second on item 51.
	 */
	private static String agreement(long id, String latest, String first, String second) {
		return "{'id': " + id + ", 'billstatus': 'A', 'contract': {'id': 10}, 'srcamountoftax': 1130.00, 'latestamountoftax': " + latest
				+ ", 'cardentry': [], 'payplanentry': [{'id': " + (id + 1) + ", 'conplanitemid': '50', 'payplansourceid': '9', 'payamount': " + first
				+ "}, {'id': " + (id + 2) + ", 'conplanitemid': '51', 'payamount': " + second + "}]}";
	}
}
