/*
 * Exercises audit, unaudit and submit of outgoing-contract settlement bills against a store
 * rebuilt before each test with one strictly controlled contract, one listing and two submitted
 * settlements. Audit raises the contract's settled totals and the listing's settled quantities,
 * unaudit takes them back, and both write one contract update record per bill. The other tests
 * check that a cost allocation referring to a bill blocks unaudit and that strict control stops a
 * settlement past the contract total.
 */
package kd.pmgt.pmct.opplugin.settle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Operation;
import kd.bos.host.Store;
import kd.pmgt.pmct.opplugin.OperationTestSupport;

public class OutContractSettleOpTest extends OperationTestSupport {

	private static final String FORM = "pmct_outcontract_settle";

	@Before
	public void data() {
		// Listing row 33 of bill 30 refers to bill 30's own pay item 31, while bill 40's pay item
		// 41 is referred to by no listing row.
		store("{'pmbs_contractstatus': [{'id': 1, 'number': 'running'}],"
				+ "'pmct_conttype': [{'id': 2, 'ammountcontrolsettle': 'strictcontrol'}],"
				+ "'pmct_outcontract': [{'id': 10, 'contractstatus': {'id': 1}, 'contracttype': {'id': 2},"
				+ " 'totalsettleamount': 100.00, 'totalsettleoftaxamount': 113.00}],"
				+ "'pmco_contractcost': [{'id': 50, 'billno': 'CB-1', 'entryentity': [{'id': 51, 'settleid': '99'}]}],"
				+ "'pmct_contractlist': [{'id': 20, 'lstsettleqty': 2.00, 'lstsettleoftaxamount': 20.00, 'lstsettletaxamt': 2.00}],"
				+ "'pmct_outcontract_settle': ["
				+ " {'id': 30, 'billno': 'JS-1', 'billstatus': 'B', 'contract': {'id': 10}, 'settleamount': 200.00, 'settleoftaxamount': 226.00,"
				+ "  'conttotaloftaxamount': 1000.00, 'totalsettleoftaxamount': 339.00, 'itementry': [{'id': 31}],"
				+ "  'listmodelentry': [{'id': 32, 'listentry': [{'id': 33, 'listing': {'id': 20}, 'payitemid': 31,"
				+ "   'thisqty': 3.00, 'thisoftaxmount': 30.00, 'thistax': 3.00}]}]},"
				+ " {'id': 40, 'billno': 'JS-2', 'billstatus': 'B', 'contract': {'id': 10}, 'settleamount': 10.00, 'settleoftaxamount': 11.30,"
				+ "  'conttotaloftaxamount': 1000.00, 'totalsettleoftaxamount': 350.30, 'itementry': [{'id': 41}]}]}");
	}

	@Test
	public void auditThenUnauditReturnsTheTotalsAndRecordsEachChange() {
		// Audit leaves the contract total at 113 + 226 + 11.30 = 350.30 and adds listing row 33's
		// 30 and 3 to listing 20: 20 + 30 = 50 and 2 + 3 = 5.
		assertEquals(2, succeeded(run(FORM, "audit", 30L, 40L)));
		assertAmount("350.30", load("pmct_outcontract", 10).getBigDecimal("totalsettleoftaxamount"));
		assertAmount("50.00", load("pmct_contractlist", 20).getBigDecimal("lstsettleoftaxamount"));
		assertAmount("5.00", load("pmct_contractlist", 20).getBigDecimal("lstsettleqty"));

		// Unauditing both bills restores the seeded totals 100, 113, 20 and 2.
		assertEquals(2, succeeded(run(FORM, "unaudit", 30L, 40L)));
		assertAmount("100.00", load("pmct_outcontract", 10).getBigDecimal("totalsettleamount"));
		assertAmount("113.00", load("pmct_outcontract", 10).getBigDecimal("totalsettleoftaxamount"));
		assertAmount("20.00", load("pmct_contractlist", 20).getBigDecimal("lstsettleoftaxamount"));
		assertAmount("2.00", load("pmct_contractlist", 20).getBigDecimal("lstsettletaxamt"));
		StringBuilder records = new StringBuilder();
		// Each update record is read in store order as bill number, sign and amount: the audits
		// log +226 and +11.3, and the unaudits log the same amounts with a minus sign.
		for (DynamicObject record : Store.current().all("pmct_conupdaterecord")) {
			records.append(record.getString("billnumber")).append(record.getString("calculationtype"))
					.append(record.getBigDecimal("amount").stripTrailingZeros().toPlainString()).append(' ');
			assertEquals(10L, record.getDynamicObject("contract").getPkValue());
			assertTrue(record.getDate("createtime") != null);
		}
		assertEquals("JS-1+226 JS-2+11.3 JS-1-226 JS-2-11.3 ", records.toString());
	}

	@Test
	public void unauditIsRefusedWhileACostAllocationRefersToTheBill() {
		run(FORM, "audit", 30L);
		DynamicObject cost = load("pmco_contractcost", 50);
		// Cost entry 51 is pointed at bill 30 by its id as a string, which the unaudit check
		// counts as a reference.
		cost.getDynamicObjectCollection("entryentity").get(0).set("settleid", "30");
		Store.current().save(cost, "pmco_contractcost");
		Operation unaudit = run(FORM, "unaudit", 30L);
		// The refused unaudit keeps the bill at C and the contract total at 113 + 226 = 339.
		assertEquals(0, succeeded(unaudit));
		assertTrue(messages(unaudit).contains("合同成本分摊“CB-1”引用"));
		assertEquals("C", load(FORM, 30).getString("billstatus"));
		assertAmount("339.00", load("pmct_outcontract", 10).getBigDecimal("totalsettleoftaxamount"));
	}

	@Test
	public void submitAsksForATaxRateOnlyOnUnreferencedPayItemsAndStrictControlStopsOverSettling() {
		// Only bill 40, whose pay item no listing row refers to, is asked for a tax rate and
		// refused.
		Operation submit = run(FORM, "submit", 30L, 40L);
		assertEquals(1, succeeded(submit));
		assertTrue(messages(submit).contains("合同支付项第1行：请填写“税率”。"));

		DynamicObject bill = load(FORM, 30);
		// Bill 30's cumulative total is raised to 1200, above its 1000 contract total, and bill 40
		// is sent back to status A. Under strict control neither bill audits, so the contract
		// total stays at 113.
		bill.set("totalsettleoftaxamount", new BigDecimal("1200.00"));
		Store.current().save(bill, FORM);
		DynamicObject unsubmitted = load(FORM, 40);
		unsubmitted.set("billstatus", "A");
		Store.current().save(unsubmitted, FORM);
		assertEquals(0, succeeded(run(FORM, "audit", 40L, 30L)));
		assertAmount("113.00", load("pmct_outcontract", 10).getBigDecimal("totalsettleoftaxamount"));
	}

	/**
	 * Compares by value, so a scale difference such as 50.0 against 50.00 does not fail.
	 */
	private static void assertAmount(String expected, BigDecimal actual) {
		assertEquals(0, new BigDecimal(expected).compareTo(actual));
	}
}
