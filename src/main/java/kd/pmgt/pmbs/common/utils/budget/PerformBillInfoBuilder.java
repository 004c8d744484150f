/*
 * Builder of PerformBillInfo: each setter returns the builder, so callers chain the values they
 * have and finish with build(). Values not set stay null.
 */
package kd.pmgt.pmbs.common.utils.budget;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.pmgt.pmbs.common.enums.PerformAmountTypeEnum;

/**
 * 预算履约单据信息构建器
 */
public class PerformBillInfoBuilder {

	/**
	 * Package-private, like the other fields, so the PerformBillInfo constructor in the same
	 * package reads them directly instead of through getters.
	 */
	String formBillId;

	String billNo;

	String billName;

	DynamicObject creator;

	Date createDate;

	DynamicObject auditor;

	Date auditDate;

	Long id;

	String contractId;

	PerformAmountTypeEnum amountType;

	DynamicObject contractCurrency;

	/**
	 * Calling a setter again overwrites the earlier value, so the last call before build() is the
	 * one that counts.
	 */
	public PerformBillInfoBuilder formBillId(String formBillId) {
		this.formBillId = formBillId;
		return this;
	}

	public PerformBillInfoBuilder billNo(String billNo) {
		this.billNo = billNo;
		return this;
	}

	public PerformBillInfoBuilder billName(String billName) {
		this.billName = billName;
		return this;
	}

	public PerformBillInfoBuilder creator(DynamicObject creator) {
		this.creator = creator;
		return this;
	}

	public PerformBillInfoBuilder createDate(Date createDate) {
		this.createDate = createDate;
		return this;
	}

	public PerformBillInfoBuilder auditor(DynamicObject auditor) {
		this.auditor = auditor;
		return this;
	}

	public PerformBillInfoBuilder auditDate(Date auditDate) {
		this.auditDate = auditDate;
		return this;
	}

	/**
	 * Boxed Long, so a bill info can carry a null id when the caller never sets it.
	 */
	public PerformBillInfoBuilder id(Long id) {
		this.id = id;
		return this;
	}

	public PerformBillInfoBuilder contractId(String contractId) {
		this.contractId = contractId;
		return this;
	}

	public PerformBillInfoBuilder amountType(PerformAmountTypeEnum amountType) {
		this.amountType = amountType;
		return this;
	}

	public PerformBillInfoBuilder contractCurrency(DynamicObject contractCurrency) {
		this.contractCurrency = contractCurrency;
		return this;
	}

	/**
	 * Creates the bill info from the values set so far.
	 */
	public PerformBillInfo build() {
		// Each call makes a new PerformBillInfo whose final fields copy the builder's current
		// values, so one builder can produce several infos, and later setter calls never change an
		// info already built.
		return new PerformBillInfo(this);
	}
}
