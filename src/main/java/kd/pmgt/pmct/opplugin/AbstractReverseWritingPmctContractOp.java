/*
 * Runs a contract write-back, supplied by a subclass, for each bill inside the operation
 * transaction. beginOperationTransaction walks the transaction's data entities in order. It passes
 * the operation key and each bill to the abstract reverseWritingToContract, which concrete plugins
 * implement for operations such as audit, unaudit, claim or receive; the constants hold those
 * operation keys and option keys. The first failure records an error against that bill and stops
 * the whole operation with a business exception.
 */
package kd.pmgt.pmct.opplugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.sdk.annotation.SdkDeprecated;

/**
 * <p>
 * 单据反写合同抽象操作插件<br/>
 * 
 *
 */
@SdkDeprecated
public abstract class AbstractReverseWritingPmctContractOp extends AbstractOperationServicePlugIn
{
	/**
	 * 操作：审核
	 */
	public static final String OPERATION_AUDIT = "audit";

	/**
	 * 操作：反审核
	 */
	public static final String OPERATION_UNAUDIT = "unaudit";

	/**
	 * 操作：删除
	 */
	public static final String OPERATION_DELETE = "delete";

	/**
	 * 操作：暂存 
	 */
	public static final String OPERATION_SAVE = "save";

	/**
	 * 操作：提交 
	 */
	public static final String OPERATION_SUBMIT = "submit";

	/**
	 * 操作：领用
	 */
	public static final String OPERATION_CLAIM = "claim";

	/**
	 * 操作：非合同领用
	 */
	public static final String OPERATION_NONCONTCLAIM = "noncontclaim";

	/**
	 * 操作：撤销领用
	 */
	public static final String OPERATION_UNCLAIM = "unclaim";

	/**
	 * 操作：收料
	 */
	public static final String OPERATION_RECEIVE = "receive";

	/**
	 * 操作：撤销收料
	 */
	public static final String OPERATION_UNRECEIVE = "unreceive";

	/**
	 * option key: contract_id 合同ID
	 */
	public static final String OPTION_CONTRACT_ID = "contract_id";

	/**
	 * option key: supplier_id 供应商ID
	 */
	public static final String OPTION_SUPPLIER_ID = "supplier_id";

	/**
	 * option key: project_id 项目ID
	 */
	public static final String OPTION_PROJECT_ID = "project_id";

	/**
	 * option key: receiver_id 收料人ID
	 */
	public static final String OPTION_RECEIVER_ID = "receiver_id";

	/**
	 * option key: receive_date 收料日期
	 */
	public static final String OPTION_RECEIVE_DATE = "receive_date";

	/**
	 * <p>
	 * 操作事务开始时，触发反写合同<br/>
	 * 
	 * @param e
	 *            事务开始事件参数 {@link BeginOperationTransactionArgs}
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e)
	{
		// The key is passed unchanged to every write-back call, so a subclass can branch on it
		// against the OPERATION_ constants.
		String operationKey = e.getOperationKey();
		List<DynamicObject> list = new ArrayList<>();

		for (DynamicObject dataEntity : e.getDataEntities()) {
            try {
            	//反写合同
            	this.reverseWritingToContract(operationKey, dataEntity);
            	// Only bills whose write-back returned normally are collected here.
            	list.add(dataEntity);
            } catch (Exception ex) {

                // 将异常信息以错误信息返回到单据列表UI
                OperateErrorInfo info = new OperateErrorInfo();
                // The error is tied to the failing bill's primary key and carries the raw
                // exception message, so the list UI can show which bill failed and why.
                info.setPkValue(dataEntity.getPkValue());
                info.setMessage(ex.getMessage());
                info.setErrorLevel("Error");
                this.operationResult.addErrorInfo(info);
                // Throwing here ends the loop at the first failing bill, so later bills are not
                // written back; the user sees a generic localized message while the detail stays
                // in the operation result.
                throw new KDBizException(ResManager.loadKDString("反写合同数据异常，请联系管理员。", "AbstractReverseWritingPmctContractOp_0",
                        "pmgt-pmct-opplugin", new Object[]{}));
            }
            
            // This runs after every successful bill, so the transaction's entity array is replaced
            // each time with the bills processed so far; with three bills, after the second it
            // holds the first two.
            e.setDataEntities(list.toArray(new DynamicObject[list.size()]));
        }
	}
	
	/**
	 * <p>
	 * 反写合同抽象方法<br/>
	 * 
	 * @param operationKey
	 *            操作标识
	 * @param dataEntity
	 *            当前单据数据包
	 */
	public abstract void reverseWritingToContract(String operationKey, DynamicObject dataEntity);
}
