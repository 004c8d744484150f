/*
 * Stand-in for the host platform (kd.bos.*): checks whether any stored record references a base
 * data record.
 */
package kd.bos.basedataref;

import java.util.HashSet;
import java.util.Set;

import kd.bos.entity.BasedataEntityType;
import kd.bos.host.Store;

public class BaseDataCheckRefrence {

	private boolean draftValidReference;

	private final Set<String> ignoreRefEntityIds = new HashSet<>();

	public void setDraftValidReference(boolean draftValidReference) {
		this.draftValidReference = draftValidReference;
	}

	public Set<String> getIgnoreRefEntityIds() {
		return ignoreRefEntityIds;
	}

	public boolean isRefrenced(BasedataEntityType type, Object pk) {
		Set<String> ignored = new HashSet<>(ignoreRefEntityIds);
		ignored.add(type.getName());
		return Store.current().referrer(pk, ignored, draftValidReference) != null;
	}
}
