/*
 * Identity of a bill that writes performance amounts (payment applies, payment and income
 * registers) to the project and contract budgets: the bill, its creator and auditor, the contract
 * and the kind of amount. Built with PerformBillInfoBuilder.
 */
package kd.pmgt.pmbs.common.utils.budget;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;

/**
 * 预算履约单据信息
 */
public class PerformBillInfo {

	private final String formBillId;

	private final String billNo;

	private final String billName;

	private final DynamicObject creator;

	private final Date createDate;

	private final DynamicObject auditor;

	private final Date auditDate;

	private final Long id;

	private final String contractId;

	private final PerformAmountTypeEnum amountType;

	private final DynamicObject contractCurrency;

	PerformBillInfo(PerformBillInfoBuilder builder) {
		this.formBillId = builder.formBillId;
		this.billNo = builder.billNo;
		this.billName = builder.billName;
		this.creator = builder.creator;
		this.createDate = builder.createDate;
		this.auditor = builder.auditor;
		this.auditDate = builder.auditDate;
		this.id = builder.id;
		this.contractId = builder.contractId;
		this.amountType = builder.amountType;
		this.contractCurrency = builder.contractCurrency;
	}

	/**
	 * Entity number of the bill, for example pmct_paymentapply.
	 */
	public String getFormBillId() {
		return this.formBillId;
	}

	public String getBillNo() {
		return this.billNo;
	}

	public String getBillName() {
		return this.billName;
	}

	public DynamicObject getCreator() {
		return this.creator;
	}

	public Date getCreateDate() {
		return this.createDate;
	}

	public DynamicObject getAuditor() {
		return this.auditor;
	}

	public Date getAuditDate() {
		return this.auditDate;
	}

	/**
	 * Primary key of the bill.
	 */
	public Long getId() {
		return this.id;
	}

	/**
	 * Primary key of the contract, as text.
	 */
	public String getContractId() {
		return this.contractId;
	}

	public PerformAmountTypeEnum getAmountType() {
		return this.amountType;
	}

	/**
	 * Currency of the contract; null when the caller did not set it.
	 */
	public DynamicObject getContractCurrency() {
		return this.contractCurrency;
	}
}
