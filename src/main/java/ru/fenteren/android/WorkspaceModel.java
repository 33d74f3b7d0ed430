/*
 * Reads and rewrites the "model" and "commercialSummary" parts of a workspace JSON so compact
 * screens can decide what to show. `advanced` flags projects whose structures go beyond a plain
 * row list. `totalLabel`, `rowAmount` and `rowLabel` build display text from the commercial
 * positions and the origin maps, falling back to each row's own price fields. `withWorkScopes` and
 * `copyMetadata` produce new model objects by copying through `toString`, so their results never
 * share nested objects with their inputs.
 */
package ru.fenteren.android;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Reads project model metadata for the compact views. */
public final class WorkspaceModel {
  private WorkspaceModel() {}

  /** True when the project uses structures beyond the plain row list. */
  public static boolean advanced(JSONObject workspace) {
    // A server-side flag or any commercial summary is enough on its own; the model is not
    // inspected in that case.
    if (workspace.optBoolean("serverAdvanced") || workspace.optJSONObject("commercialSummary") != null) return true;
    JSONObject model = workspace.optJSONObject("model");
    if (model == null) return false;
    // A missing version counts as 1, so only an explicit version of 2 or higher qualifies here.
    if (model.optInt("version", 1) > 1 || model.optJSONObject("commercial") != null) return true;
    for (String key : new String[] {"rooms", "blocks", "assemblies"}) {
      // Lists are checked for content, not just presence, so an empty "rooms" array does not make
      // a project advanced.
      if (model.optJSONArray(key) != null && model.optJSONArray(key).length() > 0) return true;
    }
    for (String key : new String[] {"bindings", "expressions", "materialSupply", "priceOrigins", "calculatorOrigins", "takeoffOrigins"}) {
      if (model.optJSONObject(key) != null && model.optJSONObject(key).length() > 0) return true;
    }
    return false;
  }

  /**
   * Builds a copy of the model whose "workScopes" keeps only scopes for rows that still exist and
   * still match them. A scope from `scopes` takes precedence over the previous model's one for the
   * same row id.
   */
  static JSONObject withWorkScopes(JSONObject current, JSONObject items, JSONObject scopes) throws JSONException {
    // With no current model, a minimal version-1 skeleton is created. Otherwise a deep copy is
    // taken so the caller's object is not mutated.
    JSONObject model = current == null
        ? new JSONObject().put("version", 1).put("rooms", new JSONArray()).put("sources", new JSONObject())
            .put("bindings", new JSONObject()).put("blocks", new JSONArray())
        : new JSONObject(current.toString());
    JSONObject retained = new JSONObject();
    JSONObject previous = model.optJSONObject("workScopes");
    JSONArray rows = items.getJSONArray("items");
    for (int index = 0; index < rows.length(); index += 1) {
      JSONObject row = rows.getJSONObject(index);
      String id = row.getString("id");
      JSONObject scope = scopes.optJSONObject(id);
      // Falls back to the scope already stored in the model when the new map has none for this
      // row.
      if (scope == null && previous != null) scope = previous.optJSONObject(id);
      // A scope survives only on a "work" row whose name and unit are unchanged. For example,
      // renaming a row or changing its unit from "m2" to "m3" drops its scope.
      if (scope != null && row.optString("kind").equals("work")
          && row.optString("name").equals(scope.optString("name"))
          && row.optString("unit").equals(scope.optString("unit"))) retained.put(id, scope);
    }
    // Scopes for rows absent from `items` are discarded, because `retained` starts empty.
    return model.put("workScopes", retained);
  }

  /** Copies the model and commercial summary from source, removing those the source lacks. */
  public static void copyMetadata(JSONObject target, JSONObject source) throws JSONException {
    for (String key : new String[] {"model", "commercialSummary"}) {
      JSONObject value = source.optJSONObject(key);
      // The deep copy keeps later edits to the target from reaching the source.
      if (value != null) target.put(key, new JSONObject(value.toString()));
      else target.remove(key);
    }
  }

