/*
 * Checks the payment-request operations against one out contract. Submit validates prepayment
 * deductions, contract-type amount controls, pay-item task and amount limits and the invoice
 * seller, and it updates pay items, invoices and per-row contract records. Audit and unaudit move
 * the contract's applied totals and invoice use, save and delete link and unlink invoices, and pay
 * confirm and pay init mark audited bills as paid. BASE ends with a comma so each test can append
 * its own bill list, and tests change a single setting with String.replace.
 */
package kd.pmgt.pmct.opplugin.apply;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Operation;
import kd.bos.host.Store;
import kd.pmgt.pmct.opplugin.OperationTestSupport;

public class PayApplyOpTest extends OperationTestSupport {

	/** Contract 40 (total 1000, settled 800; settlement remind, amount strict), pay item 60, invoices 70 (from bill 110, in the cloud) and 71. */
	private static final String BASE = "'pmct_param': [{'id': 1, 'invoicesellerparam': 'remindctrl'}],"
			+ "'bd_supplier': [{'id': 10, 'name': '甲建筑公司'}, {'id': 11, 'name': '乙材料公司'}],"
			+ "'bd_project': [{'id': 20, 'name': '城南项目'}],"
			+ "'pmas_budgetitem': [{'id': 90, 'name': '土建工程', 'project': {'id': 20}}],"
			+ "'pmct_conttype': [{'id': 30, 'settlecontrolapply': 'remindcontrol', 'ammountcontrolapply': 'strictcontrol'}],"
			+ "'pmct_outcontract': [{'id': 40, 'billname': '土建合同', 'contracttype': {'id': 30}, 'totaloftaxamount': 1000.00,"
			+ " 'totalsettleoftaxamount': 800.00, 'totalapplyoftaxamount': 0.00, 'totalapplyamount': 0.00,"
			+ " 'totalinvoiceoftaxamount': 452.00, 'totalinvoiceamount': 400.00}],"
			+ "'pmbs_contractpayitem': [{'id': 60, 'name': '进度款', 'contract': {'id': 40}, 'payamount': 600.00,"
			+ " 'appliedcomamt': 0.00, 'appliedamt': 0.00, 'appliableamt': 600.00}],"
			+ "'pmct_ininvoice': [{'id': 70, 'invoiceno': '0001', 'serialno': 'SN-70', 'invoicesourceid': '110', 'contpartb': {'id': 10},"
			+ " 'totaloftaxamount': 339.00, 'totalamount': 300.00, 'totaluseamt': 0.00},"
			+ " {'id': 71, 'invoiceno': '0002', 'contpartb': {'id': 10}, 'isclaimed': true, 'isused': true, 'contract': {'id': 40},"
			+ " 'totaloftaxamount': 113.00, 'totalamount': 100.00, 'totaluseamt': 0.00}],"
			+ "'rim_invoice': [{'id': 80, 'serialno': 'SN-70'}],";

	/** Prepayment bill 100 of 200 on budget item 90. */
	private static final String PREPAY = bill(100, "A", row(101, "prepayment", 200, 0, 10,
			", 'payapplysplitentry': [{'id': 102, 'bugdetitem': {'id': 90}, 'cursplitamt': 200.00}]"));

	/** Progress bill 110: 239 payable after deducting 100 of the prepayment, on pay item 60 and invoices 70 and 71. */
	private static final String PROGRESS = bill(110, "A", row(111, "progress", 239, 100, 10, ", 'payitem': {'id': 60}, 'subentryentity': ["
			+ "{'id': 112, 'invoice': {'id': 70}, 'applyoftaxamtvo': 339.00}, {'id': 116, 'invoice': {'id': 71}, 'applyoftaxamtvo': 13.00, 'isupdateinvoice': true}],"
			+ " 'payapplysplitentry': [{'id': 113, 'bugdetitem': {'id': 90}, 'cursplitamt': 100.00, 'prepaysplit': true}]"));

	/**
	 * Every bill gets the number FK-id and org 5; called with no rows, as for bill 156, it has an
	 * empty entry list.
	 */
	private static String bill(long id, String status, String... rows) {
		return "{'id': " + id + ", 'billno': 'FK-" + id + "', 'billstatus': '" + status + "', 'org': {'id': 5}, 'entryentity': ["
				+ String.join(",", rows) + "]}";
	}

