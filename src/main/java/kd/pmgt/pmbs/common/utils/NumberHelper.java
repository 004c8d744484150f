/*
 * Null-safe decimal arithmetic for amounts and quantities read from bills. Every argument may be
 * a BigDecimal, another Number, a numeric String or null; null and blank strings count as zero.
 */
package kd.pmgt.pmbs.common.utils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;

/**
 * 数值计算工具类
 */
public class NumberHelper {

	private NumberHelper() {
	}

	/**
	 * Converts a value to a BigDecimal: null or a blank string gives 0, a number keeps its value
	 * and a string is parsed (a string that is not a number throws NumberFormatException).
	 */
	public static BigDecimal toBigDecimal(Object value) {
		if (value == null) {
			return BigDecimal.ZERO;
		}
		if (value instanceof BigDecimal) {
			return (BigDecimal) value;
		}
		if (value instanceof BigInteger) {
			return new BigDecimal((BigInteger) value);
		}
		if (value instanceof Integer || value instanceof Long || value instanceof Short
				|| value instanceof Byte) {
			return BigDecimal.valueOf(((Number) value).longValue());
		}
		if (value instanceof Number) {
			return BigDecimal.valueOf(((Number) value).doubleValue());
		}
		String text = value.toString().trim();
		if (text.isEmpty()) {
			return BigDecimal.ZERO;
		}
		return new BigDecimal(text);
	}

	/**
	 * Returns a + b.
	 */
	public static BigDecimal add(Object a, Object b) {
		return toBigDecimal(a).add(toBigDecimal(b));
	}

	/**
	 * Returns a - b.
	 */
	public static BigDecimal subtract(Object a, Object b) {
		return toBigDecimal(a).subtract(toBigDecimal(b));
	}

	/**
	 * Compares a with b by value (scale ignored): negative, zero or positive as a is less than,
	 * equal to or greater than b.
	 */
	public static int compareValue(Object a, Object b) {
		return toBigDecimal(a).compareTo(toBigDecimal(b));
	}

	/**
	 * Returns a / b at the given scale and rounding mode; 0 when b is zero.
	 */
	public static BigDecimal divide(Object a, Object b, int scale, RoundingMode roundingMode) {
		BigDecimal divisor = toBigDecimal(b);
		if (divisor.signum() == 0) {
			return BigDecimal.ZERO;
		}
		return toBigDecimal(a).divide(divisor, scale, roundingMode);
	}
}
