/*
 * Covers the unaudit and unsign refusals of outgoing and income contracts: contract status, pay
 * items already paid, reimbursed or pushed downstream, references from payment applies, and links
 * from other contracts. Errors are collected together with their bill key, so the assertions pin
 * down both which contract failed and the order of its messages.
 */
package kd.pmgt.pmct.opplugin.validator;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.host.Operation;
import kd.pmgt.pmct.opplugin.OperationTestSupport;

public class ContractValidatorTest extends OperationTestSupport {

	/**
	 * Contract statuses are looked up by number; the contracts point at them by id.
	 */
	private static final String STATUSES = "'pmbs_contractstatus': [{'id': 1, 'number': 'approved'}, {'id': 2, 'number': 'running'},"
			+ " {'id': 3, 'number': 'closed'}],";

	/**
	 * Prefixes each error or validation message with its bill key, e.g. "10 ...", in the order the
	 * result lists them.
	 */
	private static List<String> errors(Operation operation) {
		List<String> errors = new ArrayList<>();
		for (IOperateInfo info : operation.getResult().getAllErrorOrValidateInfo()) {
			errors.add(info.getPkValue() + " " + info.getMessage());
		}
		return errors;
	}

	@Test
	public void unauditIsRefusedByStatusPushedItemsAndReferences() {
		// Contract 10 has item 12, paid and pushed to apply 70, and item 13, reimbursed. Contract
		// 20 is closed, 30 is used by audited apply 70, and 40 is the contract of record 45.
		// Contract 50 appears only on draft apply 72 and is the one that unaudits.
		store("{" + STATUSES
				+ "'pmct_outcontract': ["
				+ "{'id': 10, 'billstatus': 'C', 'paydirection': 'out', 'contractstatus': {'id': 1}, 'outcontpayplanentry': [{'id': 11}]},"
				+ "{'id': 20, 'billstatus': 'C', 'paydirection': 'out', 'contractstatus': {'id': 3}},"
				+ "{'id': 30, 'billstatus': 'C', 'paydirection': 'out', 'contractstatus': {'id': 1}},"
				+ "{'id': 40, 'billstatus': 'C', 'paydirection': 'out', 'contractstatus': {'id': 1}},"
				+ "{'id': 45, 'billstatus': 'A', 'contract': {'id': 40}},"
				+ "{'id': 50, 'billstatus': 'C', 'paydirection': 'out', 'contractstatus': {'id': 2}, 'auditassign': true}],"
				+ "'pmbs_contractpayitem': [{'id': 12, 'name': '首付款', 'contract': {'id': 10}, 'payplanentryid': 11, 'paidcomamt': 5.00},"
				+ " {'id': 13, 'name': '进度款', 'contract': {'id': 10}, 'reimbursedcomamt': 3.00}],"
				+ "'pmct_paymentapply': [{'id': 70, 'billstatus': 'C', 'entryentity': [{'id': 71, 'entrycontract': {'id': 30}}]},"
				+ " {'id': 72, 'billstatus': 'A', 'entryentity': [{'id': 73, 'entrycontract': {'id': 50}}]}],"
				+ "'botp_link': [{'id': 80, 'sourceentity': 'pmbs_contractpayitembook', 'sourceid': 12,"
				+ " 'targetentity': 'pmct_paymentapply', 'targetid': 70}]}");

		Operation unaudit = run("pmct_outcontract", "unaudit", 10L, 20L, 30L, 40L, 50L);
		assertEquals(1, succeeded(unaudit));
		assertEquals("A", load("pmct_outcontract", 50).getString("billstatus"));
		List<String> errors = errors(unaudit);
		// Contract 10 yields three messages, reimbursement before payment before push, followed by
		// one each for 20, 30 and 40.
		assertEquals(6, errors.size());
		assertEquals("10 反审核失败，合同付款条目已经发生报销。", errors.get(0));
		assertEquals("10 反审核失败，合同付款条目已经发生付款。", errors.get(1));
		assertEquals("10 “首付款”已引用或下推，无法反审核。", errors.get(2));
		assertEquals("20 只有“已批准”合同状态才能反审核。", errors.get(3));
		assertEquals("30 当前合同已被单据“合同支付请款单”引用，不能执行此操作。", errors.get(4));
		assertEquals("40 当前合同已被其他合同关联，不能执行此操作。", errors.get(5));
	}

	@Test
	public void incomeContractUnauditChecksItsPushedCollectItemsAndUnsignNeedsARunningContract() {
		// Income contract 10 is approved and has collect item 12, sourced from its plan row 11 and
		// pushed to an income apply; contract 20 is running.
		store("{" + STATUSES
				+ "'pmct_incontract': [{'id': 10, 'billstatus': 'C', 'paydirection': 'in', 'contractstatus': {'id': 1},"
				+ " 'incontpayplanentry': [{'id': 11}]}, {'id': 20, 'billstatus': 'C', 'paydirection': 'in', 'contractstatus': {'id': 2}}],"
				+ "'pmbs_contractcollectitem': [{'id': 12, 'name': '进度款', 'sourcebill': 11}],"
				+ "'botp_link': [{'id': 80, 'sourceentity': 'pmbs_contractcolitembook', 'sourceid': 12,"
				+ " 'targetentity': 'pmct_incomeapply', 'targetid': 70}]}");

		assertEquals("“进度款”已引用或下推，无法反审核。", messages(run("pmct_incontract", "unaudit", 10L)));
		// Unsign succeeds only for running contract 20; approved contract 10 is refused.
		Operation unsign = run("pmct_incontract", "dounsign", 10L, 20L);
		assertEquals(1, succeeded(unsign));
		assertEquals("只有“执行中”合同状态才能反签订。", messages(unsign));
	}
}
