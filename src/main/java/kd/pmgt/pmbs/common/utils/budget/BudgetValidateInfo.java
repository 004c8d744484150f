/*
 * Result of checking a bill's amounts against project budget items. resultMap pairs each charged
 * budget item with the item found over its limit: the item itself, or one of its superior items.
 * outOfControl means a limit is exceeded (the operation is refused); outOfRemind means only the
 * reminder level is reached (a warning).
 */
package kd.pmgt.pmbs.common.utils.budget;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 预算校验结果
 */
public class BudgetValidateInfo {

	private boolean outOfControl;

	private boolean outOfRemind;

	private Map<DynamicObject, DynamicObject> resultMap;

	/**
	 * An empty result: within control and reminder limits, no items.
	 */
	public BudgetValidateInfo() {
		this(false, false, new LinkedHashMap<>(16));
	}

	public BudgetValidateInfo(boolean outOfControl, boolean outOfRemind, Map<DynamicObject, DynamicObject> resultMap) {
		this.outOfControl = outOfControl;
		this.outOfRemind = outOfRemind;
		this.resultMap = resultMap;
	}

	/**
	 * Whether the accumulated amount exceeds a budget item's control limit.
	 */
	public boolean isOutOfControl() {
		return this.outOfControl;
	}

	public void setOutOfControl(boolean outOfControl) {
		this.outOfControl = outOfControl;
	}

	/**
	 * Whether the accumulated amount reaches a budget item's reminder level.
	 */
	public boolean isOutOfRemind() {
		return this.outOfRemind;
	}

	public void setOutOfRemind(boolean outOfRemind) {
		this.outOfRemind = outOfRemind;
	}

	/**
	 * Charged budget item (key) to the item over its limit (value): the same item, or its
	 * superior item.
	 */
	public Map<DynamicObject, DynamicObject> getResultMap() {
		return this.resultMap;
	}

	public void setResultMap(Map<DynamicObject, DynamicObject> resultMap) {
		this.resultMap = resultMap;
	}
}
