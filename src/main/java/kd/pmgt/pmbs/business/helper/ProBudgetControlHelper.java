package kd.pmgt.pmbs.business.helper;

import java.util.Map;
import java.util.Set;

/**
 * 项目预算控制帮助类
 */
public class ProBudgetControlHelper {

	public static boolean checkIsNewProBudgetCtrl(Long projectId) {
		throw new UnsupportedOperationException("not yet filled");
	}

	public static Map<Long, Boolean> batchCheckIsNewProBudgetCtrl(Set<Long> projectIds) {
		throw new UnsupportedOperationException("not yet filled");
	}
}
