/*
 * Writes one contract amount update record per call: createConAmtUpdateRecords copies eight values
 * from the caller's map into a new pmct_conupdaterecord object, stamps the creation time and saves
 * it at once.
 */
package kd.pmgt.pmct.business.helper;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 合同金额更新记录帮助类
 */
public class ContractAmtUpdateRecordsHelper {

	private ContractAmtUpdateRecordsHelper() {
	}

	/**
	 * 按参数保存一条合同金额更新记录（业务单据、单据id、单据编号、合同、金额、币别、金额类型、计算方式），并记下生成时间。
	 */
	public static void createConAmtUpdateRecords(Map<String, Object> param) {
		DynamicObject record = BusinessDataServiceHelper.newDynamicObject("pmct_conupdaterecord");
		// The map keys are not always the field names (bizBill, billNumber); a missing key sets
		// null on that field.
		record.set("bizbill", param.get("bizBill"));
		record.set("billid", param.get("billid"));
		record.set("billnumber", param.get("billNumber"));
		record.set("contract", param.get("contract"));
		record.set("amount", param.get("amount"));
		record.set("currency", param.get("currency"));
		record.set("amounttype", param.get("amounttype"));
		record.set("calculationtype", param.get("calculationtype"));
		// The creation time comes from the server clock at the moment of the call, not from the
		// map.
		record.set("createtime", new Date());
		SaveServiceHelper.save(new DynamicObject[]{record});
	}
}
