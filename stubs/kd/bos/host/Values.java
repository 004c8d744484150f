/*
 * Stand-in for the host platform (kd.bos.*): conversions between the number, string, boolean
 * and date forms of a value, and the loose comparison the store's filters use.
 */
package kd.bos.host;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public final class Values {

	private Values() {
	}

	public static String toText(Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof DynamicObject) {
			return toText(((DynamicObject) value).getPkValue());
		}
		if (value instanceof BigDecimal) {
			return ((BigDecimal) value).toPlainString();
		}
		if (value instanceof Date) {
			return formatDate((Date) value);
		}
		return value.toString();
	}

	public static BigDecimal toDecimal(Object value) {
		if (value == null) {
			return BigDecimal.ZERO;
		}
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value instanceof Integer || value instanceof Long || value instanceof Short || value instanceof Byte) {
			return BigDecimal.valueOf(((Number) value).longValue());
		}
		if (value instanceof Number) {
			return new BigDecimal(value.toString());
		}
		if (value instanceof Boolean) {
			return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
		}
		if (value instanceof DynamicObject) {
			return toDecimal(((DynamicObject) value).getPkValue());
		}
		if (value instanceof Date) {
			return BigDecimal.valueOf(((Date) value).getTime());
		}
		String text = value.toString().trim();
		if ("true".equalsIgnoreCase(text)) {
			return BigDecimal.ONE;
		}
		try {
			return text.isEmpty() || "false".equalsIgnoreCase(text) ? BigDecimal.ZERO : new BigDecimal(text);
		} catch (NumberFormatException e) {
			throw new NumberFormatException("not a number: " + text);
		}
	}

	public static boolean toBoolean(Object value) {
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		if (value == null) {
			return false;
		}
		String text = toText(value).trim();
		return "true".equalsIgnoreCase(text) || (isNumber(text) && new BigDecimal(text).signum() != 0);
	}

	public static Date toDate(Object value) {
		if (value == null || value instanceof Date) {
			return (Date) value;
		}
		if (value instanceof Number) {
			return new Date(((Number) value).longValue());
		}
		String text = value.toString().trim();
		if (text.isEmpty()) {
			return null;
		}
		try {
			return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
		} catch (ParseException e) {
			throw new IllegalArgumentException("not a date: " + text, e);
		}
	}

	public static boolean isDateText(String text) {
		return text.matches("\\d{4}-\\d{2}-\\d{2}( \\d{2}:\\d{2}:\\d{2})?");
	}

	public static String formatDate(Date date) {
		String full = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
		return full.endsWith(" 00:00:00") ? full.substring(0, 10) : full;
	}

	static boolean isNumber(String text) {
		return text.matches("-?\\d+(\\.\\d+)?");
	}

	/**
	 * Compares two values loosely: a reference by its id, numbers, strings and booleans by their
	 * common form ("12" = 12, true = "1"); a missing value as the other side's default.
	 */
	public static int compare(Object left, Object right) {
		left = key(left);
		right = key(right);
		if (left == null && right == null) {
			return 0;
		}
		Object sample = left != null ? left : right;
		if (left instanceof Date || right instanceof Date) {
			long l = left == null ? 0L : toDate(left).getTime();
			long r = right == null ? 0L : toDate(right).getTime();
			return Long.compare(l, r);
		}
		if (sample instanceof Boolean) {
			return Boolean.compare(toBoolean(left), toBoolean(right));
		}
		String l = toText(left);
		String r = toText(right);
		boolean leftNumeric = left == null || left instanceof Number || left instanceof Boolean || isNumber(l);
		boolean rightNumeric = right == null || right instanceof Number || right instanceof Boolean || isNumber(r);
		if (leftNumeric && rightNumeric) {
			return toDecimal(left).compareTo(toDecimal(right));
		}
		return l.compareTo(r);
	}

	private static Object key(Object value) {
		if (value instanceof DynamicObject) {
			return ((DynamicObject) value).getPkValue();
		}
		if (value instanceof Ref) {
			return ((Ref) value).getId();
		}
		return value;
	}
}
