/*
 * Checks a fixed release metadata address for a newer app build, and decides when to check and
 * whether a skipped release is still snoozed. fetch downloads at most 16 KB under per-read and
 * overall time limits. parse then validates every field strictly before building a Release, which
 * newerThan compares with the installed version code and the device SDK. The timing helpers are
 * pure functions of millisecond timestamps; callers keep the last check time and the skipped
 * version.
 */
package ru.fenteren.android;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

public final class AppUpdate {
  /**
   * Six hours between checks. The retry interval is 15 minutes and the snooze lasts one day.
   */
  public static final long CHECK_INTERVAL = 6 * 60 * 60 * 1000L;
  public static final long RETRY_INTERVAL = 15 * 60 * 1000L;
  public static final long SNOOZE_INTERVAL = 24 * 60 * 60 * 1000L;
  private static final int MAX_BYTES = 16 * 1024;

  public static final class Release {
    public final int code, minSdk;
    public final String name, url, notes, sha256;

    private Release(int code, int minSdk, String name, String url, String notes, String sha256) {
      this.code = code;
      this.minSdk = minSdk;
      this.name = name;
      this.url = url;
      this.notes = notes;
      this.sha256 = sha256;
    }

    public boolean newerThan(int installedCode, int sdk) {
      return code > installedCode && sdk >= minSdk;
    }
  }

  private AppUpdate() {}

  public static boolean due(boolean busy, long now, long checked) {
    // A checked time at or after now, for example after the clock moves back, forces a check. With
    // checked at 0, exactly six hours later is not yet due; one millisecond more is.
    return !busy && (now <= checked || now - checked > CHECK_INTERVAL);
  }

  public static boolean snoozed(int skipped, int code, long until, long now) {
    // A snooze holds only for the same version code, and only while until lies within the next 24
    // hours. An until more than a day ahead is treated as not snoozed.
    return skipped == code && until > now && until - now <= SNOOZE_INTERVAL;
  }

  private static int integer(JSONObject data, String name, int max) throws Exception {
    // get throws if the field is missing. The value must be a JSON number that is whole and
    // between 1 and max, so 3.0 passes while 3.5, 0 and "3" fail.
    Object value = data.get(name);
    if (!(value instanceof Number)) throw new IOException("Invalid release number");
    double number = ((Number) value).doubleValue();
    if (!Double.isFinite(number) || number < 1 || number > max || number != Math.floor(number))
      throw new IOException("Invalid release number");
    return (int) number;
  }

  public static Release parse(JSONObject data) throws Exception {
    // With a max of 1, only schemaVersion 1 is accepted, and the package id and channel must match
    // exactly.
    if (integer(data, "schemaVersion", 1) != 1 ||
        !BuildConfig.APPLICATION_ID.equals(data.getString("packageId")) ||
        !BuildConfig.FLAVOR.equals(data.getString("channel"))) throw new IOException("Wrong release channel");
    int code = integer(data, "versionCode", Integer.MAX_VALUE);
    int minSdk = integer(data, "minSdk", 100);
    String name = data.getString("versionName"), url = data.getString("downloadUrl");
    String notes = data.optString("notes", ""), sha256 = data.getString("sha256");
    // versionName must be three dot-separated groups of one to three digits, and sha256 exactly 64
    // lowercase hex characters. Notes are limited to 700 characters.
    if (!name.matches("[0-9]{1,3}\\.[0-9]{1,3}\\.[0-9]{1,3}") || !sha256.matches("[a-f0-9]{64}") ||
        notes.length() > 700) throw new IOException("Invalid release metadata");
    // The download address must equal the one built from the version name, so the metadata cannot
    // point anywhere else.
    if (!url.equals("https://estimates.example/downloads/SmetaList-" + name + ".apk"))
      throw new IOException("Untrusted download address");
    return new Release(code, minSdk, name, url, notes, sha256);
  }

  public static Release fetch() throws Exception {
    HttpURLConnection connection = (HttpURLConnection) new URL(BuildConfig.API_ORIGIN + "/android-release.json").openConnection();
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(4000);
    connection.setReadTimeout(4000);
    connection.setUseCaches(false);
    connection.setRequestProperty("Accept", "application/json");
    connection.setRequestProperty("User-Agent", "SmetaListUpdate/" + BuildConfig.VERSION_NAME);
    try {
      if (connection.getResponseCode() != 200 ||
          !String.valueOf(connection.getContentType()).toLowerCase(Locale.ROOT).startsWith("application/json"))
        throw new IOException("Update server unavailable");
      // An unknown length is reported as -1 and passes here, so the streamed byte limit below
      // still applies.
      if (connection.getContentLengthLong() > MAX_BYTES) throw new IOException("Release metadata too large");
      // The read timeout only bounds each single read, so this 8-second deadline caps the whole
      // download.
      long deadline = System.nanoTime() + 8_000_000_000L;
      try (InputStream in = connection.getInputStream();
           ByteArrayOutputStream out = new ByteArrayOutputStream()) {
        byte[] buffer = new byte[2048];
        for (int read; (read = in.read(buffer)) != -1;) {
          if (System.nanoTime() > deadline || out.size() + read > MAX_BYTES)
            throw new IOException("Release response limit");
          out.write(buffer, 0, read);
        }
        return parse(new JSONObject(out.toString(StandardCharsets.UTF_8.name())));
      }
    } finally {
      connection.disconnect();
    }
  }
}
