/*
 * Runs the payment register's submit, audit, unaudit and unsubmit operations against a three-item
 * budget tree. It checks how each step moves occupied amounts up the tree and creates or removes
 * project and contract budget perform records. Bills are built from string helpers, and each test
 * continues on the store left by its earlier operations, so the order of steps matters.
 */
package kd.pmgt.pmct.opplugin.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.host.Operation;
import kd.bos.host.Store;
import kd.pmgt.pmct.opplugin.OperationTestSupport;

public class PayRegisterBudgetOpTest extends OperationTestSupport {

	/** Project 10 under cost control; item 30 (strong, 1000) has items 31 (strong, 600) and 32 (weak, 500) below it. */
	private static final String BASE = "'bd_project': [{'id': 10, 'name': '城东项目'}],"
			+ "'pmas_pro_approval': [{'id': 12, 'pro': {'id': 10}, 'projectcostcontrol': true}],"
			+ "'pmct_outcontract': [{'id': 20, 'billname': '土建合同'}],"
			+ "'pmas_budgetitem': [{'id': 30, 'name': '建安工程', 'project': {'id': 10}, 'budgetamount': 1000.00, 'occupyamt': 0.00, 'ctrlstrategy': 'strong'},"
			+ " {'id': 31, 'name': '基础工程', 'project': {'id': 10}, 'parent': {'id': 30}, 'budgetamount': 600.00, 'occupyamt': 0.00, 'ctrlstrategy': 'strong'},"
			+ " {'id': 32, 'name': '主体工程', 'project': {'id': 10}, 'parent': {'id': 30}, 'budgetamount': 500.00, 'occupyamt': 0.00, 'ctrlstrategy': 'weak'}]";

	/**
	 * Builds a register with one row (id + 1) on contract 20 paying paid, with the given split
	 * rows joined into its subentry list.
	 */
	private static String bill(long id, String paid, String splits) {
		return "{'id': " + id + ", 'billno': 'FK-" + id + "', 'project': {'id': 10}, 'entryentity': [{'id': " + (id + 1)
				+ ", 'entrycontract': {'id': 20}, 'contpro': {'id': 10}, 'thispaymentoftaxamount': " + paid + ", 'subentryentity': [" + splits + "]}]}";
	}

	/**
	 * One split row putting amount on budget item item.
	 */
	private static String split(long id, long item, String amount) {
		return "{'id': " + id + ", 'budgetitem': {'id': " + item + "}, 'curactualpaysplitamt': " + amount + "}";
	}

	/**
	 * Occupied amount of a budget item with trailing zeros stripped, so 300.00 reads "300".
	 */
	private static String occupied(long item) {
		return load("pmas_budgetitem", item).getBigDecimal("occupyamt").stripTrailingZeros().toPlainString();
	}

	@Test
	public void submitAuditUnauditAndUnsubmitMoveOccupiedAmountsAndPerformRecords() {
		store("{" + BASE + ", 'pmct_paymentregister': [" + bill(40, "500.00", split(42, 31, "300.00") + "," + split(43, 32, "200.00")) + ","
				+ bill(50, "100.00", split(52, 31, "90.00")) + "]}");

		// Bill 50 splits 90 of a 100 payment and is refused. Bill 40 occupies 300 on item 31 and
		// 200 on item 32, which roll up into parent item 30 as 500, and each of its two splits
		// gets one perform record of each kind.
		Operation submit = run("pmct_paymentregister", "submit", 40L, 50L);
		assertEquals(1, succeeded(submit));
		assertTrue(messages(submit).contains("“付款分摊”的“本次实付分摊金额”总计应等于“付款信息”的“本次实付含税金额”"));
		assertEquals("300", occupied(31));
		assertEquals("500", occupied(30));
		assertEquals(2, Store.current().all("pmas_projectbudgetperform").size());
		assertEquals(2, Store.current().all("pmbs_contbudgetperform").size());

		// Audit sets the project perform record to status C with an audit date and leaves item
		// 32's 200 occupied.
		assertEquals(1, succeeded(run("pmct_paymentregister", "audit", 40L)));
		assertEquals("C", Store.current().all("pmas_projectbudgetperform").get(0).getString("billstatus"));
		assertNotNull(Store.current().all("pmas_projectbudgetperform").get(0).getDate("auditdate"));
		assertEquals("200", occupied(32));

		// Unaudit releases bill 40's occupation all the way up to parent 30 and deletes the
		// contract perform records.
		assertEquals(1, succeeded(run("pmct_paymentregister", "unaudit", 40L)));
		assertEquals("0", occupied(30));
		assertEquals(0, Store.current().all("pmbs_contbudgetperform").size());

		// Resubmitting gives unsubmit a submitted bill to act on; unsubmit then clears item 31 and
		// the project perform records.
		run("pmct_paymentregister", "submit", 40L);
		assertEquals(1, succeeded(run("pmct_paymentregister", "unsubmit", 40L)));
		assertEquals("0", occupied(31));
		assertEquals(0, Store.current().all("pmas_projectbudgetperform").size());
	}

	@Test
	public void overAStrongItemIsRefusedOverAWeakOneWarnedAndASuperiorOverItsBudgetNamed() {
		store("{" + BASE + ", 'pmct_paymentregister': [" + bill(40, "700.00", split(42, 31, "700.00")) + ","
				+ bill(50, "520.00", split(52, 32, "520.00")) + ","
				+ bill(60, "1030.00", split(62, 31, "550.00") + "," + split(63, 32, "480.00")) + "]}");

		// Bill 40 puts 700 on strong item 31 (budget 600) and is refused. Bill 50 puts 520 on weak
		// item 32 (budget 500) and is only warned with both amounts. Bill 60 keeps each split
		// under its own item, but its 550 + 480 = 1030 passes parent 30's 1000, so both of its
		// splits name the parent.
		Operation submit = run("pmct_paymentregister", "submit", 40L, 50L, 60L);
		assertEquals(1, succeeded(submit));
		assertEquals("项目“城东项目”的预算项“基础工程”的累计金额已经超出控制限额。\n"
				+ "项目“城东项目”的预算项“主体工程”的累计金额已经达到520.00，预算金额是500.00。\n"
				+ "项目“城东项目”的预算项“基础工程”的上级预算项“建安工程”的累计金额已经超出控制限额。\n"
				+ "项目“城东项目”的预算项“主体工程”的上级预算项“建安工程”的累计金额已经超出控制限额。", messages(submit));
		// Only bill 50's 520 ends up occupied on parent 30.
		assertEquals("520", occupied(30));
	}

	@Test
	public void rowsWithoutAContractAndSplitsWithoutABudgetItemAreLeftOut() {
		// The contract allows multi-part settlement and the bill loses its head project. A second
		// split has no budget item and an extra row has no contract; both are left out, so only
		// the 300 split on item 31 is occupied.
		store("{" + BASE.replace("'土建合同'", "'土建合同', 'multipartsettlement': true") + ", 'pmct_paymentregister': ["
				+ bill(40, "300.00", split(42, 31, "300.00") + ", {'id': 43, 'curactualpaysplitamt': 0.00}")
						.replace("'project': {'id': 10}, ", "").replace("]}]}", "]}, {'id': 44, 'subentryentity': []}]}") + "]}");
		assertEquals(1, succeeded(run("pmct_paymentregister", "submit", 40L)));
		assertEquals("300", occupied(31));
	}
}
