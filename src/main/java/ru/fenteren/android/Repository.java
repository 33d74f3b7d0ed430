/*
 * Keeps each owner's estimate records in the Vault, oldest first, under "estimates.<owner>", and
 * their recovery snapshots under "recovery.<owner>". A record wraps the estimate data with its
 * local id, the site's id and revision, and a state: "local" (changes not yet on the site),
 * "synced", "conflict" (the site's version is kept in "server") or "remote_deleted". sync pushes
 * local changes through the estimates API, then pulls the site's list. Every method is
 * synchronized, because the UI thread and the single worker both call it.
 */
package ru.fenteren.android;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps no records in memory. Each method reads the owner's whole JSON array from the Vault,
 * changes it and writes it back, so two calls that overlap would lose one's writes without
 * synchronized.
 */
public final class Repository {
  /**
   * takeServer keeps only the newest 10 snapshots: with 12 after adding, it copies indices 2 to
   * 11.
   */
  private static final int RECOVERY_LIMIT = 10;
  private final Vault vault;
  private final Api api;
  /**
   * Every Vault key is built from this value, so after bind the methods read and write the new
   * owner's arrays.
   */
  private String owner;

  public Repository(Vault vault, Api api) throws Exception {
    this.vault = vault;
    this.api = api;
    String user = vault.get("user", "");
    // With no saved user the owner is "guest". Otherwise the saved user JSON must parse and hold
    // an "id", or the constructor throws.
    bind(user.isEmpty() ? "guest" : new JSONObject(user).getString("id"));
  }

  public synchronized void bind(String owner) {
    // The check comes before the assignment, so a refused id leaves the previous owner bound.
    if (!WorkspaceStorage.validOwner(owner)) throw new IllegalArgumentException("Войдите в кабинет заново");
    this.owner = owner;
  }

  public synchronized String owner() { return owner; }

  public synchronized JSONArray list() throws Exception { return records(); }

  /**
   * Throws IllegalArgumentException when no record has this localId. The result is parsed afresh,
   * so changing it stores nothing.
   */
  public synchronized JSONObject find(String localId) throws Exception {
    JSONArray records = records();
    return records.getJSONObject(index(records, localId));
  }

  public synchronized String create(JSONObject data) throws Exception { return createWithWorkScopes(data, null); }

  public synchronized String createWithWorkScopes(JSONObject data, JSONObject scopes) throws Exception {
    JSONObject record = fresh(data);
    // Without scopes the new record has no "model" key at all.
    if (scopes != null) record.put("model", WorkspaceModel.withWorkScopes(null, data, scopes));
    return add(record);
  }

  public synchronized void saveEdited(String localId, JSONObject data, JSONObject base) throws Exception {
    saveEdited(localId, data, base, null);
  }

  /**
   * A change makes the record "local", unless it is in conflict or trashed on the site. When the
   * stored data is no longer the editor's base, a sync replaced it meanwhile: that version is kept
   * as the record's "server" and the record is in conflict.
   */
  public synchronized void saveEdited(String localId, JSONObject data, JSONObject base, JSONObject scopes) throws Exception {
    JSONArray records = records();
    JSONObject record = records.getJSONObject(index(records, localId));
    JSONObject stored = record.getJSONObject("data");
    String state = record.optString("state");
    // Saving unchanged data leaves the state as it was, so a synced record stays synced.
    if (!same(stored, data) && !state.equals("conflict") && !state.equals("remote_deleted")) record.put("state", "local");
    // Example: the editor opened on data A (base A), a sync then replaced the stored data with B,
    // and the user saves C. Since B differs from A, B with its id and revision becomes "server",
    // the state becomes conflict, and C is stored.
    if (!same(stored, base)) {
      JSONObject server = new JSONObject().put("id", record.optString("id")).put("revision", record.optInt("revision"))
          .put("data", stored).put("advanced", record.optBoolean("serverAdvanced"));
      WorkspaceModel.copyMetadata(server, record);
      record.put("state", "conflict").put("server", server);
    }
    JSONObject model = record.optJSONObject("model");
    // A model is added only when scopes are given or one already exists. An existing model with
    // null scopes is rebuilt with empty scopes.
    if (scopes != null || model != null)
      record.put("model", WorkspaceModel.withWorkScopes(model, data, scopes == null ? new JSONObject() : scopes));
    record.put("data", copy(data));
    store(records);
  }

