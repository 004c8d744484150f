/*
 * Checks what is written back when supplementary agreements on out and in contracts are audited.
 * The contract totals grow by each agreement's amounts, and each agreement row either changes a
 * contract listing's quantity, price or amount or adds a new listing under a parent, with the
 * change added up through every ancestor listing. One data set is built by data, whose argument
 * picks the listing that bill 200 changes, so the second test can point it at a listing that does
 * not exist and check that the whole audit rolls back.
 */
package kd.pmgt.pmct.opplugin.addition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Operation;
import kd.pmgt.pmct.opplugin.OperationTestSupport;

public class ContractAdditionOpTest extends OperationTestSupport {

	private static final String LIST = "pmct_contractlist";

	/**
	 * Listings 30, 31 and 32 or 33 form a three-level tree, and 34 stands alone at level 1. Rows
	 * with subaddtype 0 change a listing's quantity, 1 its price, and 2 and 3 add new listings
	 * under the id given in newlistingid.
	 */
	private static void data(String listingOfBill200) {
		store("{'pmbs_contractstatus': [{'id': 1, 'number': 'running'}], 'bd_currency': [{'id': 2, 'priceprecision': 2}],"
				+ "'pmct_outcontract': [{'id': 10, 'paydirection': 'out', 'contractstatus': {'id': 1}, 'totalamount': 1000.00, 'totaloftaxamount': 1130.00}],"
				+ "'pmct_incontract': [{'id': 11, 'paydirection': 'in', 'contractstatus': {'id': 1}, 'totalamount': 500.00, 'totaloftaxamount': 565.00}],"
				+ "'pmct_contractlist': ["
				+ " {'id': 30, 'level': 1, 'chgoftaxamount': 0.00, 'lstoftaxamount': 904.00, 'latestamount': 800.00},"
				+ " {'id': 31, 'level': 2, 'parent': {'id': 30}, 'chgoftaxamount': 0.00, 'lstoftaxamount': 904.00, 'latestamount': 800.00},"
				+ " {'id': 32, 'level': 3, 'parent': {'id': 31}, 'qty': 10.00, 'chgoftaxamount': 0.00, 'lstoftaxamount': 339.00},"
				+ " {'id': 33, 'level': 3, 'parent': {'id': 31}, 'totalqty': 50.00, 'chgoftaxamount': 0.00, 'lstoftaxamount': 565.00},"
				+ " {'id': 34, 'level': 1, 'qty': 5.00, 'chgoftaxamount': 0.00, 'lstoftaxamount': 113.00}],"
				+ "'pmct_outaddagreement': [{'id': 100, 'billstatus': 'B', 'contract': {'id': 10}, 'currency': {'id': 2},"
				+ " 'addamount': 80.00, 'addamountoftax': 90.40, 'cardentry': [{'id': 101, 'entryentity': ["
				+ "  {'id': 102, 'subaddtype': '0', 'listid': {'id': 32}, 'changeqty': 2.00, 'changeamountoftax': 67.80, 'subtaxrate': 13.00, 'amount': 300.00},"
				+ "  {'id': 103, 'subaddtype': '1', 'listid': {'id': 33}, 'affectedqty': 50.00, 'changedpriceoftax': 11.52, 'changeamountoftax': 11.30, 'subtaxrate': 13.00, 'amount': 500.00},"
				+ "  {'id': 104, 'subaddtype': '3', 'newlistingid': 40, 'superlistingid': 30, 'parentlisting': {'id': 30}, 'listname': 'P', 'oftax': 0.00},"
				+ "  {'id': 105, 'subaddtype': '2', 'newlistingid': 41, 'superlistingid': 40, 'listname': 'A', 'qty': 1.00, 'amount': 40.00, 'oftax': 45.20},"
				+ "  {'id': 106, 'subaddtype': '2', 'newlistingid': 42, 'superlistingid': 31, 'parentlisting': {'id': 31}, 'listname': 'B', 'qty': 1.00, 'amount': 10.00, 'oftax': 11.30}]}]}],"
				+ "'pmct_inaddagreement': [" + inAgreement(200, listingOfBill200) + ", " + inAgreement(210, "34") + ","
				+ " {'id': 220, 'billstatus': 'B', 'contract': {'id': 11}, 'cardentry': [{'id': 221, 'entryentity': ["
				+ "  {'id': 222, 'subaddtype': '2', 'newlistingid': 43, 'listname': 'C', 'qty': 1.00, 'amount': 10.00, 'oftax': 11.30}]}]}]}");
	}

