/*
 * Stand-in for the host platform (kd.bos.*): what a reference check found for one record.
 */
package kd.bos.basedataref;

public class BaseDataCheckRefrenceResult {

	private final RefenceKey refenceKey;

	public BaseDataCheckRefrenceResult(String refEntityKey) {
		this.refenceKey = new RefenceKey(refEntityKey);
	}

	public RefenceKey getRefenceKey() {
		return refenceKey;
	}

	/** The entity whose record holds the reference. */
	public static class RefenceKey {

		private final String refEntityKey;

		RefenceKey(String refEntityKey) {
			this.refEntityKey = refEntityKey;
		}

		public String getRefEntityKey() {
			return refEntityKey;
		}
	}
}
