/*
 * Stand-in for the host platform (kd.bos.*): checks which records of an entity other records
 * reference, leaving out the entities asked to be ignored and drafts.
 */
package kd.bos.servicehelper.basedata;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.basedataref.BaseDataCheckRefrenceResult;
import kd.bos.host.FormMeta;
import kd.bos.host.Store;

public class BaseDataRefrenceHelper {

	public static Map<Object, BaseDataCheckRefrenceResult> checkRefrenced(String entityNumber, Object[] pks,
			List<String> ignoreRefEntityIds, Set<String> ignoreRefProperties, Boolean draftValidReference) {
		Set<String> ignored = new HashSet<>(ignoreRefEntityIds);
		ignored.addAll(FormMeta.tables(entityNumber));
		Map<Object, BaseDataCheckRefrenceResult> result = new HashMap<>();
		for (Object pk : pks) {
			String referrer = Store.current().referrer(pk, ignored, Boolean.TRUE.equals(draftValidReference));
			if (referrer != null) {
				result.put(pk, new BaseDataCheckRefrenceResult(referrer));
			}
		}
		return result;
	}
}
