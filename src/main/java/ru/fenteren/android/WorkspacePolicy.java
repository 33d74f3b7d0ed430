/*
 * Holds static checks used when navigating, reading session cookies and exporting files. URLs are
 * accepted or rejected by host, scheme, port and path patterns. Start paths outside the allowed
 * set fall back to "/app". File names are reduced to a known export extension, which then maps to
 * a MIME type. Every check is a pure function of its arguments.
 */
package ru.fenteren.android;

import java.net.URI;
import java.util.Arrays;
import java.util.Locale;

/** URL, cookie and export format checks. */
public final class WorkspacePolicy {
  private WorkspacePolicy() {}

  public static boolean paymentUrl(String value) {
    try {
      URI uri = new URI(value);
      String host = uri.getHost();
      String path = uri.getPath();
      String query = uri.getQuery();
      // Hosts on the listed payment domains and their subdomains are accepted before the origin
      // check, whatever their path.
      if (host != null && (host.equalsIgnoreCase("yookassa.ru")
          || host.toLowerCase(Locale.ROOT).endsWith(".yookassa.ru")
          || host.equalsIgnoreCase("yoomoney.ru")
          || host.toLowerCase(Locale.ROOT).endsWith(".yoomoney.ru"))) return true;
      // Any other URL must pass `trusted` first and then point at a pricing or payment path, or
      // carry a billing tab marker in its query.
      if (!trusted(value)) return false;
      if (!("pricing".equals(uri.getFragment()) || path.matches("/pricing/?")
          || path.startsWith("/sandbox/") || path.matches("/api/(?:web/)?payments(?:/.*)?"))) {
        if (query == null) return false;
        // The query parameters must match exactly. For example, "tab=billing&x=1" passes, but
        // "tab=billing2" does not.
        java.util.List<String> params = Arrays.asList(query.split("&"));
        if (!params.contains("tab=billing") && !params.contains("after=billing")) return false;
      }
      return true;
    } catch (Exception ignored) {
      return false;
    }
  }

  public static boolean trusted(String value) {
    try {
      URI uri = new URI(value);
      URI origin = new URI("https://workspace.example");
      if (!"https".equalsIgnoreCase(uri.getScheme())
          || !origin.getHost().equalsIgnoreCase(uri.getHost())
          || uri.getRawUserInfo() != null) return false;
      // An explicit port 443 is treated as equal to the origin's default port. For example, a URL
      // with ":443" passes, and one with ":8443" fails.
      return uri.getPort() == origin.getPort() || (uri.getPort() == 443 && origin.getPort() == -1);
    } catch (Exception ignored) {
      return false;
    }
  }

  static boolean guestEntry(String path) {
    return Arrays.asList("/start", "/calculators", "/calculators/paint", "/guides",
        "/catalog", "/#templates", "/widgets/paint").contains(path) || PaintCalculation.isTransferPath(path);
  }

  static String estimatePath(String section, String estimateId) {
    // The id must be a lowercase UUID in 8-4-4-4-12 form. A null id or an uppercase id throws.
    if (estimateId == null || !estimateId.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")) {
      throw new IllegalArgumentException("Сначала синхронизируйте эту смету");
    }
    return switch (section) {
      case "/project", "/expenses" -> section + "/" + estimateId;
      case "/editor" -> "/editor?id=" + estimateId;
      // Procurement is reached through the project page with a fragment, not through a path of its
      // own.
      case "/procurement" -> "/project/" + estimateId + "#procurement";
      case "/takeoff" -> "/takeoff?estimate=" + estimateId;
      default -> throw new IllegalArgumentException("Раздел сметы недоступен");
    };
  }

  public static String initialPath(String value) {
    if (value != null && (guestEntry(value)
        || value.matches("/takeoff\\?estimate=[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")
        || value.matches("/project/[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}#procurement")
    )) return value;
    return value != null && (value.equals("/app") || value.equals("/start")
        || value.equals("/calculators") || value.equals("/calculators#calculator-account-list")
        || value.equals("/guides") || value.equals("/professional") || value.equals("/team")
        || value.equals("/draft") || value.equals("/catalog") || value.equals("/#templates")
        || value.matches("/app\\?tab=(projects|attention|expenses|templates|catalog|library|objects|proposals|crew|equipment|branding|profile|trash)")
        || value.matches("/editor\\?id=[a-f0-9-]{36}")
        || value.matches("/(?:project|expenses)/[a-f0-9-]{36}")) ? value : "/app";
  }

  public static String cookieName() { return "__Host-sl_session"; }

  public static String sessionCookie(String header) {
    if (header == null) return "";
    for (String part : header.split(";")) {
      String value = part.trim();
      // Returns the whole "name=value" pair, not just the value, and only when the value is 20 to
      // 200 URL-safe Base64 characters. For example, a 10-character value is ignored.
      if (value.matches(cookieName() + "=[A-Za-z0-9_-]{20,200}")) return value;
    }
    return "";
  }

  public static String extension(String name) {
    if (name == null) throw new IllegalArgumentException("Не задано имя файла");
    // The match ignores case, so "Report.PDF" yields "pdf". Only the final suffix counts, so
    // "data.tar.zip" yields "zip".
    String lower = name.toLowerCase(Locale.ROOT);
    for (String allowed : new String[] {"pdf", "docx", "xlsx", "csv", "json", "svg", "png", "obj", "zip", "xml", "gge"}) {
      if (lower.endsWith("." + allowed)) return allowed;
    }
    throw new IllegalArgumentException("Этот формат выгрузки не поддерживается");
  }

  public static String mime(String extension) {
    return switch (extension) {
      case "pdf" -> "application/pdf";
      case "docx" -> "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
      case "xlsx" -> "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
      case "csv" -> "text/csv";
      case "json" -> "application/json";
      case "svg" -> "image/svg+xml";
      case "png" -> "image/png";
      case "obj" -> "text/plain";
      case "zip" -> "application/zip";
      // GGE files are served as XML, which matches the XML prefix that `WorkspaceExports` requires
      // for them.
      case "xml", "gge" -> "application/xml";
      default -> throw new IllegalArgumentException("Формат файла");
    };
  }
}
