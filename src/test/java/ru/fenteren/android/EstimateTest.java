package ru.fenteren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EstimateTest {
  private static JSONObject estimate(long quantityMilli, long priceCents) throws Exception {
    JSONObject data = Estimate.fresh("empty");
    data.getJSONArray("items").getJSONObject(0).put("quantityMilli", quantityMilli).put("priceCents", priceCents);
    return data;
  }

  @Test public void totalTakesDiscountBeforeTax() throws Exception {
    JSONObject data = estimate(2500, 40_000).put("discountBps", 1000).put("taxBps", 2000);
    data.getJSONArray("items").put(Estimate.item("Плитка", "м²", 1000, 5_000, "material", "Материалы"));
    assertEquals(105_000, Estimate.subtotal(data));
    assertEquals(113_400, Estimate.total(data));
  }

  @Test public void validateNormalizesThenRefusesBadFields() throws Exception {
    JSONObject data = estimate(1000, 0).put("title", "  Смета\u0007 ");
    data.getJSONArray("items").getJSONObject(0).put("group", " ");
    Estimate.validate(data);
    assertEquals("Смета", data.getString("title"));
    assertEquals("Работы", data.getJSONArray("items").getJSONObject(0).getString("group"));

    assertEquals("Название: от 1 до 160 символов",
        assertThrows(IllegalArgumentException.class, () -> Estimate.validate(estimate(1000, 0).put("title", " "))).getMessage());
    assertThrows(RuntimeException.class, () -> Estimate.validate(estimate(1000, 0).put("date", "2026-02-30")));
    assertEquals("Проверьте цену и количество",
        assertThrows(IllegalArgumentException.class, () -> Estimate.validate(estimate(0, 100))).getMessage());
    assertEquals("Процент должен быть от 0 до 100",
        assertThrows(IllegalArgumentException.class, () -> Estimate.validate(estimate(1000, 0).put("taxBps", 10_001))).getMessage());
    assertEquals("Нужно от 1 до 200 позиций",
        assertThrows(IllegalArgumentException.class, () -> Estimate.validate(estimate(1000, 0).put("items", new JSONArray()))).getMessage());
    JSONObject huge = estimate(1_000_000_000L, 1_000_000_000L);
    for (int i = 0; i < 2; i++) huge.getJSONArray("items").put(Estimate.item("Ещё", "шт.", 1_000_000_000L, 1_000_000_000L, "work", ""));
    assertEquals("Сумма превышает допустимый предел", assertThrows(IllegalArgumentException.class, () -> Estimate.validate(huge)).getMessage());
  }
}
