/*
 * Jobs 24–27: the PDF and CSV shares from the editor, the export provider that serves them, and
 * the workspace activity with its export bridge's file transfer.
 */
package ru.fenteren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.fenteren.android.AppScreen.*;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs under Robolectric, so the app's content provider, cache directory, resolver and activities
 * all work inside a plain JVM test. Each test builds its own MainActivity or WorkspaceActivity and
 * then reads back what the app shared.
 */
@RunWith(RobolectricTestRunner.class)
public class ExportJobsTest {
  private static ContentResolver resolver() { return RuntimeEnvironment.getApplication().getContentResolver(); }

  /**
   * Reads every byte behind a content URI through the application's resolver, closing the stream
   * even when the read throws. The tests use it to see exactly what the export provider serves for
   * a URI.
   */
  private static byte[] read(Uri uri) throws Exception {
    try (InputStream input = resolver().openInputStream(uri)) { return input.readAllBytes(); }
  }

  /** Taps a share button in the editor and returns the shared file's address. */
  private static Uri share(MainActivity activity, String button) {
    tap(activity, button);
    // Sharing must start a chooser that wraps an ACTION_SEND intent carrying the file as
    // EXTRA_STREAM. The typed getParcelableExtra overloads used here exist only from API 33 on.
    Intent chooser = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    return send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
  }

  /**
   * Saves the estimate through the same Repository and Vault storage the app reads, then starts
   * MainActivity. The start screen then lists the estimate, and "Открыть смету" opens it in the
   * editor.
   */
  private static MainActivity editor(JSONObject data) throws Exception {
    Vault vault = new Vault(RuntimeEnvironment.getApplication());
    new Repository(vault, new Api(vault)).create(data);
    MainActivity activity = start();
    tap(activity, "Открыть смету");
    return activity;
  }

  /**
   * The first row is 2.5 units (2500 milli) at 400 rub (40 000 cents), with a formula-like name.
   * The second row is priced 0. With a 10% discount and 20% tax, the CSV totals work out to 1000
   * subtotal, 100 discount, 180 tax and 1080 in all.
   */
  private static JSONObject estimate() throws Exception {
    JSONObject data = Estimate.fresh("empty").put("title", "Ремонт ванной").put("client", "Орлов").put("discountBps", 1000).put("taxBps", 2000);
    data.getJSONArray("items").getJSONObject(0).put("name", "=СУММ(A1)").put("quantityMilli", 2500).put("priceCents", 40_000);
    data.getJSONArray("items").put(Estimate.item("Плитка", "м²", 1000, 0, "material", "Материалы"));
    return data;
  }

  /** The first page's image, decoded from the PDF's only JPEG stream of that page. */
  private static Bitmap firstPage(byte[] pdf) {
    // ISO-8859-1 maps each byte to exactly one char, so string indexes equal byte offsets into the
    // PDF. The image bytes run from just after the first "stream\n" that follows /DCTDecode to
    // just before the next "\nendstream".
    String text = new String(pdf, StandardCharsets.ISO_8859_1);
    int start = text.indexOf("stream\n", text.indexOf("/DCTDecode")) + "stream\n".length();
    return BitmapFactory.decodeByteArray(pdf, start, text.indexOf("\nendstream", start) - start);
  }

  @Test public void job24PdfIsSharedWithTheAccountsOwnBranding() throws Exception {
    MainActivity activity = editor(estimate());
    Uri uri = share(activity, "Поделиться PDF");
    // The URI must use the exports authority and a name of the form estimate-, then lowercase hex
    // and dashes, then .pdf.
    assertTrue(uri.toString().matches("content://ru\\.fenteren\\.app\\.exports/estimate-[a-f0-9-]+\\.pdf"));
    byte[] pdf = read(uri);
    assertTrue(new String(pdf, 0, 8, StandardCharsets.US_ASCII).startsWith("%PDF-1."));
    Bitmap free = firstPage(pdf);
    // The page image is 595 pixels wide, the width of A4 in points. Without an account, the sample
    // pixel at (100, 80) must have high red and high blue.
    assertEquals(595, free.getWidth());
    assertTrue(Color.red(free.getPixel(100, 80)) > 200 && Color.blue(free.getPixel(100, 80)) > 200);

    // Gives the new account an active pro subscription ending a day from now, the white-PDF
    // entitlement, and contractor branding with a logo.
    Site site = Site.register();
    server().setSubscription(site.email, new JSONObject().put("active", true).put("endsAt", System.currentTimeMillis() + 86_400_000L).put("tier", "pro"));
    server().setEntitlements(site.email, new JSONObject().put("canExportWhitePdf", true));
    server().setBranding(site.email, new JSONObject().put("contractor", new JSONObject().put("company", "ООО Ремонт").put("phone", "+7 900 000-00-00"))
        .put("logo", DocumentAppearanceTest.logo()));
    signIn(activity, site);
    tap(activity, "+  Создать смету без интернета");
    choose(activity, "С чистого листа");
    // After sign-in, a fresh blank estimate is shared again. The same pixel must now be strongly
    // blue with little red, so the branded page differs from the unbranded one.
    int logo = firstPage(read(share(activity, "Поделиться PDF"))).getPixel(100, 80);
    assertTrue(Color.blue(logo) > 120 && Color.red(logo) < 80);
  }

