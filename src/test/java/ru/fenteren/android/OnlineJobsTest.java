/*
 * Jobs 11–23 of the app, each driven through MainActivity against the stub API server; the site's
 * side of a job is played through the same API with the account's session.
 */
package ru.fenteren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.fenteren.android.AppScreen.*;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import ru.fenteren.stubs.StubApiServer;

/**
 * Every test drives MainActivity against the server() helper, mostly with a fresh Site.register()
 * account. Tests that change the server's catalogue, release or offline mode restore them in
 * finally blocks.
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineJobsTest {
  /**
   * Creates a blank estimate from the list screen and saves it under the given title. When signed
   * in, the tests expect that save to reach the site at once.
   */
  private static void newEstimate(MainActivity activity, String title) {
    tap(activity, "Сметы");
    tap(activity, "+  Создать смету без интернета");
    choose(activity, "С чистого листа");
    type(activity, "Название", title);
    tap(activity, "Сохранить и пересчитать");
  }

  /**
   * Looks up the account's estimate by title in the site's estimate listing, failing the test if
   * it is absent.
   */
  private static JSONObject onSite(Site site, String title) throws Exception {
    JSONArray estimates = site.get("/mobile/estimates").getJSONArray("estimates");
    for (int i = 0; i < estimates.length(); i++)
      if (estimates.getJSONObject(i).getJSONObject("data").getString("title").equals(title)) return estimates.getJSONObject(i);
    throw new AssertionError("not on the site: " + title);
  }

  /** An estimate synced, then changed both on the site and on the phone; the editor stays open. */
  private static void conflict(MainActivity activity, Site site, String title) throws Exception {
    newEstimate(activity, title);
    JSONObject estimate = onSite(site, title);
    // Posts a site edit against the revision that was just synced, so the site moves ahead. The
    // phone's later save is based on the older revision and is expected to conflict with it.
    site.post("/mobile/estimates/" + estimate.getString("id"), new JSONObject().put("baseRevision", estimate.getInt("revision"))
        .put("data", estimate.getJSONObject("data").put("title", title + " с сайта")));
    type(activity, "Название", title + " с телефона");
    tap(activity, "Сохранить и пересчитать");
    // Leaves the editor for the list screen, where the conflict is then shown.
    tap(activity, "Сметы");
  }

  private static Intent started(Activity activity) { return shadowOf(activity).getNextStartedActivity(); }

  private static Repository repository() throws Exception {
    Vault vault = new Vault(RuntimeEnvironment.getApplication());
    return new Repository(vault, new Api(vault));
  }

  @Test public void job11AccountEntry() throws Exception {
    Site site = Site.register();
    MainActivity activity = start();
    tap(activity, "Войти для синхронизации");
    type(activity, "Электронная почта", site.email);
    // A wrong password shows the error message in a dialog.
    type(activity, "Пароль", "не тот пароль");
    tap(activity, "Войти");
    assertEquals("Неверная почта или пароль", message());
    press(activity, AlertDialog.BUTTON_POSITIVE);
    // A password reset needs the email field filled. With an email entered, the toast does not
    // reveal whether the account exists.
    type(activity, "Электронная почта", "");
    tap(activity, "Забыли пароль?");
    assertEquals("Введите электронную почту выше", message());
    press(activity, AlertDialog.BUTTON_POSITIVE);
    type(activity, "Электронная почта", site.email);
    tap(activity, "Забыли пароль?");
    assertEquals("Если почта зарегистрирована, придёт письмо для восстановления", ShadowToast.getTextOfLatestToast());

    tap(activity, "Создать кабинет");
    type(activity, "Ваше имя", "Новый мастер");
    type(activity, "Электронная почта", "new-" + site.email);
    type(activity, "Пароль", Site.PASSWORD);
    // Registration needs both consents: with only the terms ticked it is refused. After the
    // data-processing consent, a confirmation mail is sent and the account screen shows the new
    // email.
    tap(activity, "Принимаю условия сервиса");
    tap(activity, "Зарегистрироваться");
    assertEquals("Прочитайте условия и отметьте оба согласия", message());
    press(activity, AlertDialog.BUTTON_POSITIVE);
    tap(activity, "Даю согласие на обработку данных");
    tap(activity, "Зарегистрироваться");
    assertEquals("Письмо для подтверждения отправлено на вашу почту", ShadowToast.getTextOfLatestToast());
    assertTrue(screen(activity).contains("Один кабинет на телефоне и сайте"));
    tap(activity, "Аккаунт");
    assertTrue(screen(activity).contains("new-" + site.email));
  }

  @Test public void job12SyncSendsAndReceivesEstimates() throws Exception {
    Site site = Site.register();
    MainActivity activity = signIn(start(), site);
    newEstimate(activity, "Сауна");
    tap(activity, "Сметы");
    // Saving while signed in syncs right away: the list marks the estimate synced, and the site
    // holds revision 1.
    assertTrue(screen(activity).contains("✓ Синхронизировано"));
    assertEquals(1, onSite(site, "Сауна").getInt("revision"));
    tap(activity, "Открыть смету");
    // Each later save pushes the change as the next revision, here 2.
    type(activity, "Заказчик", "Орлов");
    tap(activity, "Сохранить и пересчитать");
    assertEquals("Орлов", onSite(site, "Сауна").getJSONObject("data").getString("client"));
    assertEquals(2, onSite(site, "Сауна").getInt("revision"));
    // An estimate created on the site appears after a manual sync, and nothing is left waiting to
    // sync.
    site.post("/mobile/estimates", new JSONObject().put("data", Estimate.fresh("empty").put("title", "Смета с сайта")));
    tap(activity, "Сметы");
    tap(activity, "Синхронизировать");
    String screen = screen(activity);
    assertTrue(screen.contains("Смета с сайта"));
    assertFalse(screen.contains("Есть изменения для синхронизации"));
  }

  @Test public void job13ConflictKeepsEitherVersion() throws Exception {
    Site site = Site.register();
    MainActivity activity = signIn(start(), site);
    conflict(activity, site, "Кухня");
    // The list flags the conflict, and the editor explains it.
    assertTrue(screen(activity).contains("Есть другая версия на сайте"));
    tap(activity, "Открыть смету");
    assertTrue(screen(activity).contains("На сайте появилась другая версия"));
    // Keeping the phone edit as a separate copy lists both titles and leaves everything synced.
    tap(activity, "Сохранить мою версию отдельной копией");
    tap(activity, "Сметы");
    String screen = screen(activity);
    assertTrue(screen.contains("Кухня с сайта"));
    assertTrue(screen.contains("Кухня с телефона"));
    assertTrue(screen.contains("✓ Синхронизировано"));

    conflict(activity, site, "Ванная");
    tap(activity, "Открыть смету");
    // Loading the site version, after confirmation, replaces the editor's contents. The phone edit
    // is kept in recovery rather than dropped.
    tap(activity, "Загрузить версию сайта");
    press(activity, AlertDialog.BUTTON_POSITIVE);
    assertTrue(screen(activity).contains("✓ Синхронизировано"));
    assertEquals("Ванная с сайта", field(activity.getWindow().getDecorView(), "Название").getText().toString());
    assertEquals("Ванная с телефона", repository().recovery().getJSONObject(0).getJSONObject("data").getString("title"));
  }

  @Test public void job14SiteTrash() throws Exception {
    Site site = Site.register();
    MainActivity activity = signIn(start(), site);
    newEstimate(activity, "Дача");
    String id = onSite(site, "Дача").getString("id");
    // Archiving on the site moves the estimate to the site's trash, and the phone flags it after a
    // sync.
    site.post("/mobile/estimates/" + id + "/archive", new JSONObject());
    tap(activity, "Сметы");
    tap(activity, "Синхронизировать");
    assertTrue(screen(activity).contains("На сайте перемещена в корзину"));
    tap(activity, "Открыть смету");
    // Restoring the site version undeletes it on the site.
    tap(activity, "Восстановить версию сайта");
    assertTrue(screen(activity).contains("✓ Синхронизировано"));
    assertFalse(onSite(site, "Дача").getBoolean("deleted"));

    site.post("/mobile/estimates/" + id + "/archive", new JSONObject());
    tap(activity, "Сметы");
    tap(activity, "Синхронизировать");
    tap(activity, "Открыть смету");
    // Keeping a local copy leaves one record whose id is empty.
    tap(activity, "Оставить локальную копию");
    assertEquals(1, repository().list().length());
    assertEquals("", repository().list().getJSONObject(0).getString("id"));

    tap(activity, "Сметы");
    // After another sync the copy is moved to the site's trash from the phone. It leaves the
    // phone, and the site then lists two estimates, the second marked deleted.
    tap(activity, "Синхронизировать");
    tap(activity, "Открыть смету");
    tap(activity, "Переместить в корзину сайта");
    press(activity, AlertDialog.BUTTON_POSITIVE);
    assertEquals(0, repository().list().length());
    JSONArray estimates = site.get("/mobile/estimates").getJSONArray("estimates");
    assertEquals(2, estimates.length());
    assertTrue(estimates.getJSONObject(1).getBoolean("deleted"));
  }

  @Test public void job15RecoveryRestoresAsACopy() throws Exception {
    Site site = Site.register();
    MainActivity activity = signIn(start(), site);
    conflict(activity, site, "Гараж");
    tap(activity, "Открыть смету");
    tap(activity, "Загрузить версию сайта");
    press(activity, AlertDialog.BUTTON_POSITIVE);
    tap(activity, "Сметы");
    // The recovery screen lists the phone edit saved during the conflict, and its saved items can
    // be viewed.
    tap(activity, "Восстановление правок телефона");
    assertTrue(screen(activity).contains("Гараж с телефона"));
    tap(activity, "Посмотреть сохранённые позиции");
    assertTrue(texts(dialog().getWindow().getDecorView()).stream().anyMatch(text -> text.contains("Наименование работы")));
    press(activity, AlertDialog.BUTTON_POSITIVE);
    // Restoring opens the edit as a separate estimate in the editor, making 2 stored records.
    tap(activity, "Восстановить отдельной копией");
    assertTrue(screen(activity).contains("Редактор сметы"));
    assertEquals("Гараж с телефона", field(activity.getWindow().getDecorView(), "Название").getText().toString());
    assertEquals(2, repository().list().length());
  }

  @Test public void job16AdvancedEstimateIsAReadOnlyPreview() throws Exception {
    Site site = Site.register();
    JSONObject data = Estimate.fresh("empty").put("title", "Коммерческое предложение");
    String row = data.getJSONArray("items").getJSONObject(0).getString("id");
    // An advanced estimate with a version-2 commercial model. The first row's id ties an allowance
    // position to that row, and the summary gives fixed, provisional and unpriced totals.
    site.post("/mobile/estimates", new JSONObject().put("data", data).put("advanced", true)
        .put("model", new JSONObject().put("version", 2).put("commercial", new JSONObject().put("validUntil", "2026-12-31")
            .put("positions", new JSONObject().put(row, new JSONObject().put("type", "allowance").put("scopeText", "по факту")))))
        .put("commercialSummary", new JSONObject().put("fixedTotal", 100_000).put("provisionalTotal", 50_000).put("unknownCount", 1)));
    MainActivity activity = signIn(start(), site);
    // The list shows the summary's fixed and provisional amounts and the count of items without a
    // price.
    assertTrue(screen(activity).contains("Фиксировано: " + Amounts.money(100_000) + "\nПредварительно: " + Amounts.money(50_000) + "\nБез цены: 1"));
    tap(activity, "Открыть смету");
    String screen = screen(activity);
    // The editor shows the validity date and the allowance text but no save button, so the
    // estimate is view-only.
    assertTrue(screen.contains("Предложение действительно по 2026-12-31 включительно (Москва)"));
    assertTrue(screen.contains("Предварительный бюджет · по факту"));
    assertFalse(screen.contains("Сохранить и пересчитать"));
  }

  @Test public void job17AccountScreen() throws Exception {
    Site site = Site.register();
    // The subscription ends 20 days from now, 20 × 86 400 000 ms.
    long endsAt = System.currentTimeMillis() + 20L * 86_400_000L;
    server().setSubscription(site.email, new JSONObject().put("active", true).put("endsAt", endsAt).put("tier", "pro"));
    server().setEntitlements(site.email, new JSONObject().put("canExportWhitePdf", true));
    MainActivity activity = start();
    // A guest draft is created before signing in, so it can be moved into the account later.
    newEstimate(activity, "Черновик гостя");
    signIn(activity, site);
    tap(activity, "Аккаунт");
    String screen = screen(activity);
    assertTrue(screen.contains("Тариф «Мастер»"));
    // The access end date is the medium Russian date format, computed the same way here.
    assertTrue(screen.contains("Доступ до " + DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.forLanguageTag("ru-RU")).format(new Date(endsAt))));
    assertTrue(screen.contains("Оформление PDF сохранено на телефоне · "));
    tap(activity, "Отправить письмо повторно");
    assertEquals("Письмо отправлено", ShadowToast.getTextOfLatestToast());
    tap(activity, "Обновить данные и синхронизировать");
    assertTrue(screen(activity).contains("Синхронизировано · "));

    // Moving the guest draft adds a copy that reaches the site only after it is saved.
    tap(activity, "Перенести локальный черновик в кабинет");
    choose(activity, "Черновик гостя");
    assertEquals("Копия добавлена. Нажмите «Сохранить» для синхронизации.", ShadowToast.getTextOfLatestToast());
    tap(activity, "Сохранить и пересчитать");
    assertEquals("Черновик гостя", onSite(site, "Черновик гостя").getJSONObject("data").getString("title"));

    tap(activity, "Аккаунт");
    // Signing out returns to guest storage with owner "guest"; signing back in shows the account's
    // estimates synced.
    tap(activity, "Выйти");
    press(activity, AlertDialog.BUTTON_POSITIVE);
    assertTrue(screen(activity).contains("Войти для синхронизации"));
    assertTrue(screen(activity).contains("Сохранено только на телефоне"));
    assertEquals("guest", repository().owner());
    signIn(activity, site);
    assertTrue(screen(activity).contains("✓ Синхронизировано"));
  }

  @Test public void job18CheckoutOpensThePaymentAndStaysUnpaid() throws Exception {
    Site site = Site.register();
    MainActivity activity = signIn(start(), site);
    tap(activity, "Аккаунт");
    // The plan button shows 49 000 cents for 30 days. Confirming opens the payment page in a
    // browser.
    tap(activity, "Мастер · " + Amounts.money(49_000) + " за 30 дней");
    press(activity, AlertDialog.BUTTON_POSITIVE);
    Intent intent = started(activity);
    assertEquals(Intent.ACTION_VIEW, intent.getAction());
    String url = intent.getDataString();
    assertTrue(url.startsWith("https://yookassa.ru/checkout/payments/"));
    // The pending payment id is kept in the Vault under pendingPayment. plus the owner, and it
    // ends the URL. The site still reports the payment as pending.
    Vault vault = new Vault(activity);
    String payment = vault.get("pendingPayment." + repository().owner(), "");
    assertTrue(url.endsWith(payment));
    assertEquals("pending", Site.of(vault).get("/payments/" + payment).getString("status"));
    // Refreshing while the payment is unpaid keeps the free tier and the stored id.
    tap(activity, "Обновить данные и синхронизировать");
    assertTrue(screen(activity).contains("Бесплатный тариф"));
    assertEquals(payment, vault.get("pendingPayment." + repository().owner(), ""));
  }

  @Test public void job19LegalTextsFromTheServerOrTheCache() throws Exception {
    MainActivity activity = start();
    tap(activity, "Аккаунт");
    tap(activity, "Условия сервиса");
    // The terms dialog's neutral button moves on to the consent text.
    assertTrue(texts(dialog().getWindow().getDecorView()).stream().anyMatch(text -> text.startsWith("Условия сервиса. ")));
    press(activity, AlertDialog.BUTTON_NEUTRAL);
    assertTrue(texts(dialog().getWindow().getDecorView()).stream().anyMatch(text -> text.startsWith("Согласие на обработку")));
    press(activity, AlertDialog.BUTTON_POSITIVE);
    // Offline, the terms text is still shown. The privacy text, not opened earlier in this test,
    // still opens a dialog titled with the app name.
    server().setOffline(true);
    try {
      tap(activity, "Условия сервиса");
      assertTrue(texts(dialog().getWindow().getDecorView()).stream().anyMatch(text -> text.startsWith("Условия сервиса. ")));
      press(activity, AlertDialog.BUTTON_POSITIVE);
      tap(activity, "Конфиденциальность");
      assertEquals("СметаЛист", shadowOf(dialog()).getTitle().toString());
    } finally { server().setOffline(false); }
  }

  @Test public void job20NewerCatalogueReplacesTheBundle() throws Exception {
    // A newer candidate catalogue with one extra item, a heated floor.
    JSONObject newer = bundledLibrary().put("version", "2026-12-01.1");
    newer.getJSONArray("items").put(new JSONObject().put("id", "heated-floor").put("category", "electrics").put("name", "Монтаж тёплого пола")
        .put("group", "Электромонтаж").put("unit", "м²").put("kind", "work").put("quantityMilli", 1000).put("priceCents", 0));
    try {
      // An older catalogue version cut down to one item is refused, so the bundle's 22 items
      // remain.
      server().setLibrary(new JSONObject(newer.toString()).put("version", "2026-10-01.1").put("items", new JSONArray().put(newer.getJSONArray("items").get(0))));
      MainActivity activity = start();
      tap(activity, "Каталог работ и материалов");
      assertTrue(texts(dialog().getWindow().getDecorView()).contains("Найдено: 22 · Выбрано: 0"));
      // Schema version 2 is refused too, even with the newer version.
      server().setLibrary(newer.put("schemaVersion", 2));
      activity = start();
      tap(activity, "Каталог работ и материалов");
      assertTrue(texts(dialog().getWindow().getDecorView()).contains("Найдено: 22 · Выбрано: 0"));
      // With schema 1, the newer catalogue replaces the bundle, giving 23 items.
      server().setLibrary(newer.put("schemaVersion", 1));
      activity = start();
      tap(activity, "Каталог работ и материалов");
      assertTrue(texts(dialog().getWindow().getDecorView()).contains("Найдено: 23 · Выбрано: 0"));
      // The replacement is still used after a restart while offline.
      server().setOffline(true);
      activity = start();
      tap(activity, "Каталог работ и материалов");
      assertTrue(texts(dialog().getWindow().getDecorView()).contains("Найдено: 23 · Выбрано: 0"));
    } finally {
      server().setOffline(false);
      // Puts the bundled catalogue back on the server for the other tests.
      server().setLibrary(bundledLibrary());
    }
  }

  @Test public void job21UpdateCheck() throws Exception {
    MainActivity activity = start();
    // With the server's default release, no update banner appears, and the account screen says the
    // app is current.
    assertFalse(screen(activity).contains("Доступна версия"));
    tap(activity, "Аккаунт");
    assertTrue(screen(activity).contains("У вас актуальная версия приложения."));
    try {
      // A newer release announced by the server shows a banner whose download button opens the
      // release file.
      server().setRelease(StubApiServer.release(11, "0.9.1"));
      activity = start();
      assertTrue(screen(activity).contains("Доступна версия 0.9.1"));
      tap(activity, "Скачать обновление");
      assertEquals("https://estimates.example/downloads/SmetaList-0.9.1.apk", started(activity).getDataString());
      // "Позже" hides the banner, and it stays hidden on a new start for that same release.
      tap(activity, "Позже");
      assertFalse(screen(activity).contains("Доступна версия 0.9.1"));
      activity = start();
      assertFalse(screen(activity).contains("Доступна версия 0.9.1"));
      // A manual check while offline reports that it failed.
      server().setOffline(true);
      tap(activity, "Аккаунт");
      tap(activity, "Проверить обновления");
      assertTrue(screen(activity).contains("Не удалось проверить обновления. Проверьте интернет и повторите позже."));
    } finally {
      server().setOffline(false);
      // Restores the server's default release for the other tests.
      server().setRelease(StubApiServer.release(10, "0.9.0"));
    }
  }

  @Test public void job22SupportAndDeletionOpenAMail() throws Exception {
    MainActivity activity = start();
    tap(activity, "Аккаунт");
    // Support opens a mail draft with a subject.
    tap(activity, "Написать в поддержку");
    Intent mail = started(activity);
    assertEquals(Intent.ACTION_SENDTO, mail.getAction());
    assertTrue(mail.getDataString().startsWith("mailto:support@app-site.example?subject="));
    tap(activity, "Удалить аккаунт и данные");
    // The deletion request refuses text that is not an email address.
    type(activity, "Почта удаляемого аккаунта", "не почта");
    tap(activity, "Подготовить запрос на удаление");
    assertEquals("Укажите почту кабинета", message());
    press(activity, AlertDialog.BUTTON_POSITIVE);
    type(activity, "Почта удаляемого аккаунта", "master@example.com");
    tap(activity, "Подготовить запрос на удаление");
    mail = started(activity);
    assertEquals(Intent.ACTION_SENDTO, mail.getAction());
    // The decoded mail URI carries the account's email in the body text.
    assertTrue(android.net.Uri.decode(mail.getDataString()).contains("Почта аккаунта: master@example.com."));
  }

  @Test public void job23WebWorkspace() throws Exception {
    MainActivity activity = start();
    // Without an account, "Создать смету" opens the workspace at /start and waits for a result.
    tap(activity, "Создать смету");
    Intent workspace = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(WorkspaceActivity.class.getName(), workspace.getComponent().getClassName());
    assertEquals("/start", workspace.getStringExtra("path"));
    // "Кабинет" leads to the sign-in form, with a toast explaining that local drafts stay
    // separate.
    tap(activity, "Кабинет");
    assertEquals("Войдите в тот же кабинет, что и на сайте. Локальные черновики сохраняются отдельно.", ShadowToast.getTextOfLatestToast());
    assertTrue(screen(activity).contains("Забыли пароль?"));

    Site site = Site.register();
    signIn(activity, site);
    newEstimate(activity, "Мансарда");
    // Signed in, the full editor opens at /editor?id= followed by the site's estimate id.
    // Returning with RESULT_OK refreshes the account data and goes back to the editor.
    tap(activity, "Полный редактор и новые функции");
    workspace = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals("/editor?id=" + onSite(site, "Мансарда").getString("id"), workspace.getStringExtra("path"));
    shadowOf(activity).receiveResult(workspace, Activity.RESULT_OK, null);
    settle(activity);
    assertTrue(screen(activity).contains("Данные кабинета обновлены"));
    assertTrue(screen(activity).contains("Редактор сметы"));

    tap(activity, "Полный редактор и новые функции");
    workspace = shadowOf(activity).getNextStartedActivityForResult().intent;
    // Logging the session out on the site while the workspace is open makes the same RESULT_OK
    // return drop the app back to guest.
    Site.of(new Vault(activity)).post("/auth/logout", new JSONObject());
    shadowOf(activity).receiveResult(workspace, Activity.RESULT_OK, null);
    settle(activity);
    assertTrue(screen(activity).contains("Войти для синхронизации"));
    assertEquals("guest", repository().owner());
  }
}
