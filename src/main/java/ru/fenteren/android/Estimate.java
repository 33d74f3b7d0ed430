/*
 * Builds and checks estimates stored as JSONObject documents, with money in long cents, quantities
 * in long thousandths of a unit, and discount and tax in basis points. fresh builds a new document
 * from library template rows, or from one placeholder row when there is no template, and item
 * builds a single row. validate first normalizes the document in place, then checks each field's
 * bounds, and ends by calling total so that overflowing or capped sums are rejected as well.
 */
package ru.fenteren.android;

import java.time.LocalDate;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Estimate {
    public static final String[] UNITS = {"шт.", "м²", "м³", "м.п.", "компл.", "час", "усл.", "кг", "л", "упак.", "меш.", "лист", "рул.", "рейс"};

    public static JSONObject fresh(String templateId) throws JSONException { return fresh(templateId, null, Library.snapshot()); }

    /**
     * When selected is null and the template exists, the template's defaultIds are used. Any
     * selection outside its itemIds throws. With neither template nor selection, the single row
     * has quantity 1000, meaning one unit, at price 0. The note is filled only when rows came from
     * a selection.
     */
    public static JSONObject fresh(String templateId, Set<String> selected, JSONObject library) throws JSONException {
        JSONObject tpl = Library.template(library, templateId);
        if (selected == null && tpl != null) selected = Library.ids(tpl.getJSONArray("defaultIds"));
        if (tpl != null && selected != null && !Library.ids(tpl.getJSONArray("itemIds")).containsAll(selected)) throw new JSONException("Позиция не входит в шаблон");
        JSONArray items = selected == null ? new JSONArray().put(item("Наименование работы", "шт.", 1000, 0, "work", "Работы")) : Library.rows(library, selected);
        return new JSONObject().put("title", tpl == null ? "Новая смета" : tpl.getString("title")).put("number", "").put("date", LocalDate.now().toString())
                .put("client", "").put("address", "").put("note", selected != null ? "Количество 1 и цена 0 — начальные значения шаблона. Уточните объёмы, марки материалов и расценки перед согласованием." : "")
                .put("status", "draft").put("discountBps", 0).put("taxBps", 0).put("items", items);
    }

    /**
     * qMilli is in thousandths of a unit and price in cents. Each call assigns a new random UUID
     * as the row id.
     */
    public static JSONObject item(String name, String unit, long qMilli, long price, String kind, String group) throws JSONException {
        return new JSONObject().put("id", UUID.randomUUID().toString()).put("name", name).put("unit", unit)
                .put("quantityMilli", qMilli).put("priceCents", price).put("kind", kind).put("group", group);
    }

    /**
     * Math.addExact makes a long overflow throw ArithmeticException instead of wrapping. The
     * finished sum must not exceed 1,000,000,000,000 cents, and an empty items array yields 0.
     */
    public static long subtotal(JSONObject estimate) throws JSONException {
        JSONArray arr = estimate.getJSONArray("items");
        long sum = 0;
        for (int i = 0; i < arr.length(); i++) {
            JSONObject it = arr.getJSONObject(i);
            sum = Math.addExact(sum, Amounts.line(it.getLong("quantityMilli"), it.getLong("priceCents")));
        }
        if (sum > 1_000_000_000_000L) throw new IllegalArgumentException("Сумма превышает допустимый предел");
        return sum;
    }

    /**
     * Discount comes off the subtotal first, and tax is then computed on the discounted amount.
     * Missing keys read as 0 through optInt.
     */
    public static long total(JSONObject estimate) throws JSONException {
        long net = subtotal(estimate);
        net -= Amounts.percent(net, estimate.optInt("discountBps"));
        return net + Amounts.percent(net, estimate.optInt("taxBps"));
    }

    /**
     * Quantity must be 1 to 1,000,000,000 thousandths (0.001 to 1,000,000 units), price 0 to
     * 1,000,000,000 cents, each percent 0 to 10000 basis points, and date an ISO yyyy-MM-dd
     * string.
     */
    public static void validate(JSONObject e) throws JSONException {
        normalize(e);
        check(e.optString("title"), 1, 160, "Название");
        check(e.optString("number"), 0, 40, "Номер");
        LocalDate.parse(e.getString("date"));
        check(e.optString("client"), 0, 160, "Заказчик");
        check(e.optString("address"), 0, 250, "Адрес");
        check(e.optString("note"), 0, 3000, "Примечание");
        JSONArray items = e.getJSONArray("items");
        if (items.length() < 1 || items.length() > 200) throw new IllegalArgumentException("Нужно от 1 до 200 позиций");
        for (int i = 0; i < items.length(); i++) {
            JSONObject j = items.getJSONObject(i);
            check(j.optString("name"), 1, 240, "Наименование");
            check(j.optString("group"), 0, 60, "Раздел");
            long qty = j.getLong("quantityMilli"); long price = j.getLong("priceCents");
            if (qty < 1 || qty > 1_000_000_000L || price < 0 || price > 1_000_000_000L) throw new IllegalArgumentException("Проверьте цену и количество");
        }
        for (String k : new String[]{"discountBps", "taxBps"}) if (e.optInt(k) < 0 || e.optInt(k) > 10000) throw new IllegalArgumentException("Процент должен быть от 0 до 100");
        total(e);
    }

    /**
     * Absent string fields become empty strings, because optString yields "" for them. Rows with
     * an empty group get "Работы".
     */
    public static void normalize(JSONObject e) throws JSONException {
        for (String k : new String[]{"title", "number", "date", "client", "address", "note"}) e.put(k, clean(e.optString(k)));
        JSONArray items = e.optJSONArray("items");
        if (items != null) for (int i = 0; i < items.length(); i++) {
            JSONObject j = items.getJSONObject(i);
            for (String k : new String[]{"id", "name", "group"}) j.put(k, clean(j.optString(k)));
            if (j.optString("group").isEmpty()) j.put("group", "Работы");
        }
    }

    // Trims and strips control characters other than tab, LF and CR.
    private static String clean(String v) { return v.trim().replaceAll("[\\x00-\\x08\\x0B\\x0C\\x0E-\\x1F\\x7F]", ""); }

    /**
     * min is tested on trimmed text and max on raw text, so a title made only of spaces fails the
     * minimum of 1.
     */
    private static void check(String v, int min, int max, String name) {
        if (v.trim().length() < min || v.length() > max) throw new IllegalArgumentException(name + ": от " + min + " до " + max + " символов");
    }
}
