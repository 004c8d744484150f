/*
 * Builds an unsaved income plan change bill from income plan rows. buildFundPlanChangeEntry loads
 * the income contract and, in one batch, the collect items the rows refer to, then adds one change
 * row per plan row with the plan row id, the item, the item's current collect amount and the row's
 * new taxed amount. Saving the returned bill is left to the caller.
 */
package kd.pmgt.pmct.business.helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 收款计划变更单帮助类
 */
public class IncomePlanChangeHelper {

	/**
	 * 由收款计划行生成（未保存的）收款计划变更单：每行一条变更分录，记下计划行id（newsourcebillid）、
	 * 所变更的收款条目、条目当前金额（oldcollectamount，新行为 0）和新金额。
	 *
	 * @param sourceId     来源单据id
	 * @param contractId   合同id
	 * @param changeType   变更类型（计划项来源）
	 * @param plans        收款计划行
	 * @param sourceEntity 来源单据标识
	 * @param isChange     是否变更产生（唯一的调用方传 true）
	 * @return 收款计划变更单
	 */
	public DynamicObject buildFundPlanChangeEntry(Object sourceId, Object contractId, String changeType, DynamicObject[] plans,
			String sourceEntity, boolean isChange) {
		DynamicObject changeBill = BusinessDataServiceHelper.newDynamicObject("pmct_incomeplanchange");
		changeBill.set("contract", BusinessDataServiceHelper.loadSingle(contractId, "pmct_incontract"));
		changeBill.set("changetype", changeType);
		changeBill.set("sourceentity", sourceEntity);
		changeBill.set("sourcebillid", sourceId);
		changeBill.set("createtime", new Date());
		// Rows whose item id is 0 have no existing item, so they are kept out of the load.
		Object[] itemIds = Arrays.stream(plans).map(plan -> plan.getLong("conplanitemid")).filter(id -> id != 0L).toArray();
		Map<Long, DynamicObject> items = Arrays
				.stream(BusinessDataServiceHelper.load(itemIds, EntityMetadataCache.getDataEntityType("pmbs_contractcollectitem")))
				.collect(Collectors.toMap(item -> item.getLong("id"), Function.identity(), (a, b) -> a));
		DynamicObjectCollection changeEntry = changeBill.getDynamicObjectCollection("changeentity");
		for (DynamicObject plan : plans) {
			DynamicObject item = items.get(plan.getLong("conplanitemid"));
			// Each change row is a new object of the changeentity type, added to the bill's entry
			// collection.
			DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType("changeentity"));
			row.set("newsourcebillid", plan.getPkValue());
			row.set("collectitem", item);
			// A row without a found item records 0 as the old amount: a new plan row of 500 gives
			// old 0 and new 500.
			row.set("oldcollectamount", item == null ? BigDecimal.ZERO : item.getBigDecimal("collectamount"));
			row.set("newcollectamount", plan.getBigDecimal("incomeamountoftax"));
			changeEntry.add(row);
		}
		return changeBill;
	}
}
