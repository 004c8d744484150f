/*
 * Validation helpers for contract-related bills, each returning a ContractValidateResult or a
 * boolean. checkOriginalOfTaxAmount compares the sum of plan rows with the latest taxed total.
 * checkPayAmount and checkCollectAmount both go through checkPlanAmount, which batch-loads the
 * referenced pay or collect items via loadItems and itemId and compares each plan row with the
 * largest amount already used on its item. isProjectCostControl and isProjectCostControlByOut
 * differ only in the contract entity that isCostControl queries when neither row nor bill carries
 * a project.
 */
package kd.pmgt.pmct.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.utils.CurrencyFormatUtil;
import kd.pmgt.pmct.business.model.ContractValidateResult;

/**
 * 合同相关单据校验帮助类
 */
public class ContractRelationBillValidateHelper {

	private ContractRelationBillValidateHelper() {
	}

	/**
	 * 校验计划行金额合计等于最新含税总金额（不带币别）
	 */
	public static ContractValidateResult checkOriginalOfTaxAmount(BigDecimal latestAmountOfTax, DynamicObjectCollection planEntry, String payDirection) {
		return checkOriginalOfTaxAmount(null, latestAmountOfTax, planEntry, payDirection);
	}

	/**
	 * 校验计划行金额合计等于最新含税总金额：收款计划取 incomeamountoftax，付款计划取 payamount；
	 * 不等时返回错误，消息中的金额按币别格式化。
	 */
	public static ContractValidateResult checkOriginalOfTaxAmount(DynamicObject currency, BigDecimal latestAmountOfTax,
			DynamicObjectCollection planEntry, String payDirection) {
		// Any direction other than the IN value, null included, is treated as a payment plan.
		boolean income = PayDirectionEnum.IN.getValue().equals(payDirection);
		String amountField = income ? "incomeamountoftax" : "payamount";
		BigDecimal planTotal = BigDecimal.ZERO;
		for (DynamicObject plan : planEntry) {
			planTotal = planTotal.add(plan.getBigDecimal(amountField));
		}
		// A null latest total counts as zero, so plan rows summing to zero then pass.
		BigDecimal latest = latestAmountOfTax == null ? BigDecimal.ZERO : latestAmountOfTax;
		// compareTo ignores scale, so a plan total of 100.00 matches a latest total of 100.
		if (planTotal.compareTo(latest) == 0) {
			return ContractValidateResult.success();
		}
		String msg = income
				? ResManager.loadKDString("收款计划的含税金额合计%1$s与最新合同含税总金额%2$s不一致。",
						"ContractRelationBillValidateHelper_0", "pmgt-pmct-opplugin")
				: ResManager.loadKDString("付款计划的含税金额合计%1$s与最新合同含税总金额%2$s不一致。",
						"ContractRelationBillValidateHelper_1", "pmgt-pmct-opplugin");
		// The first placeholder gets the plan total, the second the latest contract total.
		return ContractValidateResult.fail(String.format(msg, CurrencyFormatUtil.getAfterFormatString(currency, planTotal),
				CurrencyFormatUtil.getAfterFormatString(currency, latest)));
	}

	/**
	 * 付款计划行金额不得小于其付款条目的已付款、已请款金额；消息逐行列出，每行以分隔符结尾。
	 */
	public static ContractValidateResult checkPayAmount(DynamicObjectCollection planEntry) {
		return checkPlanAmount(planEntry, "pmbs_contractpayitem", "payamount", ResManager.loadKDString(
				"付款计划第%1$s行的金额%2$s小于该付款条目的已付款或已请款金额%3$s；", "ContractRelationBillValidateHelper_2", "pmgt-pmct-opplugin"),
				"paidcomamt", "appliedcomamt");
	}

	/**
	 * 收款计划行金额不得小于其收款条目的已收款金额；消息逐行列出，每行以分隔符结尾。
	 */
	public static ContractValidateResult checkCollectAmount(DynamicObjectCollection planEntry) {
		return checkPlanAmount(planEntry, "pmbs_contractcollectitem", "incomeamountoftax", ResManager.loadKDString(
				"收款计划第%1$s行的金额%2$s小于该收款条目的已收款金额%3$s；", "ContractRelationBillValidateHelper_3", "pmgt-pmct-opplugin"),
				"collectedcomamt");
	}