  @Test public void job25CsvIsSharedWithTotalsAndNeutralisedFormulas() throws Exception {
    MainActivity activity = editor(estimate());
    Uri uri = share(activity, "Поделиться таблицей CSV");
    assertTrue(uri.getLastPathSegment().endsWith(".csv"));
    // The shared file is decoded as UTF-8 and split on CRLF line ends.
    String[] lines = new String(read(uri), StandardCharsets.UTF_8).split("\r\n");
    // The header starts with a byte order mark and separates columns with semicolons.
    assertEquals("\uFEFFРаздел;Вид;Наименование;Ед.;Количество;Цена, руб.;Сумма, руб.", lines[0]);
    // Item cells are quoted, and amounts are written in rubles with a dot: 2500 milli becomes 2.5,
    // 40 000 cents becomes 400, and the line sum is 1000. The formula-like name gains the same
    // apostrophe csvCell adds.
    assertEquals("\"Работы\";\"Работа\";\"'=СУММ(A1)\";\"шт.\";\"2.5\";\"400\";\"1000\"", lines[1]);
    assertEquals("\"Материалы\";\"Материал\";\"Плитка\";\"м²\";\"1\";\"0\";\"0\"", lines[2]);
    // Summary rows are unquoted and put the label in the sixth column and the amount in the
    // seventh: 10% of 1000 is 100, 20% of the remaining 900 is 180, and 900 + 180 = 1080.
    assertEquals(";;;;;Скидка;100", lines[3]);
    assertEquals(";;;;;НДС;180", lines[4]);
    assertEquals(";;;;;ИТОГО;1080", lines[5]);
  }

  @Test public void job26ExportProviderServesOnlyExportsReadOnly() throws Exception {
    // A file written straight into the cache's exports folder is served under its own name, with
    // no share step in between.
    File exports = new File(RuntimeEnvironment.getApplication().getCacheDir(), "exports");
    exports.mkdirs();
    File file = new File(exports, "estimate-0a1b2c.csv");
    java.nio.file.Files.write(file.toPath(), "a;b".getBytes(StandardCharsets.UTF_8));
    Uri uri = Uri.parse("content://ru.fenteren.app.exports/" + file.getName());
    assertEquals("a;b", new String(read(uri), StandardCharsets.UTF_8));
    assertEquals("text/csv", resolver().getType(uri));
    // A query answers with the OpenableColumns display name and the size in bytes, which is 3 for
    // "a;b".
    try (Cursor cursor = resolver().query(uri, null, null, null, null)) {
      cursor.moveToFirst();
      assertEquals(file.getName(), cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
      assertEquals(3, cursor.getLong(cursor.getColumnIndex(OpenableColumns.SIZE)));
    }
    // Opening for writing is refused, whether alone or together with reading.
    assertThrows(FileNotFoundException.class, () -> resolver().openFileDescriptor(uri, "w"));
    assertThrows(FileNotFoundException.class, () -> resolver().openFileDescriptor(uri, "rw"));
    // The refused names cover uppercase hex, an extension other than csv, a file that does not
    // exist, and an encoded path climbing out of the folder. Each one fails to open, and its query
    // returns null.
    java.nio.file.Files.write(new File(exports, "estimate-AB.csv").toPath(), new byte[] {1});
    java.nio.file.Files.write(new File(exports, "estimate-0a.exe").toPath(), new byte[] {1});
    for (String name : new String[] {"estimate-AB.csv", "estimate-0a.exe", "estimate-ff.csv", "..%2Fshared_prefs%2Fvault.xml"}) {
      Uri other = Uri.parse("content://ru.fenteren.app.exports/" + name);
      assertThrows(FileNotFoundException.class, () -> resolver().openInputStream(other));
      assertNull(resolver().query(other, null, null, null, null));
    }
    // getType still answers for a name it will not open, falling back to the generic binary type.
    assertEquals("application/octet-stream", resolver().getType(Uri.parse("content://ru.fenteren.app.exports/estimate-0a.exe")));
  }

  @Test public void job27WorkspaceShowsItsHintAndTheBridgeTransfersAFile() throws Exception {
    server();
    Activity workspace = Robolectric.buildActivity(WorkspaceActivity.class,
        new Intent(RuntimeEnvironment.getApplication(), WorkspaceActivity.class).putExtra("path", "/start")).setup().get();
    // The activity opened with path /start must show the hint asking to update Android System
    // WebView.
    assertTrue(screen(workspace).contains("Для рабочего пространства обновите Android System WebView. Локальный редактор и PDF продолжат работать."));

    byte[] document = "%PDF-1.4\n% документ\n%%EOF\n".getBytes(StandardCharsets.UTF_8);
    String id = UUID.randomUUID().toString();
    // WorkspaceExports writes into the same cache exports folder the provider serves. The transfer
    // runs as export-start (id, name, total size), then export-chunk messages with Base64 data and
    // sequence numbers from 0, then export-end.
    WorkspaceExports exports = new WorkspaceExports(new File(workspace.getCacheDir(), "exports"));
    assertNull(exports.accept(new JSONObject().put("type", "export-start").put("id", id).put("name", "Смета.pdf").put("size", document.length)));
    // The document is split into the first 10 bytes and the rest, so reassembly has to join the
    // chunks in sequence order.
    assertNull(exports.accept(new JSONObject().put("type", "export-chunk").put("id", id).put("sequence", 0)
        .put("data", Base64.getEncoder().encodeToString(Arrays.copyOf(document, 10)))));
    assertNull(exports.accept(new JSONObject().put("type", "export-chunk").put("id", id).put("sequence", 1)
        .put("data", Base64.getEncoder().encodeToString(Arrays.copyOfRange(document, 10, document.length)))));
    // export-end carries the next sequence number, 2 after two chunks, and is the only message
    // that returns a file; every earlier message returns null.
    File file = exports.accept(new JSONObject().put("type", "export-end").put("id", id).put("sequence", 2));
    assertNotNull(file);
    // The finished file gets a name the provider accepts, so it reads back byte for byte through
    // the content URI.
    assertTrue(Arrays.equals(document, read(Uri.parse("content://ru.fenteren.app.exports/" + file.getName()))));
  }
}
