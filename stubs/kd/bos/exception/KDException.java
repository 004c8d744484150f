/*
 * Stand-in for the host platform (kd.bos.*): the platform's exception.
 */
package kd.bos.exception;

public class KDException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public KDException(String message) {
		super(message);
	}
}
