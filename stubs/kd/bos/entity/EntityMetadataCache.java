/*
 * Stand-in for the host platform (kd.bos.*): entity types by number, from the forms' metadata.
 */
package kd.bos.entity;

import kd.bos.host.FormMeta;

public class EntityMetadataCache {

	public static MainEntityType getDataEntityType(String entityNumber) {
		return FormMeta.isBasedata(entityNumber) ? new BasedataEntityType(entityNumber) : new MainEntityType(entityNumber);
	}
}
