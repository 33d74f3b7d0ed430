/*
 * Jobs 1–10 of the app, each driven through MainActivity as a person would, without an account
 * and with the stub API server unreachable.
 */
package ru.fenteren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.fenteren.android.AppScreen.*;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Every test starts with the server offline and switches it back on afterwards, even after a
 * failure. The app therefore has to work from local storage alone.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineJobsTest {
  @Before public void offline() { server().setOffline(true); }

  @After public void online() { server().setOffline(false); }

  /**
   * A second Repository over the application's storage, used to check what the activity saved.
   */
  private static Repository repository() throws Exception {
    Vault vault = new Vault(RuntimeEnvironment.getApplication());
    return new Repository(vault, new Api(vault));
  }

  /**
   * Estimate fixture with a fixed date, so list rows can be matched as client · date; the first
   * row's price is given in cents.
   */
  private static JSONObject estimate(String title, String client, long priceCents) throws Exception {
    JSONObject data = Estimate.fresh("empty").put("title", title).put("client", client).put("date", "2026-12-01");
    data.getJSONArray("items").getJSONObject(0).put("priceCents", priceCents);
    return data;
  }

  private static ListView catalogueList() {
    return (ListView) list(dialog().getWindow().getDecorView());
  }

  /**
   * Depth-first search of the view tree that returns the first ListView found, or null when there
   * is none.
   */
  private static View list(View view) {
    if (view instanceof ListView) return view;
    if (view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View found = list(((ViewGroup) view).getChildAt(i));
        if (found != null) return found;
      }
    return null;
  }

  /**
   * Finds the catalogue dialog's counter line, which starts with "Найдено:".
   */
  private static String catalogueCount() {
    for (String text : texts(dialog().getWindow().getDecorView())) if (text.startsWith("Найдено:")) return text;
    throw new AssertionError("no count");
  }

  private static void pick(MainActivity activity, int position) {
    ListView list = catalogueList();
    // Builds the row's view from the adapter and passes it with the position to performItemClick,
    // then lets the activity process the click.
    list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    settle(activity);
  }

  @Test public void job01StartListsEstimatesNewestFirst() throws Exception {
    // With no estimates saved, the start screen shows the empty-state line.
    assertTrue(screen(start()).contains("Первая смета за несколько минут"));
    Repository repository = repository();
    repository.create(estimate("Кухня", "Иванов", 150_000));
    repository.create(estimate("Ванная", "", 0));
    // The second estimate saved appears first, and the count uses the Russian plural "2 сметы".
    // Rows show client · date and the amount in Amounts.money format; without an account they say
    // the estimate is stored only on the phone.
    String screen = screen(start());
    assertTrue(screen.contains("2 сметы"));
    assertTrue(screen.indexOf("Ванная") < screen.indexOf("Кухня"));
    assertTrue(screen.contains("Иванов · 2026-12-01"));
    assertTrue(screen.contains(Amounts.money(150_000)));
    assertTrue(screen.contains("Сохранено только на телефоне"));
  }

  @Test public void job02BlankEstimateOpensAndIsListed() throws Exception {
    MainActivity activity = start();
    tap(activity, "+  Создать смету без интернета");
    choose(activity, "С чистого листа");
    assertTrue(screen(activity).contains("Редактор сметы"));
    assertTrue(screen(activity).contains("1. Наименование работы"));
    // Back from a blank estimate returns to the list, which must show "Новая смета" and hold
    // exactly one stored record.
    activity.onBackPressed();
    settle(activity);
    assertTrue(screen(activity).contains("Новая смета"));
    assertEquals(1, repository().list().length());
  }

  @Test public void job03TemplateFillsTheEditorWithScopes() throws Exception {
    MainActivity activity = start();
    tap(activity, "+  Создать смету без интернета");
    choose(activity, "Все шаблоны · 3");
    choose(activity, "Электрика в комнате · 9 позиций");
    // The template preselects 4 of its 9 positions, and the positive button shows the selected
    // count.
    assertEquals("Найдено: 9 · Выбрано: 4", catalogueCount());
    assertEquals("Создать · 4", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    press(activity, AlertDialog.BUTTON_POSITIVE);
    String screen = screen(activity);
    assertTrue(screen.contains("1. Установка розетки в бетон"));
    assertTrue(screen.contains("1 шт. × " + Amounts.money(0)));
    // Template rows start at quantity 1 and price 0, and the editor says so.
    assertTrue(screen.contains("Количество 1 и цена 0 — начальные значения шаблона"));
    // The stored record keeps a work-scope model with one scope, tied to the concrete socket
    // variant.
    JSONObject record = repository().list().getJSONObject(0);
    JSONObject scopes = record.getJSONObject("model").getJSONObject("workScopes");
    assertEquals(1, scopes.length());
    assertEquals("variant-socket-install-concrete", scopes.getJSONObject(scopes.keys().next()).getString("variantId"));

    tap(activity, "Сметы");
    tap(activity, "+  Создать смету без интернета");
    // A quick task goes straight to the selection dialog, and confirming it opens the mixer
    // installation estimate.
    choose(activity, "Заменить смеситель");
    press(activity, AlertDialog.BUTTON_POSITIVE);
    assertTrue(screen(activity).contains("1. Установка смесителя"));
  }

  @Test public void job04CatalogueFiltersAndCreates() throws Exception {
    MainActivity activity = start();
    tap(activity, "Каталог работ и материалов");
    assertEquals("Найдено: 22 · Выбрано: 0", catalogueCount());
    View body = dialog().getWindow().getDecorView();
    // The filters combine: the search term gives 4 matches, clearing it and choosing section 3
    // gives 5, and kind 2 then leaves 2.
    field(body, "Поиск в каталоге").setText("розетк");
    settle(activity);
    assertEquals("Найдено: 4 · Выбрано: 0", catalogueCount());
    field(body, "Поиск в каталоге").setText("");
    described(body, "Раздел каталога", Spinner.class).setSelection(3);
    settle(activity);
    assertEquals("Найдено: 5 · Выбрано: 0", catalogueCount());
    described(body, "Вид позиции каталога", Spinner.class).setSelection(2);
    settle(activity);
    assertEquals("Найдено: 2 · Выбрано: 0", catalogueCount());
    // Confirming with nothing selected shows the cap message instead of creating an estimate.
    press(activity, AlertDialog.BUTTON_POSITIVE);
    assertEquals("Выберите позиции: максимум 200 в одной смете", message());
    press(activity, AlertDialog.BUTTON_POSITIVE);
    pick(activity, 0);
    pick(activity, 1);
    assertEquals("Найдено: 2 · Выбрано: 2", catalogueCount());
    // "Снять выбор" clears the selection but keeps the filter, so 2 items are still found.
    tap(activity, "Снять выбор");
    assertEquals("Найдено: 2 · Выбрано: 0", catalogueCount());
    pick(activity, 1);
    // Here the button is clicked directly. The new estimate opens with the picked row, and a toast
    // asks for the user's own quantities and prices.
    dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    settle(activity);
    assertTrue(screen(activity).contains("1. Смеситель для раковины"));
    assertEquals("Укажите свои объёмы и цены", ShadowToast.getTextOfLatestToast());
  }

  /**
   * Saves the estimate, starts the app and opens the estimate in the editor.
   */
  private static MainActivity editorOf(JSONObject data) throws Exception {
    repository().create(data);
    MainActivity activity = start();
    tap(activity, "Открыть смету");
    return activity;
  }

  @Test public void job05EditorFieldsRecomputeTotals() throws Exception {
    MainActivity activity = editorOf(estimate("Кухня", "", 100_000));
    type(activity, "Название", "Ремонт кухни");
    type(activity, "Номер", "7");
    type(activity, "Дата · ГГГГ-ММ-ДД", "2026-12-10");
    type(activity, "Заказчик", "Петров");
    type(activity, "Адрес объекта", "ул. Мира, 1");
    type(activity, "Скидка, %", "10");
    type(activity, "НДС, %", "20");
    type(activity, "Примечание", "Срок две недели");
    tap(activity, "Сохранить и пересчитать");
    // One row worth 100 000 cents, less 10% is 90 000, plus 20% tax is 108 000.
    assertTrue(screen(activity).contains("Итого: " + Amounts.money(108_000)));
    JSONObject data = repository().list().getJSONObject(0).getJSONObject("data");
    assertEquals("Петров", data.getString("client"));
    // Percent fields are stored in basis points, so 10 becomes 1000.
    assertEquals(1000, data.getInt("discountBps"));

    // A blank title fails validation with the Estimate message, and the client typed alongside it
    // survives the error dialog.
    type(activity, "Название", " ");
    type(activity, "Заказчик", "Сидоров");
    tap(activity, "Сохранить и пересчитать");
    assertEquals("Название: от 1 до 160 символов", message());
    press(activity, AlertDialog.BUTTON_POSITIVE);
    assertEquals("Сидоров", field(activity.getWindow().getDecorView(), "Заказчик").getText().toString());
    type(activity, "Название", "Ремонт кухни");
    // A date in dd.mm.yyyy form is refused as well. The dialog stays up and the stored client is
    // still Петров, so nothing was written.
    type(activity, "Дата · ГГГГ-ММ-ДД", "10.12.2026");
    tap(activity, "Сохранить и пересчитать");
    assertTrue(dialog().isShowing());
    assertEquals("Петров", repository().list().getJSONObject(0).getJSONObject("data").getString("client"));
  }

  @Test public void job06RowsAreAddedEditedAndRemoved() throws Exception {
    MainActivity activity = editorOf(estimate("Кухня", "", 100_000));
    tap(activity, "+  Добавить позицию");
    View body = dialog().getWindow().getDecorView();
    field(body, "Наименование").setText("Укладка плитки");
    // Quantity accepts a decimal comma, but "4x" as a price is refused with the two-decimals
    // message.
    field(body, "Количество").setText("2,5");
    field(body, "Цена, ₽").setText("4x");
    press(activity, AlertDialog.BUTTON_POSITIVE);
    assertEquals("Введите число: до 2 знаков после запятой", message());
    press(activity, AlertDialog.BUTTON_POSITIVE);
    field(body, "Цена, ₽").setText("400");
    press(activity, AlertDialog.BUTTON_POSITIVE);
    assertTrue(screen(activity).contains("2. Укладка плитки"));
    // 2.5 × 400 rub = 1000 rub, added to the first row's 1000 rub, gives 2000 rub, which is 200
    // 000 cents.
    assertTrue(screen(activity).contains("Итого: " + Amounts.money(200_000)));

    tap(activity, "Изменить позицию");
    // The row dialog's neutral button removes the row. After removing the first row, only the
    // tiling row remains, and the total falls to its 100 000 cents.
    press(activity, AlertDialog.BUTTON_NEUTRAL);
    assertFalse(screen(activity).contains("Наименование работы"));
    assertTrue(screen(activity).contains("Итого: " + Amounts.money(100_000)));
    tap(activity, "Изменить позицию");
    // The last row cannot be removed, so storage still holds one item.
    press(activity, AlertDialog.BUTTON_NEUTRAL);
    assertEquals("Оставьте хотя бы одну позицию", message());
    assertEquals(1, repository().list().getJSONObject(0).getJSONObject("data").getJSONArray("items").length());
  }

  @Test public void job07CatalogueRowsAreAppendedUpToTheCap() throws Exception {
    JSONObject data = estimate("Большая смета", "", 0);
    // The fresh row plus 198 more make 199 rows, one short of the 200 cap.
    for (int i = 1; i < 199; i++) data.getJSONArray("items").put(Estimate.item("Позиция " + i, "шт.", 1000, 0, "work", "Работы"));
    MainActivity activity = editorOf(data);
    tap(activity, "Из общего каталога");
    pick(activity, 0);
    pick(activity, 1);
    // Two picks would exceed the cap, so the positive button is disabled, and pressing it shows
    // the cap message.
    assertEquals("Найдено: 22 · Выбрано: 2 · В смете: 199 · Максимум 200", catalogueCount());
    assertFalse(dialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
    press(activity, AlertDialog.BUTTON_POSITIVE);
    assertEquals("Выберите позиции: максимум 200 в одной смете", message());
    press(activity, AlertDialog.BUTTON_POSITIVE);
    // Clicking row 1 again unpicks it, leaving one addition, which fits.
    pick(activity, 1);
    assertEquals("Добавить · 1", dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    press(activity, AlertDialog.BUTTON_POSITIVE);
    JSONArray items = repository().list().getJSONObject(0).getJSONObject("data").getJSONArray("items");
    assertEquals(200, items.length());
    // The row added is catalogue item 0, placed last, and the editor's group line counts it under
    // Электромонтаж.
    assertEquals("Установка розетки", items.getJSONObject(199).getString("name"));
    assertTrue(screen(activity).contains("Электромонтаж · 1"));
  }

  @Test public void job08LocalDraftIsDeleted() throws Exception {
    MainActivity activity = editorOf(estimate("Кладовая", "", 0));
    // Deletion is confirmed in a dialog. The empty start screen then returns, and storage is left
    // empty.
    tap(activity, "Удалить черновик с телефона");
    press(activity, AlertDialog.BUTTON_POSITIVE);
    assertTrue(screen(activity).contains("Первая смета за несколько минут"));
    assertFalse(screen(activity).contains("Кладовая"));
    assertEquals(0, repository().list().length());
  }

  @Test public void job09PaintCalculatorComputesAndTransfers() throws Exception {
    MainActivity activity = start();
    tap(activity, "Расход краски без интернета");
    tap(activity, "Рассчитать");
    // The default inputs give 8.8 l including a reserve, one whole can, and 9 l to buy.
    assertTrue(screen(activity).contains("Расход с запасом: 8,8 л\nЦелых банок: 1\nК закупке: 9 л"));
    // The area must be from 0.001 to 100000, so 0 is refused.
    type(activity, "Площадь без проёмов, м²", "0");
    tap(activity, "Рассчитать");
    assertEquals("«Площадь без проёмов, м²»: от 0,001 до 100000", message());
    press(activity, AlertDialog.BUTTON_POSITIVE);
    type(activity, "Площадь без проёмов, м²", "55");
    // recreate() rebuilds the activity, and the typed area of 55 must survive it.
    activity = recreate();
    assertEquals("55", field(activity.getWindow().getDecorView(), "Площадь без проёмов, м²").getText().toString());
    tap(activity, "Рассчитать");
    // The transfer runs online through WorkspaceActivity. The path must pass
    // PaintCalculation.isTransferPath and carry the inputs after #paint=, starting with the area
    // 55.
    tap(activity, "Перенести в смету · онлайн");
    Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
    assertEquals(WorkspaceActivity.class.getName(), intent.getComponent().getClassName());
    assertTrue(PaintCalculation.isTransferPath(intent.getStringExtra("path")));
    assertTrue(intent.getStringExtra("path").endsWith("#paint=55,1,10,2,10,9"));
  }

  @Test public void job10BackSavesTheEditorAndReturnsHome() throws Exception {
    MainActivity activity = editorOf(estimate("Кухня", "", 0));
    // Back from the editor saves the typed title and returns to "Мои сметы".
    type(activity, "Название", "Кухня и коридор");
    activity.onBackPressed();
    settle(activity);
    assertTrue(screen(activity).contains("Мои сметы"));
    assertTrue(screen(activity).contains("Кухня и коридор"));
    // Back from the paint calculator returns to the same list.
    tap(activity, "Расход краски без интернета");
    activity.onBackPressed();
    settle(activity);
    assertTrue(screen(activity).contains("Мои сметы"));
  }
}
