package kd.pmgt.pmct.business.helper;

import java.util.Map;

/**
 * 合同金额更新记录帮助类
 */
public class ContractAmtUpdateRecordsHelper {

	public static void createConAmtUpdateRecords(Map<String, Object> param) {
		throw new UnsupportedOperationException("not yet filled");
	}
}