	/**
	 * applyoftaxamount is built as payable plus deduction, so PROGRESS's row applies 339 with tax:
	 * 239 payable after a 100 prepayment deduction. Every row is on contract 40 and project 20,
	 * and tests that need another contract rewrite the one "'id': 40" the row contains.
	 */
	private static String row(long id, String type, int payable, int deduction, long supplier, String extra) {
		return "{'id': " + id + ", 'seq': 1, 'entrycontract': {'id': 40}, 'contpro': {'id': 20}, 'contpartb': {'id': " + supplier
				+ "}, 'paymenttype': '" + type + "', 'applyoftaxamount': " + (payable + deduction) + ".00, 'thisprepaydeduction': "
				+ deduction + ".00, 'thispayableamount': " + payable + ".00" + extra + "}";
	}

	private static void assertAmount(String expected, String entity, long id, String field) {
		// Trailing zeros are stripped before comparing, so expected values are written without
		// decimals.
		assertEquals(expected, load(entity, id).getBigDecimal(field).stripTrailingZeros().toPlainString());
	}

	@Test
	public void submitChecksDeductionsAndWarnsOnAnotherSeller() {
		// Bill 120 pays supplier 11 but uses invoice 71, whose seller is supplier 10, and deducts
		// 150.
		store("{" + BASE + "'pmct_paymentapply': [" + PREPAY + "," + PROGRESS + ","
				+ bill(120, "A", row(121, "progress", 263, 150, 11, ", 'subentryentity': [{'id': 122, 'invoice': {'id': 71}, 'applyoftaxamtvo': 13.00}],"
						+ " 'payapplysplitentry': [{'id': 123, 'bugdetitem': {'id': 90}, 'cursplitamt': 150.00, 'prepaysplit': true}]"))
				+ "]}");

		assertEquals(1, succeeded(run("pmct_paymentapply", "submit", 100L)));
		assertEquals(1, succeeded(run("pmct_paymentapply", "submit", 110L)));
		// Submit keeps a contract record for each row, keyed by the row id 111, and sets it to
		// status B.
		assertEquals("B", load("pmct_paymentapplycont", 111).getString("status"));
		// The pay item takes the payable 239, not the 339 applied, while invoice 70 is used in
		// full by its 339 line.
		assertAmount("239", "pmbs_contractpayitem", 60, "appliedcomamt");
		assertAmount("339", "pmct_ininvoice", 70, "totaluseamt");

		// 200 prepaid, 100 deducted by bill 110: 150 more is too much, on the contract and on budget item 90
		Operation op = run("pmct_paymentapply", "submit", 120L);
		assertEquals(0, succeeded(op));
		assertTrue(messages(op).contains("“合同：土建合同，项目：城南项目”的“剩余可抵扣金额”为“100.00”"));
		assertTrue(messages(op).contains("预算项：土建工程的“剩余可抵扣金额”为100.00"));
		// Under remindctrl the seller mismatch is listed with the other messages; in the strict
		// case further down it shows up in the operation's failure instead.
		assertTrue(messages(op).contains("“合同付款信息”第1行：发票号码为0002的发票销售方与收款方不一致。"));
	}