  /**
   * The copy is a new local record; a conflicted original takes the site's version, and one trashed
   * on the site is removed.
   */
  public synchronized String keepCopy(String localId) throws Exception {
    JSONArray records = records();
    int index = index(records, localId);
    // The copy has an empty id and revision 0 and is "local", so the next sync posts it to the
    // site as a new estimate.
    JSONObject record = records.getJSONObject(index), copy = fresh(record.getJSONObject("data"));
    if (record.optJSONObject("model") != null) copy.put("model", copy(record.getJSONObject("model")));
    if (record.optString("state").equals("conflict")) {
      // The whole site version, data included, replaces the original, so the phone's edits live on
      // only in the copy.
      take(record, record.getJSONObject("server"), true);
      record.remove("server");
      record.put("state", "synced");
    } else if (record.optString("state").equals("remote_deleted")) records.remove(index);
    records.put(copy);
    store(records);
    return copy.getString("localId");
  }

  /**
   * Snapshots are oldest first; an owner with none gets an empty array.
   */
  public synchronized JSONArray recovery() throws Exception { return new JSONArray(vault.get("recovery." + owner, "[]")); }

  public synchronized String recoverCopy(String recoveryId) throws Exception {
    JSONArray snapshots = recovery();
    for (int i = 0; i < snapshots.length(); i++) {
      JSONObject snapshot = snapshots.getJSONObject(i);
      if (!snapshot.getString("recoveryId").equals(recoveryId)) continue;
      // The snapshot stays in recovery, so the same one can be recovered more than once.
      JSONObject record = fresh(snapshot.getJSONObject("data"));
      WorkspaceModel.copyMetadata(record, snapshot);
      return add(record);
    }
    throw new IllegalArgumentException("Снимок не найден");
  }

  /** The phone's version goes to recovery before the site's version replaces it. */
  public synchronized void takeServer(String localId) throws Exception {
    JSONObject record = find(localId);
    // The snapshot is written before the site is asked. If the GET fails, it stays in recovery
    // while the record keeps the phone's data.
    JSONObject snapshot = new JSONObject().put("recoveryId", UUID.randomUUID().toString()).put("recoveredAt", System.currentTimeMillis())
        .put("data", record.getJSONObject("data")).put("serverAdvanced", record.optBoolean("serverAdvanced"));
    WorkspaceModel.copyMetadata(snapshot, record);
    JSONArray snapshots = recovery().put(snapshot), kept = new JSONArray();
    for (int i = Math.max(0, snapshots.length() - RECOVERY_LIMIT); i < snapshots.length(); i++) kept.put(snapshots.get(i));
    vault.put("recovery." + owner, kept.toString());
    // Fetches the site's current version by id rather than using the stored "server" copy, which
    // may be out of date.
    JSONObject estimate = api.get("/mobile/estimates/" + record.getString("id"));
    replace(localId, estimate);
  }

  public synchronized void restore(String localId) throws Exception {
    JSONObject estimate = api.post("/mobile/estimates/" + find(localId).getString("id") + "/restore", new JSONObject());
    replace(localId, estimate);
  }

  public synchronized void archive(String localId) throws Exception {
    String id = find(localId).optString("id");
    // A record with no site id was never pushed, so it is only removed from the phone. If the POST
    // fails, it throws before removal and the record is kept.
    if (!id.isEmpty()) api.post("/mobile/estimates/" + id + "/archive", new JSONObject());
    JSONArray records = records();
    records.remove(index(records, localId));
    store(records);
  }

