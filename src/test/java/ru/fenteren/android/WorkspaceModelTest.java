/*
 * Checks the static helpers of WorkspaceModel that decide how a workspace JSON is shown. That JSON
 * may hold data rows, a model, a commercialSummary, serverAdvanced and a state. The helpers decide
 * whether it needs the full editor, how the total and each row's amount and label are worded, and
 * which work scopes carry over into a new model. The inputs are built by hand, with row making a
 * work or material row of 2 units at a chosen price.
 */
package ru.fenteren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkspaceModelTest {
  /**
   * A quantityMilli of 2000 is 2 units, so a price of 10_000 cents shows as Amounts.money(20_000)
   * in rowAmount.
   */
  private static JSONObject row(String id, String kind, long priceCents) throws Exception {
    return new JSONObject().put("id", id).put("name", "Покраска").put("unit", "м²").put("kind", kind).put("quantityMilli", 2000).put("priceCents", priceCents);
  }

  @Test public void advancedNeedsContentBeyondPlainRows() throws Exception {
    // A version-1 model with empty rooms and bindings is not advanced. Any one of serverAdvanced,
    // a commercialSummary, model version 2, a non-empty rooms array or non-empty priceOrigins
    // makes it advanced.
    assertFalse(WorkspaceModel.advanced(new JSONObject().put("model", new JSONObject().put("version", 1).put("rooms", new JSONArray()).put("bindings", new JSONObject()))));
    assertTrue(WorkspaceModel.advanced(new JSONObject().put("serverAdvanced", true)));
    assertTrue(WorkspaceModel.advanced(new JSONObject().put("commercialSummary", new JSONObject())));
    assertTrue(WorkspaceModel.advanced(new JSONObject().put("model", new JSONObject().put("version", 2))));
    assertTrue(WorkspaceModel.advanced(new JSONObject().put("model", new JSONObject().put("rooms", new JSONArray().put(1)))));
    assertTrue(WorkspaceModel.advanced(new JSONObject().put("model", new JSONObject().put("priceOrigins", new JSONObject().put("r", 1)))));
  }

  @Test public void totalLabelFromSummaryCommercialModelOrRows() throws Exception {
    JSONObject data = Estimate.fresh("empty");
    data.getJSONArray("items").getJSONObject(0).put("priceCents", 10_000);
    // With only data, the label is a plain money amount.
    assertEquals(Amounts.money(10_000), WorkspaceModel.totalLabel(new JSONObject().put("data", data)));
    // A commercialSummary's fixedTotal wins and is shown with a "fixed" prefix.
    assertEquals("Фиксировано: " + Amounts.money(500), WorkspaceModel.totalLabel(new JSONObject().put("commercialSummary", new JSONObject().put("fixedTotal", 500))));
    // serverAdvanced with a conflict state, or a model with a commercial block, replaces the total
    // with a pointer to the full editor, even when the data holds priced rows.
    assertEquals("Условия и итог — в полном редакторе", WorkspaceModel.totalLabel(new JSONObject().put("data", data).put("serverAdvanced", true).put("state", "conflict")));
    assertEquals("Условия и итог — в полном редакторе", WorkspaceModel.totalLabel(new JSONObject().put("model", new JSONObject().put("commercial", new JSONObject()))));
  }

  @Test public void rowAmountAndLabelFollowTheSameRule() throws Exception {
    JSONObject plain = new JSONObject();
    // On a plain workspace a zero price reads as "to be clarified", priceIncluded reads as
    // "included" whatever the price, and otherwise the amount is price times quantity.
    assertEquals("Цена уточняется", WorkspaceModel.rowAmount(plain, row("a", "work", 0)));
    assertEquals(Amounts.money(20_000), WorkspaceModel.rowAmount(plain, row("a", "work", 10_000)));
    assertEquals("Включено", WorkspaceModel.rowAmount(plain, row("a", "work", 10_000).put("priceIncluded", true)));
    assertEquals("Фиксированная цена", WorkspaceModel.rowLabel(plain, row("a", "work", 10_000)));
    // Every map in the model is keyed by the row id "a": an excluded commercial position with a
    // decision date, a calculator origin and a manual price origin.
    JSONObject model = new JSONObject()
        .put("commercial", new JSONObject().put("positions", new JSONObject().put("a", new JSONObject().put("type", "excluded").put("decisionDue", "2026-12-20"))))
        .put("calculatorOrigins", new JSONObject().put("a", new JSONObject().put("title", "Краска")))
        .put("priceOrigins", new JSONObject().put("a", new JSONObject().put("manual", true).put("source", "Прайс")));
    JSONObject workspace = new JSONObject().put("model", model);
    // The exclusion overrides the 10_000 price in the amount, and the label joins the four notes
    // with " · " in a fixed order: exclusion, decision date, calculator title, manual price.
    assertEquals("Не входит", WorkspaceModel.rowAmount(workspace, row("a", "work", 10_000)));
    assertEquals("Не входит в предложение · уточнить до 2026-12-20 · Из калькулятора: Краска · Цена изменена вручную",
        WorkspaceModel.rowLabel(workspace, row("a", "work", 10_000)));
  }

  @Test public void withWorkScopesKeepsMatchingWorkRowsOnly() throws Exception {
    JSONObject scope = new JSONObject().put("name", "Покраска").put("unit", "м²");
    // Row b is a material and row c is a work in a different unit from the scope, so neither
    // matches the scope's name and unit the way row a does.
    JSONObject items = new JSONObject().put("items", new JSONArray().put(row("a", "work", 0)).put(row("b", "material", 0)).put(row("c", "work", 0).put("unit", "м³")));
    JSONObject current = new JSONObject().put("version", 3).put("workScopes", new JSONObject().put("a", scope).put("gone", scope));
    // Only a survives: the scopes offered for b and c are dropped, and so is the current scope
    // "gone", which has no row.
    JSONObject model = WorkspaceModel.withWorkScopes(current, items, new JSONObject().put("b", scope).put("c", scope));
    assertEquals(1, model.getJSONObject("workScopes").length());
    assertTrue(model.getJSONObject("workScopes").has("a"));
    // The current model's version carries over, the current object is left unchanged, and a null
    // current model starts at version 1.
    assertEquals(3, model.getInt("version"));
    assertEquals(2, current.getJSONObject("workScopes").length());
    assertEquals(1, WorkspaceModel.withWorkScopes(null, items, new JSONObject()).getInt("version"));
  }
}