	@Test
	public void contractTypeControlsWarnOverSettlementsAndRefuseOverTheTotal() {
		// Contract 41 is multi-party and has two settlements for supplier 10: 43, audited, for
		// 300, and 44, in status B, for 500. Contract 42 has an audited final settlement 45 of
		// 100. The replaces put bill 132's row on contract 41 and bill 134's row on contract 42.
		store("{" + BASE.replace("'pmct_outcontract': [", "'pmct_outcontract': [{'id': 41, 'billname': '多方合同', 'ismulticontract': true,"
				+ " 'contracttype': {'id': 30}, 'totaloftaxamount': 1000.00}, {'id': 42, 'billname': '决算合同', 'contracttype': {'id': 30},"
				+ " 'totaloftaxamount': 1000.00, 'totalsettleoftaxamount': 800.00},")
				+ "'pmct_outcontract_settle': [{'id': 43, 'billstatus': 'C', 'contract': {'id': 41}, 'contpartb': {'id': 10}, 'settleoftaxamount': 300.00},"
				+ " {'id': 44, 'billstatus': 'B', 'contract': {'id': 41}, 'contpartb': {'id': 10}, 'settleoftaxamount': 500.00}],"
				+ "'pmct_outfinalsettle': [{'id': 45, 'billstatus': 'C', 'contract': {'id': 42}, 'apptaxamount': 100.00}],"
				+ "'pmct_paymentapply': [" + bill(130, "A", row(131, "progress", 900, 0, 10, "")) + ","
				+ bill(132, "A", row(133, "progress", 400, 0, 10, "").replace("'id': 40", "'id': 41")) + ","
				+ bill(134, "A", row(135, "progress", 150, 0, 10, "").replace("'id': 40", "'id': 42")) + ","
				+ bill(136, "A", row(137, "progress", 200, 0, 10, "")) + "]}");

		Operation op = run("pmct_paymentapply", "submit", 130L, 132L, 134L);
		// Under remindcontrol the settlement checks only warn. Bill 130's 900 exceeds contract
		// 40's settled 800. Bill 132's 400 exceeds only the 300 of supplier 10's audited
		// settlement on contract 41, so the 500 in status B is not counted. Bill 134's 150 exceeds
		// final settlement 100.
		assertEquals(3, succeeded(op));
		assertTrue(messages(op).contains("土建合同：累计应付金额已超过对应的合同结算金额。"));
		assertTrue(messages(op).contains("多方合同：甲建筑公司的累计应付金额已超过对应的合同结算金额。"));
		assertTrue(messages(op).contains("决算合同：累计应付金额已超过合同决算金额。"));

		op = run("pmct_paymentapply", "submit", 136L);
		assertEquals(0, succeeded(op));
		// Contract 40 already holds 900 from bill 130, and 900 + 200 exceeds its total of 1000,
		// which strictcontrol refuses.
		assertTrue(messages(op).contains("土建合同：累计应付金额已超过合同总金额。"));
	}

	@Test
	public void invoiceSellerUnderStrictControlAndOverusedInvoicesStopTheSubmit() {
		String invoiceRow = ", 'subentryentity': [{'id': 142, 'invoice': {'id': 71}, 'applyoftaxamtvo': 113.00}]";
		// strictctrl makes the seller mismatch between supplier 11 and invoice 71's seller 10 fail
		// the operation.
		store("{" + BASE.replace("remindctrl", "strictctrl") + "'pmct_paymentapply': [" + bill(140, "A", row(141, "progress", 113, 0, 11, invoiceRow)) + "]}");
		Operation op = run("pmct_paymentapply", "submit", 140L);
		assertTrue(op.getFailure().contains("发票号码为0002的发票销售方与收款方不一致。"));

		// The replace matches only invoice 71's entry, which is the last in its list, so that
		// invoice starts with 1 used, and 1 + 113 exceeds its total of 113.
		store("{" + BASE.replace("'totaluseamt': 0.00}]", "'totaluseamt': 1.00}]") + "'pmct_paymentapply': ["
				+ bill(140, "A", row(141, "progress", 113, 0, 10, invoiceRow)) + "]}");
		op = run("pmct_paymentapply", "submit", 140L);
		assertTrue(op.getFailure().contains("的累计使用金额和本次申请含税金额之和已超过发票价税合计。"));
		assertEquals("A", load("pmct_paymentapply", 140).getString("billstatus"));
	}

