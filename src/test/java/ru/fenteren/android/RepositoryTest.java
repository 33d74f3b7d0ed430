package ru.fenteren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RepositoryTest {
  private Vault vault;
  private Repository repository;

  @Before public void open() throws Exception {
    vault = new Vault(RuntimeEnvironment.getApplication());
    repository = new Repository(vault, new Api(vault));
  }

  private String record(String state, JSONObject data) throws Exception {
    String id = repository.create(data);
    JSONArray records = repository.list();
    records.getJSONObject(records.length() - 1).put("state", state).put("id", "0b0e6c1a-1111-4222-8333-444455556666").put("revision", 3);
    vault.put("estimates.guest", records.toString());
    return id;
  }

  private static JSONObject titled(String title) throws Exception { return Estimate.fresh("empty").put("title", title); }

  @Test public void saveEditedMovesBetweenStates() throws Exception {
    JSONObject data = titled("Кухня");
    String synced = record("synced", data);
    repository.saveEdited(synced, data, data);
    assertEquals("synced", repository.find(synced).getString("state"));
    repository.saveEdited(synced, titled("Кухня 2"), data);
    assertEquals("local", repository.find(synced).getString("state"));

    String conflict = record("conflict", data);
    repository.saveEdited(conflict, titled("Кухня 3"), data);
    assertEquals("conflict", repository.find(conflict).getString("state"));
    String trashed = record("remote_deleted", data);
    repository.saveEdited(trashed, titled("Кухня 3"), data);
    assertEquals("remote_deleted", repository.find(trashed).getString("state"));

    String overtaken = record("synced", titled("С сайта"));
    repository.saveEdited(overtaken, titled("С телефона"), data);
    JSONObject record = repository.find(overtaken);
    assertEquals("conflict", record.getString("state"));
    assertEquals("С телефона", record.getJSONObject("data").getString("title"));
    assertEquals("С сайта", record.getJSONObject("server").getJSONObject("data").getString("title"));
    assertEquals(3, record.getJSONObject("server").getInt("revision"));
    assertThrows(IllegalArgumentException.class, () -> repository.find("missing"));
  }

  @Test public void saveEditedKeepsOnlyScopesThatStillMatch() throws Exception {
    JSONObject data = titled("Розетки");
    JSONObject row = data.getJSONArray("items").getJSONObject(0).put("name", "Установка розетки в бетон");
    JSONObject scope = new JSONObject().put("variantId", "variant-socket-install-concrete").put("name", "Установка розетки в бетон").put("unit", "шт.");
    String id = repository.createWithWorkScopes(data, new JSONObject().put(row.getString("id"), scope));
    assertTrue(repository.find(id).getJSONObject("model").getJSONObject("workScopes").has(row.getString("id")));
    JSONObject renamed = new JSONObject(data.toString());
    renamed.getJSONArray("items").getJSONObject(0).put("name", "Установка розетки");
    repository.saveEdited(id, renamed, data);
    assertEquals(0, repository.find(id).getJSONObject("model").getJSONObject("workScopes").length());
    assertFalse(repository.find(repository.create(data)).has("model"));
  }

  @Test public void keepCopyLeavesTheOriginalByItsState() throws Exception {
    String conflict = record("conflict", titled("Моя версия"));
    JSONArray records = repository.list();
    records.getJSONObject(0).put("server", new JSONObject().put("id", "0b0e6c1a-1111-4222-8333-444455556666").put("revision", 5)
        .put("data", titled("Версия сайта")).put("advanced", false));
    vault.put("estimates.guest", records.toString());
    String copy = repository.keepCopy(conflict);
    assertEquals("Моя версия", repository.find(copy).getJSONObject("data").getString("title"));
    assertEquals("local", repository.find(copy).getString("state"));
    assertEquals("", repository.find(copy).getString("id"));
    JSONObject original = repository.find(conflict);
    assertEquals("synced", original.getString("state"));
    assertEquals(5, original.getInt("revision"));
    assertEquals("Версия сайта", original.getJSONObject("data").getString("title"));
    assertFalse(original.has("server"));

    String trashed = record("remote_deleted", titled("В корзине"));
    repository.keepCopy(trashed);
    assertThrows(IllegalArgumentException.class, () -> repository.find(trashed));
    String local = repository.create(titled("Черновик"));
    repository.keepCopy(local);
    assertEquals("local", repository.find(local).getString("state"));
    assertEquals(5, repository.list().length());
  }
}
