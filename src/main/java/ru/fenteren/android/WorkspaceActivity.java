/*
 * Hosts the web workspace in one WebView, with a bar of native buttons, a progress bar and an
 * offline error panel. Before the first load it restores the session cookie stored in Vault, and
 * it saves that cookie again on pause and on finish. URLs accepted by WorkspacePolicy.trusted load
 * in place. Other main-frame links tapped by the user go to external apps, and other sub-resources
 * get an empty 403. Page scripts reach the host through a web message listener: print, share,
 * owner and logout run on the UI thread, while every other message goes to WorkspaceExports on a
 * single worker thread.
 */
package ru.fenteren.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;
import android.view.WindowInsets;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/** Full website launcher with guarded top-level navigation. */
public final class WorkspaceActivity extends Activity {
  /**
   * Request code that ties startActivityForResult in onShowFileChooser to the matching branch of
   * onActivityResult.
   */
  private static final int PICK_FILE = 301;
  private Vault vault;
  private WorkspaceExports exports;
  private WebView web;
  private ProgressBar progress;
  private LinearLayout errorPanel;
  /**
   * Pending file chooser callback from the page. At most one is held, and it must be answered
   * exactly once, with null on cancel, failure or destroy, and then cleared.
   */
  private ValueCallback<Uri[]> fileCallback;
  /**
   * pickingPlan is set when the chooser opens on /takeoff and narrows the types and size limits.
   * finishingSession makes finish run its cookie save once. failed marks a main-frame load error.
   * sessionLoaded is true only after an accepted page finishes loading, and it gates cookie
   * saving.
   */
  private boolean pickingPlan, finishingSession = false, failed = false, sessionLoaded = false;
  /**
   * A single thread keeps export work and exports.close calls in submission order, off the UI
   * thread.
   */
  private final java.util.concurrent.ExecutorService worker = java.util.concurrent.Executors.newSingleThreadExecutor();
  /**
   * URL of the last page that started loading, seeded with the start URL, so reload can retry it
   * after a failure.
   */
  private String lastUrl;

