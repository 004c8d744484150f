/*
 * Stand-in for the host platform (kd.bos.*): the fields a plug-in asks to have loaded. The
 * stand-in always loads whole bills.
 */
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {

	private final List<String> fieldKeys = new ArrayList<>();

	public List<String> getFieldKeys() {
		return fieldKeys;
	}
}
