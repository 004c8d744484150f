/*
 * Checks how payment-request submit, audit, unaudit and unsubmit move budget-item occupation for a
 * project under cost control. Each split amount is converted into the project currency, added to
 * its own item and to that item's superior, and recorded in contract and project budget perform
 * records. BASE holds the shared project, contracts and item tree, while bill and split build
 * requests that have one contract row each.
 */
package kd.pmgt.pmct.opplugin.apply;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.host.Operation;
import kd.bos.host.Store;
import kd.pmgt.pmct.opplugin.OperationTestSupport;

public class PayApplyBudgetOpTest extends OperationTestSupport {

	/**
	 * Project 10 (currency 11) under cost control; contract 20 in currency 11, contract 21 in currency 13 at rate 7;
	 * item 30 (strong, 2000) has items 31 (strong, 1500) and 32 (weak, 800) below it.
	 */
	private static final String BASE = "'bd_project': [{'id': 10, 'name': '城东项目'}],"
			+ "'bd_exrate': [{'id': 14, 'orgcur': {'id': 13}, 'cur': {'id': 11}, 'excval': 7.00}],"
			+ "'pmas_pro_approval': [{'id': 12, 'pro': {'id': 10}, 'projectcostcontrol': true, 'currencyfield': {'id': 11}}],"
			+ "'pmct_conttype': [{'id': 15, 'settlecontrolapply': 'notcontrol', 'ammountcontrolapply': 'notcontrol'}],"
			+ "'pmct_outcontract': [{'id': 20, 'billname': '土建合同', 'contracttype': {'id': 15}, 'currency': {'id': 11}, 'project': {'id': 10}},"
			+ " {'id': 21, 'billname': '设备合同', 'contracttype': {'id': 15}, 'currency': {'id': 13}, 'project': {'id': 10}}],"
			+ "'pmas_budgetitem': [{'id': 30, 'name': '建安工程', 'project': {'id': 10}, 'budgetamount': 2000.00, 'occupyamt': 0.00, 'ctrlstrategy': 'strong'},"
			+ " {'id': 31, 'name': '基础工程', 'project': {'id': 10}, 'parent': {'id': 30}, 'budgetamount': 1500.00, 'occupyamt': 0.00, 'ctrlstrategy': 'strong'},"
			+ " {'id': 32, 'name': '设备购置', 'project': {'id': 10}, 'parent': {'id': 30}, 'budgetamount': 800.00, 'occupyamt': 0.00, 'ctrlstrategy': 'weak'}]";

	/**
	 * The bill's only entry row carries the contract and project 10, and the splits are inserted
	 * as that row's split entries.
	 */
	private static String bill(long id, long contract, String splits) {
		return "{'id': " + id + ", 'billno': 'QK-" + id + "', 'org': {'id': 16}, 'entryentity': [{'id': " + (id + 1) + ", 'entrycontract': {'id': "
				+ contract + "}, 'contpro': {'id': 10}, 'payapplysplitentry': [" + splits + "]}]}";
	}

	private static String split(long id, long item, String amount) {
		return "{'id': " + id + ", 'bugdetitem': {'id': " + item + "}, 'cursplitamt': " + amount + "}";
	}

	/**
	 * Trailing zeros are stripped, so 700.00 compares as "700".
	 */
	private static String occupied(long item) {
		return load("pmas_budgetitem", item).getBigDecimal("occupyamt").stripTrailingZeros().toPlainString();
	}

	@Test
	public void submitAuditUnauditAndUnsubmitMoveOccupiedAmountsAndPerformRecords() {
		store("{" + BASE + ", 'pmct_paymentapply': [" + bill(40, 20, split(42, 31, "400.00")) + "," + bill(44, 21, split(46, 32, "100.00")) + "]}");

		assertEquals(2, succeeded(run("pmct_paymentapply", "submit", 40L, 44L)));
		assertEquals("400", occupied(31));
		// Bill 44's contract is in currency 13, so 100 × 7 = 700 lands on item 32; item 30 takes
		// both children, 400 + 700.
		assertEquals("700", occupied(32));
		assertEquals("1100", occupied(30));
		// The contract perform record keeps the unconverted 100 in the contract's own currency.
		assertEquals("100", Store.current().all("pmbs_contbudgetperform").get(1).getBigDecimal("amount").stripTrailingZeros().toPlainString());

		assertEquals(2, succeeded(run("pmct_paymentapply", "audit", 40L, 44L)));
		assertEquals("C", Store.current().all("pmas_projectbudgetperform").get(1).getString("billstatus"));
		// Audit after submit leaves occupation unchanged, so the amount is not counted twice.
		assertEquals("1100", occupied(30));

		assertEquals(1, succeeded(run("pmct_paymentapply", "unaudit", 44L)));
		// Unaudit releases all of bill 44: item 32 goes back to 0, item 30 to 400, and its
		// contract perform record is removed.
		assertEquals("0", occupied(32));
		assertEquals("400", occupied(30));
		assertEquals(1, Store.current().all("pmbs_contbudgetperform").size());

		// Bill 44 is resubmitted so that it occupies again; the result of this run is not checked.
		run("pmct_paymentapply", "submit", 44L);
		assertEquals(1, succeeded(run("pmct_paymentapply", "unsubmit", 44L)));
		assertEquals("400", occupied(30));
		assertEquals(1, Store.current().all("pmas_projectbudgetperform").size());
	}

	@Test
	public void overAStrongItemIsRefusedOverAWeakOneWarnedAndASuperiorOverItsBudgetNamed() {
		store("{" + BASE + ", 'pmct_paymentapply': [" + bill(40, 20, split(42, 31, "1600.00")) + "," + bill(44, 20, split(46, 32, "900.00")) + ","
				+ bill(47, 20, split(49, 31, "1400.00") + "," + split(50, 32, "700.00")) + "]}");

		Operation submit = run("pmct_paymentapply", "submit", 40L, 44L, 47L);
		// Bill 40 puts 1600 on strong item 31 (budget 1500) and is refused. Bill 44 puts 900 on
		// weak item 32 (budget 800) and only gets a warning. Bill 47 alone puts 2100 under strong
		// item 30 (budget 2000) and is refused on the superior of both of its rows.
		assertEquals(1, succeeded(submit));
		assertEquals("项目“城东项目”的预算项“基础工程”的累计金额已经超出控制限额。\n"
				+ "项目“城东项目”的预算项“设备购置”的累计金额已经达到900.00，预算金额是800.00。\n"
				+ "项目“城东项目”的预算项“基础工程”的上级预算项“建安工程”的累计金额已经超出控制限额。\n"
				+ "项目“城东项目”的预算项“设备购置”的上级预算项“建安工程”的累计金额已经超出控制限额。", messages(submit));
		// Only bill 44 passed, so item 30 holds just its 900.
		assertEquals("900", occupied(30));
	}

	@Test
	public void auditLeavesARowWithoutAContractOutOfTheBudgets() {
		// The replace closes the first entry row and adds a second row, id 43, with a prepayment
		// type and no contract.
		store("{" + BASE + ", 'pmct_paymentapply': [" + bill(40, 20, split(42, 31, "400.00")).replace("]}]}", "]}, {'id': 43, 'paymenttype': 'prepayment'}]}") + "]}");
		assertEquals(1, succeeded(run("pmct_paymentapply", "audit", 40L)));
		// Audit run straight away, with no submit in this test, still occupies the 400 from the
		// contract row, and the prepayment row without a contract adds nothing.
		assertEquals("400", occupied(31));
		assertEquals("C", Store.current().all("pmas_projectbudgetperform").get(0).getString("billstatus"));
	}
}
