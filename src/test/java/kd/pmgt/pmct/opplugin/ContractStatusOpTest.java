/*
 * Checks that audit is refused for an out-claim bill whose contract has the closed status, while a
 * claim on a running contract can still be audited once it is run by itself. Contract 10 is
 * running and contract 11 closed; claim 20 belongs to 10 and claim 30 to 11.
 */
package kd.pmgt.pmct.opplugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import kd.bos.host.Operation;

public class ContractStatusOpTest extends OperationTestSupport {

	private static final String DATA = "{'pmbs_contractstatus': [{'id': 1, 'number': 'running'}, {'id': 2, 'number': 'closed'}],"
			+ "'pmct_outcontract': [{'id': 10, 'paydirection': 'out', 'contractstatus': {'id': 1}},"
			+ " {'id': 11, 'paydirection': 'out', 'contractstatus': {'id': 2}}],"
			+ "'pmct_outclaimbill': [{'id': 20, 'billstatus': 'B', 'contract': {'id': 10}},"
			+ " {'id': 30, 'billstatus': 'B', 'contract': {'id': 11}}]}";

	@Test
	public void auditOfAClaimIsRefusedWhenItsContractIsClosed() {
		store(DATA);
		Operation audit = run("pmct_outclaimbill", "audit", 20L, 30L);
		// Because bill 30 fails, the whole operation is cancelled, so bill 20 does not pass either
		// and stays in status B; only one error is recorded, and it is against bill 30.
		assertTrue(audit.isCancelled());
		assertEquals(0, succeeded(audit));
		assertEquals(1, audit.getResult().getAllErrorOrValidateInfo().size());
		assertEquals(30L, audit.getResult().getAllErrorOrValidateInfo().get(0).getPkValue());
		assertEquals("合同已关闭，不允许审核和反审核。", messages(audit));
		assertEquals("B", load("pmct_outclaimbill", 20).getString("billstatus"));

		// Run alone, bill 20 audits and moves from B to C.
		assertEquals(1, succeeded(run("pmct_outclaimbill", "audit", 20L)));
		assertEquals("C", load("pmct_outclaimbill", 20).getString("billstatus"));
	}
}
