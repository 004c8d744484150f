/*
 * Runs the save, submit, audit and unaudit operations of an income contract revision bill. It
 * names the fields to load and registers validators: on submit they check the plan entries and
 * compare the latest tax-inclusive total with the contract's accumulated apply and settle amounts,
 * and on save or submit they check card-list quantities. On audit, each bill is reloaded from
 * storage. When the contract already has manually entered collect items that did not come from
 * performance, a plan change bill is built and saved, and then the collect items are saved with
 * the MODIFY source. On unaudit, the reloaded bills are passed to UnAuditHelper so it can write
 * back the data of the previous version.
 */
package kd.pmgt.pmct.opplugin;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.pmgt.pmbs.business.helper.ContractCollectItemHelper;
import kd.pmgt.pmbs.common.enums.ContractControlEnum;
import kd.pmgt.pmbs.common.enums.DefaultEnum;
import kd.pmgt.pmbs.common.enums.PayDirectionEnum;
import kd.pmgt.pmbs.common.enums.PayPlanSourceEnum;
import kd.pmgt.pmbs.common.utils.NumberHelper;
import kd.pmgt.pmct.business.helper.ContractRelationBillValidateHelper;
import kd.pmgt.pmct.business.helper.IncomePlanChangeHelper;
import kd.pmgt.pmct.business.helper.UnAuditHelper;
import kd.pmgt.pmct.business.model.ContractValidateResult;
import kd.pmgt.pmct.opplugin.validator.ContractRelationBillUnAuditValidator;

/**
 * @description 收入合同修订单据操作插件
 * 
 */
public class InContractRevisionOp extends AbstractOperationServicePlugIn {
	private static final Log logger = LogFactory.getLog(InContractRevisionOp.class);
	/**
	 * Shared by every audit this plugin instance handles; generateFundPlanChangeObj uses it to
	 * build the change bill.
	 */
	protected IncomePlanChangeHelper incomePlanChangeHelper = new IncomePlanChangeHelper();

