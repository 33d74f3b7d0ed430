/*
 * Checks PaintCalculation.calculate, which takes six text values (among them a unit index, the
 * layer count, consumption per layer and a reserve percent). It returns litres, whole cans, the
 * litres those cans hold, and a transfer path that isTransferPath accepts only in its exact
 * canonical form.
 */
package ru.fenteren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PaintCalculationTest {
  @Test public void litresCansAndPurchaseForBothUnits() {
    // 50 × 0,12 × 2 layers is 12 litres, and a 10 % reserve makes 13.2. 13.2 / 2.7 is about 4.9,
    // rounded up to 5 cans, which hold 5 × 2.7 = 13.5 litres.
    PaintCalculation.Result perMetre = PaintCalculation.calculate("50", 0, "0,12", "2", "10", "2,7");
    assertEquals(13.2, perMetre.litres(), 1e-9);
    assertEquals(5, perMetre.cans());
    assertEquals(13.5, perMetre.purchaseLitres(), 1e-9);
    // Under unit 1 the third value divides: 40 / 10 × 2 layers = 8 litres with no reserve, exactly
    // 4 cans of 2.
    PaintCalculation.Result perLitre = PaintCalculation.calculate("40", 1, "10", "2", "0", "2");
    assertEquals(8, perLitre.litres(), 1e-9);
    assertEquals(4, perLitre.cans());
  }

  @Test public void badInputNamesTheField() {
    assertEquals("Укажите целое количество слоёв от 1 до 10",
        assertThrows(IllegalArgumentException.class, () -> PaintCalculation.calculate("40", 0, "0,1", "11", "10", "9")).getMessage());
    assertTrue(assertThrows(IllegalArgumentException.class, () -> PaintCalculation.calculate("40", 0, "11", "2", "10", "9"))
        .getMessage().startsWith("«Расход на один слой»"));
    assertTrue(assertThrows(IllegalArgumentException.class, () -> PaintCalculation.calculate("40", 0, "0,1", "2", "101", "9"))
        .getMessage().startsWith("«Запас, %»"));
    assertEquals("Выберите единицу расхода", assertThrows(IllegalArgumentException.class, () -> PaintCalculation.calculate("40", 2, "1", "2", "0", "9")).getMessage());
  }

  @Test public void transferPathMustBeCanonical() {
    // "02" comes back as "2", so the path is rebuilt from parsed values. isTransferPath refuses a
    // leading zero, a trailing comma, a dot decimal and a zero first value.
    String path = PaintCalculation.calculate("40", 1, "10", "02", "10", "9").transferPath();
    assertEquals(PaintCalculation.TRANSFER_PREFIX + "40,1,10,2,10,9", path);
    assertTrue(PaintCalculation.isTransferPath(path));
    assertFalse(PaintCalculation.isTransferPath(PaintCalculation.TRANSFER_PREFIX + "40,1,10,02,10,9"));
    assertFalse(PaintCalculation.isTransferPath(PaintCalculation.TRANSFER_PREFIX + "40,1,10,2,10,9,"));
    assertFalse(PaintCalculation.isTransferPath(PaintCalculation.TRANSFER_PREFIX + "40.0,1,10,2,10,9"));
    assertFalse(PaintCalculation.isTransferPath(PaintCalculation.TRANSFER_PREFIX + "0,1,10,2,10,9"));
    assertFalse(PaintCalculation.isTransferPath("/calculators"));
  }
}
