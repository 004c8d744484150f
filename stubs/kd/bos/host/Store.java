/*
 * Stand-in for the host platform (kd.bos.*): the store, one in-memory table per entity, read
 * from and written back to the JSON data file. A record is a DynamicObject; a reference is kept
 * as the referenced id and an entry as rows. Loads return copies; a save stores a copy and gives
 * a record or entry row without an id the next free one (ids are unique across all tables).
 */
package kd.bos.host;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;

public final class Store {

	private static Store current = new Store();

	private Map<String, Map<Long, DynamicObject>> tables = new LinkedHashMap<>();

	private long nextId = 1L;

	public static Store current() {
		return current;
	}

	public static Store use(Store store) {
		current = store;
		return store;
	}

	public static Store fromJson(String json) {
		Store store = new Store();
		JSONObject root = JSON.parseObject(json, Feature.OrderedField);
		for (Map.Entry<String, Object> table : root.entrySet()) {
			Map<Long, DynamicObject> records = store.table(table.getKey());
			for (Object record : (JSONArray) table.getValue()) {
				DynamicObject stored = store.fromJson((JSONObject) record, table.getKey());
				records.put((Long) stored.get("id"), stored);
			}
		}
		return store;
	}

	public static Store read(Path file) throws IOException {
		return fromJson(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
	}

	public void write(Path file) throws IOException {
		Files.write(file, toJson().getBytes(StandardCharsets.UTF_8));
	}

	public String toJson() {
		JSONObject root = new JSONObject(true);
		tables.forEach((name, records) -> {
			JSONArray array = new JSONArray();
			records.values().forEach(record -> array.add(toJson(record)));
			root.put(name, array);
		});
		return JSON.toJSONString(root, SerializerFeature.PrettyFormat, SerializerFeature.WriteBigDecimalAsPlain,
				SerializerFeature.DisableCircularReferenceDetect) + "\n";
	}

	private DynamicObject fromJson(JSONObject json, String typeName) {
		DynamicObject stored = new DynamicObject(new DynamicObjectType(typeName));
		for (Map.Entry<String, Object> field : json.entrySet()) {
			Object value = field.getValue();
			if (value instanceof JSONObject) {
				Object id = ((JSONObject) value).get("id");
				value = id == null ? null : new Ref(Values.toDecimal(id).longValue());
			} else if (value instanceof JSONArray) {
				DynamicObjectCollection rows = new DynamicObjectCollection();
				for (Object row : (JSONArray) value) {
					rows.add(fromJson((JSONObject) row, field.getKey()));
				}
				value = rows;
			} else if (value instanceof Integer || value instanceof Long || value instanceof BigInteger) {
				value = ((Number) value).longValue();
			} else if (value instanceof String && Values.isDateText((String) value)) {
				value = Values.toDate(value);
			}
			stored.set(field.getKey(), value);
		}
		if (stored.get("id") != null) {
			nextId = Math.max(nextId, stored.getLong("id") + 1);
		}
		return stored;
	}

	private static JSONObject toJson(DynamicObject stored) {
		JSONObject json = new JSONObject(true);
		stored.values().forEach((name, value) -> {
			if (value instanceof Ref) {
				JSONObject ref = new JSONObject(true);
				ref.put("id", ((Ref) value).getId());
				value = ((Ref) value).getId() == null ? null : ref;
			} else if (value instanceof DynamicObjectCollection) {
				JSONArray rows = new JSONArray();
				((DynamicObjectCollection) value).forEach(row -> rows.add(toJson(row)));
				value = rows;
			} else if (value instanceof Date) {
				value = Values.formatDate((Date) value);
			} else if (value instanceof BigDecimal && ((BigDecimal) value).scale() <= 0) {
				// a decimal keeps a fraction, so that it reads back as a decimal
				value = ((BigDecimal) value).setScale(1);
			}
			json.put(name, value);
		});
		return json;
	}

	private Map<Long, DynamicObject> table(String name) {
		return tables.computeIfAbsent(name, key -> new LinkedHashMap<>());
	}

	// ---------------------------------------------------------------- reads

	/** Copies of all records the entity sees (its own, a view's tables, or entry rows). */
	public List<DynamicObject> all(String entity) {
		List<DynamicObject> result = new ArrayList<>();
		String[] rowsOf = FormMeta.rowsOf(entity);
		if (rowsOf != null) {
			for (DynamicObject record : table(rowsOf[0]).values()) {
				for (DynamicObject row : record.getDynamicObjectCollection(rowsOf[1])) {
					result.add(copy(row, entity));
				}
			}
			return result;
		}
		for (String name : FormMeta.tables(entity)) {
			table(name).values().forEach(record -> result.add(copy(record, name)));
		}
		return result;
	}

	/** A copy of the record of the entity with that id, or null. */
	public DynamicObject find(String entity, Object id) {
		if (id == null) {
			return null;
		}
		long key = Values.toDecimal(id).longValue();
		String[] rowsOf = FormMeta.rowsOf(entity);
		if (rowsOf != null) {
			DynamicObject row = findRow(rowsOf[0], rowsOf[1], key);
			return row == null ? null : copy(row, entity);
		}
		for (String name : FormMeta.tables(entity)) {
			DynamicObject record = table(name).get(key);
			if (record != null) {
				return copy(record, name);
			}
		}
		return null;
	}

	/** A copy of the record or entry row with that id, whatever its entity; a bare one if none. */
	public DynamicObject resolve(Long id) {
		if (id == null) {
			return null;
		}
		for (Map.Entry<String, Map<Long, DynamicObject>> table : tables.entrySet()) {
			DynamicObject record = table.getValue().get(id);
			if (record != null) {
				return copy(record, table.getKey());
			}
		}
		for (Map<Long, DynamicObject> table : tables.values()) {
			for (DynamicObject record : table.values()) {
				DynamicObject row = findRow(record, id);
				if (row != null) {
					return copy(row, row.getDataEntityType().getName());
				}
			}
		}
		DynamicObject bare = new DynamicObject(new DynamicObjectType(""));
		bare.set("id", id);
		return bare;
	}

	private DynamicObject findRow(String table, String entry, long id) {
		for (DynamicObject record : table(table).values()) {
			for (DynamicObject row : record.getDynamicObjectCollection(entry)) {
				if (row.getLong("id") == id) {
					return row;
				}
			}
		}
		return null;
	}

	private static DynamicObject findRow(DynamicObject stored, long id) {
		for (Object value : stored.values().values()) {
			if (value instanceof DynamicObjectCollection) {
				for (DynamicObject row : (DynamicObjectCollection) value) {
					DynamicObject found = row.getLong("id") == id ? row : findRow(row, id);
					if (found != null) {
						return found;
					}
				}
			}
		}
		return null;
	}

	private static DynamicObject copy(DynamicObject stored, String typeName) {
		DynamicObject copy = new DynamicObject(EntityMetadataCache.getDataEntityType(typeName));
		copyValues(stored, copy);
		copy.getDataEntityState().setFromDatabase(true);
		return copy;
	}

	private static void copyValues(DynamicObject from, DynamicObject to) {
		from.values().forEach((name, value) -> {
			if (value instanceof DynamicObjectCollection) {
				DynamicObjectCollection rows = new DynamicObjectCollection();
				to.set(name, rows);
				for (DynamicObject row : (DynamicObjectCollection) value) {
					DynamicObject rowCopy = new DynamicObject(new DynamicObjectType(name));
					copyValues(row, rowCopy);
					rowCopy.getDataEntityState().setFromDatabase(true);
					rows.add(rowCopy);
				}
			} else {
				to.set(name, value instanceof Date ? new Date(((Date) value).getTime()) : value);
			}
		});
	}

	/**
	 * The first entity, outside those ignored, with a record that references the id; drafts
	 * (status A) count only when asked for. Null when nothing references it.
	 */
	public String referrer(Object id, Collection<String> ignoredEntities, boolean draftsCount) {
		long key = Values.toDecimal(id).longValue();
		for (Map.Entry<String, Map<Long, DynamicObject>> table : tables.entrySet()) {
			if (ignoredEntities.contains(table.getKey())) {
				continue;
			}
			for (DynamicObject record : table.getValue().values()) {
				boolean draft = "A".equals(record.values().get("billstatus"));
				if ((draftsCount || !draft) && references(record, key)) {
					return table.getKey();
				}
			}
		}
		return null;
	}

	private static boolean references(DynamicObject stored, long id) {
		for (Object value : stored.values().values()) {
			if (value instanceof Ref && ((Ref) value).getId() != null && ((Ref) value).getId() == id) {
				return true;
			}
			if (value instanceof DynamicObjectCollection) {
				for (DynamicObject row : (DynamicObjectCollection) value) {
					if (references(row, id)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	// ---------------------------------------------------------------- writes

	/** Stores a copy of the record as the given entity (its own type when null). */
	public void save(DynamicObject record, String entity) {
		String name = entity == null ? record.getDataEntityType().getName() : entity;
		String[] rowsOf = FormMeta.rowsOf(name);
		if (rowsOf != null) {
			DynamicObject row = findRow(rowsOf[0], rowsOf[1], record.getLong("id"));
			if (row == null) {
				throw new IllegalStateException("no row " + record.getPkValue() + " of " + name);
			}
			DynamicObject stored = toStored(record, rowsOf[1]);
			row.values().clear();
			row.values().putAll(stored.values());
		} else {
			String table = FormMeta.tables(name).get(0);
			for (String candidate : FormMeta.tables(name)) {
				if (table(candidate).containsKey(record.getLong("id"))) {
					table = candidate;
				}
			}
			DynamicObject stored = toStored(record, table);
			table(table).put(stored.getLong("id"), stored);
		}
		record.getDataEntityState().setFromDatabase(true);
	}

	public boolean delete(String entity, Object id) {
		long key = Values.toDecimal(id).longValue();
		boolean removed = false;
		for (String name : FormMeta.tables(entity)) {
			removed |= table(name).remove(key) != null;
		}
		return removed;
	}

	private DynamicObject toStored(DynamicObject record, String typeName) {
		if (record.getLong("id") == 0L) {
			record.set("id", nextId++);
		}
		nextId = Math.max(nextId, record.getLong("id") + 1);
		DynamicObject stored = new DynamicObject(new DynamicObjectType(typeName));
		record.values().forEach((name, value) -> {
			if (value instanceof DynamicObject) {
				Object id = ((DynamicObject) value).getPkValue();
				value = new Ref(id == null ? null : Values.toDecimal(id).longValue());
			} else if (value instanceof DynamicObjectCollection) {
				DynamicObjectCollection rows = new DynamicObjectCollection();
				((DynamicObjectCollection) value).forEach(row -> rows.add(toStored(row, name)));
				value = rows;
			} else if (value instanceof Date) {
				value = new Date(((Date) value).getTime());
			} else if (value instanceof Integer) {
				value = ((Integer) value).longValue();
			}
			stored.values().put(name, value);
		});
		return stored;
	}

	// ---------------------------------------------------------------- transactions

	/** A copy of every table, for rolling a failed transaction back. */
	public Object snapshot() {
		Map<String, Map<Long, DynamicObject>> copy = new LinkedHashMap<>();
		tables.forEach((name, records) -> {
			Map<Long, DynamicObject> recordsCopy = new LinkedHashMap<>();
			records.forEach((id, record) -> {
				DynamicObject recordCopy = new DynamicObject(record.getDataEntityType());
				copyValues(record, recordCopy);
				recordsCopy.put(id, recordCopy);
			});
			copy.put(name, recordsCopy);
		});
		return new Object[] { copy, nextId };
	}

	@SuppressWarnings("unchecked")
	public void restore(Object snapshot) {
		tables = (Map<String, Map<Long, DynamicObject>>) ((Object[]) snapshot)[0];
		nextId = (Long) ((Object[]) snapshot)[1];
	}
}
