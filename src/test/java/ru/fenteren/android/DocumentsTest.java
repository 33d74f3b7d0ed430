/*
 * Checks Documents.csvCell on sample cells. Each comes back in double quotes with inner quotes
 * doubled, and a leading =, +, -, @, tab or carriage return gains an apostrophe.
 */
package ru.fenteren.android;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {
  @Test public void csvCellQuotesAndNeutralisesFormulas() {
    assertEquals("\"a\"\"b\"", Documents.csvCell("a\"b"));
    for (String start : new String[] {"=", "+", "-", "@", "\t", "\r"}) assertEquals("\"'" + start + "1\"", Documents.csvCell(start + "1"));
    assertEquals("\"\"", Documents.csvCell(""));
    // Only the first character counts, so an = further in is left alone.
    assertEquals("\"1=2\"", Documents.csvCell("1=2"));
  }
}
