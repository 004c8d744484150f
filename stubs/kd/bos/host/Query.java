/*
 * Stand-in for the host platform (kd.bos.*): filters and flat query rows over the store's
 * records. A path is a header field, ref.field through a reference, or entry.field for entry
 * rows; a record meets the conditions on an entry when one of its rows meets all of them.
 */
package kd.bos.host;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public final class Query {

	private Query() {
	}

	/** Copies of the entity's records that meet every filter. */
	public static List<DynamicObject> find(String entity, QFilter[] filters) {
		List<Object[]> conditions = conditions(filters);
		List<DynamicObject> result = new ArrayList<>();
		for (DynamicObject record : Store.current().all(entity)) {
			if (meets(record, conditions)) {
				result.add(record);
			}
		}
		return result;
	}

	/** Flat rows keyed by the selected names as written, one per matching entry row when an entry field is selected. */
	public static DynamicObjectCollection rows(String entity, String selectFields, QFilter[] filters) {
		List<Object[]> conditions = conditions(filters);
		List<String> fields = new ArrayList<>();
		for (String field : selectFields.split(",")) {
			if (!field.trim().isEmpty()) {
				fields.add(field.trim());
			}
		}
		DynamicObjectCollection result = new DynamicObjectCollection();
		for (DynamicObject record : find(entity, filters)) {
			String entry = null;
			for (String field : fields) {
				if (field.contains(".") && isEntry(record, head(field))) {
					entry = head(field);
				}
			}
			if (entry == null) {
				result.add(flat(entity, record, null, null, fields));
				continue;
			}
			List<Object[]> entryConditions = new ArrayList<>();
			for (Object[] condition : conditions) {
				if (head((String) condition[0]).equals(entry)) {
					entryConditions.add(new Object[] { tail((String) condition[0]), condition[1], condition[2] });
				}
			}
			for (DynamicObject row : record.getDynamicObjectCollection(entry)) {
				if (meets(row, entryConditions)) {
					result.add(flat(entity, record, entry, row, fields));
				}
			}
		}
		return result;
	}

	private static DynamicObject flat(String entity, DynamicObject record, String entry, DynamicObject row, List<String> fields) {
		DynamicObject flat = new DynamicObject(new DynamicObjectType(entity));
		for (String field : fields) {
			Object value = entry != null && head(field).equals(entry) ? path(row, tail(field)) : path(record, field);
			flat.set(field, value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
		}
		return flat;
	}

	private static List<Object[]> conditions(QFilter[] filters) {
		List<Object[]> conditions = new ArrayList<>();
		if (filters != null) {
			for (QFilter filter : filters) {
				if (filter != null) {
					conditions.addAll(filter.getConditions());
				}
			}
		}
		return conditions;
	}

	/** Whether the object meets all conditions, those on an entry by one row meeting them together. */
	static boolean meets(DynamicObject object, List<Object[]> conditions) {
		Map<String, List<Object[]>> byEntry = new LinkedHashMap<>();
		for (Object[] condition : conditions) {
			String property = (String) condition[0];
			if (property.contains(".") && isEntry(object, head(property))) {
				byEntry.computeIfAbsent(head(property), key -> new ArrayList<>())
						.add(new Object[] { tail(property), condition[1], condition[2] });
			} else if (!test(path(object, property), (String) condition[1], condition[2])) {
				return false;
			}
		}
		for (Map.Entry<String, List<Object[]>> entry : byEntry.entrySet()) {
			boolean found = false;
			for (DynamicObject row : object.getDynamicObjectCollection(entry.getKey())) {
				found = found || meets(row, entry.getValue());
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}

	private static boolean isEntry(DynamicObject object, String field) {
		return object.values().get(field) instanceof DynamicObjectCollection;
	}

	private static String head(String path) {
		int dot = path.indexOf('.');
		return dot < 0 ? path : path.substring(0, dot);
	}

	private static String tail(String path) {
		return path.substring(path.indexOf('.') + 1);
	}

	/** The value at a header path, through references. */
	static Object path(DynamicObject object, String path) {
		String[] fields = path.split("\\.");
		DynamicObject current = object;
		for (int i = 0; i < fields.length - 1 && current != null; i++) {
			current = current.getDynamicObject(fields[i]);
		}
		return current == null ? null : current.get(fields[fields.length - 1]);
	}

	static boolean test(Object actual, String cp, Object expected) {
		switch (cp) {
		case "=":
			return Values.compare(actual, expected) == 0;
		case "!=":
			return Values.compare(actual, expected) != 0;
		case ">":
			return Values.compare(actual, expected) > 0;
		case "in":
			return values(expected).stream().anyMatch(one -> Values.compare(actual, one) == 0);
		case "not in":
			return values(expected).stream().noneMatch(one -> Values.compare(actual, one) == 0);
		case "is not null":
			return actual != null && !Values.toText(actual).trim().isEmpty();
		default:
			// Only these six operators are evaluated here, and any other (such as <, >=, <=, like)
			// throws. The platform's queries accept those operators.
			throw new IllegalArgumentException("unknown compare operator: " + cp);
		}
	}

	private static Collection<?> values(Object expected) {
		if (expected instanceof Collection) {
			return (Collection<?>) expected;
		}
		if (expected != null && expected.getClass().isArray()) {
			List<Object> list = new ArrayList<>();
			for (int i = 0; i < Array.getLength(expected); i++) {
				list.add(Array.get(expected, i));
			}
			return list;
		}
		return Arrays.asList(expected);
	}
}
