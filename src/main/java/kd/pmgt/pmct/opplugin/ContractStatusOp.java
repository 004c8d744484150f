/*
 * Blocks audit and unaudit of bills that belong to a closed contract. Before the operation
 * transaction opens, it loads the contracts referenced by every valid bill in one batch and reads
 * each contract's status. For any bill whose status number equals the closed value, it records an
 * error against that bill and cancels the operation. onPreparePropertys makes sure the contract
 * reference is loaded for this check.
 */
package kd.pmgt.pmct.opplugin;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.pmgt.pmbs.common.enums.ContractStatusEnum;

/**
 * @Description 合同关闭后不允许其下的各种单据再做审核和反审核
 */
public class ContractStatusOp extends AbstractOperationServicePlugIn {

	/**
	 * 开启事务之前
	 */
	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);

		String operateKey = e.getOperationKey();

		List<ExtendedDataEntity> billEnts = e.getValidExtDataEntities();

		if ("unaudit".equals(operateKey) || "audit".equals(operateKey)) {
			// Contract keys are gathered from all valid bills, so the contracts are read with a
			// single load instead of one load per bill.
			Object[] contractPkArray = billEnts.stream()
					.map(billEnt -> billEnt.getDataEntity().getDynamicObject("contract").getPkValue()).toArray();
			DynamicObject[] contracts = BusinessDataServiceHelper.load(contractPkArray,
					EntityMetadataCache.getDataEntityType("pmct_contracttpl"));
			// The map is keyed by the long id so the lookup below can use contract.getLong("id");
			// when several bills share a contract, the first loaded copy is kept.
			Map<Object, DynamicObject> contractMap = Arrays.stream(contracts).collect(
					Collectors.toMap(dyn -> dyn.getLong("id"), dyn -> dyn, (existing, replacement) -> existing));		
			for (ExtendedDataEntity billEnt : billEnts) {
				DynamicObject bill = billEnt.getDataEntity();
				DynamicObject contract = bill.getDynamicObject("contract");
				// 合同状态
				DynamicObject contStatus = contractMap.get(contract.getLong("id"))
						.getDynamicObject("contractstatus");

				// 若合同状态为已关闭，不允许审核和反审核。
				List<String> statusNums = Stream.of(ContractStatusEnum.CLOSED.getValue()).collect(Collectors.toList());
				if (statusNums.contains(contStatus.getString("number"))) {
					this.addErrMessage(billEnt,
							ResManager.loadKDString("合同已关闭，不允许审核和反审核。", "ContractStatusOp_2", "pmgt-pmct-opplugin", new Object[0]));
					// Cancelling stops the whole operation, so one closed contract blocks every
					// bill in the batch, while errors are recorded only for the bills on closed
					// contracts.
					e.cancel = true;
				}
			}

		}
	}

	/**
	 * 添加错误信息
	 */
	private  void addErrMessage(ExtendedDataEntity dataEntity,  String errMsg ) {
		Object pkId = dataEntity.getDataEntity().getPkValue();
		int dataIndex = dataEntity.getDataEntityIndex();
		// The error carries the bill's primary key and its index in the batch, so the result
		// points at the right row.
		ValidationErrorInfo errInfo = new ValidationErrorInfo("", pkId, dataIndex, 0,
				"BeforeExecuteOperationTransactionSample", ResManager.loadKDString("状态检查", "ContractStatusOp_1",
						"pmgt-pmct-opplugin", new Object[0]), errMsg, ErrorLevel.Error);
		this.operationResult.addErrorInfo(errInfo);
	}
	/**
	 * 准备属性
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		e.getFieldKeys().add("contract");
		e.getFieldKeys().add("contract.contstatus");
	}
}
