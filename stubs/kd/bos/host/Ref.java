/*
 * Stand-in for the host platform (kd.bos.*): a reference as the store keeps it, the id of the
 * referenced record.
 */
package kd.bos.host;

public final class Ref {

	private final Long id;

	public Ref(Long id) {
		this.id = id;
	}

	public Long getId() {
		return id;
	}
}
