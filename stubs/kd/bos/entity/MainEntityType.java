/*
 * Stand-in for the host platform (kd.bos.*): the type of a bill or base data entity.
 */
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MainEntityType extends DynamicObjectType {

	public MainEntityType(String name) {
		super(name);
	}
}
