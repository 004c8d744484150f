/*
 * Reads two contract-management values from stored records. One is the invoice seller check level
 * from the contract parameter record, falling back to "none". The other is the total tax-inclusive
 * settlement amount over audited settlement bills of one contract and one party B.
 */
package kd.pmgt.pmbs.business.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.pmgt.pmbs.common.enums.StatusEnum;

/**
 * 合同帮助类
 */
public class ContractHelper {

	/** 合同管理参数 */
	private static final String PARAM_ENTITY = "pmct_param";

	/** 发票销售方校验参数：不控制 */
	private static final String INVOICE_SELLER_NONE = "none";

	/**
	 * 发票销售方校验参数（none、remindctrl、strictctrl），未设置时为不控制
	 */
	public static String getInvoiceSellerParam() {
		// The query has no filter, so it takes the one parameter record returned, whatever its
		// organization.
		DynamicObject param = QueryServiceHelper.queryOne(PARAM_ENTITY, "invoicesellerparam", null);
		String value = param == null ? null : param.getString("invoicesellerparam");
		// A missing record and a blank value both become "none", so callers never receive null or
		// an empty string.
		return StringUtils.isBlank(value) ? INVOICE_SELLER_NONE : value;
	}

	/**
	 * 合同某供应商已审核结算单的结算含税金额合计
	 */
	public static BigDecimal getContractSettleAmountBySupplier(Object contractId, Object supplierId) {
		// Only status "C" (audited) bills count; submitted bills are not added in.
		QFilter filter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue())
				.and(new QFilter("contract", "=", contractId))
				.and(new QFilter("contpartb", "=", supplierId));
		// Starting from zero makes a contract with no audited settlement for this supplier yield
		// 0.
		BigDecimal amount = BigDecimal.ZERO;
		for (DynamicObject settle : QueryServiceHelper.query("pmct_outcontract_settle", "settleoftaxamount", new QFilter[] { filter })) {
			amount = amount.add(settle.getBigDecimal("settleoftaxamount"));
		}
		return amount;
	}
}