	@Test
	public void payItemsNeedTheirTaskDoneAndRoomForTheAmount() {
		// This is the template for pay items on contract 40 that are tied to task 200; its
		// placeholders are id, name, applied amount and control strategy.
		String item = "{'id': %d, 'name': '%s', 'contract': {'id': 40}, 'payamount': 600.00, 'appliedcomamt': %s,"
				+ " 'nodesettingsource': 'pmbs_task', 'nodesetting': {'id': 200}, 'ctrlstrategy': '%s'}";
		// Task 202, the latest version of source task 201, is at 50 percent, so the task behind
		// pay items 61 to 63 is not finished; item 63 already has 500 applied.
		store("{" + BASE.replace("'pmbs_contractpayitem': [", "'pmbs_contractpayitem': [" + String.format(item, 61, '甲', "0.00", "weak") + ","
				+ String.format(item, 62, '乙', "0.00", "strong") + "," + String.format(item, 63, '丙', "500.00", "none") + ",")
				+ "'pmpt_task': [{'id': 200, 'sourcetask': {'id': 201}}, {'id': 202, 'sourcetask': {'id': 201}, 'islatest': '1', 'percent': 50}],"
				+ "'pmct_paymentapply': [" + bill(150, "A", row(151, "progress", 100, 0, 10, ", 'payitem': {'id': 61}")) + ","
				+ bill(152, "A", row(153, "progress", 100, 0, 10, ", 'payitem': {'id': 62}")) + ","
				+ bill(154, "A", row(155, "progress", 200, 0, 10, ", 'payitem': {'id': 63}")) + "," + bill(156, "A") + "]}");

		Operation op = run("pmct_paymentapply", "submit", 150L, 152L, 154L, 156L);
		// Only bill 150 passes. Weak item 61 only asks about the unfinished task, and strong item
		// 62 refuses it. Item 63 raises no task message, but 500 + 200 exceeds its payamount of
		// 600. Bill 156 has no rows and is asked for a contract.
		assertEquals(1, succeeded(op));
		assertTrue(messages(op).contains("土建合同：“甲”对应的任务还未完成，是否发起合同支付请款？"));
		assertTrue(messages(op).contains("土建合同：“乙”对应的任务还未完成，无法发起合同支付请款。"));
		assertTrue(messages(op).contains("土建合同：“丙”已申请金额已超过允许申请金额限额。"));
		assertTrue(messages(op).contains("请选择合同。"));
		assertEquals("B", load("pmct_paymentapply", 150).getString("billstatus"));
	}

	@Test
	public void auditThenUnauditPutsContractInvoicesAndPayItemsBack() {
		// bill 100 is pushed on to a payment register; bill 160, audited, also uses invoice 71
		store("{" + BASE + "'botp_link': [{'id': 170, 'sourceentity': 'pmct_paymentapply', 'sourceid': 100, 'targetentity': 'pmct_paymentregister',"
				+ " 'targetid': 171}], 'pmct_paymentapply': [" + PREPAY + "," + PROGRESS + ","
				+ bill(160, "C", "{'id': 161, 'subentryentity': [{'id': 162, 'invoice': {'id': 71}}]}") + "]}");
		run("pmct_paymentapply", "submit", 100L);
		run("pmct_paymentapply", "submit", 110L);

		// Audit raises the contract by 200 + 339, the amounts with tax of bills 100 and 110; pay
		// item 60 has 239 applied, leaving 600 − 239 = 361.
		assertEquals(2, succeeded(run("pmct_paymentapply", "audit", 100L, 110L)));
		assertAmount("539", "pmct_outcontract", 40, "totalapplyoftaxamount");
		assertAmount("239", "pmbs_contractpayitem", 60, "appliedamt");
		assertAmount("361", "pmbs_contractpayitem", 60, "appliableamt");
		assertTrue(load("pmct_ininvoice", 70).getBoolean("isused"));
		assertEquals("C", load("pmct_paymentapplycont", 111).getString("status"));
		assertEquals("used", Store.current().all("rim_invoicebill").get(0).getString("status"));

		assertEquals(1, succeeded(run("pmct_paymentapply", "unaudit", 110L)));
		// Unaudit of bill 110 takes back its 339 and also the 239 that submit put on the pay item,
		// and it returns row record 111 to status A; invoice 70 is released, but invoice 71 stays
		// used because audited bill 160 also references it.
		assertAmount("200", "pmct_outcontract", 40, "totalapplyoftaxamount");
		assertAmount("0", "pmbs_contractpayitem", 60, "appliedcomamt");
		assertAmount("0", "pmbs_contractpayitem", 60, "appliedamt");
		assertAmount("600", "pmbs_contractpayitem", 60, "appliableamt");
		assertAmount("0", "pmct_ininvoice", 70, "totaluseamt");
		assertFalse(load("pmct_ininvoice", 70).getBoolean("isused"));
		assertTrue(load("pmct_ininvoice", 71).getBoolean("isused"));
		assertEquals("A", load("pmct_paymentapplycont", 111).getString("status"));

		Operation op = run("pmct_paymentapply", "unaudit", 100L);
		assertEquals(0, succeeded(op));
		// Bill 100 has a botp_link to a payment register, so its unaudit is refused.
		assertEquals("存在下推单据，不允许反审核。", messages(op));
	}