	/**
	 * 计划行金额不得小于其条目已使用的金额（所给字段中的最大者）。
	 */
	private static ContractValidateResult checkPlanAmount(DynamicObjectCollection planEntry, String itemEntity, String amountField,
			String rowMessage, String... usedFields) {
		// Only the used-amount fields, joined as a comma list, are loaded for the items.
		Map<Long, DynamicObject> items = loadItems(planEntry, itemEntity, String.join(",", usedFields));
		StringBuilder msg = new StringBuilder();
		// The counter advances on every plan row, including skipped ones, so the reported number
		// is the row's 1-based position.
		int index = 1;
		for (DynamicObject plan : planEntry) {
			DynamicObject item = items.get(itemId(plan));
			// Rows with no item id, or whose item was not found, are not checked.
			if (item != null) {
				BigDecimal used = BigDecimal.ZERO;
				for (String usedField : usedFields) {
					// used is the largest of zero and the given fields: with paid 300 and applied
					// 500 it is 500, so a plan amount of 400 fails.
					used = used.max(item.getBigDecimal(usedField));
				}
				BigDecimal amount = plan.getBigDecimal(amountField);
				// An amount equal to the used amount passes.
				if (amount.compareTo(used) < 0) {
					msg.append(String.format(rowMessage, index, CurrencyFormatUtil.getAfterFormatString(null, amount),
							CurrencyFormatUtil.getAfterFormatString(null, used)));
				}
			}
			index++;
		}
		// Every failing row is appended, so one result reports all of them together.
		return msg.length() == 0 ? ContractValidateResult.success() : ContractValidateResult.fail(msg.toString());
	}

	/**
	 * 收入合同行所属项目是否启用项目成本控制
	 */
	public static boolean isProjectCostControl(DynamicObject bill, DynamicObject row) {
		return isCostControl(bill, row, "pmct_incontract");
	}

	/**
	 * 支出合同行所属项目是否启用项目成本控制
	 */
	public static boolean isProjectCostControlByOut(DynamicObject bill, DynamicObject row) {
		return isCostControl(bill, row, "pmct_outcontract");
	}

	/**
	 * 项目取行上的 contpro，其次单据的 project，再次行合同的项目；无项目或无立项时为否。
	 */
	private static boolean isCostControl(DynamicObject bill, DynamicObject row, String contractEntity) {
		Object projectId = null;
		// Project precedence: the row's contpro, then the bill's project, then the project stored
		// on the row's contract.
		DynamicObject project = row.getDynamicObject("contpro");
		if (project == null) {
			project = bill.getDynamicObject("project");
		}
		if (project != null) {
			projectId = project.getPkValue();
		} else {
			DynamicObject contract = row.getDynamicObject("entrycontract");
			if (contract != null) {
				DynamicObject stored = QueryServiceHelper.queryOne(contractEntity, "project",
						new QFilter[]{new QFilter("id", "=", contract.getPkValue())});
				// A stored project of 0 means the contract has no project.
				if (stored != null && stored.getLong("project") != 0L) {
					projectId = stored.getLong("project");
				}
			}
		}
		if (projectId == null) {
			return false;
		}
		DynamicObject approval = QueryServiceHelper.queryOne("pmas_pro_approval", "projectcostcontrol",
				new QFilter[]{new QFilter("pro", "=", projectId)});
		// A project with no approval record counts as not cost-controlled.
		return approval != null && approval.getBoolean("projectcostcontrol");
	}

	private static Long itemId(DynamicObject plan) {
		String id = plan.getString("conplanitemid");
		// An empty id or "0" means the row has no item; any other text must be numeric for
		// Long.valueOf.
		return StringUtils.isEmpty(id) || "0".equals(id) ? null : Long.valueOf(id);
	}

	private static Map<Long, DynamicObject> loadItems(DynamicObjectCollection planEntry, String entity, String fields) {
		List<Long> ids = new ArrayList<>(planEntry.size());
		for (DynamicObject plan : planEntry) {
			Long id = itemId(plan);
			if (id != null) {
				ids.add(id);
			}
		}
		// When no row has an item id, the empty map is returned without running a query with an
		// empty id list.
		Map<Long, DynamicObject> items = new HashMap<>(16);
		if (ids.isEmpty()) {
			return items;
		}
		for (DynamicObject item : BusinessDataServiceHelper.load(entity, fields, new QFilter[]{new QFilter("id", "in", ids)})) {
			// Keyed by a Long built from the primary key text, so lookups with itemId's Long
			// values match.
			items.put(Long.valueOf(item.getPkValue().toString()), item);
		}
		return items;
	}
}