	/**
	 * Entry ids are the bill id plus 1 and plus 2, so bills 200 and 210 don't clash; each adds a
	 * quantity of 1 and 11.30 with tax to the listing passed in.
	 */
	private static String inAgreement(long id, String listing) {
		return "{'id': " + id + ", 'billstatus': 'B', 'contract': {'id': 11}, 'addamount': 10.00, 'addamountoftax': 11.30,"
				+ " 'cardentry': [{'id': " + (id + 1) + ", 'entryentity': [{'id': " + (id + 2) + ", 'subaddtype': '0', 'listid': {'id': " + listing + "},"
				+ " 'changeqty': 1.00, 'changeamountoftax': 11.30, 'subtaxrate': 13.00, 'amount': 100.00}]}]}";
	}

	@Test
	public void auditAddsTheSupplementToTheContractAndWritesEveryListingChangeWithItsParents() {
		// With listing 34 passed in, bills 200 and 210 both change the same listing.
		data("34");
		assertEquals(1, succeeded(run("pmct_outaddagreement", "audit", 100L)));
		assertEquals(3, succeeded(run("pmct_inaddagreement", "audit", 200L, 210L, 220L)));
		// 1000 + 80 and 1130 + 90.40 come from agreement 100; in-contract 11 gains 11.30 from each
		// of bills 200 and 210, giving 565 + 22.60, while bill 220 carries no addamount fields and
		// adds nothing.
		assertAmount("1080.00", load("pmct_outcontract", 10).getBigDecimal("totalamount"));
		assertAmount("1220.40", load("pmct_outcontract", 10).getBigDecimal("totaloftaxamount"));
		assertAmount("587.60", load("pmct_incontract", 11).getBigDecimal("totaloftaxamount"));

		DynamicObject quantityListing = load(LIST, 32);
		// Listing 32 goes to a quantity of 10 + 2 and an amount of 339 + 67.80.
		assertEquals(12.0, quantityListing.getBigDecimal("totalqty").doubleValue(), 0);
		assertAmount("406.80", quantityListing.getBigDecimal("lstoftaxamount"));
		assertAmount("11.52", load(LIST, 33).getBigDecimal("curtaxprice"));
		// Listing 34 takes 11.30 from each of the two in agreements: 113 + 22.60.
		assertAmount("135.60", load(LIST, 34).getBigDecimal("lstoftaxamount"));
		// 67.80 + 11.30 + 11.30 rolls up through 31 to 30; tax-exclusive 60 + 10 + 10
		for (long parent : new long[] { 31, 30 }) {
			DynamicObject listing = load(LIST, parent);
			assertAmount("90.40", listing.getBigDecimal("chgoftaxamount"));
			assertAmount("994.40", listing.getBigDecimal("lstoftaxamount"));
			assertAmount("880.00", listing.getBigDecimal("latestamount"));
			assertTrue(listing.getBoolean("ischanged"));
		}
		// New listing 40 sits under level-1 listing 30, so it is at level 2. Listing 41 names only
		// superlistingid 40, but its parent resolves to the listing created by an earlier row of
		// the same bill, which puts it at level 3. Listing 43 has no superior, so it is at level
		// 1.
		assertEquals(2, load(LIST, 40).getInt("level"));
		assertEquals(40L, load(LIST, 41).getDynamicObject("parent").getPkValue());
		assertEquals(3, load(LIST, 41).getInt("level"));
		assertTrue(load(LIST, 42).getBoolean("isleaf"));
		assertEquals(1, load(LIST, 43).getInt("level"));
	}

	@Test
	public void aFailingWriteBackRecordsItsErrorOnThatBillAndRollsTheOperationBack() {
		data("39");
		// No listing 39 exists, so bill 200's write-back fails; neither bill counts as succeeded,
		// and the single error is recorded against 200.
		Operation audit = run("pmct_inaddagreement", "audit", 210L, 200L);
		assertEquals(0, succeeded(audit));
		assertEquals(1, audit.getResult().getAllErrorOrValidateInfo().size());
		assertEquals(200L, audit.getResult().getAllErrorOrValidateInfo().get(0).getPkValue());
		// The message names the missing listing by its id in parentheses, and the operation's
		// failure text carries the write-back exception.
		assertTrue(messages(audit).contains("合同清单（39）"));
		assertTrue(audit.getFailure().contains("反写合同数据异常"));
		// bill 210 was written back before 200 failed; the rollback undoes it
		assertAmount("113.00", load(LIST, 34).getBigDecimal("lstoftaxamount"));
		assertAmount("565.00", load("pmct_incontract", 11).getBigDecimal("totaloftaxamount"));
		assertEquals("B", load("pmct_inaddagreement", 210).getString("billstatus"));
	}

	private static void assertAmount(String expected, BigDecimal actual) {
		// Amounts are compared with compareTo, so a difference in scale such as 135.6 against
		// 135.60 still passes.
		assertEquals(0, new BigDecimal(expected).compareTo(actual));
	}
}
