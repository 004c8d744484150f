/*
 * Conversions of raw field values (numbers, numeric strings or null) to primitive types, for
 * combo and quantity fields that may hold either a number or its text.
 */
package kd.pmgt.pmbs.common.utils;

/**
 * 类型转换工具类
 */
public class TypeUtils {

	private TypeUtils() {
	}

	/**
	 * Converts a value to an int: null or a blank string gives 0, a number is truncated to its
	 * integer part and a string is parsed ("2" gives 2, "2.0" gives 2).
	 */
	public static int nullToInt(Object value) {
		return NumberHelper.toBigDecimal(value).intValue();
	}

	/**
	 * Converts a value to a double: null or a blank string gives 0, a number keeps its value and
	 * a string is parsed.
	 */
	public static double StringToDouble(Object value) {
		return NumberHelper.toBigDecimal(value).doubleValue();
	}
}
