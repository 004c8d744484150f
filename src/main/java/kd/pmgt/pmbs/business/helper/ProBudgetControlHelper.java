/*
 * Reads each project's "new project budget control" flag in one query. It answers false for ids
 * with no project record. The single-id method goes through the batch method, which fills in every
 * requested id.
 */
package kd.pmgt.pmbs.business.helper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 项目预算控制帮助类
 */
public class ProBudgetControlHelper {

	/** 项目 */
	private static final String PROJECT = "bd_project";

	/** 项目上的“启用新项目预算控制”标识 */
	private static final String NEW_BUDGET_CTRL = "newbudgetctrl";

	/**
	 * 项目是否启用新项目预算控制（项目不存在时为否）。
	 */
	public static boolean checkIsNewProBudgetCtrl(Long projectId) {
		// get never returns null here, because the batch method puts every requested id in the
		// map.
		return batchCheckIsNewProBudgetCtrl(Collections.singleton(projectId)).get(projectId);
	}

	/**
	 * 批量判断项目是否启用新项目预算控制：每个传入的项目id都有结果。
	 */
	public static Map<Long, Boolean> batchCheckIsNewProBudgetCtrl(Set<Long> projectIds) {
		// Every id starts as false, so ids the query does not return stay false.
		Map<Long, Boolean> result = new HashMap<>(projectIds.size());
		for (Long projectId : projectIds) {
			result.put(projectId, Boolean.FALSE);
		}
		// An empty set returns an empty map without querying.
		if (projectIds.isEmpty()) {
			return result;
		}
		for (DynamicObject project : QueryServiceHelper.query(PROJECT, "id," + NEW_BUDGET_CTRL,
				new QFilter[] { new QFilter("id", "in", projectIds) })) {
			// Stored flags overwrite the false defaults.
			result.put(project.getLong("id"), project.getBoolean(NEW_BUDGET_CTRL));
		}
		return result;
	}
}
