/*
 * Stand-in for the host platform (kd.bos.*): localised texts; it returns the Chinese text given.
 */
package kd.bos.dataentity.resource;

public class ResManager {

	public static String loadKDString(String text, String key, String module, Object... args) {
		return text;
	}
}
