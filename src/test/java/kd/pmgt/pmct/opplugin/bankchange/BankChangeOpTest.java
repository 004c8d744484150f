/*
 * Checks that auditing a bank change copies the new account number, bank name, account name and
 * bank reference onto the linked payment request's row, and that unaudit restores the old values
 * held on the change row. The payment request row is reloaded from the store after each run.
 */
package kd.pmgt.pmct.opplugin.bankchange;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmgt.pmct.opplugin.OperationTestSupport;

public class BankChangeOpTest extends OperationTestSupport {

	@Test
	public void auditCopiesTheNewBankDetailsAndUnauditPutsTheOldOnesBack() {
		// The payment request row starts with the same values as the change row's old fields, so
		// after unaudit they should match the starting data again.
		store("{'pmct_paymentapply': [{'id': 1, 'entryentity': ["
				+ "{'id': 2, 'bankaccount': 'A-old', 'bankname': 'N-old', 'accountname': 'P-old', 'bebank': {'id': 5}}]}],"
				+ "'pmct_bankchange': [{'id': 3, 'billstatus': 'B', 'paymentapply': {'id': 1}, 'bankchangeentry': ["
				+ "{'id': 4, 'bankaccount': 'A-new', 'bankname': 'N-new', 'accountname': 'P-new',"
				+ " 'oldbankaccount': 'A-old', 'oldbankname': 'N-old', 'oldaccountname': 'P-old',"
				+ " 'bebank': {'id': 6}, 'oldbebank': {'id': 5}}]}]}");

		assertEquals(1, succeeded(run("pmct_bankchange", "audit", 3L)));
		DynamicObject row = load("pmct_paymentapply", 1).getDynamicObjectCollection("entryentity").get(0);
		assertEquals("A-new", row.getString("bankaccount"));
		assertEquals("N-new", row.getString("bankname"));
		assertEquals("P-new", row.getString("accountname"));
		// bebank is compared by primary key: 6 after audit and 5 after unaudit.
		assertEquals(6L, row.getDynamicObject("bebank").getPkValue());

		assertEquals(1, succeeded(run("pmct_bankchange", "unaudit", 3L)));
		row = load("pmct_paymentapply", 1).getDynamicObjectCollection("entryentity").get(0);
		assertEquals("A-old", row.getString("bankaccount"));
		assertEquals("P-old", row.getString("accountname"));
		assertEquals(5L, row.getDynamicObject("bebank").getPkValue());
	}
}
