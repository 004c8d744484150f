/*
 * Checks that auditing an in-contract settlement marks each claim bill or perform-record entry
 * named in its pay item detail rows as settled, and that unaudit clears those marks again. One
 * store holds two settlement bills on the same running contract; both are audited together, then
 * only the first is unaudited, and the source bills are reloaded after each run.
 */
package kd.pmgt.pmct.opplugin;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Operation;

public class ContractSettlePayItemDetailOpTest extends OperationTestSupport {

	@Test
	public void auditSettlesTheNamedSourcesAndUnauditClearsThem() {
		// Bill 110's second detail row points at claim 51, which is already settled ('1'), so that
		// bill is expected to fail; every source named by bill 100 starts unsettled.
		store("{'pmbs_contractstatus': [{'id': 1, 'number': 'running'}],"
				+ "'pmct_incontract': [{'id': 10, 'contractstatus': {'id': 1}}],"
				+ "'pmct_outclaimbill': [{'id': 50, 'issettle': '0'}, {'id': 51, 'issettle': '1'}],"
				+ "'pmct_outperformrecords': [{'id': 60, 'entryentity': [{'id': 61, 'issettle': '0'}, {'id': 62, 'issettle': '0'}]}],"
				+ "'pmct_incontract_settle': [{'id': 100, 'billstatus': 'B', 'contract': {'id': 10}, 'payitemdetailentry': ["
				+ " {'id': 101, 'referbilltype': 'claim', 'referbillid': 50},"
				+ " {'id': 102, 'referbilltype': 'perform', 'referbillid': 60, 'referentryid': 61}]},"
				+ "{'id': 110, 'billstatus': 'B', 'contract': {'id': 10}, 'payitemdetailentry': ["
				+ " {'id': 111, 'referbilltype': 'perform', 'referbillid': 60, 'referentryid': 62},"
				+ " {'id': 112, 'referbilltype': 'claim', 'referbillid': 51}]}]}");

		Operation audit = run("pmct_incontract_settle", "audit", 100L, 110L);
		assertEquals(1, succeeded(audit));
		// The message names row 2 of the pay item detail entries, the row of bill 110 that refers
		// to claim 51.
		assertEquals("支付项明细分录的第2行已结算，请修改数据。", messages(audit));
		assertEquals("1", load("pmct_outclaimbill", 50).getString("issettle"));
		DynamicObjectCollection entries = load("pmct_outperformrecords", 60).getDynamicObjectCollection("entryentity");
		assertEquals("1", entries.get(0).getString("issettle"));
		// Entry 62 stays '0' even though it is the valid first row of the rejected bill 110, so a
		// failed check keeps the whole bill from writing back.
		assertEquals("0", entries.get(1).getString("issettle"));

		// Unaudit of bill 100 alone resets both of its sources, claim 50 and perform entry 61.
		assertEquals(1, succeeded(run("pmct_incontract_settle", "unaudit", 100L)));
		assertEquals("0", load("pmct_outclaimbill", 50).getString("issettle"));
		assertEquals("0", load("pmct_outperformrecords", 60).getDynamicObjectCollection("entryentity").get(0).getString("issettle"));
	}
}
