/*
 * Stand-in for the host platform (kd.bos.*): the option variables an operation runs with.
 */
package kd.bos.entity;

import java.util.HashMap;
import java.util.Map;

public class OperateOption {

	private final Map<String, String> variables = new HashMap<>();

	public static OperateOption create() {
		return new OperateOption();
	}

	public Map<String, String> getVariables() {
		return variables;
	}

	public void setVariableValue(String name, String value) {
		variables.put(name, value);
	}
}
