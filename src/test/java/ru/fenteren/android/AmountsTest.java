/*
 * Checks Amounts: parsing typed decimals into scaled whole numbers, rounding of line and percent
 * products, and decimal formatting.
 */
package ru.fenteren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AmountsTest {
  @Test public void parseScalesAndRefuses() {
    // Surrounding spaces are trimmed and a comma is read as the decimal point, so " 12,5 " at 2
    // places gives 1250.
    assertEquals(1250, Amounts.parse(" 12,5 ", 2, 10_000));
    assertEquals("Введите число: до 2 знаков после запятой",
        assertThrows(IllegalArgumentException.class, () -> Amounts.parse("1.234", 2, 1_000_000)).getMessage());
    assertThrows(IllegalArgumentException.class, () -> Amounts.parse("-1", 2, 1_000_000));
    assertEquals("Слишком большое число", assertThrows(IllegalArgumentException.class, () -> Amounts.parse("100.01", 2, 10_000)).getMessage());
  }

  @Test public void lineAndPercentRoundHalfUpAndRefuseOverflow() {
    assertEquals(299, Amounts.line(1500, 199));
    assertEquals(125, Amounts.percent(999, 1250));
    assertEquals(0, Amounts.percent(1, 4999));
    assertThrows(ArithmeticException.class, () -> Amounts.line(Long.MAX_VALUE, 2));
  }

  @Test public void formats() {
    assertEquals("2.5", Amounts.decimal(2500, 3));
    assertEquals("10", Amounts.decimal(1000, 2));
  }
}
