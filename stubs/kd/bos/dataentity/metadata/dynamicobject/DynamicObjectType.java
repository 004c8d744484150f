/*
 * Stand-in for the host platform (kd.bos.*): the type of a record, named by its entity number.
 * Records carry any field, so every property exists.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.FormMeta;

public class DynamicObjectType {

	private final String name;

	public DynamicObjectType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public LocaleString getDisplayName() {
		return new LocaleString(FormMeta.displayName(name));
	}

	public Object getProperty(String propertyName) {
		return propertyName;
	}
}
