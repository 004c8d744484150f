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
	 * 本单审核时保存的收款计划变更单（sourcebillid = 本单）中变更过的条目恢复原金额，变更单随之删除。
	 *
	 * @param bill      收入合同变更单
	 * @param planEntry 收款计划行
	 */
	public static void updateLastVersionData(DynamicObject bill, DynamicObjectCollection planEntry) {
		QFilter sourceFilter = new QFilter("sourcebillid", "=", bill.getPkValue());
		DynamicObject changeBill = BusinessDataServiceHelper.loadSingle("pmct_incomeplanchange", "id", new QFilter[] { sourceFilter });
		if (changeBill != null) {
			changeBill = BusinessDataServiceHelper.loadSingle(changeBill.getPkValue(), "pmct_incomeplanchange");
			Map<Long, BigDecimal> oldAmounts = new HashMap<>(16);
			for (DynamicObject row : changeBill.getDynamicObjectCollection("changeentity")) {
				DynamicObject item = row.getDynamicObject("collectitem");
				if (item != null) {
					oldAmounts.put(item.getLong("id"), row.getBigDecimal("oldcollectamount"));
				}
			}
			DynamicObject[] items = BusinessDataServiceHelper.load(oldAmounts.keySet().toArray(),
					EntityMetadataCache.getDataEntityType("pmbs_contractcollectitem"));
			for (DynamicObject item : items) {
				BigDecimal oldAmount = oldAmounts.get(item.getLong("id"));
				BigDecimal change = oldAmount.subtract(item.getBigDecimal("collectamount"));
				item.set("collectamount", oldAmount);
				item.set("uncollectedamt", item.getBigDecimal("uncollectedamt").add(change));
			}
			SaveServiceHelper.save(items);
			DeleteServiceHelper.delete("pmct_incomeplanchange", new QFilter[] { sourceFilter });
		}
		// 本单计划行新增的收款条目
		Set<Object> planIds = planEntry.stream().map(DynamicObject::getPkValue).collect(Collectors.toSet());
		if (!planIds.isEmpty()) {
			DeleteServiceHelper.delete("pmbs_contractcollectitem", new QFilter[] { new QFilter("sourcebill", "in", planIds) });
		}
	}
}
