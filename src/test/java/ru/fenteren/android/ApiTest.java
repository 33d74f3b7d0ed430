/*
 * Checks Api against the stub server: the session cookie and CSRF token it keeps in the Vault, a
 * sign-out that races a sign-in, and the error texts and response size limit.
 */
package ru.fenteren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import ru.fenteren.stubs.StubApiServer;

@RunWith(RobolectricTestRunner.class)
public class ApiTest {
  @Test public void sessionCookieAndCsrfToken() throws Exception {
    Site site = Site.register();
    Vault vault = new Vault(RuntimeEnvironment.getApplication());
    Api api = new Api(vault);
    api.post("/auth/login", new JSONObject().put("email", site.email).put("password", Site.PASSWORD));
    // Signing in stores the session cookie but no CSRF token yet, so the POST that follows is
    // refused with 403.
    assertTrue(vault.get("cookie", "").matches("__Host-sl_session=[A-Za-z0-9_-]{32}"));
    assertEquals("", vault.get("csrf", ""));
    Api.Failure refused = assertThrows(Api.Failure.class, () -> api.post("/auth/resend", new JSONObject()));
    assertEquals(403, refused.status);
    assertEquals("Обновите страницу и повторите действие", refused.getMessage());
    JSONObject me = api.get("/me");
    // A GET fills in the CSRF token, and it equals the cookie's value; after that a new Api over
    // the same Vault can POST with the stored session.
    assertEquals(vault.get("cookie", "").split("=", 2)[1], vault.get("csrf", ""));
    assertEquals(site.email, me.getJSONObject("user").getString("email"));
    new Api(vault).post("/auth/resend", new JSONObject());
    api.clearSession();
    assertEquals(401, assertThrows(Api.Failure.class, () -> api.post("/auth/resend", new JSONObject())).status);
    assertEquals("", vault.get("cookie", ""));

    // Signing out while a sign-in is still waiting for the site keeps the session gone.
    Thread signIn = new Thread(() -> {
      try { api.post("/auth/login", new JSONObject().put("email", site.email).put("password", Site.PASSWORD)); } catch (Exception ignored) {}
    });
    Thread signOut = new Thread(api::clearSession);
    // While holding the stub server's monitor, the test waits until the sign-in thread is in a
    // frame named call, then until sign-out is blocked. This way sign-out starts while sign-in is
    // still waiting for an answer.
    synchronized (AppScreen.server()) {
      signIn.start();
      while (Arrays.stream(signIn.getStackTrace()).noneMatch(frame -> frame.getMethodName().equals("call"))) Thread.sleep(5);
      signOut.start();
      while (signOut.isAlive() && signOut.getState() != Thread.State.BLOCKED) Thread.sleep(5);
    }
    signIn.join();
    signOut.join();
    assertEquals("", vault.get("cookie", ""));
    assertEquals(401, assertThrows(Api.Failure.class, () -> api.post("/auth/resend", new JSONObject())).status);
  }

  @Test public void errorTextFallbackAndSizeCap() throws Exception {
    StubApiServer server = AppScreen.server();
    Vault vault = new Vault(RuntimeEnvironment.getApplication());
    Api api = new Api(vault);
    Api.Failure login = assertThrows(Api.Failure.class, () -> api.post("/auth/login", new JSONObject().put("email", "nobody@example.com").put("password", "12345678")));
    assertEquals("Неверная почта или пароль", login.getMessage());
    assertEquals(401, login.status);
    // A path outside the API gives 404 with the generic text, not the site's own message.
    Api.Failure page = assertThrows(Api.Failure.class, () -> api.get("/../downloads"));
    assertEquals(404, page.status);
    assertEquals("Сервис временно недоступен", page.getMessage());
    try {
      // A 12 million character field makes the catalogue response too large. The finally block
      // puts back the bundled catalogue so later tests see it.
      server.setLibrary(new JSONObject().put("padding", "x".repeat(12_000_000)));
      assertEquals("Ответ сервера слишком большой", assertThrows(IOException.class, () -> api.get("/web/library")).getMessage());
    } finally {
      server.setLibrary(AppScreen.bundledLibrary());
    }
  }
}
