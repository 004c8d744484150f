/*
 * Stand-in for the host platform (kd.bos.*): the links between bills that a push records. They
 * are the rows of the store's link table, botp_link (sourceentity, sourceid, targetentity,
 * targetid).
 */
package kd.bos.servicehelper.botp;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;

public class BFTrackerServiceHelper {

	public static Map<String, HashSet<Long>> findTargetBills(String entityNumber, Long[] billIds) {
		return follow("source", "target", entityNumber, billIds);
	}

	public static Map<String, HashSet<Long>> findSourceBills(String entityNumber, Long[] billIds) {
		return follow("target", "source", entityNumber, billIds);
	}

	private static Map<String, HashSet<Long>> follow(String from, String to, String entityNumber, Long[] billIds) {
		List<Long> ids = Arrays.asList(billIds);
		Map<String, HashSet<Long>> result = new HashMap<>();
		for (DynamicObject link : Store.current().all("botp_link")) {
			if (entityNumber.equals(link.getString(from + "entity")) && ids.contains(link.getLong(from + "id"))) {
				result.computeIfAbsent(link.getString(to + "entity"), key -> new HashSet<>()).add(link.getLong(to + "id"));
			}
		}
		return result;
	}
}
