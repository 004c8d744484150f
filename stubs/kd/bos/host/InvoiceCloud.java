/*
 * Stand-in for the invoice cloud, another product's server. Its invoices are the store's
 * rim_invoice records (serialno); the links between bills and invoices are rim_invoicebill
 * records (billid, entityid, billno, billtype, appid, serialno, status). It answers errcode
 * "0000", or an error code with a description.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public final class InvoiceCloud {

	private static final String INVOICE = "rim_invoice";

	private static final String LINK = "rim_invoicebill";

	private InvoiceCloud() {
	}

	/** Links the bill to each invoice of invoiceData by serial number, with the status given. */
	public static JSONObject save(Map<String, Object> bill) {
		String billId = (String) bill.get("billId");
		String entityId = (String) bill.get("entityId");
		if (billId == null || entityId == null) {
			return answer("1001", "billId and entityId are required");
		}
		@SuppressWarnings("unchecked")
		List<Map<String, Object>> invoiceData = (List<Map<String, Object>>) bill.get("invoiceData");
		List<String> unknown = new ArrayList<>();
		for (Map<String, Object> invoice : invoiceData) {
			String serialNo = String.valueOf(invoice.get("serialNo"));
			if (!Query.find(INVOICE, new QFilter[] { new QFilter("serialno", "=", serialNo) }).isEmpty()) {
				continue;
			}
			unknown.add(serialNo);
		}
		if (!unknown.isEmpty()) {
			return answer("1002", "invoices not in the invoice cloud: " + String.join(", ", unknown));
		}
		for (Map<String, Object> invoice : invoiceData) {
			String serialNo = String.valueOf(invoice.get("serialNo"));
			DynamicObject link = BusinessDataServiceHelper.loadSingle(LINK, "", new QFilter[] {
					new QFilter("billid", "=", billId).and("entityid", "=", entityId).and("serialno", "=", serialNo) });
			if (link == null) {
				link = BusinessDataServiceHelper.newDynamicObject(LINK);
			}
			link.set("billid", billId);
			link.set("entityid", entityId);
			link.set("billno", bill.get("billNo"));
			link.set("billtype", bill.get("billType"));
			link.set("appid", bill.get("appId"));
			link.set("serialno", serialNo);
			if (bill.containsKey("status")) {
				link.set("status", bill.get("status"));
			}
			SaveServiceHelper.save(new DynamicObject[] { link });
		}
		return answer("0000", "");
	}

	/** Removes the links of the bill. */
	public static JSONObject delete(Map<String, Object> bill) {
		int deleted = DeleteServiceHelper.delete(LINK, new QFilter[] {
				new QFilter("billid", "=", bill.get("billId")).and("entityid", "=", bill.get("entityId")) });
		return deleted == 0 ? answer("1003", "no invoices linked to bill " + bill.get("billId")) : answer("0000", "");
	}

	/** Deletes the invoices with these serial numbers and their links. */
	public static JSONObject deleteInvoice(List<String> serialNos) {
		QFilter[] filters = new QFilter[] { new QFilter("serialno", "in", serialNos) };
		int deleted = DeleteServiceHelper.delete(INVOICE, filters);
		DeleteServiceHelper.delete(LINK, filters);
		return deleted < serialNos.size() ? answer("1004", "invoices not in the invoice cloud") : answer("0000", "");
	}

	private static JSONObject answer(String errcode, String description) {
		JSONObject answer = new JSONObject();
		answer.put("errcode", errcode);
		answer.put("description", description);
		return answer;
	}
}
