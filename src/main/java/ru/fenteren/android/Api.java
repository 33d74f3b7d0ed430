/*
 * Sends JSON requests to the service API over HttpURLConnection. Each request carries a session
 * cookie and a CSRF token that start from the Vault and are written back whenever new values
 * arrive. call is synchronized, so requests and updates to the session fields run one at a time;
 * get and post cast its parsed result. Any status outside 200–299 becomes a Failure carrying the
 * server's error text or a fallback message. The CSRF token changes only after a successful /me
 * response.
 */
package ru.fenteren.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.json.JSONTokener;

public class Api {
  /**
   * Keeps the HTTP status so callers can tell an unauthorized response apart from other errors.
   */
  public static final class Failure extends IOException {
    public final int status;
    public Failure(int status, String message) { super(message); this.status = status; }
  }

  private final Vault vault;
  private String cookie, csrf;

  public Api(Vault vault) throws Exception {
    this.vault = vault;
    cookie = vault.get("cookie", "");
    csrf = vault.get("csrf", "");
  }

  public synchronized Object call(String path, String method, JSONObject body) throws Exception {
    URL url = new URL(BuildConfig.API_ORIGIN + "/api" + path);
    HttpURLConnection c = (HttpURLConnection) url.openConnection();
    c.setRequestProperty("User-Agent", "SmetaListAndroid/" + BuildConfig.VERSION_NAME + " (" + BuildConfig.FLAVOR + ")");
    // Redirects are not followed, so a 3xx status falls outside 200–299 and is raised as a
    // Failure.
    c.setInstanceFollowRedirects(false);
    c.setConnectTimeout(15000);
    c.setReadTimeout(20000);
    c.setRequestMethod(method);
    c.setRequestProperty("Accept", "application/json");
    c.setRequestProperty("Origin", BuildConfig.API_ORIGIN);
    c.setRequestProperty("X-Smeta-Client", "1");
    c.setRequestProperty("X-CSRF-Token", csrf);
    if (!cookie.isEmpty()) c.setRequestProperty("Cookie", cookie);
    try {
      if (body != null) {
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream stream = c.getOutputStream()) {
          stream.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
      }
      int status = c.getResponseCode();
      String setCookie = c.getHeaderField("Set-Cookie");
      // Only a cookie with the workspace cookie name replaces the stored one. Attributes after the
      // first semicolon are dropped, so "name=abc; Path=/" is kept as "name=abc".
      if (setCookie != null && setCookie.startsWith(WorkspacePolicy.cookieName() + "=")) {
        cookie = setCookie.split(";", 2)[0];
        vault.put("cookie", cookie);
      }
      // Error bodies are read from the error stream. Either body is capped at 12,000,000 bytes.
      byte[] bytes = readLimited(status >= 400 ? c.getErrorStream() : c.getInputStream(), 12_000_000);
      String text = new String(bytes, StandardCharsets.UTF_8);
      Object json = null;
      // A body that is not JSON leaves json null, so a successful non-JSON response returns null.
      try { json = new JSONTokener(text).nextValue(); } catch (Exception ignored) {}
      if (status < 200 || status >= 300) {
        String message = json instanceof JSONObject
          ? ((JSONObject) json).optString("error", "Ошибка сервиса")
          : status == 401 ? "Сайт пока закрыт для проверки" : "Сервис временно недоступен";
        throw new Failure(status, message);
      }
      if (path.equals("/me") && json instanceof JSONObject) {
        csrf = ((JSONObject) json).optString("csrf", "");
        // A JSON null read through optString comes back as the text "null", so it is stored as an
        // empty token instead.
        if (csrf.equals("null")) csrf = "";
        vault.put("csrf", csrf);
      }
      return json;
    } finally {
      c.disconnect();
    }
  }

  /**
   * The casts throw ClassCastException if the body is a JSON array.
   */
  public JSONObject get(String p) throws Exception { return (JSONObject) call(p, "GET", null); }
  public JSONObject post(String p, JSONObject b) throws Exception { return (JSONObject) call(p, "POST", b); }

  /**
   * Rereads both values from the vault, replacing whatever is held in memory.
   */
  public synchronized void reloadSession() throws Exception {
    cookie = vault.get("cookie", "");
    csrf = vault.get("csrf", "");
  }

  public synchronized void clearSession() {
    cookie = "";
    csrf = "";
    vault.remove("cookie");
    vault.remove("csrf");
  }

  private static byte[] readLimited(InputStream in, int limit) throws IOException {
    // A null stream, such as a missing error body, yields no bytes and so no parsed JSON.
    if (in == null) return new byte[0];
    try (in; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192];
      for (int read; (read = in.read(buffer)) != -1;) {
        // The size check runs before each write, so the buffer never grows past the limit.
        if (out.size() + read > limit) throw new IOException("Ответ сервера слишком большой");
        out.write(buffer, 0, read);
      }
      return out.toByteArray();
    }
  }
}
