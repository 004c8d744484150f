/*
 * Formats amounts for messages: with a currency, the amount is shown at the currency's amount
 * precision behind the currency sign; without one, at two decimal places and without a sign.
 */
package kd.pmgt.pmbs.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 金额格式化工具类
 */
public class CurrencyFormatUtil {

	/** Decimal places used when there is no currency. */
	private static final int DEFAULT_PRECISION = 2;

	private CurrencyFormatUtil() {
	}

	/**
	 * Returns the amount rounded half-up to the currency's amtprecision, led by the currency's
	 * sign, for example "¥1234.50". A null currency gives two decimals and no sign; a null amount
	 * counts as 0.
	 */
	public static String getAfterFormatString(DynamicObject currency, BigDecimal amount) {
		BigDecimal value = amount == null ? BigDecimal.ZERO : amount;
		if (currency == null) {
			return value.setScale(DEFAULT_PRECISION, RoundingMode.HALF_UP).toPlainString();
		}
		int precision = currency.getInt("amtprecision");
		String sign = currency.getString("sign");
		return (sign == null ? "" : sign) + value.setScale(precision, RoundingMode.HALF_UP).toPlainString();
	}
}
