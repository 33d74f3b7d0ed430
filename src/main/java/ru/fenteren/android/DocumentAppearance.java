/*
 * Saves and loads per-account branding for PDF exports in the Vault, under a key built from the
 * account id. save builds the stored body from the account profile, letting the contractor block
 * override it. load returns branded content only when the account id matches and
 * AccountAccess.whitePdf allows it; otherwise it returns the plain free appearance. text and
 * safeLogo clean strings and limit logo images, and the constructor runs them again on load.
 */
package ru.fenteren.android;

import android.graphics.BitmapFactory;
import android.util.Base64;

import java.util.LinkedHashSet;

import org.json.JSONObject;

public final class DocumentAppearance {
  public final boolean white;
  public final String company, contact, details, comment;
  public final byte[] logo;

  /**
   * When white is false, the profile is never read: every text field is empty and logo is null.
   */
  private DocumentAppearance(boolean white, JSONObject profile) {
    this.white = white;
    company = white ? text(profile, "company", 150) : "";
    contact = white ? text(profile, "contact", 700) : "";
    details = white ? text(profile, "details", 1000) : "";
    comment = white ? text(profile, "comment", 1000) : "";
    // logo is null when the stored image is absent or fails the checks.
    logo = white ? safeLogo(profile.optString("logo")) : null;
  }

  public static DocumentAppearance free() { return new DocumentAppearance(false, new JSONObject()); }

  private static String key(String account) { return "documentAppearance." + account; }

  public static void save(Vault vault, JSONObject account, JSONObject profile, long version) throws Exception {
    String owner = account.getString("id");
    // company and contact start from the account profile and are replaced when a contractor block
    // is present.
    JSONObject current = account.optJSONObject("profile"), body = new JSONObject()
      .put("company", current == null ? "" : current.optString("company"))
      .put("contact", current == null ? "" : current.optString("contact"));
    JSONObject contractor = profile.optJSONObject("contractor");
    if (contractor != null) {
      // LinkedHashSet keeps first-seen order and drops duplicates, so a phone and messenger that
      // are both "123" appear once. Non-empty values are joined with " · ".
      LinkedHashSet<String> lines = new LinkedHashSet<>();
      for (String field : new String[] { "phone", "messenger", "website", "contactExtra" }) {
        String value = contractor.optString(field).trim();
        if (!value.isEmpty()) lines.add(value);
      }
      // The contractor company replaces the profile company even when it is empty.
      body.put("company", contractor.optString("company")).put("contact", String.join(" · ", lines));
    }
    for (String field : new String[] { "details", "comment" }) body.put(field, text(profile, field, 1000));
    String image = profile.optString("logo");
    // A non-empty logo that fails the checks rejects the whole save, while an empty logo is stored
    // as empty.
    if (!image.isEmpty() && safeLogo(image) == null)
      throw new IllegalArgumentException("Не удалось загрузить логотип. Сохраните PNG или JPEG в оформлении документов.");
    body.put("logo", image);
    // The record stores the owner and the caller's version, so savedAt can report that version
    // back later.
    vault.put(key(owner), new JSONObject().put("owner", owner).put("savedAt", version).put("profile", body).toString());
  }

  public static long savedAt(Vault vault, String account) throws Exception {
    JSONObject stored = new JSONObject(vault.get(key(account), "{}"));
    // Returns 0 when nothing is stored or the stored owner is a different account.
    return account.equals(stored.optString("owner")) ? stored.optLong("savedAt") : 0;
  }

  public static DocumentAppearance load(Vault vault, JSONObject account, String accountId, long at) throws Exception {
    // A mismatched id or a missing entitlement returns the free appearance without reading the
    // vault.
    if (account == null || !accountId.equals(account.optString("id")) || !AccountAccess.whitePdf(account, at)) return free();
    JSONObject stored = new JSONObject(vault.get(key(accountId), "{}"));
    // An entitled account with no saved record throws instead of falling back to the free
    // appearance.
    if (!accountId.equals(stored.optString("owner")) || stored.optJSONObject("profile") == null)
      throw new IllegalStateException("Для PDF с вашим оформлением один раз подключитесь к интернету и обновите данные аккаунта.");
    return new DocumentAppearance(true, stored.getJSONObject("profile"));
  }

  private static String text(JSONObject source, String name, int max) {
    // Strips control characters except tab, LF and CR, then trims and truncates to max UTF-16
    // characters.
    String value = source.optString(name, "")
      .replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\x7F]", "").trim();
    return value.substring(0, Math.min(value.length(), max));
  }

  static byte[] safeLogo(String encoded) {
    // 1,400,000 Base64 characters decode to at most 1,050,000 bytes, and the decoded size is then
    // capped at 1,000,000.
    if (encoded.isEmpty() || encoded.length() > 1_400_000) return null;
    try {
      // Invalid Base64 throws IllegalArgumentException, which makes the method return null.
      byte[] value = Base64.decode(encoded, Base64.DEFAULT);
      if (value.length > 1_000_000) return null;
      BitmapFactory.Options options = new BitmapFactory.Options();
      // Only the header is decoded for type and size, so no pixel memory is allocated.
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeByteArray(value, 0, value.length, options);
      // The image must be PNG or JPEG, each side 1 to 2048, and at most 4,194,304 pixels in area.
      return ("image/png".equals(options.outMimeType) || "image/jpeg".equals(options.outMimeType))
        && options.outWidth > 0 && options.outHeight > 0 && options.outWidth <= 2048
        && options.outHeight <= 2048 && (long) options.outWidth * options.outHeight <= 4_194_304L
        ? value : null;
    } catch (IllegalArgumentException ignored) { return null; }
  }
}
