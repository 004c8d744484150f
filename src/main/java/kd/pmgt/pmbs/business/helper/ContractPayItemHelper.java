/*
 * Writes payment-apply row amounts back onto contract pay items. The operation key picks how the
 * cumulative applied amount (appliedcomamt) and the applied amount (appliedamt) move. Row amounts
 * are first summed per pay item. Each pay item is then loaded, adjusted, has its appliable amount
 * recomputed, and all are saved in one batch.
 */
package kd.pmgt.pmbs.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 合同付款条目帮助类
 */
public class ContractPayItemHelper {

	private static final String PAY_ITEM = "pmbs_contractpayitem";

	/**
	 * 请款单分录的本次应付金额反写合同付款条目：提交、撤销提交增减累计申请金额（含在途），审核增加已申请金额，
	 * 反审核同时减少两者；可申请金额为付款金额减已申请金额
	 */
	public static void doUpdate(DynamicObject payApplyBill, DynamicObject[] entries, String operationKey) {
		// 累计申请金额（含在途）与已申请金额各自的增减方向
		int comSign;
		// Sign 0 leaves that amount unchanged; for example, audit moves only appliedamt, since
		// submit already counted the amount in appliedcomamt.
		int appliedSign;
		switch (operationKey) {
		case "submit":
			comSign = 1;
			appliedSign = 0;
			break;
		case "unsubmit":
			comSign = -1;
			appliedSign = 0;
			break;
		case "audit":
			comSign = 0;
			appliedSign = 1;
			break;
		case "unaudit":
			comSign = -1;
			appliedSign = -1;
			break;
		// Any other operation key returns before anything is loaded or saved.
		default:
			return;
		}
		// 同一付款条目的多行金额先汇总
		Map<Long, BigDecimal> amountByPayItem = new LinkedHashMap<>(16);
		for (DynamicObject entry : entries) {
			DynamicObject payItem = entry.getDynamicObject("payitem");
			// Rows with no pay item are skipped.
			if (payItem != null) {
				// Several rows on one pay item become one change, so each item is loaded and saved
				// once.
				amountByPayItem.merge(payItem.getLong("id"), entry.getBigDecimal("thispayableamount"), BigDecimal::add);
			}
		}
		List<DynamicObject> payItems = new ArrayList<>(amountByPayItem.size());
		for (Map.Entry<Long, BigDecimal> item : amountByPayItem.entrySet()) {
			DynamicObject payItem = BusinessDataServiceHelper.loadSingle(item.getKey(), PAY_ITEM);
			BigDecimal amount = item.getValue();
			payItem.set("appliedcomamt", payItem.getBigDecimal("appliedcomamt").add(amount.multiply(BigDecimal.valueOf(comSign))));
			payItem.set("appliedamt", payItem.getBigDecimal("appliedamt").add(amount.multiply(BigDecimal.valueOf(appliedSign))));
			// This is recomputed from the new appliedamt. Example: payamount 1000, appliedamt 200,
			// and audited rows of 100 and 50 give appliedamt 350 and appliableamt 650.
			payItem.set("appliableamt", payItem.getBigDecimal("payamount").subtract(payItem.getBigDecimal("appliedamt")));
			payItems.add(payItem);
		}
		// If no row has a pay item, there is no save call.
		if (!payItems.isEmpty()) {
			SaveServiceHelper.save(payItems.toArray(new DynamicObject[0]));
		}
	}
}
