/*
 * Pushes an audited listing change up the contract listing tree: updateContractParentDataOnAudit
 * walks from the given parent through each ancestor, adding the changed amounts at every level.
 * findListing lets it reuse objects already in the caller's update list, so a listing is neither
 * loaded twice nor added twice. Saving the list stays with the caller.
 */
package kd.pmgt.pmct.business.helper;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 合同清单帮助类
 */
public class ContractListHelper {

	private ContractListHelper() {
	}

	/**
	 * 审核时把清单的变更金额逐级累加到上级及各祖先清单（含税变更金额、最新含税金额、最新无税金额），并标记已变更；
	 * 已在更新列表中的清单直接修改，其余清单加载后加入列表，由调用方保存。
	 */
	public static void updateContractParentDataOnAudit(List<DynamicObject> listUpdateList, DynamicObject parentListing,
			BigDecimal changedTaxAmount, BigDecimal changedAmount) {
		// Null changes count as zero, so ancestors are still flagged as changed.
		BigDecimal taxAmount = changedTaxAmount == null ? BigDecimal.ZERO : changedTaxAmount;
		BigDecimal amount = changedAmount == null ? BigDecimal.ZERO : changedAmount;
		DynamicObject parent = parentListing;
		// For a chain parent, grandparent, root, the loop updates three listings and stops when a
		// listing has no parent.
		while (parent != null) {
			DynamicObject listing = findListing(listUpdateList, parent.getPkValue());
			if (listing == null) {
				listing = BusinessDataServiceHelper.loadSingle(parent.getPkValue(), "pmct_contractlist");
				listUpdateList.add(listing);
			}
			// The taxed change goes into both taxed fields; latestamount gets the untaxed change.
			listing.set("chgoftaxamount", listing.getBigDecimal("chgoftaxamount").add(taxAmount));
			listing.set("lstoftaxamount", listing.getBigDecimal("lstoftaxamount").add(taxAmount));
			listing.set("latestamount", listing.getBigDecimal("latestamount").add(amount));
			listing.set("ischanged", Boolean.TRUE);
			parent = listing.getDynamicObject("parent");
		}
	}

	private static DynamicObject findListing(List<DynamicObject> listings, Object id) {
		for (DynamicObject listing : listings) {
			// Keys are compared as text, so a Long key and a String key of the same id still
			// match.
			if (String.valueOf(listing.getPkValue()).equals(String.valueOf(id))) {
				return listing;
			}
		}
		return null;
	}
}
