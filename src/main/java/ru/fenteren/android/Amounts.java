/*
 * Does fixed-point money and quantity arithmetic on longs. parse turns decimal text into a scaled
 * integer, line and percent multiply with half-up rounding and throw on overflow, and decimal and
 * money format values back.
 */
package ru.fenteren.android;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.Locale;

public final class Amounts {
  private Amounts() {}

  public static long parse(String raw, int scale, long max) {
    // A comma is accepted as the decimal point. No sign is allowed, so "12,5" with scale 2 becomes
    // 1250.
    String value = raw.trim().replace(',', '.');
    if (!value.matches("\\d{1,10}(\\.\\d{1," + scale + "})?"))
      throw new IllegalArgumentException("Введите число: до " + scale + " знаков после запятой");
    long result = new BigDecimal(value).movePointRight(scale).longValueExact();
    if (result < 0 || result > max) throw new IllegalArgumentException("Слишком большое число");
    return result;
  }

  public static long line(long quantity, long price) {
    // Example: 1500 times 199 gives 298500, plus 500 gives 299000, divided by 1000 gives 299.
    return Math.addExact(Math.multiplyExact(quantity, price), 500) / 1000;
  }

  public static long percent(long base, int basisPoints) {
    // Basis points: 10000 means 100%. Example: 999 at 1250 gives 1248750, plus 5000 gives 1253750,
    // divided by 10000 gives 125.
    return Math.addExact(Math.multiplyExact(base, basisPoints), 5000) / 10000;
  }

  public static String decimal(long value, int scale) {
    return BigDecimal.valueOf(value, scale).stripTrailingZeros().toPlainString();
  }

  public static String money(long kopecks) {
    return NumberFormat.getCurrencyInstance(new Locale("ru", "RU")).format(BigDecimal.valueOf(kopecks, 2));
  }
}
