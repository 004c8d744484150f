/*
 * Stand-in for the host platform (kd.bos.*): a filter, conditions that all must hold. and(...)
 * adds to the same filter and returns it.
 */
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

public class QFilter {

	private final List<Object[]> conditions = new ArrayList<>();

	public QFilter(String property, String cp, Object value) {
		and(property, cp, value);
	}

	public QFilter and(String property, String cp, Object value) {
		conditions.add(new Object[] { property.trim(), cp.trim().toLowerCase(), value });
		return this;
	}

	public QFilter and(QFilter filter) {
		conditions.addAll(filter.conditions);
		return this;
	}

	public QFilter[] toArray() {
		return new QFilter[] { this };
	}

	/** The conditions, each a property path, an operator and a value. */
	public List<Object[]> getConditions() {
		return conditions;
	}

	@Override
	public String toString() {
		StringBuilder text = new StringBuilder();
		conditions.forEach(c -> text.append(text.length() == 0 ? "" : " and ").append(c[0]).append(' ').append(c[1]).append(' ').append(c[2]));
		return text.toString();
	}
}
