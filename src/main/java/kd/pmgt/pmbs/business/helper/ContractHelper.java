package kd.pmgt.pmbs.business.helper;

import java.math.BigDecimal;

/**
 * 合同帮助类
 */
public class ContractHelper {

	public static String getInvoiceSellerParam() {
		throw new UnsupportedOperationException("not yet filled");
	}

	public static BigDecimal getContractSettleAmountBySupplier(Object contractId, Object supplierId) {
		throw new UnsupportedOperationException("not yet filled");
	}
}
