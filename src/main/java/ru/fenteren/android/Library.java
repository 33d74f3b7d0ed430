/*
 * Holds one process-wide, validated construction catalogue (categories, items, work variants,
 * templates and quick tasks) and answers searches and row-building requests against copies of it.
 * initialize loads the bundled asset, then adopts a catalogue saved in the Vault if canReplace
 * accepts it; refresh later fetches one from the Api, persists it and publishes it under the same
 * rule. Every catalogue passes checked before use, and withQuickTasks always grafts the bundle's
 * quick tasks onto it. Readers call snapshot to get a deep copy and pass it to the static query
 * methods, so the published object is never handed out.
 */
package ru.fenteren.android;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Library {
    /**
     * The published catalogue is volatile, so a reference assigned under the class lock is visible
     * to later readers; it is only ever replaced, never edited in place.
     */
    private static volatile JSONObject data;
    /**
     * Quick tasks from the most recently loaded bundle, reused for every vault or remote
     * catalogue, whose own quickTasks are overwritten by withQuickTasks.
     */
    private static JSONArray bundledQuickTasks;

    private Library() {}

    /**
     * The bundle must load or the exception propagates; any failure reading, parsing, validating
     * or comparing the stored copy is swallowed and the bundle stays published.
     */
    public static synchronized void initialize(Context context, Vault vault) throws Exception {
        try (InputStream input = context.getAssets().open("library.json")) { loadBundle(input); }
        try {
            JSONObject shared = checked(new JSONObject(vault.get("shared-library", "{}")));
            // The stored copy is adopted only when it is strictly newer, or has the same version
            // and keeps every bundled item id.
            if (canReplace(data, shared)) data = withQuickTasks(shared, bundledQuickTasks);
        } catch (Exception ignored) {}
    }

    public static synchronized JSONObject snapshot() throws JSONException {
        // Falls back to the classpath resource when initialize has not run, and reports any
        // failure there as one JSONException.
        if (data == null) {
            try (InputStream input = Library.class.getResourceAsStream("/library.json")) {
                if (input == null) throw new IOException("Catalogue resource missing");
                loadBundle(input);
            } catch (Exception corruptBundle) {
                throw new JSONException("Не удалось прочитать каталог");
            }
        }
        // The toString round trip yields a deep copy, so callers may mutate the result freely.
        return new JSONObject(data.toString());
    }

    public static void refresh(Api api, Vault vault) throws Exception {
        // Fetched and validated outside the lock, so a slow request does not block snapshot
        // callers.
        JSONObject candidate = checked(api.get("/web/library"));
        synchronized (Library.class) {
            // Comparing and publishing both happen inside the lock, so overlapping refreshes
            // cannot publish an older catalogue over a newer one.
            if (!canReplace(snapshot(), candidate)) return;
            JSONObject updated = withQuickTasks(candidate, bundledQuickTasks);
            // The raw candidate is stored without merged quick tasks, and before publishing, so a
            // failing put leaves the published catalogue unchanged.
            vault.put("shared-library", candidate.toString());
            data = updated;
        }
    }

    private static void loadBundle(InputStream input) throws Exception {
        JSONObject candidate = checked(new JSONObject(read(input)));
        // Captured before merging so that later vault or remote catalogues receive these same
        // quick tasks.
        bundledQuickTasks = candidate.optJSONArray("quickTasks");
        data = withQuickTasks(candidate, bundledQuickTasks);
    }

    /**
     * A strictly newer version always wins; at an equal version the candidate must contain every
     * id of current, and extra ids are allowed. Example: current ids {a,b} with candidate {a,b,c}
     * gives true, while candidate {a,c} gives false.
     */
    static boolean canReplace(JSONObject current, JSONObject candidate) throws JSONException {
        int compare = compareVersion(candidate.getString("version"), current.getString("version"));
        if (compare != 0) return compare > 0;
        JSONArray oldItems = current.getJSONArray("items"), newItems = candidate.getJSONArray("items");
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < newItems.length(); i++) ids.add(newItems.getJSONObject(i).getString("id"));
        for (int i = 0; i < oldItems.length(); i++)
            if (!ids.contains(oldItems.getJSONObject(i).getString("id"))) return false;
        return true;
    }

    /**
     * Compares dot- or dash-separated numeric parts from left to right, padding the shorter list
     * with zeros. For a version ending ".10" against the same prefix ending ".9", the last parts
     * compare as 10 > 9 and the result is positive, where a string comparison would order them the
     * other way. Leading zeros such as "05" parse as 5.
     */
    static int compareVersion(String left, String right) {
        String[] a = left.split("[.\\-]"), b = right.split("[.\\-]");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = Integer.parseInt(i < a.length ? a[i] : "0");
            int y = Integer.parseInt(i < b.length ? b[i] : "0");
            if (x != y) return Integer.compare(x, y);
        }
        return 0;
    }

    /**
     * Reads the whole stream as UTF-8 and throws once more than 2,000,000 bytes have accumulated;
     * the check runs after each chunk, so up to one 8192-byte buffer past the limit may be held
     * before it fires.
     */
    private static String read(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192]; int read;
        while ((read = input.read(buffer)) != -1) {
            output.write(buffer, 0, read);
            if (output.size() > 2_000_000) throw new IOException("Catalogue too large");
        }
        return output.toString(StandardCharsets.UTF_8.name());
    }

    /**
     * Rejects the whole catalogue on the first rule it breaks and otherwise returns root
     * unchanged; missing or mistyped required fields also throw from the get calls.
     */
    static JSONObject checked(JSONObject root) throws JSONException {
        // Only schemaVersion 1 is accepted, and version must be four, two and two digits joined by
        // dashes plus a dot and a 1–5 digit suffix, which keeps compareVersion purely numeric.
        if (root.optInt("schemaVersion") != 1 || !root.optString("version").matches("\\d{4}-\\d{2}-\\d{2}\\.\\d{1,5}")) throw new JSONException("Unsupported catalogue version");
        JSONArray categories = root.getJSONArray("categories"), items = root.getJSONArray("items"), templates = root.getJSONArray("templates");
        if (categories.length() < 1 || categories.length() > 100 || items.length() < 1 || items.length() > 2_000 || templates.length() > 100) throw new JSONException("Invalid catalogue size");
        Set<String> categoryIds = new HashSet<>(), ids = new HashSet<>(), templateIds = new HashSet<>();
        Map<String, JSONObject> itemsById = new HashMap<>();
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.getJSONObject(i);
            // Category ids must be unique; titles may be at most 60 characters, and empty titles
            // are allowed.
            if (!categoryIds.add(category.getString("id")) || category.getString("title").length() > 60) throw new JSONException("Invalid category");
        }
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String name = item.getString("name"), kind = item.getString("kind");
            // Each item needs a unique id, a known category, a non-blank name of at most 240
            // characters, a group of at most 60, a unit from Estimate.UNITS, kind work or
            // material, and the neutral quantity 1000 with price 0.
            if (!ids.add(item.getString("id")) || !categoryIds.contains(item.getString("category")) || name.trim().isEmpty() || name.length() > 240
                    || item.getString("group").length() > 60 || !Arrays.asList(Estimate.UNITS).contains(item.getString("unit"))
                    || (!kind.equals("work") && !kind.equals("material")) || item.getLong("quantityMilli") != 1_000 || item.getLong("priceCents") != 0)
                throw new JSONException("Invalid catalogue item");
            itemsById.put(item.getString("id"), item);
        }
        // Variants hang only one level deep off a non-variant work item with the same unit and
        // category, and each needs a version of at least 1 plus non-blank scope, exclusions and
        // synonyms strings of at most 500 characters.
        for (JSONObject child : itemsById.values()) {
            if (!child.has("variantOf")) continue;
            JSONObject parent = itemsById.get(child.getString("variantOf"));
            if (parent == null || parent.has("variantOf") || !child.getString("id").matches("variant-[a-z0-9-]{1,72}")
                    || !child.getString("kind").equals("work") || !parent.getString("kind").equals("work")
                    || !child.getString("unit").equals(parent.getString("unit")) || !child.getString("category").equals(parent.getString("category"))
                    || child.getInt("version") < 1 || !bounded(child, "scope", 500)
                    || !bounded(child, "exclusions", 500) || !bounded(child, "synonyms", 500))
                throw new JSONException("Invalid catalogue variant");
        }
        for (int i = 0; i < templates.length(); i++) {
            JSONObject template = templates.getJSONObject(i);
            Set<String> templateItems = ids(template.getJSONArray("itemIds")), defaults = ids(template.getJSONArray("defaultIds"));
            // itemIds must be a non-empty set of known item ids, and defaultIds a non-empty subset
            // of it with at most 200 entries; duplicates in either list throw from ids.
            if (!templateIds.add(template.getString("id")) || template.getString("title").length() > 160 || templateItems.isEmpty() || defaults.isEmpty()
                    || defaults.size() > 200 || !ids.containsAll(templateItems) || !templateItems.containsAll(defaults)) throw new JSONException("Invalid template");
        }
        return root;
    }

    /**
     * A missing or non-string value fails, so a number is not accepted in place of text.
     */
    private static boolean bounded(JSONObject item, String name, int maxLength) {
        Object value = item.opt(name);
        return value instanceof String && !((String) value).trim().isEmpty() && ((String) value).length() <= maxLength;
    }

    /**
     * Keeps array order and rejects repeats, giving callers both a membership set and a duplicate
     * check.
     */
    public static Set<String> ids(JSONArray array) throws JSONException {
        Set<String> ids = new LinkedHashSet<>();
        for (int i = 0; i < array.length(); i++) if (!ids.add(array.getString(i))) throw new JSONException("Duplicate catalogue reference");
        return ids;
    }

    /**
     * Returns the first template with the given id, or null; quick tasks are not consulted.
     */
    private static JSONObject ordinaryTemplate(JSONObject root, String id) throws JSONException {
        JSONArray templates = root.getJSONArray("templates");
        for (int i = 0; i < templates.length(); i++)
            if (templates.getJSONObject(i).getString("id").equals(id)) return templates.getJSONObject(i);
        return null;
    }

    // Keeps only quick tasks that point to an existing template and use a subset of its
    // items; other entries are skipped.
    static JSONObject withQuickTasks(JSONObject root, JSONArray suggestions) throws JSONException {
        // Works on a copy, so the caller's root is not modified.
        JSONObject merged = new JSONObject(root.toString());
        JSONArray safe = new JSONArray();
        Set<String> ids = new HashSet<>();
        for (int i = 0; suggestions != null && i < suggestions.length(); i++) {
            JSONObject suggestion = suggestions.getJSONObject(i);
            String id = suggestion.getString("id");
            JSONObject bundled = ordinaryTemplate(root, suggestion.getString("template"));
            Set<String> itemIds = ids(suggestion.getJSONArray("ids"));
            // A suggestion is dropped when its template is missing, its id collides with an
            // ordinary template or an earlier quick task, or its ids are empty, over 200 or not
            // all in the template; missing fields or duplicate ids still throw and fail the whole
            // call.
            if (bundled == null || ordinaryTemplate(root, id) != null || !ids.add(id)
                || itemIds.isEmpty() || itemIds.size() > 200 || !ids(bundled.getJSONArray("itemIds")).containsAll(itemIds)) continue;
            safe.put(new JSONObject(suggestion.toString()));
        }
        // quickTasks is always set, to an empty array when suggestions is null or none survive,
        // replacing whatever the root carried.
        return merged.put("quickTasks", safe);
    }

    public static JSONArray quickTasks(JSONObject root) throws JSONException {
        JSONArray quick = root.optJSONArray("quickTasks");
        // A copy is returned, or an empty array when the key is absent, so callers can modify
        // entries without touching root.
        return quick == null ? new JSONArray() : new JSONArray(quick.toString());
    }

    public static JSONObject quickTask(JSONObject root, String id) throws JSONException {
        JSONArray quick = quickTasks(root);
        for (int i = 0; i < quick.length(); i++)
            if (quick.getJSONObject(i).getString("id").equals(id)) return quick.getJSONObject(i);
        return null;
    }

    /**
     * Ordinary templates take precedence; a quick task comes back in template form with itemIds
     * and defaultIds both set to its ids, so every listed item is preselected. The put calls
     * change only the copy made by quickTasks.
     */
    public static JSONObject template(JSONObject root, String id) throws JSONException {
        JSONObject ordinary = ordinaryTemplate(root, id);
        if (ordinary != null) return ordinary;
        JSONObject quick = quickTask(root, id);
        if (quick == null) return null;
        JSONArray ids = quick.getJSONArray("ids");
        return quick.put("itemIds", ids).put("defaultIds", ids);
    }

    /**
     * Keeps items that pass every given restriction and contain every search term; a null allowed
     * set, or an empty category or kind, imposes no restriction. Results follow catalogue order,
     * not the order of allowed.
     */
    public static List<JSONObject> filter(JSONObject root, String query, String category, String kind, Set<String> allowed) throws JSONException {
        List<JSONObject> result = new ArrayList<>();
        // A blank query normalizes to "", which splits into one empty term that every haystack
        // contains, so all items pass the text test; two words separated by spaces become two
        // required terms.
        String[] terms = normalize(query).split("\\s+");
        JSONArray items = root.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if ((allowed != null && !allowed.contains(item.getString("id")))
                    || (!category.isEmpty() && !item.getString("category").equals(category))
                    || (!kind.isEmpty() && !item.getString("kind").equals(kind))) continue;
            // optString yields "" for absent synonyms or scope, so plain items are searched by
            // name and group only.
            String haystack = normalize(item.getString("name") + " " + item.getString("group")
                    + " " + item.optString("synonyms") + " " + item.optString("scope"));
            boolean matches = true;
            for (String term : terms) matches &= haystack.contains(term);
            if (matches) result.add(item);
        }
        return result;
    }

    /**
     * Lowercases with Russian locale rules and folds ё into е, so either spelling matches.
     */
    private static String normalize(String text) {
        return text.toLowerCase(Locale.forLanguageTag("ru")).replace('ё', 'е').trim();
    }

    /**
     * Builds one estimate row per selected item, each with quantity 1000 and price 0, in catalogue
     * order.
     */
    public static JSONArray rows(JSONObject root, Set<String> ids) throws JSONException {
        if (ids.isEmpty() || ids.size() > 200) throw new JSONException("Выберите от 1 до 200 позиций");
        JSONArray rows = new JSONArray();
        for (JSONObject item : filter(root, "", "", "", ids))
            rows.put(Estimate.item(item.getString("name"), item.getString("unit"), 1_000L, 0L, item.getString("kind"), item.getString("group")));
        // An unknown id produces no row, so the count mismatch reports it: ids {a, b, x} with x
        // unknown give two rows against three ids and throw.
        if (rows.length() != ids.size()) throw new JSONException("Позиция отсутствует в каталоге");
        return rows;
    }

    // Variants also show what their scope includes and what is billed separately.
    public static String optionLabel(JSONObject item) throws JSONException {
        String label = item.getString("name") + "\n"
                + (item.getString("kind").equals("material") ? "Материал" : "Работа") + " · " + item.getString("unit");
        if (!item.has("variantOf")) return label;
        return label + "\nВходит: " + item.getString("scope") + "\nОтдельно: " + item.getString("exclusions");
    }

    // Maps each variant row's id to the scope details of its catalogue variant.
    public static JSONObject workScopes(JSONObject root, Set<String> ids, JSONArray rows) throws JSONException {
        // Items are paired with rows by index, which holds only when rows is in the catalogue
        // order that rows produces for the same ids.
        List<JSONObject> selected = filter(root, "", "", "", ids);
        if (selected.size() != rows.length()) throw new JSONException("Позиции каталога изменились");
        JSONObject scopes = new JSONObject();
        for (int i = 0; i < selected.size(); i++) {
            JSONObject source = selected.get(i);
            if (!source.has("variantOf")) continue;
            JSONObject row = rows.getJSONObject(i);
            // Variant rows must still carry the variant's name and unit and be work; non-variant
            // items are skipped and get no entry.
            if (!source.getString("name").equals(row.getString("name")) || !source.getString("unit").equals(row.getString("unit"))
                    || !row.getString("kind").equals("work")) throw new JSONException("Позиции каталога изменились");
            scopes.put(row.getString("id"), new JSONObject()
                    .put("variantId", source.getString("id")).put("parentId", source.getString("variantOf"))
                    .put("version", source.getInt("version")).put("name", source.getString("name"))
                    .put("unit", source.getString("unit")).put("scope", source.getString("scope"))
                    .put("exclusions", source.getString("exclusions")));
        }
        return scopes;
    }
}
