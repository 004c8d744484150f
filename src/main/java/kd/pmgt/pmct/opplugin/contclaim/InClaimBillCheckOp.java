/*
 * Adds a save and submit check to claim bills. Within each card list, every row whose subclaimtype
 * is "0" must have changecount plus qty of at least zero. onPreparePropertys asks for the card
 * entry, its nested rows and the three row fields to be loaded, and the validator registered in
 * onAddValidators walks them. It adds one error for each failing row to its bill.
 */
package kd.pmgt.pmct.opplugin.contclaim;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.pmgt.pmbs.common.utils.NumberHelper;

public class InClaimBillCheckOp extends AbstractOperationServicePlugIn {
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// The validator reads exactly these keys, so a new field used in the check must also be
		// added here.
		List<String> fields = e.getFieldKeys();
		fields.add("kapianentry");//卡片清单
		fields.add("entryentity");
		fields.add("subclaimtype");
		fields.add("changecount");
		fields.add("qty");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		super.onAddValidators(e);
		e.getValidators().add(new AbstractValidator() {
			@Override
			public void validate() {
				ExtendedDataEntity[] dataEntities = getDataEntities();
				for (ExtendedDataEntity dataEntity : dataEntities) {
					// Any operation key other than save or submit passes without checks.
					String key = getOperateKey(); 
					if (StringUtils.equals("save", key) || StringUtils.equals("submit", key)) {
						// 保存、提交操作校验
						validateQtyExtend(dataEntity);
					}
				}
			}
			/**
			 * 变更数量扩展校验
			 * @param dataEntity
			 */
			private void validateQtyExtend(ExtendedDataEntity dataEntity) {
				DynamicObject claimBill = dataEntity.getDataEntity();
				DynamicObjectCollection cardEntryEntity = claimBill.getDynamicObjectCollection("kapianentry");
				// index counts card lists from 1 and i + 1 numbers rows from 1, so messages show
				// positions as the user sees them.
				int index = 1;
				for (DynamicObject cardEntryObj : cardEntryEntity) {
					DynamicObjectCollection entryCollection = cardEntryObj.getDynamicObjectCollection("entryentity");
					for (int i = 0; i < entryCollection.size(); i++) {
						DynamicObject row = entryCollection.get(i);
						String subClaimType = row.getString("subclaimtype");
						if(StringUtils.equals(subClaimType, "0")){
							//子类型为"0"的数据行，变更数量不能小于数量的负值
							BigDecimal curChangeQty = row.getBigDecimal("changecount");
							BigDecimal qty = row.getBigDecimal("qty");
							//（本次）变更数量 + 数量 < 0
							if(NumberHelper.compareValue(curChangeQty.add(qty),BigDecimal.ZERO) < 0){
								// The message text puts a minus sign before qty, so qty 5 is shown
								// as -5, and the validation goes on to report every other failing
								// row.
								this.addErrorMessage(dataEntity,
										String.format(ResManager.loadKDString("第%1$s个卡片清单，第%2$s行：“变更数量”不能小于“数量”的负值（-%3$s）。",
												"InClaimBillCheckOp_0", "pmgt-pmct-opplugin"),index, i + 1,qty.toString()));
							}
						}
					}
					index++;
				}
			}
		});
	}
}
