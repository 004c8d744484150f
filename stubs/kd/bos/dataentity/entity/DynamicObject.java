/*
 * Stand-in for the host platform (kd.bos.*): a record or entry row. Values are kept by field
 * name; a reference read from the store is resolved to a copy of the referenced record when it is
 * first read. Getters on a missing value return the field's default and convert between number,
 * string and boolean forms.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Ref;
import kd.bos.host.Store;
import kd.bos.host.Values;

public class DynamicObject extends DataEntityBase {

	private final DynamicObjectType type;

	private final Map<String, Object> values = new LinkedHashMap<>();

	private Object parent;

	public DynamicObject(DynamicObjectType type) {
		this.type = type;
	}

	@Override
	public Object getPkValue() {
		return get("id");
	}

	@Override
	public DynamicObjectType getDataEntityType() {
		return type;
	}

	public DynamicObjectType getDynamicObjectType() {
		return type;
	}

	public Object getParent() {
		return parent;
	}

	public void setParent(Object parent) {
		this.parent = parent;
	}

	/** The names of the values this object holds, in the order they were set. */
	public Map<String, Object> values() {
		return values;
	}

	public Object get(String name) {
		Object value = values.get(name);
		if (value instanceof Ref) {
			value = Store.current().resolve(((Ref) value).getId());
			values.put(name, value);
		}
		return value;
	}

	public void set(String name, Object value) {
		if (value instanceof DynamicObjectCollection) {
			((DynamicObjectCollection) value).setParent(this);
		}
		values.put(name, value);
	}

	public String getString(String name) {
		return Values.toText(get(name));
	}

	public BigDecimal getBigDecimal(String name) {
		return Values.toDecimal(get(name));
	}

	public long getLong(String name) {
		return Values.toDecimal(get(name)).longValue();
	}

	public int getInt(String name) {
		return Values.toDecimal(get(name)).intValue();
	}

	public boolean getBoolean(String name) {
		return Values.toBoolean(get(name));
	}

	public Date getDate(String name) {
		return Values.toDate(get(name));
	}

	public DynamicObject getDynamicObject(String name) {
		Object value = get(name);
		if (value == null || value instanceof DynamicObject) {
			return (DynamicObject) value;
		}
		// A raw id set where a reference belongs is resolved by id.
		long id = Values.toDecimal(value).longValue();
		return id == 0L ? null : Store.current().resolve(id);
	}

	public DynamicObjectCollection getDynamicObjectCollection(String name) {
		Object value = get(name);
		if (!(value instanceof DynamicObjectCollection)) {
			value = new DynamicObjectCollection();
			set(name, value);
		}
		return (DynamicObjectCollection) value;
	}

	@Override
	public String toString() {
		return type.getName() + values;
	}
}
