/*
 * Divides two doubles with decimal rounding instead of plain binary floating point.
 */
package com.garvirel.android.ke.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class NumberUtils {
	/**
	 * a / b rounded half up to scale decimals, e.g. divide(2, 3, 3) gives 0.667. b must not be 0.
	 */
	public static double divide(double a, double b, int scale) {
		// valueOf uses the double's shortest decimal text, so 0.1 stays 0.1 rather than its exact
		// binary expansion.
		BigDecimal dividend = BigDecimal.valueOf(a);
		BigDecimal divisor = BigDecimal.valueOf(b);
		return dividend.divide(divisor, scale, RoundingMode.HALF_UP).doubleValue();
	}
}