  /** Pushes local changes first, then pulls the site's estimates; a guest has nothing to sync. */
  public synchronized void sync() throws Exception {
    if (owner.equals("guest")) return;
    JSONArray records = records();
    for (int i = 0; i < records.length(); i++) {
      JSONObject record = records.getJSONObject(i);
      // Only "local" records are pushed; conflict and remote_deleted ones wait for the user's
      // choice.
      if (!record.optString("state").equals("local")) continue;
      JSONObject body = new JSONObject().put("data", record.getJSONObject("data")).putOpt("model", record.optJSONObject("model"));
      String id = record.optString("id");
      try {
        // An empty id means the site has no copy yet, so it is created. Otherwise baseRevision
        // tells the site which revision the edit started from.
        JSONObject estimate = id.isEmpty() ? api.post("/mobile/estimates", body)
            : api.post("/mobile/estimates/" + id, body.put("baseRevision", record.optInt("revision")));
        // Only the id, revision and metadata are taken; the phone's data was just sent, so it is
        // kept.
        take(record, estimate, false);
        record.put("state", "synced");
      } catch (Api.Failure failure) {
        // 409 means the site moved on past baseRevision: its version is fetched as "server". 410
        // means the estimate is gone from the site.
        if (failure.status == 409) record.put("state", "conflict").put("server", api.get("/mobile/estimates/" + id));
        else if (failure.status == 410) record.put("state", "remote_deleted");
        else throw failure;
      }
      // Storing after each record keeps the ids of estimates already created even if a later push
      // throws, so a retry does not create them twice.
      store(records);
    }
    JSONArray estimates = api.get("/mobile/estimates").getJSONArray("estimates");
    for (int i = 0; i < estimates.length(); i++) {
      JSONObject estimate = estimates.getJSONObject(i), record = null;
      // Matches the site estimate to a record by site id with a linear scan; records without an id
      // never match.
      for (int j = 0; j < records.length() && record == null; j++)
        if (records.getJSONObject(j).optString("id").equals(estimate.getString("id"))) record = records.getJSONObject(j);
      if (record == null) {
        // A deleted estimate the phone never had is skipped rather than added.
        if (estimate.optBoolean("deleted")) continue;
        record = fresh(new JSONObject());
        take(record, estimate, true);
        records.put(record.put("state", "synced"));
      } else if (estimate.optBoolean("deleted")) record.put("state", "remote_deleted");
      else if (record.optString("state").equals("synced") && estimate.getInt("revision") > record.optInt("revision")) take(record, estimate, true);
      else if (record.optString("state").equals("conflict")) record.put("server", estimate);
    }
    store(records);
  }

  public synchronized int pending() throws Exception {
    JSONArray records = records();
    int count = 0;
    // Counts every record that is not "synced": local, conflict, remote_deleted, or one with no
    // state.
    for (int i = 0; i < records.length(); i++) if (!records.getJSONObject(i).optString("state").equals("synced")) count++;
    return count;
  }

  private JSONArray records() throws Exception { return new JSONArray(vault.get("estimates." + owner, "[]")); }

  private void store(JSONArray records) throws Exception { vault.put("estimates." + owner, records.toString()); }

  private static int index(JSONArray records, String localId) throws JSONException {
    // Returns the first match only.
    for (int i = 0; i < records.length(); i++) if (records.getJSONObject(i).getString("localId").equals(localId)) return i;
    throw new IllegalArgumentException("Смета не найдена");
  }

  private static JSONObject fresh(JSONObject data) throws JSONException {
    // An empty id and revision 0 mark a record the site has not seen.
    return new JSONObject().put("localId", UUID.randomUUID().toString()).put("id", "").put("revision", 0).put("state", "local")
        .put("data", copy(data)).put("serverAdvanced", false);
  }

  private String add(JSONObject record) throws Exception {
    // Reads the array again, so the record is appended to what is stored now.
    store(records().put(record));
    return record.getString("localId");
  }

  /** The record takes the site estimate's id, revision and metadata, and its data when asked. */
  private static void take(JSONObject record, JSONObject estimate, boolean withData) throws JSONException {
    if (withData) record.put("data", copy(estimate.getJSONObject("data")));
    // The site's "advanced" flag is kept as "serverAdvanced"; a missing flag gives false.
    record.put("id", estimate.getString("id")).put("revision", estimate.getInt("revision")).put("serverAdvanced", estimate.optBoolean("advanced"));
    WorkspaceModel.copyMetadata(record, estimate);
  }

  private void replace(String localId, JSONObject estimate) throws Exception {
    JSONArray records = records();
    JSONObject record = records.getJSONObject(index(records, localId));
    take(record, estimate, true);
    // The conflict copy is dropped, since the record now holds the site's version.
    record.remove("server");
    record.put("state", "synced");
    store(records);
  }

  /**
   * Compares serialized text, so key order counts as well as values.
   */
  private static boolean same(JSONObject left, JSONObject right) { return left.toString().equals(right.toString()); }

  /**
   * A deep copy made by serializing and parsing again, so nested objects are not shared.
   */
  private static JSONObject copy(JSONObject value) throws JSONException { return new JSONObject(value.toString()); }
}
