/*
 * Invoice checks and cleanup for payment apply bills. checkIsQuoteByCheckApplyPay asks whether
 * another audited apply bill references an invoice, deleteInvoice removes an invoice only when the
 * given bill is its source, and checkInvoiceSeller builds a message naming invoices whose seller
 * is not the given supplier. Invoices live in the entity held by INVOICE.
 */
package kd.pmgt.pmct.business.helper;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 发票帮助类
 */
public class InvoiceHelper {

	private static final String INVOICE = "pmct_ininvoice";

	/**
	 * 发票是否被其他已审核的合同支付请款单引用
	 */
	public static boolean checkIsQuoteByCheckApplyPay(DynamicObject invoice, String billId) {
		// The current bill is excluded by id, and only bills in the checked status count.
		QFilter filter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue())
				.and(new QFilter("id", "!=", billId))
				.and(new QFilter("entryentity.subentryentity.invoice", "=", invoice.getPkValue()));
		return QueryServiceHelper.exists("pmct_paymentapply", new QFilter[] { filter });
	}

	/**
	 * 删除由本单生成的发票（invoicesourceid 为本单）；其在发票云的发票由删除操作先行删除
	 */
	public static void deleteInvoice(DynamicObject invoice, String billId) {
		// An invoice whose source id is another bill is left in place.
		if (StringUtils.equals(invoice.getString("invoicesourceid"), billId)) {
			DeleteServiceHelper.delete(INVOICE, new QFilter[] { new QFilter("id", "=", invoice.getPkValue()) });
		}
	}

	/**
	 * 校验发票销售方是否为该供应商，返回销售方不一致的发票提示，全部一致时为空
	 */
	public static String checkInvoiceSeller(Long supplierId, Set<Long> invoiceIds) {
		DynamicObject[] invoices = BusinessDataServiceHelper.load(INVOICE, "invoiceno,contpartb",
				new QFilter[] { new QFilter("id", "in", invoiceIds) });
		List<String> invoiceNos = new ArrayList<>(invoices.length);
		for (DynamicObject invoice : invoices) {
			DynamicObject seller = invoice.getDynamicObject("contpartb");
			// An invoice with no seller counts as a mismatch.
			if (seller == null || seller.getLong("id") != supplierId) {
				invoiceNos.add(invoice.getString("invoiceno"));
			}
		}
		if (invoiceNos.isEmpty()) {
			// An empty string means every loaded invoice matches; ids that load nothing are not
			// reported.
			return "";
		}
		// Invoice numbers are joined with the Chinese enumeration comma into one message.
		return String.format(ResManager.loadKDString("发票号码为%s的发票销售方与收款方不一致。", "InvoiceHelper_0", "pmgt-pmct-opplugin"),
				String.join("、", invoiceNos));
	}
}
