/*
 * Checks the unaudit refusals for outgoing claim bills: a plan row whose pay item has been paid, a
 * claim already settled, a listing already in a settlement, and a newer claim on the same contract
 * created after the audit.
 */
package kd.pmgt.pmct.opplugin.validator;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import kd.bos.host.Operation;
import kd.pmgt.pmct.opplugin.OperationTestSupport;

public class ContractRelationBillUnAuditValidatorTest extends OperationTestSupport {

	/**
	 * Claim 20's plan row refers to pay item 12, which has 100 paid. Claim 30 is settled. Claim 40
	 * adds a child under listing 41, which settlement 70 already uses. Claim 50 has none of these,
	 * so it is the only one that unaudits.
	 */
	private static final String CLAIMS = "{'pmbs_contractstatus': [{'id': 1, 'number': 'running'}],"
			+ "'pmct_outcontract': [{'id': 10, 'paydirection': 'out', 'contractstatus': {'id': 1}}],"
			+ "'pmbs_contractpayitem': [{'id': 12, 'name': '索赔款', 'contract': {'id': 10}, 'paidcomamt': 100.00}],"
			+ "'pmct_contractlist': [{'id': 41, 'number': 'L-41'}],"
			+ "'pmct_outcontract_settle': [{'id': 70, 'contract': {'id': 10}, 'isonlist': true, 'listmodelentry': [{'id': 71,"
			+ " 'listentry': [{'id': 72, 'listing': {'id': 41}, 'lstqty': 1.00}]}]}],"
			+ "'pmct_outclaimbill': ["
			+ "{'id': 20, 'billstatus': 'C', 'auditdate': '2026-01-10', 'contract': {'id': 10}, 'isneedsettle': true,"
			+ " 'claimpayplanentry': [{'id': 21, 'conplanitemid': '12'}]},"
			+ "{'id': 30, 'billstatus': 'C', 'auditdate': '2026-01-10', 'contract': {'id': 10}, 'isneedsettle': true, 'issettle': true},"
			+ "{'id': 40, 'billstatus': 'C', 'auditdate': '2026-01-10', 'contract': {'id': 10}, 'isneedsettle': true,"
			+ " 'kapianentry': [{'id': 42, 'entryentity': [{'id': 43, 'newlistingid': 41, 'listnumber': 'L-41', 'subclaimtype': '2'}]}]},"
			+ "{'id': 50, 'billstatus': 'C', 'auditdate': '2026-01-10', 'contract': {'id': 10}, 'isneedsettle': true}]}";

	@Test
	public void claimUnauditIsRefusedForUsedPlanItemsSettlementAndSettledListings() {
		store(CLAIMS);
		Operation unaudit = run("pmct_outclaimbill", "unaudit", 20L, 30L, 40L, 50L);
		assertEquals(1, succeeded(unaudit));
		assertEquals("反审核失败，第1行付款计划已经发生付款。\n"
				+ "已结算的索赔单无法反审核。\n"
				+ "反审核失败，明细清单“L-41”已经开始结算。", messages(unaudit));
		assertEquals("A", load("pmct_outclaimbill", 50).getString("billstatus"));
	}

	@Test
	public void unauditIsRefusedWhenANewerClaimExists() {
		// Cuts the closing "]}" so that claim 60, created after the other claims' audit date, is
		// appended to the claim list.
		store(CLAIMS.substring(0, CLAIMS.length() - 2) + ", {'id': 60, 'billstatus': 'A', 'createtime': '2026-02-01',"
				+ " 'contract': {'id': 10}, 'isneedsettle': true}]}");
		// Both claims are on the contract of the newer claim 60, so each gets the same refusal and
		// neither unaudits.
		Operation unaudit = run("pmct_outclaimbill", "unaudit", 50L, 20L);
		assertEquals(0, succeeded(unaudit));
		String newer = "反审核失败。在本单据审核后，存在新的合同索赔单，反审核本单据会影响数据的正确性，请勿反审核。";
		assertEquals(newer + "\n" + newer, messages(unaudit));
		assertEquals("C", load("pmct_outclaimbill", 20).getString("billstatus"));
	}
}
