/*
 * Stand-in for the site's API, which can't be had here: a small HTTP server on a loopback port
 * that answers the paths of the service API (accounts and sessions, estimates with revisions and
 * a trash, payments, branding, legal texts, the catalogue and the release metadata) from state it
 * keeps in memory. It is compiled with the test classes only. It is a sign-in and billing
 * stand-in too: payments stay "pending", and nothing it does grants a tier or an entitlement; only
 * test code may set those, a branding, a catalogue or a release, through this object.
 */
package ru.fenteren.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StubApiServer {
  private static final String COOKIE = "__Host-sl_session";
  private static final Pattern ESTIMATE = Pattern.compile("/mobile/estimates/([a-f0-9-]{36})(/archive|/restore)?");
  private static final Map<String, String> LEGAL = Map.of(
      "terms", "Условия сервиса. Сервис помогает составлять сметы. Расчёты проверяет составитель.",
      "privacy", "Политика конфиденциальности. Мы храним почту, имя и сметы кабинета только для работы сервиса.",
      "consent", "Согласие на обработку персональных данных: почты и имени, для входа в кабинет и синхронизации смет.");
  private static StubApiServer shared;

  /** One account: its estimates by id, in the order they were made. */
  private static final class User {
    final JSONObject account = new JSONObject();
    String password;
    JSONObject branding = new JSONObject();
    final Map<String, JSONObject> estimates = new LinkedHashMap<>();
  }

  private final HttpServer server;
  private final SecureRandom random = new SecureRandom();
  private final Map<String, User> users = new HashMap<>();
  private final Map<String, User> sessions = new HashMap<>();
  private final Map<String, JSONObject> payments = new HashMap<>();
  private JSONObject library, release;
  private boolean offline;

  private StubApiServer() throws Exception {
    try (InputStream input = StubApiServer.class.getResourceAsStream("/library.json")) {
      library = new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
    }
    release = release(10, "0.9.0");
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", this::handle);
    server.setExecutor(Executors.newFixedThreadPool(4, task -> { Thread thread = new Thread(task); thread.setDaemon(true); return thread; }));
    server.start();
  }

  /**
   * The server every test and the start share, started once for the JVM, with the setting
   * smetalist.api pointing at it before the app first reads it.
   */
  public static synchronized StubApiServer shared() throws Exception {
    if (shared == null) {
      shared = new StubApiServer();
      System.setProperty("smetalist.api", shared.origin());
    }
    return shared;
  }

  public String origin() {
    return "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort();
  }

  /** Release metadata for a version, as the site publishes it. */
  public static JSONObject release(int code, String name) throws Exception {
    byte[] digest = MessageDigest.getInstance("SHA-256").digest(("SmetaList-" + name + ".apk").getBytes(StandardCharsets.UTF_8));
    StringBuilder sha256 = new StringBuilder();
    for (byte each : digest) sha256.append(String.format("%02x", each));
    return new JSONObject().put("schemaVersion", 1).put("packageId", "ru.fenteren.app").put("channel", "website")
        .put("versionCode", code).put("versionName", name).put("minSdk", 26).put("notes", "")
        .put("downloadUrl", "https://estimates.example/downloads/SmetaList-" + name + ".apk").put("sha256", sha256.toString());
  }

  // What only test code sets.
  public synchronized void setSubscription(String email, JSONObject subscription) throws Exception { user(email).account.put("subscription", subscription); }
  public synchronized void setEntitlements(String email, JSONObject entitlements) throws Exception { user(email).account.put("entitlements", entitlements); }
  public synchronized void setProfile(String email, JSONObject profile) throws Exception { user(email).account.put("profile", profile); }
  public synchronized void setBranding(String email, JSONObject branding) { user(email).branding = branding; }
  public synchronized void setLibrary(JSONObject library) { this.library = library; }
  public synchronized void setRelease(JSONObject release) { this.release = release; }
  /** Offline, every connection is closed unanswered, as when the phone has no network. */
  public synchronized void setOffline(boolean offline) { this.offline = offline; }

  private User user(String email) {
    User user = users.get(email.toLowerCase());
    if (user == null) throw new IllegalArgumentException("No such user");
    return user;
  }

  private static final class Reply extends Exception {
    final int status;
    Reply(int status, String error) { super(error); this.status = status; }
  }

  /** One request at a time, so the state needs no finer locking. */
  private synchronized void handle(HttpExchange exchange) throws IOException {
    if (offline) { exchange.close(); return; }
    int status = 200;
    JSONObject answer;
    String cookie = null;
    try {
      String path = exchange.getRequestURI().normalize().getPath(), method = exchange.getRequestMethod();
      String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      JSONObject body = text.isBlank() ? new JSONObject() : new JSONObject(text);
      if (path.equals("/android-release.json") && method.equals("GET")) answer = release;
      else if (!path.startsWith("/api/")) {
        // Outside the API the site answers as a web server does, without a JSON body.
        exchange.sendResponseHeaders(404, -1);
        exchange.close();
        return;
      }
      else {
        path = path.substring(4);
        String token = token(exchange);
        User session = token == null ? null : sessions.get(token);
        boolean open = path.equals("/auth/login") || path.equals("/auth/register") || path.equals("/auth/forgot");
        if (method.equals("POST") && !open && (session == null || !token.equals(exchange.getRequestHeaders().getFirst("X-CSRF-Token")))) {
          if (session == null) throw new Reply(401, "Войдите в кабинет заново");
          throw new Reply(403, "Обновите страницу и повторите действие");
        }
        if (open) {
          User user = path.equals("/auth/register") ? register(body) : path.equals("/auth/login") ? login(body) : null;
          if (user != null) {
            String started = newToken();
            sessions.put(started, user);
            cookie = COOKIE + "=" + started + "; Path=/; Secure; HttpOnly; SameSite=Lax";
          }
          answer = new JSONObject().put("ok", true);
        } else answer = route(method, path, body, token, session);
      }
    } catch (Reply reply) {
      status = reply.status;
      answer = error(reply.getMessage());
    } catch (Exception e) {
      status = 400;
      answer = error("Неверный запрос");
    }
    byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    if (cookie != null) exchange.getResponseHeaders().set("Set-Cookie", cookie);
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream output = exchange.getResponseBody()) { output.write(bytes); }
  }

  private static JSONObject error(String text) {
    try { return new JSONObject().put("error", text); } catch (Exception e) { throw new IllegalStateException(e); }
  }

  private JSONObject route(String method, String path, JSONObject body, String token, User session) throws Exception {
    if (method.equals("GET") && path.equals("/me"))
      return new JSONObject().put("user", session == null ? JSONObject.NULL : new JSONObject(session.account.toString())).put("csrf", session == null ? "" : token);
    if (method.equals("GET") && path.equals("/config"))
      return new JSONObject().put("paymentMode", "yookassa_test").put("plan", new JSONObject().put("priceCents", 49_000)).put("termsVersion", "2026-11-16");
    if (method.equals("GET") && path.startsWith("/mobile/legal/")) {
      String text = LEGAL.get(path.substring("/mobile/legal/".length()));
      if (text == null) throw new Reply(404, "Документ не найден");
      return new JSONObject().put("text", text);
    }
    if (method.equals("GET") && path.equals("/web/library")) return library;
    if (session == null) throw new Reply(401, "Войдите в кабинет заново");
    if (method.equals("POST") && path.equals("/auth/resend")) return new JSONObject().put("ok", true);
    if (method.equals("POST") && path.equals("/auth/logout")) {
      sessions.remove(token);
      return new JSONObject().put("ok", true);
    }
    if (method.equals("GET") && path.equals("/web/branding")) return session.branding;
    if (method.equals("POST") && path.equals("/payments")) {
      if (!body.optBoolean("acceptTerms") || body.optString("termsVersion").isEmpty()) throw new Reply(400, "Примите условия сервиса");
      String id = UUID.randomUUID().toString();
      payments.put(id, new JSONObject().put("id", id).put("status", "pending").put("owner", session.account.getString("id")));
      return new JSONObject().put("id", id).put("status", "pending").put("confirmationUrl", "https://yookassa.ru/checkout/payments/" + id);
    }
    if (method.equals("GET") && path.startsWith("/payments/")) {
      JSONObject payment = payments.get(path.substring("/payments/".length()));
      if (payment == null || !payment.getString("owner").equals(session.account.getString("id"))) throw new Reply(404, "Платёж не найден");
      return new JSONObject().put("id", payment.getString("id")).put("status", payment.getString("status"));
    }
    return estimates(method, path, body, session);
  }

  private JSONObject estimates(String method, String path, JSONObject body, User session) throws Exception {
    if (path.equals("/mobile/estimates")) {
      if (method.equals("GET")) return new JSONObject().put("estimates", new JSONArray(session.estimates.values()));
      JSONObject estimate = new JSONObject().put("id", UUID.randomUUID().toString()).put("revision", 1)
          .put("data", body.getJSONObject("data")).putOpt("model", body.optJSONObject("model"))
          .putOpt("commercialSummary", body.optJSONObject("commercialSummary"))
          .put("advanced", body.optBoolean("advanced")).put("deleted", false);
      session.estimates.put(estimate.getString("id"), estimate);
      return estimate;
    }
    Matcher matcher = ESTIMATE.matcher(path);
    if (!matcher.matches()) throw new Reply(404, "Не найдено");
    JSONObject estimate = session.estimates.get(matcher.group(1));
    if (estimate == null) throw new Reply(404, "Смета не найдена");
    String action = matcher.group(2);
    if (method.equals("GET") && action == null) return estimate;
    if (!method.equals("POST")) throw new Reply(404, "Не найдено");
    if ("/archive".equals(action)) {
      estimate.put("deleted", true);
      return new JSONObject().put("ok", true);
    }
    if ("/restore".equals(action)) return estimate.put("deleted", false);
    if (estimate.getBoolean("deleted")) throw new Reply(410, "Смета в корзине сайта");
    if (body.getInt("baseRevision") != estimate.getInt("revision")) throw new Reply(409, "Смета изменена на сайте");
    estimate.put("revision", estimate.getInt("revision") + 1).put("data", body.getJSONObject("data"));
    if (body.has("model")) estimate.put("model", body.getJSONObject("model"));
    return estimate;
  }

  private User register(JSONObject body) throws Exception {
    String email = body.optString("email").trim().toLowerCase();
    if (!body.optBoolean("acceptTerms") || !body.optBoolean("acceptPrivacy")) throw new Reply(400, "Примите условия и согласие на обработку данных");
    if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Reply(400, "Проверьте адрес почты");
    if (users.containsKey(email)) throw new Reply(400, "Эта почта уже зарегистрирована");
    if (body.optString("password").length() < 8) throw new Reply(400, "Пароль — не короче 8 символов");
    User user = new User();
    user.password = body.getString("password");
    user.account.put("id", UUID.randomUUID().toString()).put("email", email).put("name", body.optString("name")).put("verified", false);
    users.put(email, user);
    return user;
  }

  private User login(JSONObject body) throws Exception {
    User user = users.get(body.optString("email").trim().toLowerCase());
    if (user == null || !user.password.equals(body.optString("password"))) throw new Reply(401, "Неверная почта или пароль");
    return user;
  }

  private String newToken() {
    byte[] bytes = new byte[24];
    random.nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  private static String token(HttpExchange exchange) {
    String header = exchange.getRequestHeaders().getFirst("Cookie");
    if (header == null) return null;
    for (String part : header.split(";")) {
      String value = part.trim();
      if (value.startsWith(COOKIE + "=")) return value.substring(COOKIE.length() + 1);
    }
    return null;
  }
}