  @Override public void onCreate(Bundle state) {
    super.onCreate(state);
    // If the vault or the export directory cannot be set up, the activity closes before any view
    // is built. finish then saves nothing, because sessionLoaded is still false.
    try {
      vault = new Vault(this);
      exports = new WorkspaceExports(new File(getCacheDir(), "exports"));
    } catch (Exception e) { finish(); return; }
    LinearLayout root = new LinearLayout(this);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setBackgroundColor(Color.rgb(245, 247, 247));
    setContentView(root);
    // Pads the root by the system bar and keyboard insets so the bar and the WebView stay clear of
    // them. API 30+ reads typed Insets, older releases read the system window insets.
    root.setOnApplyWindowInsetsListener((view, insets) -> {
      if (Build.VERSION.SDK_INT >= 30) {
        android.graphics.Insets bars = insets.getInsets(
            WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
        root.setPadding(bars.left, bars.top, bars.right, bars.bottom);
      } else {
        root.setPadding(insets.getSystemWindowInsetLeft(),
            insets.getSystemWindowInsetTop(),
            insets.getSystemWindowInsetRight(),
            insets.getSystemWindowInsetBottom());
      }
      return insets;
    });
    // Asks for an inset pass right away, so the padding applies before the first layout.
    root.requestApplyInsets();
    LinearLayout top = new LinearLayout(this);
    top.setPadding(8, 2, 8, 2);
    root.addView(top);
    addButton(top, "На телефоне", this::askExit);
    addButton(top, "Разделы", this::sections);
    // Reload asks first, because reloading drops unsaved edits in the open estimate.
    addButton(top, "Обновить", () -> new AlertDialog.Builder(this)
        .setTitle("Обновить страницу?")
        .setMessage("Сначала сохраните изменения в открытой смете.")
        .setNegativeButton("Отмена", null)
        .setPositiveButton("Обновить", (d, i) -> reload()).show());
    progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
    // The bar is 5 px tall.
    root.addView(progress, new LinearLayout.LayoutParams(MATCH_PARENT, 5));
    errorPanel = new LinearLayout(this);
    errorPanel.setOrientation(LinearLayout.VERTICAL);
    errorPanel.setPadding(32, 32, 32, 32);
    errorPanel.setVisibility(android.view.View.GONE);
    root.addView(errorPanel);
    TextView error = new TextView(this);
    error.setText("Не удалось подключиться к кабинету. Сохранённые на телефоне сметы доступны без интернета. Незавершённые изменения этой страницы сохраните после восстановления связи.");
    error.setTextColor(Color.rgb(36, 40, 43));
    error.setTextSize(17);
    errorPanel.addView(error);
    Button retry = new Button(this);
    retry.setText("Повторить подключение");
    retry.setOnClickListener(v -> reload());
    errorPanel.addView(retry);
    web = new WebView(this);
    // Zero height with weight 1 lets the WebView take all the space left below the bar, the
    // progress bar and the error panel.
    root.addView(web, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    WebSettings s = web.getSettings();
    s.setJavaScriptEnabled(true);
    s.setDomStorageEnabled(true);
    // File access is off, while content access stays on so URIs returned by the document picker
    // can be read.
    s.setAllowFileAccess(false);
    s.setAllowContentAccess(true);
    s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    // Multiple windows are on so onCreateWindow receives popups, but scripts cannot open them
    // without a user action.
    s.setSupportMultipleWindows(true);
    s.setJavaScriptCanOpenWindowsAutomatically(false);
    s.setMediaPlaybackRequiresUserGesture(true);
    s.setCacheMode(WebSettings.LOAD_NO_CACHE);
    s.setUserAgentString(s.getUserAgentString() + " SmetaListAndroid/" + BuildConfig.VERSION_NAME +
        " (" + BuildConfig.FLAVOR + ")");
    CookieManager cookies = CookieManager.getInstance();
    cookies.setAcceptCookie(true);
    // Only first-party cookies are kept, matching the single session cookie restored below.
    cookies.setAcceptThirdPartyCookies(web, false);
    // Without web message listener support the bridge cannot exist. The error panel then shows an
    // update hint, and the method returns before any client is set or any page is loaded.
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
      showConnectionError();
      error.setText("Для рабочего пространства обновите Android System WebView. Локальный редактор и PDF продолжат работать.");
      return;
    }
    // The listener is injected only for the one allowed origin. Each message is also dropped
    // unless it comes from the main frame and both its origin and the current page URL pass
    // WorkspacePolicy.trusted.
    WebViewCompat.addWebMessageListener(web, "SmetaListHost",
        java.util.Collections.singleton("https://workspace.example"),
        (view, message, origin, main, reply) -> {
          if (!main || !WorkspacePolicy.trusted(origin.toString()) ||
              !WorkspacePolicy.trusted(view.getUrl())) return;
          String data = message.getData();
          // Oversized payloads above 70,000 chars are ignored before JSON parsing, with no reply.
          if (data == null || data.length() > 70_000) return;
          try {
            JSONObject request = new JSONObject(data);
            String sessionType = request.optString("type");
            // These four types start activities, use the WebView or switch storage, so they run
            // here on the UI thread. Their reply echoes id and type and always carries sequence
            // -1.
            if (sessionType.equals("workspace-print") || sessionType.equals("workspace-share") ||
                sessionType.equals("workspace-owner") || sessionType.equals("workspace-logout")) {
              JSONObject result = new JSONObject()
                  .put("id", request.optString("id"))
                  .put("type", sessionType)
                  .put("sequence", -1);
              try {
                if (sessionType.equals("workspace-print")) printWorkspace(request.optString("title"));
                else if (sessionType.equals("workspace-share"))
                  shareText(request.getString("text"));
                else if (sessionType.equals("workspace-owner"))
                  WorkspaceStorage.activate(vault, request.getString("owner"));
                else WorkspaceStorage.clear(vault);
                result.put("ok", true);
              } catch (Exception e) {
                // Owner and logout failures get the draft-protection message; print and share
                // failures get the retry message.
                result.put("ok", false).put("error",
                    sessionType.equals("workspace-owner") || sessionType.equals("workspace-logout")
                        ? "Не удалось защитить черновики кабинета. Перезапустите приложение."
                        : "Не удалось открыть сохранение или отправку. Повторите действие.");
              }
              reply.postMessage(result.toString());
              return;
            }
          } catch (Exception ignored) { return; }
          // All other types are handled on the worker, which parses the string again.
          // exports.accept returns either a file to share or null.
          worker.execute(() -> {
            JSONObject result = new JSONObject();
            File share = null;
            try {
              JSONObject request = new JSONObject(data);
              result.put("id", request.optString("id"))
                  .put("sequence", request.optInt("sequence", -1))
                  .put("type", request.optString("type"));
              share = exports.accept(request);
              result.put("ok", true);
            } catch (Exception e) {
              try {
                result.put("ok", false).put("error",
                    "Не удалось подготовить документ. Повторите выгрузку.");
              } catch (Exception ignored) {}
            }
            // Effectively final copy of share, so the UI lambda can capture it.
            File toShare = share;
            runOnUiThread(() -> {
              // If the activity is closing, the reply and the share chooser are both skipped.
              if (isFinishing() || isDestroyed()) return;
              reply.postMessage(result.toString());
              if (toShare != null) share(toShare);
            });
          });
        });
    web.setWebViewClient(new WebViewClient() {
      // A URL that passes the policy stays in the WebView. Any other URL is cancelled, and only
      // main-frame requests with a user gesture reach openExternal. Redirects or scripted jumps to
      // other hosts are dropped silently.
      @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        if (playPaymentBlocked(request.getUrl().toString())) return true;
        if (WorkspacePolicy.trusted(request.getUrl().toString())) return false;
        if (request.isForMainFrame() && request.hasGesture()) openExternal(request.getUrl());
        return true;
      }
      @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        if (WorkspacePolicy.trusted(url)) {
          String path = request.getUrl().getPath();
          // These two virtual paths are answered from WorkspacePresentation strings encoded as
          // UTF-8 and never go to the network.
          if (WorkspacePresentation.CSS_PATH.equals(path) ||
              WorkspacePresentation.JS_PATH.equals(path)) {
            boolean css = WorkspacePresentation.CSS_PATH.equals(path);
            return new WebResourceResponse(css ? "text/css" : "text/javascript", "UTF-8",
                new ByteArrayInputStream((css ? WorkspacePresentation.css()
                    : WorkspacePresentation.module()).getBytes(StandardCharsets.UTF_8)));
          }
        }
        // Requests outside the policy get an empty 403, except inline data images and blob URLs of
        // the workspace origin. Returning null lets the WebView fetch everything else normally.
        if (playPaymentBlocked(url) || (!WorkspacePolicy.trusted(url) &&
            !url.startsWith("data:image/") &&
            !url.startsWith("blob:https://workspace.example/")))
          return new WebResourceResponse("text/plain", "UTF-8", 403, "Blocked",
              java.util.Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
        return null;
      }
      @Override public void onPageStarted(WebView view, String url, android.graphics.Bitmap icon) {
        // Stops main-frame loads that reach this point without passing the policy.
        if (!WorkspacePolicy.trusted(url) || playPaymentBlocked(url)) { view.stopLoading(); return; }
        // Each new page closes the current export session on the worker. This close is queued
        // behind any pending accept calls from the previous page.
        lastUrl = url; worker.execute(() -> { try { exports.close(); } catch (Exception ignored) {} });
        failed = false; errorPanel.setVisibility(android.view.View.GONE);
        progress.setVisibility(android.view.View.VISIBLE);
      }
      @Override public void onPageFinished(WebView view, String url) {
        // A finished page outside the policy clears sessionLoaded, which stops onPause and finish
        // from saving cookies.
        sessionLoaded = WorkspacePolicy.trusted(url);
        // Presentation script is injected again after every accepted page finishes loading.
        if (sessionLoaded) view.evaluateJavascript(WorkspacePresentation.script(), null);
        progress.setVisibility(android.view.View.GONE);
        // If this load failed, the error panel set by the error callbacks stays visible.
        if (!failed) errorPanel.setVisibility(android.view.View.GONE);
      }
      @Override public void onReceivedError(WebView view, WebResourceRequest request,
          WebResourceError error) {
        // Sub-resource errors are ignored; only a main-frame failure marks the page as failed.
        if (request.isForMainFrame()) { failed = true; showConnectionError(); }
      }
      @Override public void onReceivedHttpError(WebView view, WebResourceRequest request,
          WebResourceResponse response) {
        if (request.isForMainFrame() && response.getStatusCode() >= 400) {
          failed = true; showConnectionError();
        }
      }
      @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Every certificate error cancels the load; it never proceeds.
        handler.cancel(); failed = true; showConnectionError();
      }
      @Override public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        // After renderer loss the WebView cannot be reused. web becomes null, so reload, back and
        // popup routing fall back to askExit or do nothing. Returning true keeps the app process
        // alive.
        view.destroy(); web = null; showConnectionError();
        return true;
      }
    });
    web.setWebChromeClient(new WebChromeClient() {
      @Override public void onProgressChanged(WebView view, int value) { progress.setProgress(value); }
      // Camera and microphone requests are always denied. Geolocation is refused without being
      // remembered.
      @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); }
      @Override public void onGeolocationPermissionsShowPrompt(String origin,
          GeolocationPermissions.Callback callback) { callback.invoke(origin, false, false); }
      @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
          FileChooserParams params) {
        // Pages outside the policy get false, so the WebView shows no chooser.
        if (!WorkspacePolicy.trusted(view.getUrl())) return false;
        // An older pending chooser is answered with null before the new one replaces it.
        if (fileCallback != null) fileCallback.onReceiveValue(null);
        fileCallback = callback;
        pickingPlan = "/takeoff".equals(Uri.parse(view.getUrl()).getPath());
        // The /takeoff plan page accepts only PDF, PNG and JPEG; other pages also accept
        // spreadsheet, text and JSON types.
        String[] types = pickingPlan
            ? new String[]{"application/pdf", "image/png", "image/jpeg"}
            : new String[]{"application/pdf", "image/png", "image/jpeg", "image/webp", "text/csv",
                "text/comma-separated-values", "application/json", "text/plain",
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"};
        Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType("*/*")
            .putExtra(Intent.EXTRA_MIME_TYPES, types);
        try { startActivityForResult(picker, PICK_FILE); } catch (ActivityNotFoundException e) {
          callback.onReceiveValue(null); fileCallback = null;
          Toast.makeText(WorkspaceActivity.this, "Установите приложение для выбора файлов", Toast.LENGTH_LONG).show();
        }
        return true;
      }
      @Override public boolean onCreateWindow(WebView view, boolean dialog, boolean user, Message message) {
        // Popups without a user gesture are refused.
        if (!user) return false;
        // The popup WebView is never shown. Its client catches the first navigation, loads
        // accepted URLs in the main WebView or opens others externally, then destroys the popup.
        WebView popup = new WebView(WorkspaceActivity.this);
        popup.setWebViewClient(new WebViewClient() {
          @Override public boolean shouldOverrideUrlLoading(WebView source, WebResourceRequest request) {
            Uri uri = request.getUrl();
            if (playPaymentBlocked(uri.toString())) { source.destroy(); return true; }
            if (WorkspacePolicy.trusted(uri.toString())) web.loadUrl(uri.toString());
            else openExternal(uri);
            source.destroy(); return true;
          }
        });
        // Handing the popup through the transport and sending the message is how the WebView
        // expects a new window to be supplied.
        WebView.WebViewTransport transport = (WebView.WebViewTransport) message.obj;
        transport.setWebView(popup); message.sendToTarget(); return true;
      }
      @Override public boolean onJsBeforeUnload(WebView view, String url, String message,
          JsResult result) {
        // Pages outside the policy get a cancel with no UI. Both Stay and dismissing the dialog
        // cancel, so the page stays by default.
        if (!WorkspacePolicy.trusted(url)) { result.cancel(); return true; }
        new AlertDialog.Builder(WorkspaceActivity.this)
            .setTitle("Есть несохранённые изменения")
            .setMessage("Вернуться и сохранить их перед переходом?")
            .setPositiveButton("Остаться", (d, i) -> result.cancel())
            .setNegativeButton("Перейти без сохранения", (d, i) -> result.confirm())
            .setOnCancelListener(d -> result.cancel())
            .show();
        return true;
      }
      @Override public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Page alert: the message is shown natively, and dismissing it cancels instead of
        // confirming.
        if (!WorkspacePolicy.trusted(url)) { result.cancel(); return true; }
        new AlertDialog.Builder(WorkspaceActivity.this).setMessage(message)
            .setPositiveButton("Понятно", (d, i) -> result.confirm())
            .setOnCancelListener(d -> result.cancel()).show();
        return true;
      }
      @Override public boolean onJsConfirm(WebView view, String url, String message,
          JsResult result) {
        // Only Continue confirms; Cancel and dismissing both return cancel to the script.
        if (!WorkspacePolicy.trusted(url)) { result.cancel(); return true; }
        new AlertDialog.Builder(WorkspaceActivity.this).setMessage(message)
            .setPositiveButton("Продолжить", (d, i) -> result.confirm())
            .setNegativeButton("Отмена", (d, i) -> result.cancel())
            .setOnCancelListener(d -> result.cancel()).show();
        return true;
      }
    });
    // Downloads are not handled, since files leave the app only through the export bridge.
    web.setDownloadListener((url, agent, disposition, mime, length) ->
        Toast.makeText(this, "Для передачи документа используйте кнопку выгрузки в смете. Если файл не передан, обновите страницу.", Toast.LENGTH_LONG).show());
    // Start URL uses the path from the launching intent, after WorkspacePolicy.initialPath has
    // processed it.
    lastUrl = "https://workspace.example" + WorkspacePolicy.initialPath(
        getIntent().getStringExtra("path"));
    // All cookies are wiped first, so only the restored session cookie is present. The page loads
    // only in the removal callback, or in the setCookie callback, so the first request carries the
    // cookie.
    cookies.removeAllCookies(done -> {
      try {
        JSONObject user = new JSONObject(vault.get("user", "{}"));
        // Drafts are bound to the stored user id. They fall back to guest when no user is saved,
        // because the default "{}" has no id.
        WorkspaceStorage.activate(vault, user.optString("id", "guest"));
        String cookie = WorkspacePolicy.sessionCookie(vault.get("cookie", ""));
        // With no stored session cookie, the start page loads with no cookie at all.
        if (cookie.isEmpty()) web.loadUrl(lastUrl);
        else cookies.setCookie("https://workspace.example",
            cookie + "; Path=/; Secure; HttpOnly; SameSite=Lax", value -> web.loadUrl(lastUrl));
      } catch (Exception e) {
        showConnectionError();
      }
    });
    // API 33+ routes back through the dispatcher; older releases use onBackPressed. Both lead to
    // back.
    if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher()
        .registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::back);
  }
  /**
   * Weight 1 with zero width gives every bar button an equal share of the row.
   */
  private void addButton(LinearLayout layout, String label, Runnable action) {
    Button button = new Button(this);
    button.setText(label); button.setTextSize(12); button.setAllCaps(false);
    button.setOnClickListener(v -> action.run());
    layout.addView(button, new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
  }
  private void showConnectionError() {
    progress.setVisibility(android.view.View.GONE);
    errorPanel.setVisibility(android.view.View.VISIBLE);
  }
  private void reload() {
    // After renderer loss there is no WebView to reload, so the exit dialog is offered instead.
    if (web == null) { askExit(); return; }
    // After a main-frame failure the WebView may hold an error page, so lastUrl is loaded again.
    // Otherwise the current page reloads.
    if (failed && WorkspacePolicy.trusted(lastUrl)) web.loadUrl(lastUrl);
    else web.reload();
  }
  private void sections() {
    String[] labels = {"Совместная работа · Бригада", "Создать смету",
        "Профессиональные расчёты", "Калькуляторы и 3D", "Калькулятор краски",
        "Мои расчёты", "Памятки мастеру", "Сметы", "Требует внимания",
        "Расходы, чеки и отчёты", "24 шаблона", "Общий каталог", "Мои шаблоны",
        "Мой прайс", "Из текста или изображения", "Заказчики и объекты",
        "Варианты предложения", "Сотрудники и ставки", "Инструмент",
        "Оформление документов", "Настройки", "Корзина"};
    // Paths are matched to labels by index and must stay the same length and order. For example,
    // index 7 Сметы opens /app.
    String[] paths = {"/team", "/start", "/professional", "/calculators", "/calculators/paint", "/calculators#calculator-account-list", "/guides", "/app",
        "/app?tab=attention", "/app?tab=expenses", "/#templates",
        "/catalog", "/app?tab=templates", "/app?tab=catalog", "/draft",
        "/app?tab=objects", "/app?tab=proposals", "/app?tab=crew",
        "/app?tab=equipment", "/app?tab=branding", "/app?tab=profile", "/app?tab=trash"};
    new AlertDialog.Builder(this).setTitle("Рабочее пространство")
        .setItems(labels, (d, i) -> navigateSection(paths[i])).show();
  }
  private void navigateSection(String path) {
    if (web == null) return;
    // The section path goes through WorkspacePolicy.initialPath, the same step used for the start
    // URL.
    String target = WorkspacePolicy.initialPath(path);
    Uri current = Uri.parse(web.getUrl() == null ? "" : web.getUrl());
    String currentPath = current.getPath();
    // A full load happens when the target is /team, or when the current page is /takeoff,
    // /widgets/paint, /team or under /team/. Otherwise the page receives a smetalist:navigate
    // event and routes itself without a reload.
    if (target.equals("/team") || "/takeoff".equals(currentPath) ||
        "/widgets/paint".equals(currentPath) ||
        (currentPath != null && (currentPath.equals("/team") ||
        currentPath.startsWith("/team/")))) {
      web.loadUrl("https://workspace.example" + target);
      return;
    }
    String event = "window.dispatchEvent(new CustomEvent('smetalist:navigate',{detail:" +
        JSONObject.quote(target) + "}))";
    web.evaluateJavascript(event, null);
  }
  private void openExternal(Uri uri) {
    if (playPaymentBlocked(uri.toString())) return;
    String scheme = uri.getScheme();
    // Only https, mailto and tel leave the app; any other scheme is dropped silently. https opens
    // with VIEW, and mailto and tel use SENDTO.
    if ("https".equalsIgnoreCase(scheme) || "mailto".equalsIgnoreCase(scheme) ||
        "tel".equalsIgnoreCase(scheme)) try {
      startActivity(new Intent(scheme.equalsIgnoreCase("https") ? Intent.ACTION_VIEW :
          Intent.ACTION_SENDTO, uri));
    } catch (ActivityNotFoundException e) { Toast.makeText(this,
        "Нет приложения для открытия ссылки", Toast.LENGTH_LONG).show(); }
  }

  private void shareText(String text) {
    // Empty text or text over 12,000 chars throws, and the bridge turns that into an ok false
    // reply.
    if (text.isEmpty() || text.length() > 12_000) throw new IllegalArgumentException();
    startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
        .putExtra(Intent.EXTRA_TEXT, text), "Отправить отчёт заказчику"));
  }

  private void printWorkspace(String requestedName) {
    // Printing needs a live WebView on an accepted page; otherwise it throws and the bridge
    // replies ok false.
    if (web == null || !WorkspacePolicy.trusted(web.getUrl()))
      throw new IllegalStateException();
    // An empty or null title falls back to the default name; longer titles are cut to 160 chars.
    String name = requestedName == null || requestedName.isEmpty()
        ? "Расчёт СметаЛиста"
        : requestedName.substring(0, Math.min(160, requestedName.length()));
    PrintDocumentAdapter source = web.createPrintDocumentAdapter(name);
    // The wrapper forwards every step to the WebView adapter. Its only addition is an afterprint
    // event to the page once the print job finishes.
    PrintDocumentAdapter adapter = new PrintDocumentAdapter() {
      @Override public void onStart() { source.onStart(); }
      @Override public void onLayout(PrintAttributes oldAttributes,
          PrintAttributes newAttributes, android.os.CancellationSignal cancel,
          LayoutResultCallback callback, Bundle metadata) {
        source.onLayout(oldAttributes, newAttributes, cancel, callback, metadata);
      }
      @Override public void onWrite(android.print.PageRange[] pages,
          android.os.ParcelFileDescriptor destination,
          android.os.CancellationSignal cancel, WriteResultCallback callback) {
        source.onWrite(pages, destination, cancel, callback);
      }
      @Override public void onFinish() {
        source.onFinish();
        if (web != null && !isFinishing()) web.evaluateJavascript(
            "window.dispatchEvent(new Event('afterprint'))", null);
      }
    };
    PrintManager manager = (PrintManager) getSystemService(PRINT_SERVICE);
    // Dialog opens with A4 preselected.
    manager.print(name, adapter, new PrintAttributes.Builder()
        .setMediaSize(PrintAttributes.MediaSize.ISO_A4).build());
  }

  private void share(File file) {
    // The content URI is built from the package name plus .exports and the bare file name. Read
    // access is granted through the intent flag and ClipData.
    Uri uri = Uri.parse("content://" + getPackageName() + ".exports/" + file.getName());
    Intent share = new Intent(Intent.ACTION_SEND)
        .setType(WorkspacePolicy.mime(WorkspacePolicy.extension(file.getName())))
        .putExtra(Intent.EXTRA_STREAM, uri)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // ClipData carries the URI so the read grant also reaches the app picked in the chooser.
    share.setClipData(ClipData.newRawUri("Документ СметаЛиста", uri));
    startActivity(Intent.createChooser(share, "Сохранить или отправить документ"));
  }
  private void back() {
    // Back walks WebView history first; at its start it asks to leave.
    if (web == null || !web.canGoBack()) askExit(); else web.goBack();
  }
  @Override public void onBackPressed() { back(); }
  private void askExit() {
    new AlertDialog.Builder(this)
        .setTitle("Вернуться к сметам на телефоне?")
        .setMessage("Автосохранённая смета синхронизируется с телефоном. Черновик редактора останется в этом кабинете для восстановления. Незаписанные формы расходов и документов нужно сохранить перед выходом.")
        .setNegativeButton("Остаться", null)
        .setPositiveButton("Вернуться", (d, i) -> finish()).show();
  }
  @Override public void finish() {
    // The second call, made from the cookie-removal callback, goes straight to the real finish.
    if (finishingSession) { super.finish(); return; }
    finishingSession = true;
    try {
      // The session cookie is read before the wipe below, and only if an accepted page has loaded.
      if (vault != null && sessionLoaded) vault.put("cookie",
          WorkspacePolicy.sessionCookie(CookieManager.getInstance()
          .getCookie("https://workspace.example")));
    } catch (Exception ignored) {}
    sessionLoaded = false;
    // Finishing is asynchronous: cookies are wiped and flushed, and only then is RESULT_OK set and
    // the activity closed.
    CookieManager.getInstance().removeAllCookies(done -> {
      CookieManager.getInstance().flush(); setResult(RESULT_OK); WorkspaceActivity.super.finish();
    });
  }
  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode == PICK_FILE && fileCallback != null) {
      Uri picked = data == null ? null : data.getData();
      // Cancelled picks, empty results and non-content URIs all answer the page with null.
      if (resultCode != RESULT_OK || picked == null ||
          !"content".equals(picked.getScheme())) {
        fileCallback.onReceiveValue(null); fileCallback = null; return;
      }
      try (android.database.Cursor cursor = getContentResolver().query(
          picked, new String[]{android.provider.OpenableColumns.SIZE}, null, null, null)) {
        // The size is checked only when the provider reports one; unknown sizes pass. For example,
        // a 6,000,000-byte PNG on the plan page exceeds 5,000,000 and is rejected.
        if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0) &&
            cursor.getLong(0) > fileLimit(getContentResolver().getType(picked)))
          throw new IllegalArgumentException();
        fileCallback.onReceiveValue(new Uri[]{picked});
      } catch (Exception e) {
        // Oversized files and failed queries answer null, and a toast shows the limits for the
        // current mode.
        fileCallback.onReceiveValue(null);
        Toast.makeText(this, pickingPlan
            ? "План PDF — до 10 МБ, PNG или JPEG — до 5 МБ."
            : "PDF — до 10 МБ, изображение — до 6 МБ, таблица XLSX/CSV — до 2 МБ.", Toast.LENGTH_LONG).show();
      }
      fileCallback = null;
    }
  }
  /**
   * On the plan page PNG and JPEG allow 5,000,000 bytes and anything else 10,000,000. Elsewhere
   * PDF allows 10,000,000 and every other type 6,000,000, so a 7,000,000-byte WebP is refused.
   */
  private long fileLimit(String type) {
    if (pickingPlan) return "image/png".equals(type) || "image/jpeg".equals(type)
        ? 5_000_000L : 10_000_000L;
    return "application/pdf".equals(type) ? 10_000_000L : 6_000_000L;
  }
  @Override protected void onPause() {
    // The session cookie is saved on every pause, so it is kept even if the activity never reaches
    // finish.
    if (sessionLoaded) try { vault.put("cookie", WorkspacePolicy.sessionCookie(
        CookieManager.getInstance().getCookie("https://workspace.example"))); }
    catch (Exception ignored) {}
    if (web != null) web.onPause(); super.onPause();
  }
  @Override protected void onResume() {
    super.onResume(); if (web != null) web.onResume();
  }
  @Override protected void onDestroy() {
    // A chooser still open is answered with null, so the page is not left waiting.
    if (fileCallback != null) fileCallback.onReceiveValue(null);
    // clearCache(true) also removes cached files on disk before the WebView is destroyed.
    if (web != null) { web.stopLoading(); web.clearCache(true); web.destroy(); }
    // Close is queued behind any pending export work. shutdown lets queued tasks run but accepts
    // no new ones.
    worker.execute(() -> { try { if (exports != null) exports.close(); }
    catch (Exception ignored) {} });
    worker.shutdown();
    super.onDestroy();
  }

  private boolean playPaymentBlocked(String url) {
    return false;
  }
}
