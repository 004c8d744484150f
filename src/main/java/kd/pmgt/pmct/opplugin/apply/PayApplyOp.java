/*
 * Validates contract payment request bills (pmct_paymentapply) before submit, audit, unaudit and
 * two custom payment operations, and keeps linked records in step afterwards. Before the
 * transaction it links the bill's invoices in the invoice cloud or removes those links, and it
 * flags or releases the referenced invoices. After the transaction it rewrites the per-entry
 * pmct_paymentapplycont records, the contract pay plan, invoice usage totals and invoice-cloud
 * status, or it marks bills paid. reverseWritingToContract adds or removes the applied amounts on
 * pmct_outcontract on audit and unaudit. The validator reads fields from the operation's data
 * entities, so any field a new check needs must also be added in onPreparePropertys.
 */
package kd.pmgt.pmct.opplugin.apply;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.helper.ContractHelper;
import kd.pmgt.pmbs.business.helper.ContractPayItemHelper;
import kd.pmgt.pmbs.business.service.BudgetPrePayService;
import kd.pmgt.pmbs.common.enums.CompletionStatusEnum;
import kd.pmgt.pmbs.common.enums.ContractControlEnum;
import kd.pmgt.pmbs.common.enums.ContractPayTypeEnum;
import kd.pmgt.pmbs.common.enums.CtrlStrategyEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.EnableEnum;
import kd.pmgt.pmbs.common.enums.InvoiceCloudVOStatusEnum;
import kd.pmgt.pmbs.common.enums.InvoiceSellerParamEnum;
import kd.pmgt.pmbs.common.enums.NodeSettingSourceEnum;
import kd.pmgt.pmbs.common.enums.OperationEnum;
import kd.pmgt.pmbs.common.enums.StatusEnum;
import kd.pmgt.pmbs.common.utils.CurrencyFormatUtil;
import kd.pmgt.pmbs.common.utils.NumberHelper;
import kd.pmgt.pmct.business.helper.InvoiceHelper;
import kd.pmgt.pmct.business.service.PrePayService;
import kd.pmgt.pmct.opplugin.AbstractReverseWritingPmctContractOp;

/**
 * Extends AbstractReverseWritingPmctContractOp: reverseWritingToContract overrides that base hook,
 * and both transaction overrides call super first, so the base handling runs before this class's
 * own steps.
 */
public class PayApplyOp extends AbstractReverseWritingPmctContractOp {

