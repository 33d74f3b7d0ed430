/*
 * Plays the site's side of a job: a person's browser session on the stub API server, calling the
 * same API as the app with its own cookie and CSRF token.
 */
package ru.fenteren.android;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import org.json.JSONObject;

final class Site {
  static final String PASSWORD = "пароль-123";
  final String email;
  private String cookie = "", csrf = "";

  private Site(String email) { this.email = email; }

  /** A new account on the stub, signed in on the site. */
  static Site register() throws Exception {
    Site site = new Site("master-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com");
    site.call("POST", "/auth/register", new JSONObject().put("email", site.email).put("password", PASSWORD).put("name", "Мастер")
        .put("acceptTerms", true).put("acceptPrivacy", true).put("termsVersion", "2026-11-16"));
    site.csrf = site.call("GET", "/me", null).getString("csrf");
    return site;
  }

  /** The site working with the phone's own session, as the workspace does. */
  static Site of(Vault vault) throws Exception {
    Site site = new Site("");
    site.cookie = vault.get("cookie", "");
    site.csrf = vault.get("csrf", "");
    return site;
  }

  JSONObject call(String method, String path, JSONObject body) throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(AppScreen.server().origin() + "/api" + path).openConnection();
    connection.setRequestMethod(method);
    if (!cookie.isEmpty()) connection.setRequestProperty("Cookie", cookie);
    connection.setRequestProperty("X-CSRF-Token", csrf);
    if (body != null) {
      connection.setDoOutput(true);
      try (OutputStream output = connection.getOutputStream()) { output.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
    }
    int status = connection.getResponseCode();
    String setCookie = connection.getHeaderField("Set-Cookie");
    if (setCookie != null) cookie = setCookie.split(";", 2)[0];
    try (InputStream input = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
      JSONObject answer = new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
      if (status >= 400) throw new IllegalStateException(status + " " + answer.optString("error"));
      return answer;
    }
  }

  JSONObject post(String path, JSONObject body) throws Exception { return call("POST", path, body); }
  JSONObject get(String path) throws Exception { return call("GET", path, null); }
}
