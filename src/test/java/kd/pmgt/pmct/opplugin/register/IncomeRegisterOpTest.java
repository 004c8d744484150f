/*
 * Drives the submit, audit, unaudit and receipt-confirm operations of income registers against a
 * store seeded with one project, income contract, collect item, budget item and source income
 * apply. Each test runs its operations in sequence on the same stored data, so every assertion
 * sees the totals left by the earlier steps. Submit occupies the budget and collected amounts,
 * audit adds to the contract's received totals, and unaudit takes all of it back.
 */
package kd.pmgt.pmct.opplugin.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Operation;
import kd.bos.host.Store;
import kd.pmgt.pmct.opplugin.OperationTestSupport;

public class IncomeRegisterOpTest extends OperationTestSupport {

	/** Income contract 80 of project 10 (cost control), collect item 85, income budget item 90, income apply 120 (row 121: 500). */
	private static final String BASE = "'bd_project': [{'id': 10, 'name': '城东项目'}],"
			+ "'pmas_pro_approval': [{'id': 12, 'pro': {'id': 10}, 'projectcostcontrol': true}],"
			+ "'pmct_incontract': [{'id': 80, 'billname': '代建收入合同', 'project': {'id': 10}, 'totalrealoftaxamount': 100.00, 'totalrealamount': 90.00}],"
			+ "'pmbs_contractcollectitem': [{'id': 85, 'collectedcomamt': 0.00, 'collectedamt': 0.00, 'uncollectedamt': 1000.00}],"
			+ "'pmas_budgetitem': [{'id': 90, 'name': '代建收入', 'project': {'id': 10}, 'budgetamount': 5000.00, 'occupyamt': 0.00}],"
			+ "'pmct_incomeapply': [{'id': 120, 'entryentity': [{'id': 121, 'entrycontract': {'id': 80}, 'applyoftaxamount': 500.00}]}],"
			+ "'botp_link': [{'id': 125, 'sourceentity': 'pmct_incomeapply', 'sourceid': 120, 'targetentity': 'pmct_incomeregister', 'targetid': 110}]";

	/**
	 * Builds a register with one contract row (id + 1) on contract 80, collect item 85 and apply
	 * row 121. Its tax-inclusive and tax-exclusive receipt both equal receipt, and its single
	 * split row (id + 2) on budget item 90 carries split, so a split that differs from receipt
	 * fails the submit check.
	 */
	private static String bill(long id, String pushed, String receipt, String split) {
		return "{'id': " + id + ", 'billno': 'SS-" + id + "', 'pushed': " + pushed + ", 'project': {'id': 10}, 'entryentity': [{'id': " + (id + 1)
				+ ", 'entrycontract': {'id': 80}, 'contpro': {'id': 10}, 'incomeitem': {'id': 85}, 'sourceentryid': 121, 'receiptoftaxamount': "
				+ receipt + ", 'receiptamount': " + receipt + ", 'subentryentity': [{'id': " + (id + 2) + ", 'budgetitem': {'id': 90}, 'receiptshareamount': "
				+ split + "}]}]}";
	}

	/**
	 * Strips trailing zeros so the stored scale does not matter, e.g. 300.00 compares as "300".
	 */
	private static String amount(String entity, long id, String field) {
		return load(entity, id).getBigDecimal(field).stripTrailingZeros().toPlainString();
	}

	@Test
	public void submitAuditAndUnauditWriteReceivedTotalsBudgetsAndCollectItems() {
		// bill 100's second row has no contract and stays out of the budgets
		store("{" + BASE + ", 'pmct_incomeregister': [" + bill(100, "false", "300.00", "300.00").replace("]}]}", "]}, {'id': 104, 'subentryentity': []}]}")
				+ "," + bill(130, "false", "100.00", "90.00") + "]}");

		// Bill 130 splits 90 of a 100 receipt and is refused, so only bill 100's 300 is occupied
		// on the collect item and the budget item, and only one income budget perform record is
		// written.
		Operation submit = run("pmct_incomeregister", "submit", 100L, 130L);
		assertEquals(1, succeeded(submit));
		assertEquals("提交失败，“收款分摊”的“本次实收分摊金额”总计应等于“收款信息”的“本次实收含税金额”。", messages(submit));
		assertEquals("300", amount("pmbs_contractcollectitem", 85, "collectedcomamt"));
		assertEquals("300", amount("pmas_budgetitem", 90, "occupyamt"));
		assertEquals(1, Store.current().all("pmbs_incontractbudgetperf").size());

		assertEquals(1, succeeded(run("pmct_incomeregister", "audit", 100L)));
		// Audit adds bill 100's 300 to the contract totals: 100 + 300 = 400 tax-inclusive and 90 +
		// 300 = 390 tax-exclusive, since the helper sets both receipt amounts to the same value.
		assertEquals("400", amount("pmct_incontract", 80, "totalrealoftaxamount"));
		assertEquals("390", amount("pmct_incontract", 80, "totalrealamount"));
		assertEquals("300", amount("pmbs_contractcollectitem", 85, "collectedamt"));
		assertEquals("C", Store.current().all("pmas_projectinbudgetperf").get(0).getString("billstatus"));
		assertTrue(load("pmct_incomeregister", 100).getBoolean("isbillrec"));

		// Unaudit reverses the audit and submit effects: the contract total is back at 100, the
		// uncollected amount reads 1000, budget occupation returns to 0 and the perform record is
		// removed.
		assertEquals(1, succeeded(run("pmct_incomeregister", "unaudit", 100L)));
		assertEquals("100", amount("pmct_incontract", 80, "totalrealoftaxamount"));
		assertEquals("1000", amount("pmbs_contractcollectitem", 85, "uncollectedamt"));
		assertEquals("0", amount("pmas_budgetitem", 90, "occupyamt"));
		assertEquals(0, Store.current().all("pmas_projectinbudgetperf").size());
	}

	@Test
	public void receiptConfirmChecksTheSourceApplyAndAuditOfAPushedBillMarksItReceived() {
		store("{" + BASE + ", 'pmct_incomeregister': [" + bill(110, "true", "400.00", "400.00") + "," + bill(140, "true", "600.00", "600.00") + "]}");

		// Only one of the two pushed bills is confirmed; the other fails with the locked-amount
		// limit message, which follows the confirmation prompt.
		Operation confirm = run("pmct_incomeregister", "recconfirm", 110L, 140L);
		assertEquals(1, succeeded(confirm));
		assertEquals("“确认收款”操作不可逆，请检查本次实收含税金额是否正确，是否确认收款？\n代建收入合同的“已锁定含税金额”将超出限额。", messages(confirm));

		assertEquals(1, succeeded(run("pmct_incomeregister", "audit", 110L)));
		DynamicObject bill = load("pmct_incomeregister", 110);
		assertTrue(bill.getBoolean("isbillrec"));
		// Auditing pushed bill 110 marks it received and adds its 400 to the contract's
		// tax-inclusive total: 100 + 400 = 500.
		assertEquals("500", amount("pmct_incontract", 80, "totalrealoftaxamount"));
	}
}
