/*
 * Undoes what an income contract change audit did to collect items. updateLastVersionData restores
 * each item that a plan row changed to the old amount saved on that row, shifts its uncollected
 * amount by the same difference and saves the items. It then deletes the income plan change bills
 * sourced from this bill and the collect items created from its plan rows.
 */
package kd.pmgt.pmct.business.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 反审核帮助类
 */
public class UnAuditHelper {

	/**
	 * 收入合同变更反审核：撤销审核对合同收款条目的改动。由本单计划行生成的条目删除；
	 * 本单计划行变更过的条目恢复审核前的金额（审核时记在计划行的 oldcollectamount），
	 * 本单审核时保存的收款计划变更单（sourcebillid = 本单）随之删除。
	 *
	 * @param bill      收入合同变更单
	 * @param planEntry 收款计划行
	 */
	public static void updateLastVersionData(DynamicObject bill, DynamicObjectCollection planEntry) {
		Map<Long, BigDecimal> oldAmounts = new HashMap<>(16);
		for (DynamicObject plan : planEntry) {
			// Rows without an old amount are skipped; if two rows name the same item, the later
			// row's amount wins.
			if (plan.get("oldcollectamount") != null) {
				oldAmounts.put(plan.getLong("conplanitemid"), plan.getBigDecimal("oldcollectamount"));
			}
		}
		DynamicObject[] items = BusinessDataServiceHelper.load(oldAmounts.keySet().toArray(),
				EntityMetadataCache.getDataEntityType("pmbs_contractcollectitem"));
		for (DynamicObject item : items) {
			BigDecimal oldAmount = oldAmounts.get(item.getLong("id"));
			// With old 800 and current 1000, change is -200, so an uncollected amount of 300
			// becomes 100.
			BigDecimal change = oldAmount.subtract(item.getBigDecimal("collectamount"));
			item.set("collectamount", oldAmount);
			item.set("uncollectedamt", item.getBigDecimal("uncollectedamt").add(change));
		}
		SaveServiceHelper.save(items);
		DeleteServiceHelper.delete("pmct_incomeplanchange", new QFilter[] { new QFilter("sourcebillid", "=", bill.getPkValue()) });
		// 本单计划行新增的收款条目
		Set<Object> planIds = planEntry.stream().map(DynamicObject::getPkValue).collect(Collectors.toSet());
		// With no plan rows, the delete is not issued.
		if (!planIds.isEmpty()) {
			DeleteServiceHelper.delete("pmbs_contractcollectitem", new QFilter[] { new QFilter("sourcebill", "in", planIds) });
		}
	}
}