  public static String totalLabel(JSONObject workspace) throws JSONException {
    JSONObject totals = workspace.optJSONObject("commercialSummary");
    if (totals == null) {
      JSONObject model = workspace.optJSONObject("model");
      // Redirects to the full editor when a conflicted server-advanced project or a commercial
      // model would make a local total misleading. Otherwise it sums the plain row data.
      return (workspace.optBoolean("serverAdvanced") && workspace.optString("state").equals("conflict"))
          || (model != null && model.optJSONObject("commercial") != null)
          ? "Условия и итог — в полном редакторе"
          : Amounts.money(Estimate.total(workspace.getJSONObject("data")));
    }
    String label = "Фиксировано: " + Amounts.money(totals.getLong("fixedTotal"));
    // Provisional and unpriced lines appear only when positive. For example, a summary with only
    // fixedTotal produces a single line.
    if (totals.optLong("provisionalTotal") > 0) label += "\nПредварительно: " + Amounts.money(totals.getLong("provisionalTotal"));
    if (totals.optInt("unknownCount") > 0) label += "\nБез цены: " + totals.optInt("unknownCount");
    return label;
  }

  public static String rowAmount(JSONObject workspace, JSONObject row) throws JSONException {
    JSONObject commercial = workspace.optJSONObject("model") == null ? null
        : workspace.optJSONObject("model").optJSONObject("commercial");
    JSONObject positions = commercial == null ? null : commercial.optJSONObject("positions");
    JSONObject position = positions == null ? null : positions.optJSONObject(row.optString("id"));
    // Without a commercial position, the rule comes from the row: included wins, a zero price
    // means unknown, and anything else is priced.
    String rule = position == null ? row.optBoolean("priceIncluded") ? "included"
        : row.optLong("priceCents") == 0 ? "unknown" : "priced" : position.optString("type");
    return switch (rule) {
      case "unknown" -> "Цена уточняется";
      case "included" -> "Включено";
      case "excluded" -> "Не входит";
      // Every other rule, including "allowance" and "priced", shows quantity times price, computed
      // through `Amounts.line`.
      default -> Amounts.money(Amounts.line(row.getLong("quantityMilli"), row.getLong("priceCents")));
    };
  }

  public static String rowLabel(JSONObject workspace, JSONObject row) {
    JSONObject commercial = workspace.optJSONObject("model") == null ? null
        : workspace.optJSONObject("model").optJSONObject("commercial");
    JSONObject positions = commercial == null ? null : commercial.optJSONObject("positions");
    JSONObject position = positions == null ? null : positions.optJSONObject(row.optString("id"));
    // Same rule selection as in `rowAmount`, so both texts stay consistent for one row.
    String rule = position == null ? row.optBoolean("priceIncluded") ? "included"
        : row.optLong("priceCents") == 0 ? "unknown" : "priced" : position.optString("type");
    String value = switch (rule) {
      case "included" -> "Включено в стоимость";
      case "allowance" -> "Предварительный бюджет";
      case "unknown" -> "Цена уточняется";
      case "excluded" -> "Не входит в предложение";
      default -> "Фиксированная цена";
    };
    // Scope text and decision date are appended only when a commercial position exists and the
    // field is non-empty.
    if (position != null && !position.optString("scopeText").isEmpty()) value += " · " + position.optString("scopeText");
    if (position != null && !position.optString("decisionDue").isEmpty()) value += " · уточнить до " + position.optString("decisionDue");
    JSONObject model = workspace.optJSONObject("model");
    if (model == null) return value;
    String id = row.optString("id");
    JSONObject calculator = metadata(model, "calculatorOrigins", id);
    JSONObject takeoff = metadata(model, "takeoffOrigins", id);
    JSONObject price = metadata(model, "priceOrigins", id);
    if (calculator != null) value += " · Из калькулятора: " + calculator.optString("title");
    if (takeoff != null) value += " · Обмер по плану: " + takeoff.optString("filename") + ", лист " + takeoff.optInt("page");
    // A manual price note replaces the source name, so only one of the two is shown.
    if (price != null) value += price.optBoolean("manual") ? " · Цена изменена вручную" : " · Источник цены: " + price.optString("source");
    return value;
  }

  /**
   * Returns the entry for `id` in the named model map, or null when either the map or the entry is
   * missing.
   */
  private static JSONObject metadata(JSONObject model, String collection, String id) {
    JSONObject values = model.optJSONObject(collection);
    return values == null ? null : values.optJSONObject(id);
  }
}
