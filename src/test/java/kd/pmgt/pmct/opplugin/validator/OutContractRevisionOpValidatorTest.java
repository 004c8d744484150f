/*
 * Submits four revisions of outgoing contracts so that the listing, pay plan and latest-amount
 * checks are hit, then audits and unaudits one to show the settled-total check. The plan total
 * message carries the currency sign in front of its amounts.
 */
package kd.pmgt.pmct.opplugin.validator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.math.BigDecimal;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Operation;
import kd.bos.host.Store;
import kd.pmgt.pmct.opplugin.OperationTestSupport;

public class OutContractRevisionOpValidatorTest extends OperationTestSupport {

	private static final String FORM = "pmct_outcontractrevision";

	@Test
	public void submitChecksListingsPlanAndLatestAmountAndUnauditTheSettledTotal() {
		store("{'pmbs_contractstatus': [{'id': 1, 'number': 'running'}], 'bd_currency': [{'id': 3, 'sign': '¥', 'amtprecision': 2}],"
				+ "'pmct_conttype': [{'id': 2, 'ammountcontrolapply': 'remindcontrol', 'ammountcontrolsettle': 'strictcontrol'}],"
				+ "'pmct_outcontract': [{'id': 10, 'paydirection': 'out', 'contractstatus': {'id': 1}, 'contracttype': {'id': 2},"
				+ " 'totalapplyoftaxamount': 800.00, 'totalsettleoftaxamount': 700.00},"
				+ " {'id': 11, 'paydirection': 'out', 'contractstatus': {'id': 1}, 'contracttype': {'id': 2}, 'openedcontract': true}],"
				+ "'pmbs_contractpayitem': [{'id': 50, 'contract': {'id': 10}, 'paidcomamt': 450.00, 'appliedcomamt': 300.00}, {'id': 51}],"
				+ "'pmct_outcontract_settle': [{'id': 60, 'billstatus': 'B', 'contract': {'id': 10}, 'settleoftaxamount': 1020.00}],"
				+ "'pmct_outcontractrevision': ["
				+ bill(100, 10, "1100.00", "500.00", 71) + ", " + bill(110, 10, "1100.00", "400.00", 0) + ", "
				+ bill(120, 11, "50.00", "0.00", 71).replace("600.00", "400.00") + ", " + bill(130, 10, "750.00", "150.00", 71) + "]}");

		// Revision 100 plans 600 + 500 = 1100 and passes. Revision 110 leaves new listing 70
		// without a child row and plans 1000 against 1100. Revision 120, on opened contract 11,
		// cuts its first row to 400, below item 50's 450 paid. Revision 130's latest 750 is below
		// the 800 applied, which remind control only warns about, so 100 and 130 succeed.
		Operation submit = run(FORM, "submit", 100L, 110L, 120L, 130L);
		assertEquals(2, succeeded(submit));
		String messages = messages(submit);
		assertTrue(messages.contains("变更清单第1个卡片，第1行为非明细清单节点，需要建立下级明细节点。"));
		assertTrue(messages.contains("付款计划的含税金额合计¥1000.00与最新合同含税总金额¥1100.00不一致。"));
		// an opened contract skips the total; the row message loses its last separator
		assertTrue(messages.contains("付款计划第1行的金额400.00小于该付款条目的已付款或已请款金额450.00"));
		assertTrue(!messages.contains("450.00；"));
		assertTrue(messages.contains("最新合同含税总金额必须大于等于合同累计支付请款金额，是否继续？"));

		assertEquals(1, succeeded(run(FORM, "audit", 100L)));
		Operation unaudit = run(FORM, "unaudit", 100L);
		// Unaudit is refused while submitted settlement 60 holds 1020, above the 1000 source
		// total.
		assertEquals(0, succeeded(unaudit));
		assertEquals("该操作会导致合同的累计结算含税金额超出含税合同总金额。", messages(unaudit));
		DynamicObject settle = load("pmct_outcontract_settle", 60);
		// Lowering the settlement to 1000 brings it within the total, so the unaudit passes.
		settle.set("settleoftaxamount", new BigDecimal("1000.00"));
		Store.current().save(settle, "pmct_outcontract_settle");
		assertEquals(1, succeeded(run(FORM, "unaudit", 100L)));
	}

	/**
	 * Builds a revision with source total 1000 and one listing card: its first row adds listing
	 * 70, and its second row sits under 70 unless childOfNewListing is 0. It also has two plan
	 * rows, 600 on item 50 and second on item 51.
	 */
	private static String bill(long id, long contract, String latest, String second, long childOfNewListing) {
		return "{'id': " + id + ", 'billstatus': 'A', 'contract': {'id': " + contract + "}, 'currency': {'id': 3}, 'srcamountoftax': 1000.00,"
				+ " 'latestamountoftax': " + latest + ", 'kapianentry': [{'id': " + (id + 1) + ", 'entryentity': ["
				+ "{'id': " + (id + 2) + ", 'subchangetype': '3', 'newlistingid': 70},"
				+ " {'id': " + (id + 3) + ", 'subchangetype': '2', 'newlistingid': " + childOfNewListing + ", 'superlistingid': " + (childOfNewListing == 0 ? 0 : 70) + "}]}],"
				+ " 'changepayplanentry': [{'id': " + (id + 4) + ", 'conplanitemid': '50', 'payplansourceid': '9', 'payamount': 600.00},"
				+ " {'id': " + (id + 5) + ", 'conplanitemid': '51', 'payamount': " + second + "}]}";
	}
}
