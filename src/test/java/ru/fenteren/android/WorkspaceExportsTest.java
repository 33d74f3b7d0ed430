/*
 * Drives WorkspaceExports with JSON messages of four types (export-start, export-chunk, export-end
 * and export-cancel) and checks each refusal against the files left in the target directory. One
 * WorkspaceExports holds a single open transfer. Start opens it and returns null. Chunks must
 * arrive in sequence, starting at 0. End, whose sequence equals the number of chunks sent, returns
 * the finished File. A refused chunk or end, or a cancel, leaves the directory empty, and the same
 * id may then start again.
 */
package ru.fenteren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkspaceExportsTest {
  /**
   * Each test gets a fresh empty directory, so the file count in it shows exactly what the exports
   * left behind.
   */
  @Rule public TemporaryFolder folder = new TemporaryFolder();

  /**
   * The size is the declared byte count that the chunks must add up to exactly.
   */
  private static JSONObject start(String id, String name, int size) throws Exception {
    return new JSONObject().put("type", "export-start").put("id", id).put("name", name).put("size", size);
  }

  /**
   * The data goes as Base64 of ASCII text, so the tests can send readable content such as "%PDF-"
   * or "a;b".
   */
  private static JSONObject chunk(String id, int sequence, String text) throws Exception {
    return new JSONObject().put("type", "export-chunk").put("id", id).put("sequence", sequence)
        .put("data", Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.US_ASCII)));
  }

  private static File[] files(File directory) { return directory.listFiles(); }

  @Test public void startRefusesBadIdsSizesAndASecondTransfer() throws Exception {
    WorkspaceExports exports = new WorkspaceExports(folder.getRoot());
    String id = UUID.randomUUID().toString();
    // A malformed id and a bad size give IOException, but a disallowed extension gives
    // IllegalArgumentException.
    assertThrows(IOException.class, () -> exports.accept(start("not-an-id", "a.pdf", 10)));
    assertThrows(IllegalArgumentException.class, () -> exports.accept(start(id, "a.exe", 10)));
    assertThrows(IOException.class, () -> exports.accept(start(id, "a.pdf", 12_000_001)));
    assertThrows(IOException.class, () -> exports.accept(start(id, "a.pdf", 0)));
    // This transfer stays open, so a start with another id is refused with the "wait for the
    // previous export" message, and so is a chunk for an id that has no open transfer.
    assertNull(exports.accept(start(id, "backup.zip", 20_000_000)));
    assertEquals("Дождитесь завершения предыдущей выгрузки",
        assertThrows(IOException.class, () -> exports.accept(start(UUID.randomUUID().toString(), "a.pdf", 10))).getMessage());
    assertThrows(IOException.class, () -> exports.accept(chunk(UUID.randomUUID().toString(), 0, "PK")));
    // The open zip transfer has already made one file, before any chunk arrived.
    assertEquals(1, files(folder.getRoot()).length);
  }

  @Test public void chunksMustKeepOrderSizeAndSignature() throws Exception {
    WorkspaceExports exports = new WorkspaceExports(folder.getRoot());
    String id = UUID.randomUUID().toString();
    exports.accept(start(id, "a.pdf", 8));
    // The first chunk must have sequence 0; sending sequence 1 first drops the whole transfer and
    // its file.
    assertEquals("Порядок частей файла нарушен", assertThrows(IOException.class, () -> exports.accept(chunk(id, 1, "%PDF-"))).getMessage());
    assertEquals(0, files(folder.getRoot()).length);

    exports.accept(start(id, "a.pdf", 8));
    assertEquals("Содержимое не соответствует формату", assertThrows(IOException.class, () -> exports.accept(chunk(id, 0, "<html>"))).getMessage());
    exports.accept(start(id, "a.xml", 8));
    // An xml start followed by "<a></a>" is refused as well; the test checks only the exception
    // type here.
    assertThrows(IOException.class, () -> exports.accept(chunk(id, 0, "<a></a>")));
    exports.accept(start(id, "a.pdf", 8));
    exports.accept(chunk(id, 0, "%PDF-"));
    // The declared size is 8, and 5 bytes of "%PDF-" plus 4 of "1234" make 9, so the second chunk
    // is refused as a changed size.
    assertEquals("Размер файла изменился", assertThrows(IOException.class, () -> exports.accept(chunk(id, 1, "1234"))).getMessage());
    assertEquals(0, files(folder.getRoot()).length);

    exports.accept(start(id, "a.pdf", 8));
    exports.accept(chunk(id, 0, "%PDF-"));
    // Ending after one chunk with only 5 of the 8 declared bytes is refused as an incomplete file.
    assertEquals("Файл передан не полностью", assertThrows(IOException.class,
        () -> exports.accept(new JSONObject().put("type", "export-end").put("id", id).put("sequence", 1))).getMessage());
    assertEquals(0, files(folder.getRoot()).length);

    exports.accept(start(id, "a.csv", 3));
    exports.accept(new JSONObject().put("type", "export-cancel").put("id", id));
    assertEquals(0, files(folder.getRoot()).length);
    exports.accept(start(id, "a.csv", 3));
    exports.accept(chunk(id, 0, "a;b"));
    File done = exports.accept(new JSONObject().put("type", "export-end").put("id", id).put("sequence", 1));
    // Close comes before the read; the finished file stays on disk after it.
    exports.close();
    assertEquals("a;b", new String(Files.readAllBytes(done.toPath()), StandardCharsets.US_ASCII));
    // The stored file's name does not carry the name given at start.
    assertFalse(done.getName().contains("a.csv"));
  }
}
