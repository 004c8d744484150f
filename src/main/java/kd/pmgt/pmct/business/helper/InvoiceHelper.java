package kd.pmgt.pmct.business.helper;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 发票帮助类
 */
public class InvoiceHelper {

	public static boolean checkIsQuoteByCheckApplyPay(DynamicObject invoice, String billId) {
		throw new UnsupportedOperationException("not yet filled");
	}

	public static void deleteInvoice(DynamicObject invoice, String billId) {
		throw new UnsupportedOperationException("not yet filled");
	}

	public static String checkInvoiceSeller(Long supplierId, Set<Long> invoiceIds) {
		throw new UnsupportedOperationException("not yet filled");
	}
}