	/**
	 * Used only to record invoice-cloud replies that report failure. Those failures are logged and
	 * never stop the operation.
	 */
	private static final Log log = LogFactory.getLog(PayApplyOp.class);
	private static final String OPERATION_DELETE = "delete";
	private static final String OPERATION_AUDIT = "audit";
	private static final String OPERATION_UNAUDIT = "unaudit";
	/**
	 * Custom operation keys. endOperationTransaction marks bills paid for both of them, and the
	 * validator lets them run only on audited bills that are not yet paid off.
	 */
	private static final String OPERATE_BILL_PAY_CONFIRM = "billpayconfirm";
	private static final String OPERATE_PAY_INIT = "payinit";

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		// The keys added here make these fields load on the operation's data entities. The
		// pay-confirm and pay-init branches and the validator read and write them directly on
		// those entities, so a key removed here leaves that field unloaded there.
		List<String> fields = e.getFieldKeys();
		fields.add("entryentity.applyoftaxamount");
		fields.add("entryentity.entrycontract");
		fields.add("entryentity.thispayableamount");
		fields.add("entryentity.payitem");
		fields.add("entryentity.payoff");
		fields.add("entryentity.thispayableamount");
		fields.add("entryentity.entrypaidamount");
		fields.add("subentryentity.invoice");
		fields.add("subentryentity.isupdateinvoice");
		fields.add("subentryentity.applyoftaxamtvo");
		fields.add("payapplysplitentry.prepaysplit");
		fields.add("sourcetype");
		fields.add("project");
		fields.add("billno");
		fields.add("billpayoff");
		fields.add("init");
		fields.add("billstatus");
		fields.add("payableamount");
		fields.add("allpaidamount");
		fields.add("totaloftaxamount");
		fields.add("applyoftaxamount");
		fields.add("totalsettleoftaxamount");
		fields.add("paymenttype");
		fields.add("thisprepaydeduction");
		fields.add("contpro");
	}

	/**
	 * 事务后处理
	 * 
	 * @param e
	 */
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		String operationKey = e.getOperationKey();
		// Only these five standard keys rewrite linked records. Save still refreshes
		// pmct_paymentapplycont but skips the pay plan and the invoice amounts.
		if ("save".equals(operationKey)
				|| "submit".equals(operationKey)
				|| "unsubmit".equals(operationKey)
				|| "audit".equals(operationKey)
				|| "unaudit".equals(operationKey)) {
			DynamicObject[] dataEntities = e.getDataEntities();
			// The status is copied onto every pmct_paymentapplycont record. Save, unaudit and
			// unsubmit return it to TEMPSAVE, submit gives UNCHECKED and audit gives CHECKED.
			String status = null;
			switch (operationKey) {
			case "save":
			case "unaudit":
			case "unsubmit":
				status = StatusEnum.TEMPSAVE.getValue();
				break;
			case "submit":
				status = StatusEnum.UNCHECKED.getValue();
				break;
			case "audit":
				status = StatusEnum.CHECKED.getValue();
				break;
			default:
				break;
			}
			// 批量加载
			Object[] pkArray = Arrays.stream(dataEntities)
					.map(DataEntityBase::getPkValue).toArray();
			// The bills are reloaded in one call because fillPaymentApplyCont needs fields such as
			// billname, org, period, creator and createtime, which are not in the prepared field
			// list.
			DynamicObject[] bills = BusinessDataServiceHelper.load(pkArray,EntityMetadataCache.getDataEntityType("pmct_paymentapply"));

			// Keyed by id so each data entity finds its full copy; when an id repeats, the first
			// loaded object is kept.
			Map<Long, DynamicObject> billMap = Arrays.stream(bills)
					.collect(Collectors.toMap(dyn -> dyn.getLong("id"),
							dyn -> dyn, (existing, replacement) -> existing));

			for (DynamicObject dataEntity : dataEntities) {
				DynamicObject payApplyObj = billMap.get(dataEntity
						.getLong("id"));
				// Entries come from the reloaded bill, so the pay plan, the contract records and
				// the invoice totals are all driven by the stored entry rows.
				DynamicObjectCollection entryColl = payApplyObj.getDynamicObjectCollection("entryentity");

				if(!"save".equals(operationKey)){//保存不做事务中处理
					// Only rows linked to a pay plan item are passed on, so entries without
					// payitem never reach ContractPayItemHelper. The operation key tells doUpdate
					// which way to adjust.
					List<DynamicObject> entries = entryColl.stream().filter(entry -> null != entry.get("payitem")).collect(Collectors.toList());
					ContractPayItemHelper.doUpdate(payApplyObj,entries.toArray(new DynamicObject[0]),operationKey); // 反写合同支付计划
				}
				
				// Runs for all five keys, including save, so each entry's record always carries
				// the status that matches the bill.
				fillPaymentApplyCont(payApplyObj, entryColl, status); // 合同支付表
				if(!"save".equals(operationKey)) {
					// Invoice totals change on submit, unsubmit and unaudit. Audit only refreshes
					// the invoice-cloud status; see doUpdateInvoiceAmt.
					this.doUpdateInvoiceAmt(payApplyObj, entryColl, operationKey);
				}
			}
		} else if (StringUtils.equals(operationKey, OPERATE_BILL_PAY_CONFIRM)) {
			// Whole-bill payment confirmation marks the bill and every entry as paid off and
			// writes them with update. The unaudit validator later reads the billpayoff flag set
			// here.
			DynamicObject[] dataEntities = e.getDataEntities();
			for (DynamicObject payApplyObj : dataEntities) {
				payApplyObj.set("billpayoff", Boolean.TRUE);
				DynamicObjectCollection entryColl = payApplyObj
						.getDynamicObjectCollection("entryentity");
				entryColl.stream().forEach(entry -> entry.set("payoff", Boolean.TRUE));
			}
			SaveServiceHelper.update(dataEntities);
		} else if (StringUtils.equals(operationKey, OPERATE_PAY_INIT)) {
				// Payment initialisation marks the bill as initialised and paid off and sets each
				// paid amount to its payable amount. For example, an entry with thispayableamount
				// 500 gets entrypaidamount 500, and the header copies payableamount into
				// allpaidamount.
				DynamicObject[] dataEntities = e.getDataEntities();
				for (DynamicObject payApplyObj : dataEntities) {
					payApplyObj.set("init", Boolean.TRUE);
					payApplyObj.set("billpayoff", Boolean.TRUE);
					payApplyObj.set("allpaidamount",payApplyObj.getBigDecimal("payableamount"));
					for (DynamicObject entry : payApplyObj.getDynamicObjectCollection("entryentity")) {
						entry.set("payoff", Boolean.TRUE);
						entry.set("entrypaidamount", entry.getBigDecimal("thispayableamount"));
					}
				}
				SaveServiceHelper.update(dataEntities);
		}
	}

	/**
	 * Keeps invoice usage totals and invoice-cloud status in line with the bill. On audit it only
	 * loads the referenced invoices. On any other key it first sums applyoftaxamtvo per invoice
	 * across all entries, then applies each sum once and saves. For example, an invoice with
	 * totaloftaxamount 1000 and totaluseamt 400 that is used by rows of 100 and 200 moves to 700
	 * used and 300 available on submit, and back to 400 and 600 on unsubmit or unaudit. An empty
	 * entry collection does nothing.
	 */
	private void doUpdateInvoiceAmt(DynamicObject payApplyObj, DynamicObjectCollection entryColl,String operationKey) {
		if(entryColl.size() > 0) {
			List<DynamicObject> invoiceList = new ArrayList<>(10);
			Map<Object, BigDecimal> invoiceTotalUseAmtMap;
			// On audit the invoices are loaded without change, only so the code below can decide
			// which cloud status to send.
			if(OPERATION_AUDIT.equals(operationKey)) {
				List<Long> listInvoiceIds = new ArrayList<>(10);
				for (DynamicObject entry : entryColl) {
					DynamicObjectCollection invoiceEntities = entry.getDynamicObjectCollection("subentryentity");
					// Rows without an invoice are skipped. Ids are parsed from the primary key
					// text, so the keys must be numeric.
					listInvoiceIds.addAll(invoiceEntities.stream()
							.filter(o -> o.getDynamicObject("invoice") != null)
							.map(o -> Long.parseLong(o.getDynamicObject("invoice").getPkValue().toString()))
							.collect(Collectors.toList()));
				}
				if(listInvoiceIds.size() > 0) {
					DynamicObject[] invoices = BusinessDataServiceHelper
							.load(listInvoiceIds.toArray(), EntityMetadataCache.getDataEntityType("pmct_ininvoice"));
					
					if(invoices.length > 0) {
						invoiceList = Arrays.stream(invoices).collect(Collectors.toList());
					}
				}
			}else {
				// Summing per invoice first means an invoice that appears on several rows is
				// loaded, changed and saved only once.
				invoiceTotalUseAmtMap = new HashMap<>(16);
				for (DynamicObject entry : entryColl) {
					DynamicObjectCollection invoiceEntities = entry.getDynamicObjectCollection("subentryentity");
					if(invoiceEntities.size() > 0) {
						for (DynamicObject invoiceEntity : invoiceEntities) {
							DynamicObject invoice = invoiceEntity.getDynamicObject("invoice");
							if(invoice != null) {
								BigDecimal applyOfTaxAmtVO = invoiceEntity.getBigDecimal("applyoftaxamtvo");
								
								// The first row for an invoice stores its own amount; later rows
								// add theirs to it through NumberHelper.add.
								BigDecimal amtByInvoice = invoiceTotalUseAmtMap.get(invoice.getPkValue());
								if(amtByInvoice == null) {
									invoiceTotalUseAmtMap.put(invoice.getPkValue(), applyOfTaxAmtVO);
								}else {
									invoiceTotalUseAmtMap.put(invoice.getPkValue(), NumberHelper.add(amtByInvoice, applyOfTaxAmtVO));
								}
							}
						}
					}
				}
				for (Map.Entry<Object, BigDecimal> entry : invoiceTotalUseAmtMap.entrySet()) {
					DynamicObject invoice = BusinessDataServiceHelper.loadSingle(entry.getKey(),"pmct_ininvoice");
					BigDecimal totalUseAmt;
					// Submit consumes invoice amount. Unsubmit and unaudit, the only other keys
					// that reach this branch, give it back.
					if("submit".equals(operationKey)) {
						totalUseAmt = NumberHelper.add(invoice.getBigDecimal("totaluseamt"), entry.getValue());
					}else {
						totalUseAmt = NumberHelper.subtract(invoice.getBigDecimal("totaluseamt"), entry.getValue());
					}
					invoice.set("totaluseamt", totalUseAmt);
					// availableamt is recomputed from the new total every time, so it always
					// equals totaloftaxamount minus totaluseamt.
					invoice.set("availableamt",NumberHelper.subtract(invoice.getBigDecimal("totaloftaxamount"),totalUseAmt));
					invoiceList.add(invoice);
				}
				if(invoiceList.size() > 0) {
					// Only this branch saves invoices; on audit the invoice records are left as
					// loaded.
					SaveServiceHelper.update(invoiceList.toArray(new DynamicObject[invoiceList.size()]));
				}
			}
			
			if(invoiceList.size() > 0) {
				// Invoices with a serial number whose whole amount is used are sent to the invoice
				// cloud as USED. Invoices without a serialno are never sent.
				List<DynamicObject> usedVOs = invoiceList.stream()
						.filter(invoice -> invoice.getBigDecimal("totaloftaxamount").compareTo(invoice.getBigDecimal("totaluseamt")) == 0 && StringUtils.isNotBlank(invoice.getString("serialno")))
						.collect(Collectors.toList());
				updateInvoiceStatus(payApplyObj,usedVOs,InvoiceCloudVOStatusEnum.USED.getValue());
				
				// Invoices with a serial number and amount still left, for example 700 used of
				// 1000, are sent as INUSE.
				List<DynamicObject> inUseVOs = invoiceList.stream()
						.filter(invoice -> invoice.getBigDecimal("totaloftaxamount").compareTo(invoice.getBigDecimal("totaluseamt")) != 0 && StringUtils.isNotBlank(invoice.getString("serialno")))
						.collect(Collectors.toList());
				updateInvoiceStatus(payApplyObj,inUseVOs,InvoiceCloudVOStatusEnum.INUSE.getValue());
			}
		}
		
	}

	/**
	 * Makes one invoice-cloud save call that links this payment request bill to the given invoices
	 * by serial number and sets their status. A null or empty list makes no call. A reply whose
	 * errcode is not "0000" is only logged, so the operation still completes.
	 */
	private void updateInvoiceStatus(DynamicObject bill,List<DynamicObject> invoices,String statusValue) {
		if(invoices != null && invoices.size() > 0 ) {
			Map<String, Object> map = new HashMap<>(16);
			map.put("billId", bill.getPkValue().toString());
			map.put("billNo", bill.getString("billno"));
			map.put("billType", "pmct_paymentapply");
			map.put("entityId", "pmct_paymentapply");
			map.put("appId", "pmct");
			map.put("status", statusValue);
			List<Map<String, Object>> list = new ArrayList<>(16);
			for (DynamicObject invoice : invoices) {
				Map<String, Object> invoiceMap = new HashMap<>(16);
				invoiceMap.put("serialNo", invoice.getString("serialno"));
				list.add(invoiceMap);
			}
			map.put("invoiceData", list);
			// The payload holds the bill id, bill number, entity keys, status and an invoiceData
			// list of serialNo maps; the reply is cast to JSONObject.
			JSONObject result= (JSONObject)DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService", "save", new Object []
					{map});
			if (!"0000".equals(result.getString("errcode"))) {
				log.error("---更新发票云发票业务单据信息失败，原因：{}", result.getString("description"));
			}
		}
	}

	/**
	 * 填充合同支付条目
	 * 
	 * @param dataEntity
	 */
	private void fillPaymentApplyCont(DynamicObject dataEntity, DynamicObjectCollection entryColl, String status) {
		// Writes one pmct_paymentapplycont record per entry, sharing the entry's id, so a record
		// with that id must be loadable for every entry. Number and name join the bill's billno
		// and billname to the entry seq with "_"; for example, billno X with seq 2 gives "X_2".
		// All records are saved in one call.
		List<DynamicObject> paymentApplyContList = new ArrayList<>(entryColl.size());
		Object[] entryPkArray = entryColl.stream().map(DataEntityBase::getPkValue).toArray();
		DynamicObject[] items = BusinessDataServiceHelper.load(entryPkArray, EntityMetadataCache.getDataEntityType("pmct_paymentapplycont"));

		// When an id repeats, the first loaded record is kept.
		Map<Long, DynamicObject> itemsMap = Arrays.stream(items).collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn, (existing, replacement) -> existing));
		for (DynamicObject entry : entryColl) {
			DynamicObject paymentApplyCont = itemsMap.get(entry.getLong("id"));
			paymentApplyCont.set("number", String.join("_", dataEntity.getString("billno"), String.valueOf(entry.getInt("seq"))));
			paymentApplyCont.set("name", String.join("_", dataEntity.getString("billname"), String.valueOf(entry.getInt("seq"))));
			paymentApplyCont.set("billno", dataEntity.getString("billno"));
			paymentApplyCont.set("org", dataEntity.getDynamicObject("org"));
			paymentApplyCont.set("billname", dataEntity.getString("billname"));
			paymentApplyCont.set("period", dataEntity.getDynamicObject("period"));
			paymentApplyCont.set("payitem", entry.getDynamicObject("payitem"));
			paymentApplyCont.set("status", status);
			paymentApplyCont.set("creator", dataEntity.getDynamicObject("creator"));
			paymentApplyCont.set("modifier", dataEntity.getDynamicObject("modifier"));
			paymentApplyCont.set("enable", EnableEnum.ENABLE.getValue());
			paymentApplyCont.set("createtime", dataEntity.getDate("createtime"));
			paymentApplyCont.set("modifytime", dataEntity.getDate("modifytime"));
			// masterid points back to the entry's primary key, which is also the record's own id.
			paymentApplyCont.set("masterid", entry.getPkValue());

			paymentApplyContList.add(paymentApplyCont);
		}
		SaveServiceHelper.save(paymentApplyContList.toArray(new DynamicObject[paymentApplyContList.size()]));
	}

	/**
	 * 操作执行前事务处理
	 * 
	 * @param e
	 */
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		// For every bill that has entries, save links its invoices in the invoice cloud and delete
		// removes those links. Then, for each entry with invoice rows, delete releases the
		// invoices while audit and unaudit set or clear their isused flag. Bills with no entries
		// are skipped.
		super.beforeExecuteOperationTransaction(e);
		String key = e.getOperationKey();
		DynamicObject[] bills = e.getDataEntities();
		for (DynamicObject bill : bills) {
			DynamicObjectCollection entryCol = bill.getDynamicObjectCollection("entryentity");
			// All invoice-cloud and invoice handling sits inside this check, so a bill with an
			// empty entry collection changes nothing here.
			if (entryCol.size() != 0) {
				if("save".equals(key)) {
					// 保存方法调用发票云【更新发票云与业务单据的关联关系】
					this.synCloudVOBusRelation(bill);
				}else if(OPERATION_DELETE.equals(key)) {
					this.delCloudVOAndRelation(bill);
				}
				for (DynamicObject entryObj : entryCol) {
					DynamicObjectCollection subEntryCol = entryObj.getDynamicObjectCollection("subentryentity");//合同付款信息发票明细
					if(subEntryCol.size() > 0) {
						if(OPERATION_DELETE.equals(key)) {//删除操作删除子分录明细
							this.delSubEntry(bill,entryObj,subEntryCol);
						}else if(OPERATION_AUDIT.equals(key)) {
							this.updateInvoiceInfo(bill,subEntryCol,key);
						}else if(OPERATION_UNAUDIT.equals(key)) {
							this.updateInvoiceInfo(bill,subEntryCol,key);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Removes the invoice-cloud link for this bill and then deletes the linked invoices from the
	 * invoice cloud by serial number. This runs only when queryInvoices finds invoices sourced
	 * from this bill. Replies with an errcode other than "0000" are logged. A KDException from
	 * either call becomes a KDBizException with a localised message, which stops the delete.
	 */
	private void delCloudVOAndRelation(DynamicObject bill) {
		// 先判断这个单据上挂载的发票，存不存在发票云中
		try {
			DynamicObject[] invoices = queryInvoices(bill);
			if(invoices == null || invoices.length == 0) {
				return;
			}
			Map<String, Object> map = new HashMap<>(16);
			map.put("billId", bill.getPkValue().toString());
			map.put("entityId", "pmct_paymentapply");
			JSONObject result = (JSONObject) DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService", "delete", new Object[]{map});
			if (!"0000".equals(result.getString("errcode"))) {
				log.error(String.format("---删除发票云发票业务单据信息失败，原因：%s", result.getString("description")));
			}
			// Every queried invoice has a serialno because of the filter in queryInvoices, so this
			// list has one serial number per invoice.
			List<String> serialNoList = Arrays.stream(invoices).map(invoice -> invoice.getString("serialno")).collect(Collectors.toList());
			if(serialNoList.size() > 0) {
				result = (JSONObject) DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService", "deleteInvoice", new Object[] {serialNoList});
				if (!"0000".equals(result.getString("errcode"))) {
					log.error(String.format("---删除发票云发票失败，原因：%s", result.getString("description")));
				}
			}
		} catch (KDException e) {
			// 发票云不可用的处理
			throw new KDBizException(ResManager.loadKDString("调用发票云服务异常，请联系管理员处理。", "PayApplyOp_26", "pmgt-pmct-opplugin"));
		}
	}
	
	/**
	 * Uses the same payload as updateInvoiceStatus but without a status, so on save the invoice
	 * cloud records which bill uses these invoices. Nothing is sent when queryInvoices returns
	 * null or an empty array. Exceptions from this call are not converted, unlike on the delete
	 * path.
	 */
	private void synCloudVOBusRelation(DynamicObject bill) {
		DynamicObject[] invoices = queryInvoices(bill);
		
		if(invoices != null && invoices.length > 0) {
			Map<String, Object> map = new HashMap<>(16);
			map.put("billId", bill.getPkValue().toString());
			map.put("billNo", bill.getString("billno"));
			map.put("billType", "pmct_paymentapply");
			map.put("entityId", "pmct_paymentapply");
			map.put("appId", "pmct");
			List<Map<String, Object>> list = new ArrayList<>(16);
			for (DynamicObject invoice : invoices) {
				Map<String, Object> invoiceMap = new HashMap<>(16);
				invoiceMap.put("serialNo", invoice.getString("serialno"));
				list.add(invoiceMap);
			}
			map.put("invoiceData", list);
			JSONObject result= (JSONObject)DispatchServiceHelper.invokeBizService("imc", "rim", "FpzsService", "save", new Object []
					{map});
			if (!"0000".equals(result.getString("errcode"))) {
				log.error("---更新发票云发票业务单据信息失败，原因：{}", result.getString("description"));
			}
		}
	}
	
	/**
	 * Collects the distinct invoice ids referenced by all entries' invoice rows. It then loads,
	 * with only the serialno field, the pmct_ininvoice records that have a serial number and whose
	 * invoicesourceid equals this bill's id. It returns null when no row references an invoice, so
	 * callers check for null as well as for an empty array.
	 */
	private DynamicObject[] queryInvoices(DynamicObject bill) {
		DynamicObject[] invoiceList = null;
		Set<Long> invoiceSet = new HashSet<>(16);
		DynamicObjectCollection entryCol = bill.getDynamicObjectCollection("entryentity");
		if(entryCol != null && entryCol.size() > 0)
			entryCol.forEach(entry -> {
				DynamicObjectCollection subEntities = entry.getDynamicObjectCollection("subentryentity");
				if(subEntities != null && subEntities.size() > 0) {
					Set<Long> invoices = subEntities.stream()
							.filter(subEntity -> subEntity.getDynamicObject("invoice") != null)
							.map(subEntity -> Long.parseLong(subEntity.getDynamicObject("invoice").getPkValue().toString())).collect(Collectors.toSet());
					if(invoices.size() > 0) {
						invoiceSet.addAll(invoices);
					}
				}
			});

		if(invoiceSet.size() > 0) {
			// The serialno conditions keep only invoices that have a serial number, the key the
			// invoice-cloud calls send. The invoicesourceid condition limits the result to
			// invoices whose source is this bill.
			QFilter qFilter = new QFilter("serialno", "!=", ' ');
			qFilter.and("serialno", "is not null",null);
			qFilter.and("id", "in", invoiceSet.toArray());
			qFilter.and("invoicesourceid", "=", bill.getPkValue().toString());
			invoiceList = BusinessDataServiceHelper.load("pmct_ininvoice", "serialno", new QFilter[] {qFilter});
		}
		return invoiceList;
	}
	
	/**
	 * On audit, sets isused on each referenced invoice. On unaudit, clears it only when
	 * InvoiceHelper.checkIsQuoteByCheckApplyPay returns false for the invoice and this bill's id.
	 * Every row must hold an invoice, because its primary key is read without a null check. All
	 * invoices, changed or not, are saved together.
	 */
	private void updateInvoiceInfo(DynamicObject bill,DynamicObjectCollection subEntryCol,String operation) {
		List<DynamicObject> invoiceList = new ArrayList<>(10);
		for (int i = 0; i < subEntryCol.size(); i++) {
			DynamicObject subEntry = subEntryCol.get(i);
			DynamicObject invoice =  subEntry.getDynamicObject("invoice");
			// The row holds only a reference, so the invoice is reloaded as a pmct_ininvoice
			// record and the whole record is saved.
			invoice = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(),"pmct_ininvoice");
			if(operation.equals(OPERATION_AUDIT)) {
				if(!invoice.getBoolean("isused")) {
					invoice.set("isused", true);
				}
			}else if(operation.equals(OPERATION_UNAUDIT)) {
				if(!InvoiceHelper.checkIsQuoteByCheckApplyPay(invoice, bill.getPkValue().toString())) {
					invoice.set("isused", false);
				}
			}
			invoiceList.add(invoice);
		}
		if(invoiceList.size() > 0) {
			SaveServiceHelper.save(invoiceList.toArray(new DynamicObject[invoiceList.size()]));
		}
	}
	
	/**
	 * On delete, releases each invoice row's invoice. Invoices with a non-blank invoicesourceid go
	 * to InvoiceHelper.deleteInvoice with this bill's id. Others whose row is flagged
	 * isupdateinvoice lose their claim and their project, contract and supplier links, and their
	 * amounts are summed. Those sums then come off the entry contract's invoice totals; for
	 * example, rows of 113 and 226 take totalinvoiceoftaxamount from 1000 to 661.
	 */
	private void delSubEntry(DynamicObject bill,DynamicObject entryObj,DynamicObjectCollection subEntryCol) {
		List<DynamicObject> invoiceList = new ArrayList<>(10);
		BigDecimal invoiceTotalOfTaxAmount = BigDecimal.ZERO;
		BigDecimal invoiceTotalAmount = BigDecimal.ZERO;
		for (DynamicObject subEntry : subEntryCol) {
			DynamicObject invoice =  subEntry.getDynamicObject("invoice");
			invoice = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(),"pmct_ininvoice");
			String invoiceSourceId = invoice.getString("invoicesourceid");
			if (StringUtils.isNotBlank(invoiceSourceId)) {
				InvoiceHelper.deleteInvoice(invoice,bill.getPkValue().toString());
			} else {
				// Unflagged invoices are still added to the save list, but with no field changed.
				boolean isUpdateInvoice = subEntry.getBoolean("isupdateinvoice");
				if(isUpdateInvoice) {
					invoice.set("isclaimed",Boolean.FALSE);
					invoice.set("project",null);
					invoice.set("contract",null);
					invoice.set("contpartb",null);
					invoice.set("connecttype","null");
					invoiceTotalOfTaxAmount = invoiceTotalOfTaxAmount.add(invoice.getBigDecimal("totaloftaxamount"));
					invoiceTotalAmount = invoiceTotalAmount.add(invoice.getBigDecimal("totalamount"));
				}
				invoiceList.add(invoice);
			}
		}
		
		DynamicObject contract = entryObj.getDynamicObject("entrycontract");
		if(contract != null) {
			// The contract is reloaded as pmct_outcontract so the subtraction starts from its
			// stored totals. It is updated even when both sums are zero.
			contract = BusinessDataServiceHelper.loadSingle(contract.getPkValue(),"pmct_outcontract");
			BigDecimal invoiceOfTaxAmount = contract.getBigDecimal("totalinvoiceoftaxamount");
			BigDecimal invoiceAmount = contract.getBigDecimal("totalinvoiceamount");
			contract.set("totalinvoiceoftaxamount",invoiceOfTaxAmount.subtract(invoiceTotalOfTaxAmount));
			contract.set("totalinvoiceamount",invoiceAmount.subtract(invoiceTotalAmount));
			SaveServiceHelper.update(contract);
		}
		
		if(invoiceList.size() > 0) {
			SaveServiceHelper.save(invoiceList.toArray(new DynamicObject[invoiceList.size()]));
		}
	}

	/**
	 * 反写合同
	 * 
	 * @param operationKey
	 * @param source
	 */
	@Override
	public void reverseWritingToContract(String operationKey, DynamicObject source) {

		// Submit and save leave contract totals alone. Audit adds this bill's applied amounts and
		// unaudit subtracts them; any other key loads and saves the contracts with totals
		// unchanged.
		if (OperationEnum.SUBMIT.getValue().equals(operationKey) || OperationEnum.SAVE.getValue().equals(operationKey)) {
			return;
		}

		// The bill is reloaded by id, so the stored entry amounts are used rather than the
		// operation's copy.
		DynamicObject payApply = BusinessDataServiceHelper.loadSingle(source.getPkValue(), "pmct_paymentapply");
		DynamicObjectCollection entryEntity = payApply.getDynamicObjectCollection("entryentity");
		if (entryEntity.size() > 0) {
			List<DynamicObject> contractList = new ArrayList<>(10);
			Map<Long, DynamicObject> contractMap = new HashMap<>(16);
			for (DynamicObject contractEntry : entryEntity) {
				BigDecimal thisApplyOfTaxAmount = contractEntry.getBigDecimal("applyoftaxamount");
				if (null != contractEntry.getDynamicObject("entrycontract")) {
					Long contractId = contractEntry.getDynamicObject("entrycontract").getLong("id");
					// Contracts are cached by id, so entries on one contract update the same
					// object, and each entry reads the total the previous one left. For example,
					// entries of 100 and 50 on audit raise totalapplyoftaxamount from 0 to 150.
					DynamicObject cachedContract = contractMap.get(contractId);
					DynamicObject contract;
					if (cachedContract != null) {
						contract = cachedContract;
					} else {
						// Only the fields needed for the totals and the tax rate are loaded.
						contract = BusinessDataServiceHelper.loadSingle(contractId, "pmct_outcontract", Stream.of("totalapplyoftaxamount", "totalapplyamount", "ismultirate", "avgtaxrate", "taxrate", "totalinvoiceamount", "totalinvoiceoftaxamount").collect(Collectors.joining(",")));
						contractMap.put(contractId, contract);
					}
					BigDecimal totalApplyOfTaxAmount = contract.getBigDecimal("totalapplyoftaxamount");
					BigDecimal totalApplyAmount = contract.getBigDecimal("totalapplyamount");
					DynamicObject taxRateObject = (DynamicObject) contract.get("taxrate");
					boolean isMultiRate = contract.getBoolean("ismultirate");

					// The tax rate is a percentage: avgtaxrate for a multi-rate contract,
					// otherwise the taxrate field of the linked tax rate record, and 0 when there
					// is no such record.
					BigDecimal taxRate = new BigDecimal("0.0");
					if (isMultiRate) {
						taxRate = contract.getBigDecimal("avgtaxrate");
					} else {
						if (taxRateObject != null) {
							taxRate = NumberHelper.toBigDecimal(taxRateObject.getBigDecimal("taxrate"));
						}
					}

					// Removes tax from the gross amount at scale 6, rounding
					// half down. For example, 113 at a rate of 13 gives 113 / 1.13 =
					// 100.000000, so audit adds 113 to totalapplyoftaxamount and 100 to
					// totalapplyamount.
					BigDecimal thisApplyAmount = thisApplyOfTaxAmount
							.divide(BigDecimal.ONE.add((taxRate).divide(new BigDecimal(100))), 6, RoundingMode.HALF_DOWN);
					if (operationKey.equals("audit")) {
						contract.set("totalapplyoftaxamount", totalApplyOfTaxAmount.add(thisApplyOfTaxAmount));
						contract.set("totalapplyamount", totalApplyAmount.add(thisApplyAmount));
					} else if (StringUtils.equals(operationKey, OPERATION_UNAUDIT)) {
						contract.set("totalapplyoftaxamount", totalApplyOfTaxAmount.subtract(thisApplyOfTaxAmount));
						contract.set("totalapplyamount", totalApplyAmount.subtract(thisApplyAmount));
					}
				}
			}
			for (Map.Entry<Long, DynamicObject> entry : contractMap.entrySet()) {
				contractList.add(entry.getValue());
			}
			if (contractList.size() > 0) {
				// Every cached contract is saved in one call after all entries have been applied.
				SaveServiceHelper.save(contractList.toArray(new DynamicObject[contractList.size()]));
			}
		}
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// One validator serves all keys and branches on the operate key. Submit runs the amount,
		// deduction, invoice and pay plan checks. Unaudit blocks bills that have downstream bills
		// or are paid off. Pay confirm and pay init require audited bills that are not yet paid
		// off. Audit checks the prepayment deductions again.
		e.addValidator(new AbstractValidator() {
			@Override
			public void validate() {
				String key = getOperateKey();
				if (StringUtils.equals(key, OperationEnum.SUBMIT.getValue())) {
					ExtendedDataEntity[] dataEntities = getDataEntities();
					if (dataEntities != null && dataEntities.length > 0) {
						// Contracts from all bills are gathered first so their contract types load
						// in a single call.
						Set<DynamicObject> contractSet = new HashSet<>(16);
						Map<Object, DynamicObject> contractTypeMap = new HashMap<>(16);
						List<Object> contractTypePKList = new ArrayList<>();
						for (ExtendedDataEntity dataEntity : dataEntities) {
							DynamicObject data = dataEntity.getDataEntity();
							DynamicObjectCollection entryEntity = data.getDynamicObjectCollection("entryentity");
							for (DynamicObject entity : entryEntity) {
								DynamicObject contract = entity.getDynamicObject("entrycontract");
								if (contract != null) {
									contractSet.add(contract);
									DynamicObject contractType = contract.getDynamicObject("contracttype");
									contractTypePKList.add(contractType.getPkValue());
								}

							}
						}
						// contractTypeMap maps each contract id to its loaded pmct_conttype. A
						// contract whose type did not load gets no entry, and the checks below
						// then skip that contract.
						DynamicObject[] contractTypeArray = BusinessDataServiceHelper.load(contractTypePKList.toArray(), EntityMetadataCache.getDataEntityType("pmct_conttype"));
						Map<Object, DynamicObject> contractTypeById = Arrays.stream(contractTypeArray)
								.collect(Collectors.toMap(DataEntityBase::getPkValue, dyn -> dyn, (existing, replacement) -> existing));
						// The invoice seller parameter is read once and reused for every bill in
						// the batch.
						String invoiceSellerParam = ContractHelper.getInvoiceSellerParam();
						for (DynamicObject contract : contractSet) {
							DynamicObject contractType = contract.getDynamicObject("contracttype");
							if(contractType != null && contractTypeById.get(contractType.getPkValue()) != null) {
								contractTypeMap.put(contract.getPkValue(), contractTypeById.get(contractType.getPkValue()));
							}
						}

						for (ExtendedDataEntity dataEntity : dataEntities) {
							DynamicObject payApplyBill = dataEntity.getDataEntity();
							DynamicObjectCollection payApplyInfoEntry = payApplyBill.getDynamicObjectCollection("entryentity");
							if (payApplyInfoEntry == null || payApplyInfoEntry.isEmpty()) { // 合同付款信息为空
								this.addErrorMessage(dataEntity,
										ResManager.loadKDString("请选择合同。", "PayApplyOp_67", "pmgt-pmct-opplugin"));
							} else {
								// The checks receive every bill in this batch, so amounts on other
								// bills submitted together count toward the cumulative totals.
								List<DynamicObject> payApplyBills = Arrays.stream(dataEntities).map(data -> data.getDataEntity()).collect(Collectors.toList());
								contTypeCtlValidate(dataEntity, payApplyInfoEntry, payApplyBills,contractTypeMap); // 累计应付金额和合同支付条件、合同总金额进行比较。
								// With true, this bill's deductions are subtracted from the
								// deductible amount before the sign test.
								checkDeductionAmount(dataEntity, true);
								checkInvoiceSeller(dataEntity, payApplyInfoEntry, invoiceSellerParam);
								checkInvoiceAmt(payApplyInfoEntry);
								checkPayItem(dataEntity, payApplyInfoEntry, contractTypeMap); // 支付信息与支付计划对比

							}
						}
					}
				} else if (StringUtils.equals(key, OperationEnum.UNAUDIT.getValue())) {
					ExtendedDataEntity[] dataEntities = this.getDataEntities();
					for (ExtendedDataEntity dataEntity : dataEntities) {
						DynamicObject payApplyBill = dataEntity.getDataEntity();
						// A bill already pushed down to any target bill cannot be unaudited, and
						// neither can a bill marked paid off by pay confirm or pay init.
						Map<String, HashSet<Long>> targetBillIds = BFTrackerServiceHelper.findTargetBills("pmct_paymentapply", new Long[]{payApplyBill.getLong("id")});
						if (!targetBillIds.isEmpty()) {
							addErrorMessage(dataEntity, ResManager.loadKDString("存在下推单据，不允许反审核。", "PayApplyOp_13", "pmgt-pmct-opplugin"));
						}
						if (payApplyBill.getBoolean("billpayoff")) {
							addErrorMessage(dataEntity, ResManager.loadKDString("已进行”整单付款确认“或“付款初始化”处理，无法反审核。", "PayApplyOp_15", "pmgt-pmct-opplugin"));
						}
					}
				} else if (StringUtils.equals(key, OPERATE_BILL_PAY_CONFIRM)) {
					ExtendedDataEntity[] dataEntities = this.getDataEntities();
					for (ExtendedDataEntity dataEntity : dataEntities) {
						DynamicObject payApplyBill = dataEntity.getDataEntity();
						// A bill must be CHECKED and not yet billpayoff. Pay init has the same
						// rule, so each bill can be confirmed or initialised only once.
						if (!StringUtils.equals(payApplyBill.getString("billstatus"),
								StatusEnum.CHECKED.getValue())) {
							addErrorMessage(dataEntity, ResManager.loadKDString(
									"合同支付请款单不为已审核状态，“整单付款确认”的合同支付请款单必须是已审核状态，请重新选择。", "PayApplyOp_60",
									"pmgt-pmct-opplugin"));
						} else if (payApplyBill.getBoolean("billpayoff")) {
							addErrorMessage(dataEntity, ResManager.loadKDString("合同支付请款单已”整单付清“，不可再进行”整单付款确认“操作。",
									"PayApplyOp_61", "pmgt-pmct-opplugin"));
						}
					}
				} else if (StringUtils.equals(key, OPERATE_PAY_INIT)) {
					ExtendedDataEntity[] dataEntities = this.getDataEntities();
					for (ExtendedDataEntity dataEntity : dataEntities) {
						DynamicObject payApplyBill = dataEntity.getDataEntity();
						if (!StringUtils.equals(payApplyBill.getString("billstatus"),
								StatusEnum.CHECKED.getValue())) {
							addErrorMessage(dataEntity, ResManager.loadKDString(
									"合同支付请款单不为已审核状态，“付款初始化”的合同支付请款单必须是已审核状态，请重新选择。", "PayApplyOp_62",
									"pmgt-pmct-opplugin"));
						} else if (payApplyBill.getBoolean("billpayoff")) {
							addErrorMessage(dataEntity, ResManager.loadKDString("合同支付请款单已”整单付清“，不可再进行”付款初始化“操作。",
									"PayApplyOp_63", "pmgt-pmct-opplugin"));
						}
					}
				} else if (StringUtils.equals(key, OperationEnum.AUDIT.getValue())) {
					ExtendedDataEntity[] dataEntities = this.getDataEntities();
					for (ExtendedDataEntity dataEntity : dataEntities) {
						DynamicObject payApplyBill = dataEntity.getDataEntity();
						DynamicObjectCollection payApplyInfoEntry = payApplyBill
								.getDynamicObjectCollection("entryentity");
						if (payApplyInfoEntry == null || payApplyInfoEntry.isEmpty()) { // 合同付款信息为空
							continue;
						}
						// With false, the deductible amount is tested on its own, and the error
						// message adds this bill's deduction back for display.
						checkDeductionAmount(dataEntity, false);
					}
				}
			}

			// Sums this bill's payable amount per pay plan item and checks each item twice. If the
			// item's node comes from a PMBS_TASK task, the latest version of that task must be
			// complete or at 100 percent; otherwise WEAK control warns and STRONG control blocks.
			// Then, when the contract has a loaded type, the sum plus appliedcomamt must not
			// exceed payamount under ammountcontrolapply. For example, 500 plus 600 against 1000
			// warns under REMINDCONTROL and errors under STRICTCONTROL.
			private void checkPayItem(ExtendedDataEntity dataEntity, DynamicObjectCollection payApplyInfoEntry,
									  Map<Object, DynamicObject> contractTypeMap) {
				Map<Object, BigDecimal> thisPayableAmountByPayItem = getThisPayableAmountByPayItem(payApplyInfoEntry);
				for (Map.Entry<Object, BigDecimal> entry : thisPayableAmountByPayItem.entrySet()) {
					DynamicObject payItem = BusinessDataServiceHelper.loadSingle(entry.getKey(), "pmbs_contractpayitem");
					DynamicObject contract = payItem.getDynamicObject("contract");
					String nodeSettingSource = payItem.getString("nodesettingsource");
					DynamicObject nodeSetting = payItem.getDynamicObject("nodesetting");
					if (payItem != null && StringUtils.equals(nodeSettingSource, NodeSettingSourceEnum.PMBS_TASK.getValue()) && nodeSetting != null) {
						String ctrlStrategy = payItem.getString("ctrlstrategy");
						nodeSetting = BusinessDataServiceHelper.loadSingle(nodeSetting.getPkValue(), "pmpt_task");
						// The pay item's task is reloaded to get its sourcetask. The check then
						// reads only percent and completionstatus from the version of that source
						// task marked islatest.
						QFilter sourceFilter = new QFilter("sourcetask", "=", nodeSetting.getDynamicObject("sourcetask").getPkValue());
						QFilter isLatestFilter = new QFilter("islatest", "=", DefaultEnum.YES.getValue());
						DynamicObject task = BusinessDataServiceHelper.loadSingle("pmpt_task", "percent,completionstatus", new QFilter[]{sourceFilter, isLatestFilter});
						String completionStatus = task.getString("completionstatus");
						int percent = task.getInt("percent");
						// A task counts as done when its completion status is on-time or overdue
						// complete, or its percent is 100; either one is enough.
						if (!((StringUtils.equals(completionStatus, CompletionStatusEnum.ONTIMECOMPLETE.getValue())) || (StringUtils.equals(completionStatus, CompletionStatusEnum.OVERDUECOMPLETE.getValue()))) && (percent != 100)) {
							if (ctrlStrategy != null && StringUtils.equals(CtrlStrategyEnum.WEAK.getValue(), ctrlStrategy)) {
								this.addWarningMessage(dataEntity, String.format(
										ResManager.loadKDString("%1$s：“%2$s”对应的任务还未完成，是否发起合同支付请款？",
												"PayApplyOp_64", "pmgt-pmct-opplugin"),
										contract.getString("billname"), payItem.getString("name")));
							} else if (ctrlStrategy != null && StringUtils.equals(CtrlStrategyEnum.STRONG.getValue(), ctrlStrategy)) {
								this.addErrorMessage(dataEntity,
										String.format(ResManager.loadKDString("%1$s：“%2$s”对应的任务还未完成，无法发起合同支付请款。",
												"PayApplyOp_65", "pmgt-pmct-opplugin"),
												contract.getString("billname"), payItem.getString("name")));
							}
						}
					}

					// The amount limit uses the summed payable amount for the item, not any single
					// row's amount.
					BigDecimal thisPayableAmount = entry.getValue();
					BigDecimal appliedComAmt = payItem.getBigDecimal("appliedcomamt");
					BigDecimal payAmount = payItem.getBigDecimal("payamount");
					DynamicObject contractType = contractTypeMap.get(contract.getPkValue());
					if(contractType == null) {
						continue;
					}
					String amountControlApply = contractType.getString("ammountcontrolapply");
					if (thisPayableAmount.add(appliedComAmt).compareTo(payAmount) > 0) {
						if (StringUtils.equals(amountControlApply, ContractControlEnum.REMINDCONTROL.getValue())) {
							this.addWarningMessage(dataEntity, String.format(
									ResManager.loadKDString("%1$s：“%2$s”已申请金额已超过允许申请金额限额，是否继续？", "PayApplyOp_21",
											"pmgt-pmct-opplugin"),
									contract.getString("billname"), payItem.getString("name")));
						} else if (StringUtils.equals(amountControlApply, ContractControlEnum.STRICTCONTROL.getValue())) {
							this.addErrorMessage(dataEntity,
									String.format(ResManager.loadKDString("%1$s：“%2$s”已申请金额已超过允许申请金额限额。",
											"PayApplyOp_22", "pmgt-pmct-opplugin"),
											contract.getString("billname"), payItem.getString("name")));
						}
					}
				}
			}

			// For every non-prepayment entry, compares the contract's remaining deductible
			// prepayment (per contract and project within the bill's org) with this bill's
			// deductions. On submit it tests the deductible amount minus this deduction; for
			// example, 200 deductible and 250 deducted gives -50, an error that shows 200. On
			// audit the deductible amount alone must not be negative. The same test then runs per
			// budget item from the prepayment split data.
			private void checkDeductionAmount(ExtendedDataEntity dataEntity, boolean isSubmit) {
				DynamicObject payApplyBill = dataEntity.getDataEntity();
				PrePayService prePayService = new PrePayService();
				Object orgId = payApplyBill.getDynamicObject("org").getPkValue();
				DynamicObjectCollection contractEntries = payApplyBill.getDynamicObjectCollection("entryentity");
				List<String> validatedContractList = new ArrayList<>(10);
				List<String> validatedBudgetList = new ArrayList<>(10);
				for (DynamicObject contractEntry : contractEntries) {
					String paymentType = contractEntry.getString("paymenttype");
					// 预付款不需要校验
					if (ContractPayTypeEnum.PREPAYMENT.getValue().equals(paymentType)) {
						continue;
					}
					DynamicObject contract = contractEntry.getDynamicObject("entrycontract");
					DynamicObject currency = contractEntry.getDynamicObject("contcurrency");
					Object projectId = contractEntry.getDynamicObject("contpro") == null ? null : contractEntry.getDynamicObject("contpro").getPkValue();
					BigDecimal thisDeductionAmountByContract = prePayService.getThisDeductionAmountByContract(contract, projectId, contractEntries);
					BigDecimal deductibleAmountByContract = prePayService.getDeductibleAmountByContract(contract, projectId, orgId);
					BigDecimal validateContractAmount = isSubmit ? deductibleAmountByContract.subtract(thisDeductionAmountByContract) : deductibleAmountByContract;
					// The key is the two ids joined as text, for example contract 12 and project 3
					// give "123"; without a project it is the contract id alone.
					// validatedContractList stops a second entry with the same key from repeating
					// the contract-level error.
					String contAndProKey = contract.getPkValue().toString() + (projectId == null ? "" : projectId.toString());
					if (validateContractAmount.compareTo(BigDecimal.ZERO) < 0 && !validatedContractList.contains(contAndProKey)) {

						BigDecimal showContractAmount = isSubmit ? deductibleAmountByContract : deductibleAmountByContract.add(thisDeductionAmountByContract);
						String contractName = contract.getString("billname");
						String showContractAmountString = CurrencyFormatUtil.getAfterFormatString(currency, showContractAmount);
						if (projectId == null) {
							this.addErrorMessage(dataEntity, String.format(
									ResManager.loadKDString(
											"“合同：%1$s”的“剩余可抵扣金额”为“%2$s”，“本次预付款抵扣”汇总值不可大于“剩余可抵扣金额”。",
											"PayApplyOp_57", "pmgt-pmct-opplugin"),
									contractName, showContractAmountString));
						} else {
							DynamicObject project = BusinessDataServiceHelper.loadSingle(projectId, "bd_project");
							String projectName = project.getString("name");
							this.addErrorMessage(dataEntity, String.format(
									ResManager.loadKDString(
											"“合同：%1$s，项目：%2$s”的“剩余可抵扣金额”为“%3$s”，“本次预付款抵扣”汇总值不可大于“剩余可抵扣金额”。",
											"PayApplyOp_58", "pmgt-pmct-opplugin"),
									contractName, projectName, showContractAmountString));
						}
						validatedContractList.add(contAndProKey);
					}

					if (!validatedBudgetList.contains(contAndProKey)) {
						BudgetPrePayService budgetPrePayService = new BudgetPrePayService();
						// At budget level, the deductible amount is prepayamount minus
						// prepaydeduction per budget item, with missing values counted as zero.
						// This bill's split deduction for the same key comes from
						// thisPrePaySplitBudgetData and is zero when absent.
						Map<Object, Map<String, Object>> prePaySplitBudgetData = budgetPrePayService.getPrePaySplitBudgetData(contract, projectId, orgId);
						Map<Object, Map<String, Object>> thisPrePaySplitBudgetData = prePayService.getThisPrePaySplitBudgetData(contract, projectId, contractEntries);
						for (Map.Entry<Object, Map<String, Object>> budgetData : prePaySplitBudgetData.entrySet()) {
							BigDecimal prePayAmount = budgetData.getValue().get("prepayamount") == null ? BigDecimal.ZERO : (BigDecimal) budgetData.getValue().get("prepayamount");
							BigDecimal prePayDeduction = budgetData.getValue().get("prepaydeduction") == null ? BigDecimal.ZERO : (BigDecimal) budgetData.getValue().get("prepaydeduction");
							BigDecimal deductibleAmount = prePayAmount.subtract(prePayDeduction);
							BigDecimal thisPrePayDeduction;
							Map<String, Object> thisBudgetData = thisPrePaySplitBudgetData.get(budgetData.getKey());
							if (thisBudgetData != null && thisBudgetData.get("prepaydeduction") != null) {
								thisPrePayDeduction = (BigDecimal) thisBudgetData.get("prepaydeduction");
							} else {
								thisPrePayDeduction = BigDecimal.ZERO;
							}
							// As at contract level, submit subtracts this deduction before the
							// sign test. Audit tests the stored deductible amount and adds this
							// deduction back only for the message.
							BigDecimal validateBudgetAmount = isSubmit ? deductibleAmount.subtract(thisPrePayDeduction) : deductibleAmount;
							if (validateBudgetAmount.compareTo(BigDecimal.ZERO) < 0) {
								BigDecimal showBudgetAmount = isSubmit ? deductibleAmount : deductibleAmount.add(thisPrePayDeduction);
								String contractName = contract.getString("billname");
								DynamicObject budgetItem = (DynamicObject) budgetData.getValue().get("budgetitem");
								DynamicObject project = (DynamicObject) budgetData.getValue().get("project");
								String projectName = project == null ? "" : project.getString("name");
								String budgetItemName = budgetItem == null ? "" : budgetItem.getString("name");
								String showBudgetAmountString = CurrencyFormatUtil.getAfterFormatString(currency, showBudgetAmount);
								String thisPrePayDeductionString = CurrencyFormatUtil.getAfterFormatString(currency, thisPrePayDeduction);
								this.addErrorMessage(dataEntity, String.format(
										ResManager.loadKDString(
												"合同：%1$s，项目：%2$s，预算项：%3$s的“剩余可抵扣金额”为%4$s，“是否为预付款分摊”标识值为“是”的该预算项的“本次合同支付请款分摊金额”汇总值%5$s不可大于“剩余可抵扣金额”%4$s。",
												"PayApplyOp_66", "pmgt-pmct-opplugin"),
										contractName, projectName, budgetItemName, showBudgetAmountString, thisPrePayDeductionString));
							}
						}
						validatedBudgetList.add(contAndProKey);
					}
				}
			}

			// Checks cumulative payable amounts per contract against the final settlement,
			// settlement and total amount limits. It uses the contract type's control fields, the
			// open variants for opened contracts, and skips contracts whose two fields are both
			// NOTCONTROL. The first loop stores, per contract and supplier, the payable amount
			// from PrePayService. The second adds thispayableamount from every matching entry in
			// the batch to getPayAbleAmount(contract) and compares the result. REMINDCONTROL adds
			// a warning and STRICTCONTROL an error.
			public void contTypeCtlValidate(ExtendedDataEntity dataEntity,
											DynamicObjectCollection payApplyInfoEntry, List<DynamicObject> payApplyBills, Map<Object, DynamicObject> contractTypeMap) {
				PrePayService prePayService = new PrePayService();
				Map<Object, Map<Object, BigDecimal>> payAbleAmountMap = new HashMap<>(16);
				Map<Object, DynamicObject> contractMap = new HashMap<>(16);
				Map<Object, String> contractPayTypeMap = new HashMap<>(16);
				for (DynamicObject payApplyEntryObj : payApplyInfoEntry) {
					DynamicObject entryContract = payApplyEntryObj.getDynamicObject("entrycontract");
					// 判断是否受合同类型控制
					DynamicObject contractType = contractTypeMap.get(entryContract.getPkValue());
					if(contractType == null) {
						continue;
					}
					String settleControlApply;
					String amountControlApply;
					// Opened contracts take the settle and amount controls from the fields ending
					// in open on the contract type.
					boolean openedContract = entryContract.getBoolean("openedcontract");
					if (openedContract) {
						settleControlApply = contractType.getString("settlecontrolapplyopen");
						amountControlApply = contractType.getString("ammountcontrolapplyopen");
					} else {
						settleControlApply = contractType.getString("settlecontrolapply");
						amountControlApply = contractType.getString("ammountcontrolapply");
					}
					if (StringUtils.equals(ContractControlEnum.NOTCONTROL.getValue(), settleControlApply)
							&& StringUtils.equals(ContractControlEnum.NOTCONTROL.getValue(), amountControlApply)) {
						continue;
					}
					// The payable amount is fetched once per contract and supplier pair, and later
					// entries for the same pair reuse it.
					Map<Object, BigDecimal> amountBySupplerMap = payAbleAmountMap.get(entryContract.getPkValue());
					DynamicObject supplier = payApplyEntryObj.getDynamicObject("contpartb");
					if (amountBySupplerMap == null) {
						amountBySupplerMap = new HashMap<>(16);
						payAbleAmountMap.put(entryContract.getPkValue(), amountBySupplerMap);
						BigDecimal payAbleAmountBySupplier = prePayService.getPayAbleAmountBySupplier(entryContract, supplier, payApplyBills);
						amountBySupplerMap.put(supplier.getPkValue(), payAbleAmountBySupplier);
					} else {
						if (amountBySupplerMap.get(supplier.getPkValue()) == null) {
							BigDecimal payAbleAmountBySupplier = prePayService.getPayAbleAmountBySupplier(entryContract, supplier, payApplyBills);
							amountBySupplerMap.put(supplier.getPkValue(), payAbleAmountBySupplier);
						}
					}
					contractMap.put(entryContract.getPkValue(), entryContract);
					// When several entries share a contract, the last entry's paymenttype is the
					// one used in the settlement check.
					contractPayTypeMap.put(entryContract.getPkValue(), payApplyEntryObj.getString("paymenttype"));
				}

				for (Map.Entry<Object, Map<Object, BigDecimal>> payAbleAmountMapEntry : payAbleAmountMap.entrySet()) {
					Object contractId = payAbleAmountMapEntry.getKey();
					DynamicObject contract = contractMap.get(contractId);
					// 判断是否受合同类型控制
					DynamicObject contractType = contractTypeMap.get(contract.getPkValue());
					if(contractType == null) {
						continue;
					}
					String settleControlApply;
					String amountControlApply;
					boolean openedContract = contract.getBoolean("openedcontract");
					if (openedContract) {
						settleControlApply = contractType.getString("settlecontrolapplyopen");
						amountControlApply = contractType.getString("ammountcontrolapplyopen");
					} else {
						settleControlApply = contractType.getString("settlecontrolapply");
						amountControlApply = contractType.getString("ammountcontrolapply");
					}
					if (StringUtils.equals(ContractControlEnum.NOTCONTROL.getValue(), settleControlApply)
							&& StringUtils.equals(ContractControlEnum.NOTCONTROL.getValue(), amountControlApply)) {
						continue;
					}
					// An audited final settlement, when one exists, sets the limit: its
					// apptaxamount replaces the settlement checks further down.
					QFilter finalAuditedFilter = new QFilter("billstatus", "=", StatusEnum.CHECKED.getValue())
							.and(new QFilter("contract.id", "=", contractId));
					DynamicObject finalAudited = QueryServiceHelper.queryOne("pmct_outfinalsettle", "apptaxamount",
							new QFilter[]{finalAuditedFilter});
					// For example, getPayAbleAmount 700 plus two batch entries of 200 and 150 on
					// this contract gives 1050, which exceeds a totaloftaxamount of 1000 and
					// triggers the amount control message.
					BigDecimal payAbleAmountByContract = prePayService.getPayAbleAmount(contract);
					for (DynamicObject payApplyBill : payApplyBills) {
						DynamicObjectCollection contractPayEntries = payApplyBill
								.getDynamicObjectCollection("entryentity");
						for (DynamicObject contractEntry : contractPayEntries) {
							if (contractEntry.getDynamicObject("entrycontract").getPkValue()
									.equals(contract.getPkValue())) {
								payAbleAmountByContract = payAbleAmountByContract
										.add(contractEntry.getBigDecimal("thispayableamount"));
							}
						}
					}
					Map<Object, BigDecimal> amountBySupplerMap = payAbleAmountMapEntry.getValue();
					// The final settlement check follows settleControlApply, the same field as the
					// settlement checks.
					if (finalAudited != null) {
						BigDecimal appTaxAmount = finalAudited.getBigDecimal("apptaxamount");
						if (appTaxAmount.compareTo(payAbleAmountByContract) < 0) {
							if (StringUtils.equals(ContractControlEnum.REMINDCONTROL.getValue(), settleControlApply)) {
								this.addWarningMessage(dataEntity,
										String.format(ResManager.loadKDString("%s：累计应付金额已超过合同决算金额。",
														"PayApplyOp_49", "pmgt-pmct-opplugin"),
												contract.getString("billname")));
							} else if (StringUtils.equals(ContractControlEnum.STRICTCONTROL.getValue(), settleControlApply)) {
								this.addErrorMessage(dataEntity,
										String.format(ResManager.loadKDString("%s：累计应付金额已超过合同决算金额。",
														"PayApplyOp_49", "pmgt-pmct-opplugin"),
												contract.getString("billname")));
							}
						}
					} else {
						String paymentType = contractPayTypeMap.get(contractId);
						// 预付款不需要校验
						if (!ContractPayTypeEnum.PREPAYMENT.getValue().equals(paymentType)) {
							// Multi-contract contracts are compared per supplier: the supplier's
							// settlement amount from ContractHelper against that supplier's
							// payable amount. The supplier name is queried only when a message is
							// added.
							if (contract.getBoolean("ismulticontract")) {
								for (Map.Entry<Object, BigDecimal> payAbleAmountBySupplerMapEntry : amountBySupplerMap.entrySet()) {
									Object supplierId = payAbleAmountBySupplerMapEntry.getKey();
									BigDecimal settleAmountBySupplier = ContractHelper.getContractSettleAmountBySupplier(contractId, supplierId);
                                    BigDecimal payAbleAmountBySupplier = payAbleAmountBySupplerMapEntry.getValue();
									if (settleAmountBySupplier.compareTo(payAbleAmountBySupplier) < 0) {
										if (StringUtils.equals(ContractControlEnum.REMINDCONTROL.getValue(),
												settleControlApply)) {
											String supplierName = QueryServiceHelper
													.queryOne("bd_supplier", "name",
															new QFilter("id", "=", supplierId).toArray())
													.getString("name");
											this.addWarningMessage(dataEntity, String.format(
													ResManager.loadKDString(
															"%1$s：%2$s的累计应付金额已超过对应的合同结算金额。",
															"PayApplyOp_51", "pmgt-pmct-opplugin"),
													contract.getString("billname"), supplierName));
										} else if (StringUtils.equals(ContractControlEnum.STRICTCONTROL.getValue(),
												settleControlApply)) {
											String supplierName = QueryServiceHelper
													.queryOne("bd_supplier", "name",
															new QFilter("id", "=", supplierId).toArray())
													.getString("name");
											this.addErrorMessage(dataEntity, String.format(
													ResManager.loadKDString(
															"%1$s：%2$s的累计应付金额已超过对应的合同结算金额。",
															"PayApplyOp_51", "pmgt-pmct-opplugin"),
													contract.getString("billname"), supplierName));
										}
									}
								}
							} else {
								// For other contracts, the limit is the contract's
								// totalsettleoftaxamount compared with the whole contract's
								// payable amount.
								BigDecimal settleAmountByContract = contract.getBigDecimal("totalsettleoftaxamount");
								if (settleAmountByContract.compareTo(payAbleAmountByContract) < 0) {
									if (StringUtils.equals(ContractControlEnum.REMINDCONTROL.getValue(),
											settleControlApply)) {
										this.addWarningMessage(dataEntity,
												String.format(ResManager.loadKDString("%s：累计应付金额已超过对应的合同结算金额。",
																"PayApplyOp_53", "pmgt-pmct-opplugin"),
														contract.getString("billname")));
									} else if (StringUtils.equals(ContractControlEnum.STRICTCONTROL.getValue(),
											settleControlApply)) {
										this.addErrorMessage(dataEntity,
												String.format(ResManager.loadKDString("%s：累计应付金额已超过对应的合同结算金额。",
																"PayApplyOp_53", "pmgt-pmct-opplugin"),
														contract.getString("billname")));
									}
								}
							}
						}
					}

					// The total amount check runs in every case, with or without a final
					// settlement, under amountControlApply.
					BigDecimal totalOfTaxAmount = contract.getBigDecimal("totaloftaxamount");
					if (totalOfTaxAmount.compareTo(payAbleAmountByContract) < 0) {
						if (StringUtils.equals(ContractControlEnum.REMINDCONTROL.getValue(), amountControlApply)) {
							this.addWarningMessage(dataEntity,
									String.format(ResManager.loadKDString("%s：累计应付金额已超过合同总金额。",
													"PayApplyOp_55", "pmgt-pmct-opplugin"),
											contract.getString("billname")));
						} else if (StringUtils.equals(ContractControlEnum.STRICTCONTROL.getValue(), amountControlApply)) {
							this.addErrorMessage(dataEntity,
									String.format(ResManager.loadKDString("%s：累计应付金额已超过合同总金额。",
													"PayApplyOp_55", "pmgt-pmct-opplugin"),
											contract.getString("billname")));
						}
					}
				}
			}

			// Runs only when the invoice seller parameter is REMINDCTRL or STRICTCTRL. For each
			// entry with invoice rows and a contpartb supplier, it passes all the rows' invoices
			// to InvoiceHelper.checkInvoiceSeller. Each non-blank reply is collected behind its
			// one-based row number, with replies separated by CRLF. Remind control adds one
			// warning; strict control throws KDBizException, which ends validation immediately
			// instead of marking only this bill. Every invoice row must hold an invoice here.
			private void checkInvoiceSeller(ExtendedDataEntity dataEntity,
											DynamicObjectCollection payApplyInfoEntry, String invoiceSellerParam) {
				if (!payApplyInfoEntry.isEmpty() && (InvoiceSellerParamEnum.REMINDCTRL.getValue()
						.equals(invoiceSellerParam)
						|| InvoiceSellerParamEnum.STRICTCTRL.getValue().equals(invoiceSellerParam))) {
					StringBuilder errorMsg = new StringBuilder();
					for (int i = 0; i < payApplyInfoEntry.size(); i++) {
						DynamicObject entry = payApplyInfoEntry.get(i);
						DynamicObjectCollection invoices = entry.getDynamicObjectCollection("subentryentity");
						DynamicObject supplier = entry.getDynamicObject("contpartb");
						if (invoices.size() > 0 && supplier != null) {
							// Duplicate invoices in the same entry collapse into one id in the
							// set.
							Set<Long> invoiceIds = invoices.stream()
									.map(invoiceRow -> Long.parseLong(
											invoiceRow.getDynamicObject("invoice").getPkValue().toString()))
									.collect(Collectors.toSet());
							String checkTip = InvoiceHelper.checkInvoiceSeller(
									Long.parseLong(supplier.getPkValue().toString()), invoiceIds);
							if (StringUtils.isNotBlank(checkTip)) {
								if (!errorMsg.toString().isEmpty()) {
									errorMsg.append("\r\n");
								}
								errorMsg.append(String.format(
										ResManager.loadKDString("“合同付款信息”第%1$s行：", "PayApplyOp_56",
												"pmgt-pmct-opplugin"),
										i + 1)).append(checkTip);
							}
						}
					}
					if (!errorMsg.toString().isEmpty()) {
						if (InvoiceSellerParamEnum.REMINDCTRL.getValue().equals(invoiceSellerParam)) {
							addWarningMessage(dataEntity, errorMsg.toString());
						} else if (InvoiceSellerParamEnum.STRICTCTRL.getValue().equals(invoiceSellerParam)) {
							throw new KDBizException(errorMsg.toString());
						}
					}
				}
			}
			
			// Throws KDBizException listing, by code and number, every invoice whose stored
			// totaluseamt plus this row's applyoftaxamtvo exceeds its totaloftaxamount. For
			// example, 800 used plus 300 requested on a 1000 invoice fails. Rows without an
			// invoice or with a zero amount are skipped, and each row is compared with the stored
			// total separately.
			private void checkInvoiceAmt(DynamicObjectCollection payApplyInfoEntry) {
				if (!payApplyInfoEntry.isEmpty()) {
					List<DynamicObject> invoices = new ArrayList<>(16);
					for (DynamicObject entry : payApplyInfoEntry) {
						DynamicObjectCollection invoiceEntity = entry.getDynamicObjectCollection("subentryentity");
						if(invoiceEntity.size() > 0) {
							List<DynamicObject> checkInvoices = invoiceEntity.stream()
									.filter(invoiceRow -> invoiceRow.getDynamicObject("invoice") != null && invoiceRow.getBigDecimal("applyoftaxamtvo").compareTo(BigDecimal.ZERO) != 0)
									.collect(Collectors.toList());
							invoices.addAll(checkInvoices);
						}
					}
					if(invoices.size() > 0) {
						StringBuilder errorTip = new StringBuilder();
						for (DynamicObject invoiceEntry : invoices) {
							DynamicObject invoice = invoiceEntry.getDynamicObject("invoice");
							// The invoice is reloaded so the comparison uses the stored
							// totaluseamt, which doUpdateInvoiceAmt raises on submit.
							invoice = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(),"pmct_ininvoice");
							BigDecimal totalOfTaxAmount = invoice.getBigDecimal("totaloftaxamount");
							BigDecimal totalUseAmt = invoice.getBigDecimal("totaluseamt");
							BigDecimal applyOfTaxAmtVO = invoiceEntry.getBigDecimal("applyoftaxamtvo");
							if(NumberHelper.add(totalUseAmt, applyOfTaxAmtVO).compareTo(totalOfTaxAmount) > 0) {
								if (!errorTip.toString().isEmpty()) {
									errorTip.append("\r\n");
								}
								errorTip.append(String.format(ResManager.loadKDString("发票（发票代码为%1$s，发票号码为%2$s）的累计使用金额和本次申请含税金额之和已超过发票价税合计。",
										"PayApplyOp_25", "pmgt-pmct-opplugin"),invoice.getString("invoicecode"), invoice.getString("invoiceno")));
							}
						}
						if (!errorTip.toString().isEmpty()) {
							throw new KDBizException(errorTip.toString());
						}
					}
				}
			}
		});
	}

	/**
	 * Adds up thispayableamount per pay plan item id across this bill's entries and skips entries
	 * without a pay item. For example, entries of 300 and 200 on one item give 500. checkPayItem
	 * uses these sums, so an item split across rows is tested once with its whole amount.
	 */
	private Map<Object,BigDecimal> getThisPayableAmountByPayItem(DynamicObjectCollection payApplyInfoEntry) {
		Map<Object, BigDecimal> thisPayableAmountByPayItem = new HashMap<>(16);
		for (DynamicObject entry : payApplyInfoEntry) {
			BigDecimal thisPayableAmount = entry.getBigDecimal("thispayableamount");
			DynamicObject payItem = entry.getDynamicObject("payitem");
			if(payItem != null) {
				if(thisPayableAmountByPayItem.containsKey(payItem.getPkValue())) {
					thisPayableAmountByPayItem.put(payItem.getPkValue(), thisPayableAmountByPayItem.get(payItem.getPkValue()).add(thisPayableAmount));
				}else {
					thisPayableAmountByPayItem.put(payItem.getPkValue(), thisPayableAmount);
				}
			}
		}
		return thisPayableAmountByPayItem;
	}
}
