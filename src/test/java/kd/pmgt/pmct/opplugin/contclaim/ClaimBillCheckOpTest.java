/*
 * Checks that save and submit of in and out claim bills reject a row whose change quantity is
 * below the negative of its quantity, while the other bills in the same run still pass. claims
 * builds the same data under either form name.
 */
package kd.pmgt.pmct.opplugin.contclaim;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.host.Operation;
import kd.pmgt.pmct.opplugin.OperationTestSupport;

public class ClaimBillCheckOpTest extends OperationTestSupport {

	private static String claims(String form) {
		// In card 1, row 3 is allowed because -5 equals -5. In card 2, row 5 has subclaimtype 1
		// and is not refused, while row 6 is refused because -4 < -3. Bill 7 has no cards and
		// passes.
		return "{'" + form + "': [{'id': 1, 'billstatus': 'A', 'kapianentry': ["
				+ "{'id': 2, 'entryentity': [{'id': 3, 'subclaimtype': '0', 'qty': 5.00, 'changecount': -5.00}]},"
				+ "{'id': 4, 'entryentity': [{'id': 5, 'subclaimtype': '1', 'qty': 1.00, 'changecount': -9.00},"
				+ " {'id': 6, 'subclaimtype': '0', 'qty': 3.00, 'changecount': -4.00}]}]},"
				+ "{'id': 7, 'billstatus': 'A'}]}";
	}

	private static void assertOnlyTheRowBelowZeroIsRefused(String form) {
		store(claims(form));
		for (String key : new String[] { "save", "submit" }) {
			Operation operation = run(form, key, 1L, 7L);
			// Bill 1 fails on card 2, row 2, and bill 7 succeeds, for both save and submit.
			assertEquals(1, succeeded(operation));
			assertEquals("第2个卡片清单，第2行：“变更数量”不能小于“数量”的负值（-3.00）。", messages(operation));
		}
	}

	@Test
	public void inClaimSaveAndSubmitRefuseAChangeBelowZero() {
		assertOnlyTheRowBelowZeroIsRefused("pmct_inclaimbill");
	}

	@Test
	public void outClaimSaveAndSubmitRefuseAChangeBelowZero() {
		assertOnlyTheRowBelowZeroIsRefused("pmct_outclaimbill");
	}
}