	@Test
	public void saveLinksTheInvoicesAndDeleteRemovesThemAndReleasesTheOthers() {
		// Invoice 70 has invoicesourceid '110' and serial SN-70, which matches rim_invoice 80.
		store("{" + BASE + "'pmct_paymentapply': [" + PROGRESS + "]}");

		assertEquals(1, succeeded(run("pmct_paymentapply", "save", 110L)));
		// Save creates an invoice link that holds the bill id as a string and the invoice's serial
		// number.
		DynamicObject link = Store.current().all("rim_invoicebill").get(0);
		assertEquals("110", link.getString("billid"));
		assertEquals("SN-70", link.getString("serialno"));

		assertEquals(1, succeeded(run("pmct_paymentapply", "delete", 110L)));
		// Delete removes the link, the rim_invoice with the same serial and invoice 70 itself,
		// whose source is bill 110; invoice 71 is only released from contract 40, whose invoice
		// total falls from 452 by 113 to 339.
		assertTrue(Store.current().all("rim_invoicebill").isEmpty());
		assertTrue(Store.current().all("rim_invoice").isEmpty());
		assertNull(load("pmct_ininvoice", 70));
		DynamicObject released = load("pmct_ininvoice", 71);
		assertFalse(released.getBoolean("isclaimed"));
		assertNull(released.getDynamicObject("contract"));
		assertAmount("339", "pmct_outcontract", 40, "totalinvoiceoftaxamount");
		assertNull(load("pmct_paymentapply", 110));
	}

	@Test
	public void payConfirmAndPayInitMarkAuditedBillsPaidOffOnce() {
		// Bills 100 and 105 are set to audited, with payable amounts of 200 and 300, while
		// PROGRESS stays in status A; the replace on "'C'" touches only the billstatus.
		store("{" + BASE + "'pmct_paymentapply': [" + PREPAY.replace("'A'", "'C', 'payableamount': 200.00") + ","
				+ bill(105, "C", row(106, "progress", 300, 0, 10, "")).replace("'C'", "'C', 'payableamount': 300.00") + "," + PROGRESS + "]}");

		Operation op = run("pmct_paymentapply", "billpayconfirm", 100L, 110L);
		// Bill 110 is not audited, so only bill 100 is confirmed, and it is marked paid off at
		// both bill and row level.
		assertEquals(1, succeeded(op));
		assertTrue(messages(op).contains("合同支付请款单不为已审核状态，“整单付款确认”"));
		assertTrue(load("pmct_paymentapply", 100).getBoolean("billpayoff"));
		assertTrue(load("pmct_paymentapply", 100).getDynamicObjectCollection("entryentity").get(0).getBoolean("payoff"));

		// Pay init on bill 105 sets init and paid off and fills the paid amounts with the payable
		// 300 at both levels.
		assertEquals(1, succeeded(run("pmct_paymentapply", "payinit", 105L)));
		DynamicObject bill = load("pmct_paymentapply", 105);
		assertTrue(bill.getBoolean("init") && bill.getBoolean("billpayoff"));
		assertEquals(0, bill.getBigDecimal("allpaidamount").compareTo(new BigDecimal(300)));
		assertEquals(0, bill.getDynamicObjectCollection("entryentity").get(0).getBigDecimal("entrypaidamount").compareTo(new BigDecimal(300)));

		// A pay init on bill 100, which is already paid off in full, is refused, and so is its
		// unaudit.
		op = run("pmct_paymentapply", "payinit", 100L);
		assertTrue(messages(op).contains("合同支付请款单已”整单付清“，不可再进行”付款初始化“操作。"));
		op = run("pmct_paymentapply", "unaudit", 100L);
		assertEquals(0, succeeded(op));
		assertTrue(messages(op).contains("无法反审核。"));
	}
}
