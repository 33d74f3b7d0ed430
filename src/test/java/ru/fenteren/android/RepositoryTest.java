/*
 * Exercises Repository over a Vault on the Robolectric application. The first tests forge record
 * states offline by rewriting the stored list; the later ones sign in to the stub server and drive
 * sync against a Site session on the same account. Records move among the states local, synced,
 * conflict and remote_deleted. saveEdited takes the new data and the data the edit began from, and
 * a conflict keeps the site's version under server.
 */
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

  /**
   * Forges a record that came from the site. create appends a local record, then the last stored
   * entry gets the state, a fixed id and revision 3, and is written back under estimates.guest.
   * Every forged record shares that id, but find still locates each one by the value create
   * returned.
   */
  private String record(String state, JSONObject data) throws Exception {
    String id = repository.create(data);
    JSONArray records = repository.list();
    records.getJSONObject(records.length() - 1).put("state", state).put("id", "0b0e6c1a-1111-4222-8333-444455556666").put("revision", 3);
    vault.put("estimates.guest", records.toString());
    return id;
  }

  private static JSONObject titled(String title) throws Exception { return Estimate.fresh("empty").put("title", title); }

  /**
   * Saving data equal to the base leaves a synced record synced, and a real change makes it local.
   * Conflict and remote_deleted records keep their state. When the stored data no longer equals
   * the base, as with the site's title in overtaken, the record becomes a conflict: the phone's
   * data stays in data, and the stored data with revision 3 moves under server.
   */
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

  /**
   * A work scope keyed by item id survives a save only while the item's name still matches the
   * scope's name, so renaming the row empties workScopes. A plain create carries no model.
   */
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

  /**
   * keepCopy branches on state. For a conflict, the copy keeps the phone's data as a local record
   * with an empty id, and the original adopts the server block: synced, revision 5, the site's
   * data, with server removed. A remote_deleted original is dropped for its copy, and a local one
   * stays. The count goes 2, still 3 after the trashed swap, then 4 and 5.
   */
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

  /** Signs the vault's Api in as a new account and binds the repository to it. */
  private Site signedIn() throws Exception {
    // The Api logs in as the Site's account, and /me must follow the login to read the user id
    // that bind uses.
    Site site = Site.register();
    Api api = new Api(vault);
    api.post("/auth/login", new JSONObject().put("email", site.email).put("password", Site.PASSWORD));
    String id = api.get("/me").getJSONObject("user").getString("id");
    repository = new Repository(vault, api);
    repository.bind(id);
    return site;
  }

  private static JSONObject onSite(Site site, String id) throws Exception { return site.get("/mobile/estimates/" + id); }

  /**
   * A pushed record gets a server id and revision 1. An edit is one pending change until the next
   * sync makes it revision 2. The site then adds one record, archives one the phone never saw, and
   * edits the kitchen at base revision 2. The pull therefore gives two records: the kitchen at
   * revision 3, and the new one at index 1. Later archiving a held record marks it remote_deleted.
   */
  @Test public void syncPushesNewAndEditedThenPullsTheSite() throws Exception {
    Site site = signedIn();
    String local = repository.create(titled("Кухня"));
    repository.sync();
    JSONObject record = repository.find(local);
    assertEquals("synced", record.getString("state"));
    assertEquals(1, record.getInt("revision"));
    assertEquals("Кухня", onSite(site, record.getString("id")).getJSONObject("data").getString("title"));
    repository.saveEdited(local, titled("Кухня 2"), record.getJSONObject("data"));
    assertEquals(1, repository.pending());
    repository.sync();
    assertEquals(2, onSite(site, record.getString("id")).getInt("revision"));
    assertEquals(0, repository.pending());

    JSONObject made = site.post("/mobile/estimates", new JSONObject().put("data", titled("С сайта")));
    JSONObject trashed = site.post("/mobile/estimates", new JSONObject().put("data", titled("В корзине")));
    site.post("/mobile/estimates/" + trashed.getString("id") + "/archive", new JSONObject());
    site.post("/mobile/estimates/" + record.getString("id"), new JSONObject().put("data", titled("Кухня с сайта")).put("baseRevision", 2));
    repository.sync();
    JSONArray records = repository.list();
    assertEquals(2, records.length());
    assertEquals("Кухня с сайта", repository.find(local).getJSONObject("data").getString("title"));
    assertEquals(3, repository.find(local).getInt("revision"));
    assertEquals(made.getString("id"), records.getJSONObject(1).getString("id"));
    assertEquals("synced", records.getJSONObject(1).getString("state"));

    site.post("/mobile/estimates/" + made.getString("id") + "/archive", new JSONObject());
    repository.sync();
    assertEquals("remote_deleted", repository.list().getJSONObject(1).getString("state"));
  }

  /**
   * The site edits the kitchen and archives the dacha before the phone's revision-1-based edits
   * are pushed. The refused kitchen push becomes a conflict with the site's title under server,
   * and the dacha becomes remote_deleted. Both still count as pending.
   */
  @Test public void pushRefusalsBecomeConflictOrTrash() throws Exception {
    Site site = signedIn();
    String edited = repository.create(titled("Кухня")), trashed = repository.create(titled("Дача"));
    repository.sync();
    JSONObject kitchen = repository.find(edited), dacha = repository.find(trashed);
    site.post("/mobile/estimates/" + kitchen.getString("id"), new JSONObject().put("data", titled("Кухня с сайта")).put("baseRevision", 1));
    site.post("/mobile/estimates/" + dacha.getString("id") + "/archive", new JSONObject());
    repository.saveEdited(edited, titled("Кухня с телефона"), kitchen.getJSONObject("data"));
    repository.saveEdited(trashed, titled("Дача с телефона"), dacha.getJSONObject("data"));
    repository.sync();
    JSONObject conflict = repository.find(edited);
    assertEquals("conflict", conflict.getString("state"));
    assertEquals("Кухня с телефона", conflict.getJSONObject("data").getString("title"));
    assertEquals("Кухня с сайта", conflict.getJSONObject("server").getJSONObject("data").getString("title"));
    assertEquals("remote_deleted", repository.find(trashed).getString("state"));
    assertEquals(2, repository.pending());
  }

  /**
   * Each round saves an edit, then takeServer discards it, so the record ends at the site's Версия
   * 0. Eleven rounds keep ten snapshots, oldest first, running from Версия 2 to 11. recoverCopy
   * restores one as a new record.
   */
  @Test public void recoveryKeepsTheLastTenSnapshots() throws Exception {
    signedIn();
    String local = repository.create(titled("Версия 0"));
    repository.sync();
    for (int i = 1; i <= 11; i++) {
      repository.saveEdited(local, titled("Версия " + i), repository.find(local).getJSONObject("data"));
      repository.takeServer(local);
    }
    JSONArray recovery = repository.recovery();
    assertEquals(10, recovery.length());
    assertEquals("Версия 2", recovery.getJSONObject(0).getJSONObject("data").getString("title"));
    assertEquals("Версия 11", recovery.getJSONObject(9).getJSONObject("data").getString("title"));
    String copy = repository.recoverCopy(recovery.getJSONObject(9).getString("recoveryId"));
    assertEquals("Версия 11", repository.find(copy).getJSONObject("data").getString("title"));
    assertEquals("Версия 0", repository.find(local).getJSONObject("data").getString("title"));
  }
}
