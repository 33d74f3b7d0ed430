/*
 * Works out an account's subscription tier ("free", "pro" or "brigade") at a given time from its
 * JSON, and builds the display label, end time and white-PDF permission on top of that tier. Every
 * other method calls tier first, so the top-level active flag and endsAt gate all results. When a
 * periods array exists, a period counts only while at lies in its half-open window, and brigade
 * outranks pro.
 */
package ru.fenteren.android;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AccountAccess {
  private AccountAccess() {}

  public static String tier(JSONObject account, long at) {
    JSONObject sub = account == null ? null : account.optJSONObject("subscription");
    // A missing subscription, an inactive one, or an endsAt equal to or before at all give free.
    // An endsAt equal to at already counts as ended.
    if (sub == null || !sub.optBoolean("active") || sub.optLong("endsAt") <= at) return "free";
    JSONArray periods = sub.optJSONArray("periods");
    if (periods == null) {
      // Without periods, the single tier field decides. Any value other than brigade, including an
      // empty one, grants pro.
      String legacy = sub.optString("tier");
      return "brigade".equals(legacy) ? "brigade" : "pro";
    }
    boolean pro = false;
    for (int i = 0; i < periods.length(); i++) {
      JSONObject p = periods.optJSONObject(i);
      // Example window: startsAt 100 and endsAt 200 covers at values 100 through 199, but not 200.
      if (p == null || p.optLong("startsAt") > at || p.optLong("endsAt") <= at) continue;
      // Brigade is returned at once because it is the highest tier. A pro period only sets the
      // flag, so scanning continues in case a brigade period also covers at.
      if ("brigade".equals(p.optString("tier"))) return "brigade";
      pro = true;
    }
    return pro ? "pro" : "free";
  }

  public static String label(JSONObject account, long at) {
    switch (tier(account, at)) {
      case "brigade": return "Тариф «Бригада»";
      case "pro": return "Тариф «Мастер»";
      default: return "Бесплатный тариф";
    }
  }

  public static long validUntil(JSONObject account, long at) {
    String tier = tier(account, at);
    if (tier.equals("free")) return 0;
    JSONObject sub = account.optJSONObject("subscription");
    JSONArray periods = sub.optJSONArray("periods");
    if (periods == null) return sub.optLong("endsAt");
    // Example at 50 with same-tier periods [0,100) and [100,250): the first pass moves until to
    // 100 and then to 250. A further pass changes nothing, so the loop stops, and the result is
    // capped by the top-level endsAt.
    long until = at;
    boolean changed;
    // Follow chained periods of the same tier until no period extends the end any further
    do {
      changed = false;
      for (int i = 0; i < periods.length(); i++) {
        JSONObject p = periods.optJSONObject(i);
        if (p == null || !tier.equals(p.optString("tier"))) continue;
        long start = p.optLong("startsAt"), end = p.optLong("endsAt");
        if (start <= until && end > until) {
          until = end;
          changed = true;
        }
      }
    } while (changed);
    return Math.min(until, sub.optLong("endsAt"));
  }

  public static boolean whitePdf(JSONObject account, long at) {
    JSONObject e = account == null ? null : account.optJSONObject("entitlements");
    // Both a paid tier and the canExportWhitePdf entitlement are required.
    return !"free".equals(tier(account, at)) && e != null && e.optBoolean("canExportWhitePdf");
  }
}
