/*
 * Receives a file as a series of JSON messages and writes it to a temporary file in the given
 * directory. An "export-start" message opens a transfer, numbered "export-chunk" messages append
 * Base64 data, and "export-end" returns the finished file. "export-cancel" discards the transfer.
 * The stream, file, id and counters hold the state of the single open transfer, and `close` resets
 * it. Every public method is synchronized, so messages for one transfer are handled one at a time.
 */
package ru.fenteren.android;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

import org.json.JSONObject;

/** One size-bounded file transfer at a time; a second start is refused while one is open. */
public final class WorkspaceExports implements AutoCloseable {
  /**
   * Size ceiling for json and zip uploads; every other extension is capped at 12_000_000 bytes in
   * `accept`.
   */
  public static final int MAX_BYTES = 64_000_000;
  private final File directory;
  private OutputStream stream;
  private File file;
  private String id;
  private String extension;
  /**
   * Byte count declared at start; the transfer must deliver exactly this many bytes.
   */
  private int size;
  private int written;
  /**
   * Index the next chunk must carry; it starts at 0 and the end message must repeat the final
   * value.
   */
  private int sequence;

  public WorkspaceExports(File directory) { this.directory = directory; }

  /**
   * Returns null for start, chunk and cancel, and the finished file only for a valid end message.
   * Ownership of that file then passes to the caller, because the fields no longer point at it.
   */
  public synchronized File accept(JSONObject message) throws Exception {
    String type = message.getString("type");
    String requestId = message.getString("id");
    // The id is checked for every message type, so a malformed id is refused before any state
    // changes.
    if (!requestId.matches("[a-f0-9-]{36}")) throw new IOException("Неверная передача файла");
    if (type.equals("export-start")) {
      if (stream != null) throw new IOException("Дождитесь завершения предыдущей выгрузки");
      String requestedExtension = WorkspacePolicy.extension(message.getString("name"));
      int declared = message.getInt("size");
      // For example, "report.pdf" with size 20_000_000 exceeds the 12_000_000 limit and is
      // refused, while "backup.zip" of the same size passes.
      int limit = requestedExtension.equals("json") || requestedExtension.equals("zip") ? MAX_BYTES : 12_000_000;
      if (declared < 1 || declared > limit) throw new IOException("Документы — до 12 МБ, архивы ZIP и JSON — до 64 МБ");
      if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Не удалось подготовить файл");
      // Remove leftover exports older than a day
      File[] old = directory.listFiles();
      // Only names matching this module's own "estimate-" pattern are removed, and only when they
      // are older than 86_400_000 ms (24 hours). Other files in the directory are left alone.
      if (old != null) for (File item : old) {
        if (item.getName().matches("estimate-[a-f0-9-]+\\.(pdf|docx|xlsx|csv|json|svg|png|obj|zip|xml|gge)")
            && System.currentTimeMillis() - item.lastModified() > 86_400_000L) item.delete();
      }
      // The stored name is a random UUID plus the checked extension, so the client-supplied name
      // never becomes part of a path.
      file = new File(directory, "estimate-" + UUID.randomUUID() + "." + requestedExtension);
      stream = new FileOutputStream(file);
      id = requestId;
      extension = requestedExtension;
      size = declared;
      written = 0;
      sequence = 0;
      return null;
    }
    // This check sits outside the try, so a message with a stale or foreign id is rejected without
    // closing the transfer that is still open.
    if (stream == null || !requestId.equals(id)) throw new IOException("Передача файла уже завершена");
    try {
      if (type.equals("export-chunk")) {
        String encoded = message.getString("data");
        // The length cap applies to the Base64 text; 65_536 characters decode to at most 49_152
        // bytes.
        if (encoded.length() > 65_536 || message.getInt("sequence") != sequence) throw new IOException("Порядок частей файла нарушен");
        byte[] part = Base64.getDecoder().decode(encoded);
        // With size 100 and written 80, a 30-byte part would reach 110 and is refused. Empty parts
        // are refused as well.
        if (part.length == 0 || written + part.length > size) throw new IOException("Размер файла изменился");
        // The first chunk must start with the format's signature
        if (written == 0 && (extension.equals("pdf") && !starts(part, "%PDF-")
            || (extension.equals("xlsx") || extension.equals("docx") || extension.equals("zip")) && !starts(part, "PK")
            || extension.equals("png") && !Arrays.equals(Arrays.copyOf(part, 8), new byte[]{(byte)0x89,'P','N','G','\r','\n',0x1A,'\n'})
            || extension.equals("svg") && !starts(part, "<svg") && !starts(part, "<?xml")
            || extension.equals("obj") && !starts(part, "# SmetaList"))) throw new IOException("Содержимое не соответствует формату");
        // XML and GGE files need an XML declaration at the start of the first chunk. CSV and JSON
        // have no prefix check.
        if (written == 0 && (extension.equals("xml") || extension.equals("gge")) && !starts(part, "<?xml")) throw new IOException("Ожидается XML-документ");
        stream.write(part);
        written += part.length;
        sequence++;
        return null;
      }
      if (type.equals("export-end")) {
        // The end message must carry the count of chunks received. For example, after chunks 0, 1
        // and 2 it must say 3.
        if (written != size || message.getInt("sequence") != sequence) throw new IOException("Файл передан не полностью");
        stream.close();
        stream = null;
        // The fields are cleared without a delete, so a later `close` leaves the returned file in
        // place.
        File result = file;
        file = null;
        id = null;
        return result;
      }
      if (type.equals("export-cancel")) {
        close();
        return null;
      }
      throw new IOException("Неизвестный запрос выгрузки");
    } catch (Exception error) {
      close();
      throw error;
    }
  }

  /**
   * Compares the leading bytes of `data` with the ASCII bytes of `prefix`, and returns false when
   * `data` is shorter than the prefix.
   */
  private static boolean starts(byte[] data, String prefix) {
    byte[] expected = prefix.getBytes(StandardCharsets.US_ASCII);
    if (data.length < expected.length) return false;
    for (int index = 0; index < expected.length; index++) if (data[index] != expected[index]) return false;
    return true;
  }

  /**
   * Deletes any file that has not been handed out and clears the id. It does nothing harmful when
   * no transfer is open.
   */
  @Override public synchronized void close() throws IOException {
    if (stream != null) stream.close();
    stream = null;
    if (file != null) file.delete();
    file = null;
    id = null;
  }
}