	/**
	 * Only the keys listed here are loaded into the entities given to the validators and to
	 * beginOperationTransaction, so a field read there should be listed here as well.
	 */
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("org");
		e.getFieldKeys().add("revisionoftaxamount");
		e.getFieldKeys().add("contract");
		e.getFieldKeys().add("project");
		e.getFieldKeys().add("currency");
		e.getFieldKeys().add("stdcurrency");
		e.getFieldKeys().add("exchangerate");
		e.getFieldKeys().add("createtime");
		e.getFieldKeys().add("isbasedonlist");
		e.getFieldKeys().add("kapianentry");
		e.getFieldKeys().add("entryentity");
		e.getFieldKeys().add("subchangetype");
		e.getFieldKeys().add("hsbgje");
		e.getFieldKeys().add("oftax");
		e.getFieldKeys().add("billno");
		e.getFieldKeys().add("billname");
		e.getFieldKeys().add("creator");
		e.getFieldKeys().add("auditor");
		e.getFieldKeys().add("auditdate");
		e.getFieldKeys().add("id");
		e.getFieldKeys().add("latestamountoftax");
		e.getFieldKeys().add("revisionoftaxamount");
		e.getFieldKeys().add("incomeplanentry");
		e.getFieldKeys().add("conplanitemid");
		e.getFieldKeys().add("incomeamountoftax");
		e.getFieldKeys().add("nodesetting");
		e.getFieldKeys().add("nodesettingsource");
		e.getFieldKeys().add("ctrlstrategy");
		e.getFieldKeys().add("qty");
		e.getFieldKeys().add("biangengsl");
		e.getFieldKeys().add("latestamountoftax");
	}

	/**
	 * Three validators run against the whole batch of the operation: the shared unaudit validator,
	 * the amount checks and the quantity checks.
	 */
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.getValidators().add(new ContractRelationBillUnAuditValidator());
		e.getValidators().add(new AbstractValidator() {
			public void validate() {
				ExtendedDataEntity[] dataEntities = getDataEntities();
				String key = getOperateKey();
				for (ExtendedDataEntity dataEntity : dataEntities) {
					// Collect-item checks run only when the option variable "visible" is exactly
					// the string "true"; a missing variable or any other value skips them for
					// every row.
					if (StringUtils.equals("submit", key)) {
						String visible = getOption().getVariables().get("visible");
						if (Boolean.TRUE.toString().equals(visible)) {
							checkContractCollectItem(dataEntity);
						}
					}
				}
				// Called once for the whole batch, because the method loads all contracts and
				// contract types in bulk rather than row by row.
				if (StringUtils.equals("submit", key)) {
					validateContractRealAmount(dataEntities);
				}

			}

			/**
			 * 校验最新合同总金额与合同累计请款/结算金额之间的关系
			 * 
			 * @param dataEntities
			 */
			private void validateContractRealAmount(ExtendedDataEntity[] dataEntities) {
				// Rows without a contract are left out, so each distinct contract is loaded only
				// once, however many revisions in the batch point to it.
				Set<Object> contractIds = Arrays.stream(dataEntities)
						.filter(o -> o.getDataEntity().getDynamicObject("contract") != null)
						.map(o -> o.getDataEntity().getDynamicObject("contract").getPkValue())
						.collect(Collectors.toSet());
				DynamicObject[] contracts = BusinessDataServiceHelper.load(contractIds.toArray(),
						EntityMetadataCache.getDataEntityType("pmct_incontract"));
				// 收集合同类型ID,批量加载
				Set<Object> contractTypeIds = Arrays.stream(contracts)
						.filter(o -> o.getDynamicObject("contracttype") != null)
						.map(o -> o.getDynamicObject("contracttype").getPkValue()).collect(Collectors.toSet());
				DynamicObject[] contractTypes = BusinessDataServiceHelper.load(contractTypeIds.toArray(),
						EntityMetadataCache.getDataEntityType("pmct_conttype"));
				// The keys are the primary keys of entities loaded by a set of distinct ids, so no
				// key repeats and toMap needs no merge function.
				Map<Object, DynamicObject> contractMap = Arrays.stream(contracts)
						.collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o));
				Map<Object, DynamicObject> contractTypeMap = Arrays.stream(contractTypes)
						.collect(Collectors.toMap(DataEntityBase::getPkValue, o -> o));
				for (ExtendedDataEntity dataEntity : dataEntities) {
					DynamicObject contract = dataEntity.getDataEntity().getDynamicObject("contract");
					if (contract == null) {
						continue;
					}
					// A row whose contract or contract type could not be loaded, or whose contract
					// has no type, is skipped without any message.
					if (!contractMap.containsKey(contract.getPkValue())) {
						continue;
					}
					contract = contractMap.get(contract.getPkValue());

					if (contract == null) {
						continue;
					}
					if (contract.getDynamicObject("contracttype") == null) {
						continue;
					}
					if (!contractTypeMap.containsKey(contract.getDynamicObject("contracttype").getPkValue())) {
						continue;
					}
					DynamicObject contType = contractTypeMap.get(contract.getDynamicObject("contracttype").getPkValue());
					// Each control value leads to one of three outcomes. NOTCONTROL skips the
					// check, REMINDCONTROL adds a warning the user can confirm, and STRICTCONTROL
					// adds an error that stops the submit. For example, with an accumulated apply
					// amount of 120 and a latest total of 100, compareTo returns 1 and a message
					// is added; at 100 against 100 it returns 0 and the row passes.
					String applyAmountControl = contType.getString("ammountcontrolapply");
					String settleAmountControl = contType.getString("ammountcontrolsettle");
					
					//如果请款控制不为不控制
					if (!ContractControlEnum.NOTCONTROL.getValue().equals(applyAmountControl)) {
						
						BigDecimal applyAmount = contract.getBigDecimal("totalapplyoftaxamount");
						BigDecimal latestAmount = dataEntity.getDataEntity().getBigDecimal("latestamountoftax");
						int compareResult = applyAmount.compareTo(latestAmount);
						if (compareResult > 0) {
							if (ContractControlEnum.REMINDCONTROL.getValue().equals(applyAmountControl)) {
								this.addWarningMessage(dataEntity,
										ResManager.loadKDString("最新合同含税总金额必须大于等于合同累计支付请款金额，是否继续？",
												"InContractRevisionOp_1", "pmgt-pmct-opplugin"));
							} else if (ContractControlEnum.STRICTCONTROL.getValue().equals(applyAmountControl)) {
								this.addErrorMessage(dataEntity, ResManager.loadKDString(
										"最新合同含税总金额必须大于等于合同累计支付请款金额。", "InContractRevisionOp_2", "pmgt-pmct-opplugin"));
							}

						}
					}
					//若结算控制不为不控制
					if (!ContractControlEnum.NOTCONTROL.getValue().equals(settleAmountControl)) {
						// Runs the same rule against the accumulated settle amount, independently
						// of the apply check, so one row can get both messages.
						BigDecimal settleAmount = contract.getBigDecimal("totalsettleoftaxamount");
						BigDecimal latestAmount = dataEntity.getDataEntity().getBigDecimal("latestamountoftax");
						int compareResult = settleAmount.compareTo(latestAmount);
						if (compareResult > 0) {
							if (ContractControlEnum.REMINDCONTROL.getValue().equals(settleAmountControl)) {
								this.addWarningMessage(dataEntity,
										ResManager.loadKDString("最新合同含税总金额必须大于等于合同累计结算金额，是否继续？",
												"InContractRevisionOp_3", "pmgt-pmct-opplugin"));
							} else if (ContractControlEnum.STRICTCONTROL.getValue().equals(settleAmountControl)) {
								this.addErrorMessage(dataEntity, ResManager.loadKDString(
										"最新合同含税总金额必须大于等于合同累计结算金额。", "InContractRevisionOp_4", "pmgt-pmct-opplugin"));
							}
						}
					}

				}

			}

			// Returns without a message when incomeplanentry is empty. A missing contract, or one
			// with no openedcontract property, counts as not open. For such contracts the latest total
			// is checked first, and an error there ends the method before the collect-amount check
			// runs.
			protected void checkContractCollectItem(ExtendedDataEntity dataEntity) {
				DynamicObject curDataEntity = dataEntity.getDataEntity();
				DynamicObjectCollection inChangePlanEntry = curDataEntity
						.getDynamicObjectCollection("incomeplanentry");
				if (inChangePlanEntry.isEmpty()) {
					return;
				}
				DynamicObject contract = curDataEntity.getDynamicObject("contract");
				// 开口合同
				boolean isOpenedContract = null != contract && null != contract.getDynamicObjectType().getProperty("openedcontract")
						? contract.getBoolean("openedcontract")
						: Boolean.FALSE;
				// 非开口合同才校验原始含税金额
				if (!isOpenedContract) {
					BigDecimal latestAmountOfTax = (BigDecimal) dataEntity.getValue("latestamountoftax");
					ContractValidateResult result = ContractRelationBillValidateHelper
							.checkOriginalOfTaxAmount(latestAmountOfTax, inChangePlanEntry, PayDirectionEnum.IN.getValue());
					if (result.error()) {
						addErrorMessage(dataEntity, result.getMsg());
						return;
					}
				}
				// 校验收款计划金额，不通过时给出提示
				ContractValidateResult result = ContractRelationBillValidateHelper.checkCollectAmount(inChangePlanEntry);
				if (result.error()) {
					String errorMessage = result.getMsg();
					// The helper's message is shown with its final character removed.
					addWarningMessage(dataEntity, errorMessage.substring(0, errorMessage.length() - 1));
				}
			}
		});

		e.getValidators().add(new AbstractValidator() {
			public void validate() {
				ExtendedDataEntity[] dataEntities = getDataEntities();
				for (ExtendedDataEntity dataEntity : dataEntities) {
					// Rows without a contract, and operations other than save and submit, skip the
					// quantity check.
					String key = getOperateKey();
					// 合同
					DynamicObject contract = dataEntity.getDataEntity().getDynamicObject("contract");
					if (contract == null || !(StringUtils.equals("save", key) || StringUtils.equals("submit", key))) {
						continue;
					}
					validateQtyExtend(dataEntity);
				}
			}

			/**
			 * 数量超出
			 * @param dataEntity
			 */
			private void validateQtyExtend(ExtendedDataEntity dataEntity) {
				DynamicObject revision = dataEntity.getDataEntity();
				DynamicObjectCollection cardEntryEntity = revision.getDynamicObjectCollection("kapianentry");

				// 卡片
				int index = 1;
				for (DynamicObject cardEntryObj : cardEntryEntity) {
					DynamicObjectCollection entryCollection = cardEntryObj.getDynamicObjectCollection("entryentity");

					// 卡片下面的分录
					for (int i = 0; i < entryCollection.size(); i++) {
						DynamicObject row = entryCollection.get(i);
						// 分录行变更类型
						String subChangeType = row.getString("subchangetype");

						// 变更类型为 0 时校验变更后数量不能为负
						if (StringUtils.equals(subChangeType, "0")) {
							// 变更数量
							BigDecimal curChangeQty = row.getBigDecimal("biangengsl");
							// 当前数量
							BigDecimal qty = row.getBigDecimal("qty");
							if (NumberHelper.compareValue(curChangeQty.add(qty), BigDecimal.ZERO) < 0) {
								this.addErrorMessage(dataEntity,
										String.format(ResManager.loadKDString(
												"第%1$s个卡片清单，第%2$s行：“变更数量”不能小于“数量”的负值（-%3$s）。", 
												"InContractRevisionOp_0", "pmgt-pmct-opplugin"), 
												index, 
												(i + 1), 
												qty.toString()));
							}
						}
					}
					index++;
				}
			}
		});
	}

	/**
	 * Only the audit and unaudit keys do work here; any other key does nothing beyond the base
	 * class.
	 */
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		String operationKey = e.getOperationKey();
		DynamicObject[] dataEntities = e.getDataEntities();
		if (StringUtils.equals(operationKey, "audit")) {
			for (DynamicObject dataEntity : dataEntities) {
				// The bill is reloaded by primary key so that fields outside the prepared list,
				// such as incomeplanentry, are available to generateFundPlanChangeObj.
				DynamicObject curInRevision = BusinessDataServiceHelper.loadSingle(dataEntity.getPkValue(),
						"pmct_incontractrevision");
				DynamicObject contract = curInRevision.getDynamicObject("contract");
				// 查询收款计划项过滤条件设置
				QFilter contractFilter = new QFilter("contract", "=", contract.getPkValue());
				QFilter autogenFilter = new QFilter("autogenerated", "=", DefaultEnum.NO.getValue());
				//非履约产生
				QFilter sourceFilter=new QFilter("sourcebilltype","!=", PayPlanSourceEnum.PERFORM.getValue());
				// 查询合同下非自动生成、非履约产生的收款计划项
				DynamicObject[] incomeItems = BusinessDataServiceHelper.load("pmbs_contractcollectitem", "",
						new QFilter[] { contractFilter, autogenFilter ,sourceFilter});
				if (incomeItems.length > 0) {
					generateFundPlanChangeObj(curInRevision);
				}
				// Runs for every audited bill, after any change bill has been saved, and is given
				// the event's entity rather than the reloaded one.
				ContractCollectItemHelper collectHelper = new ContractCollectItemHelper();
				collectHelper.doSave(dataEntity, PayPlanSourceEnum.MODIFY);
			}

		} else if ("unaudit".equals(operationKey)) {
			// 反审核后，回写上一版本数据
			Object[] pks = Arrays.stream(dataEntities).map(DataEntityBase::getPkValue).toArray();
			DynamicObject[] bills = BusinessDataServiceHelper.load(pks,
					EntityMetadataCache.getDataEntityType("pmct_incontractrevision"));
			Map<Long, DynamicObject> billsMap = Arrays.stream(bills)
					.collect(Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn, (existing, replacement) -> {
						return existing;
					}));
			for (DynamicObject dataEntity : dataEntities) {
				// The bill is looked up by the same id used to key the map, and its income plan
				// entries are passed along with it to UnAuditHelper.
				DynamicObject bill = billsMap.get(dataEntity.getLong("id"));
				DynamicObjectCollection planEntry = bill.getDynamicObjectCollection("incomeplanentry");
				UnAuditHelper.updateLastVersionData(bill, planEntry);
			}
		}
	}

	/**
	 * 生成收款计划变更单
	 * 
	 * @param curInRevision
	 */
	protected void generateFundPlanChangeObj(DynamicObject curInRevision) {
		// The revision's primary key becomes both the source id passed to the builder and the
		// sourcebillid set on the result, which links the change bill back to this revision.
		Object sourceId = curInRevision.getPkValue();
		Object contractId = ((DynamicObject) curInRevision.get("contract")).getPkValue();
		String changeType = PayPlanSourceEnum.MODIFY.getValue();
		DynamicObjectCollection changeIncomePlans = curInRevision.getDynamicObjectCollection("incomeplanentry");
		// The income plan entries of the revision are passed as an array together with the MODIFY
		// change type and the revision entity name.
		DynamicObject fundPlanChangeObj = this.incomePlanChangeHelper.buildFundPlanChangeEntry(sourceId, contractId,
				changeType, changeIncomePlans.toArray(new DynamicObject[0]),
				"pmct_incontractrevision", true);
		fundPlanChangeObj.set("sourcebillid", curInRevision.getPkValue());
		// The change bill is saved at once, before beginOperationTransaction saves the collect
		// items for the same bill.
		SaveServiceHelper.save(new DynamicObject[] { fundPlanChangeObj });
	}
}
