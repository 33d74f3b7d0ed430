/*
 * Exercises the Library catalogue helpers on the catalogue bundled with the app: checking a
 * catalogue, deciding whether one may replace another, search filtering, turning picked ids into
 * estimate rows, and fitting quick tasks to templates. Each case calls bundle() again before
 * changing it, and the item helper finds entries by id so a single field can be altered.
 */
package ru.fenteren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
  private static JSONObject bundle() throws Exception { return AppScreen.bundledLibrary(); }

  /**
   * A missing id fails the test with that id as the message.
   */
  private static JSONObject item(JSONObject root, String id) throws Exception {
    JSONArray items = root.getJSONArray("items");
    for (int i = 0; i < items.length(); i++) if (items.getJSONObject(i).getString("id").equals(id)) return items.getJSONObject(i);
    throw new AssertionError(id);
  }

  /**
   * The unchanged bundle must pass checked. Each later case changes one field and expects a
   * JSONException: a version string without the trailing part, schema version 2, an unknown
   * category, a different unit, a price on an item, variantOf pointing at socket, a blank scope,
   * and an extra default id in the first template.
   */
  @Test public void checkedRefusesBrokenCatalogues() throws Exception {
    Library.checked(bundle());
    assertThrows(JSONException.class, () -> Library.checked(bundle().put("version", "2026-11-01")));
    assertThrows(JSONException.class, () -> Library.checked(bundle().put("schemaVersion", 2)));
    JSONObject unknownCategory = bundle(); item(unknownCategory, "socket").put("category", "roofs");
    assertThrows(JSONException.class, () -> Library.checked(unknownCategory));
    JSONObject badUnit = bundle(); item(badUnit, "socket").put("unit", "м");
    assertThrows(JSONException.class, () -> Library.checked(badUnit));
    JSONObject pricedItem = bundle(); item(pricedItem, "socket").put("priceCents", 100);
    assertThrows(JSONException.class, () -> Library.checked(pricedItem));
    JSONObject variantOfMaterial = bundle(); item(variantOfMaterial, "variant-socket-install-concrete").put("variantOf", "socket");
    assertThrows(JSONException.class, () -> Library.checked(variantOfMaterial));
    JSONObject blankScope = bundle(); item(blankScope, "variant-socket-install-concrete").put("scope", " ");
    assertThrows(JSONException.class, () -> Library.checked(blankScope));
    JSONObject strayDefault = bundle(); strayDefault.getJSONArray("templates").getJSONObject(0).getJSONArray("defaultIds").put("mixer");
    assertThrows(JSONException.class, () -> Library.checked(strayDefault));
  }

  @Test public void replacementNeedsANewerVersionOrEveryId() throws Exception {
    JSONObject current = bundle();
    // The version's last part compares as a number, so .10 beats .9 and .05 equals .5.
    assertTrue(Library.compareVersion("2026-11-01.10", "2026-11-01.9") > 0);
    assertEquals(0, Library.compareVersion("2026-11-01.05", "2026-11-01.5"));
    // A newer version may replace the catalogue even when it keeps a single item; an older version
    // may not.
    assertTrue(Library.canReplace(current, bundle().put("version", "2026-11-01.2").put("items", new JSONArray().put(item(current, "socket")))));
    assertFalse(Library.canReplace(current, bundle().put("version", "2026-10-31.9")));
    // At the same version, adding an item (socket-usb) is allowed, but dropping the first item is
    // refused, so every current id must still be present.
    JSONObject sameWithMore = bundle();
    sameWithMore.getJSONArray("items").put(new JSONObject(item(current, "socket").toString()).put("id", "socket-usb"));
    assertTrue(Library.canReplace(current, sameWithMore));
    JSONObject sameWithLess = bundle();
    sameWithLess.getJSONArray("items").remove(0);
    assertFalse(Library.canReplace(current, sameWithLess));
  }

  @Test public void filterNarrowsByTermsSectionKindAndAllowed() throws Exception {
    JSONObject root = bundle();
    // A query that is blank after trimming matches all 22 items.
    assertEquals(22, Library.filter(root, " ", "", "", null).size());
    // Matching ignores case, and both terms must fit: "РОЗЕТКИ бетон" leaves only the concrete
    // socket variant.
    List<JSONObject> found = Library.filter(root, "РОЗЕТКИ бетон", "", "", null);
    assertEquals(1, found.size());
    assertEquals("variant-socket-install-concrete", found.get(0).getString("id"));
    assertEquals(1, Library.filter(root, "подрозетник коронка", "", "", null).size());
    // ё and е are treated alike, so "шпаклевка" finds the name written with ё.
    assertEquals("Шпаклёвка стен под покраску", Library.filter(root, "шпаклевка", "", "", null).get(0).getString("name"));
    // The section gives 5 plumbing items, and adding the material kind narrows that to 2. An
    // allowed-id set keeps only ids the catalogue knows, so "nothing" adds nothing.
    assertEquals(5, Library.filter(root, "", "plumbing", "", null).size());
    assertEquals(2, Library.filter(root, "", "plumbing", "material", null).size());
    assertEquals(1, Library.filter(root, "", "", "", Set.of("mixer", "nothing")).size());
  }

  @Test public void rowsFollowCatalogueOrderAndRefuseUnknownIds() throws Exception {
    JSONObject root = bundle();
    // Rows follow catalogue order, not set order: the set lists mixer first, yet row 0 is the
    // mixer installation. Each row takes the item's 1000 milli quantity and its kind.
    JSONArray rows = Library.rows(root, new java.util.LinkedHashSet<>(List.of("mixer", "mixer-install")));
    assertEquals("Установка смесителя", rows.getJSONObject(0).getString("name"));
    assertEquals(1000, rows.getJSONObject(1).getLong("quantityMilli"));
    assertEquals("material", rows.getJSONObject(1).getString("kind"));
    // One unknown id fails the whole call with this message, and an empty set fails too.
    assertEquals("Позиция отсутствует в каталоге", assertThrows(JSONException.class, () -> Library.rows(root, Set.of("mixer", "gone"))).getMessage());
    assertThrows(JSONException.class, () -> Library.rows(root, Set.of()));
  }

  @Test public void quickTasksAreKeptOnlyWhenTheyFitTheirTemplate() throws Exception {
    JSONObject root = bundle();
    // Adds three suggestions that should not fit: one lists an id outside its template, one reuses
    // a template's id, and one names a template that does not exist. Only 2 quick tasks remain,
    // the first being quick-socket.
    JSONArray suggestions = Library.quickTasks(root)
        .put(new JSONObject().put("id", "quick-stray").put("title", "Чужая").put("template", "electrics-room").put("ids", new JSONArray().put("mixer")))
        .put(new JSONObject().put("id", "walls-painting").put("title", "Занятый id").put("template", "walls-painting").put("ids", new JSONArray().put("paint")))
        .put(new JSONObject().put("id", "quick-none").put("title", "Без шаблона").put("template", "roof").put("ids", new JSONArray().put("paint")));
    JSONArray kept = Library.withQuickTasks(root, suggestions).getJSONArray("quickTasks");
    assertEquals(2, kept.length());
    assertEquals("quick-socket", kept.getJSONObject(0).getString("id"));
    // null suggestions leave an empty quickTasks list.
    assertEquals(0, Library.withQuickTasks(root, null).getJSONArray("quickTasks").length());
    // A quick task read back as a template has defaultIds equal to its ids.
    JSONObject quick = Library.template(root, "quick-mixer");
    assertEquals(quick.getJSONArray("ids").toString(), quick.getJSONArray("defaultIds").toString());
  }
}
