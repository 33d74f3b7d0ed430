/*
 * Runs the whole phone app as one activity that rebuilds its view tree in code for each screen:
 * the estimate list, the offline estimate editor, the paint calculator, recovery, sign-in, the
 * account page and the deletion request. The `screen` and `editing` fields record where the user
 * is, so back navigation, lifecycle saves and instance-state restore all follow them. Local data
 * goes through `Repository`, which is backed by `Vault`, and network calls go through `Api`. Both
 * kinds of work are queued on a single background executor through `run`, whose `busy` flag blocks
 * further button clicks until the result is back on the UI thread. The editor keeps two JSON
 * copies of the open estimate, the working data and the last saved base, and hands both to
 * `repo.saveEdited` on every save.
 */
package ru.fenteren.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.window.OnBackInvokedDispatcher;

import java.io.File;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Every screen method first calls `base`, which replaces the content view, so no view from an
 * earlier screen survives navigation and any state that must persist lives in fields.
 */
public final class MainActivity extends Activity {
    private static final int BG = Color.rgb(245, 247, 247);
    private static final int INK = Color.rgb(36, 40, 43);
    /**
     * Accent colour (RGB 191, 62, 41), used for the brand line, primary button fills, secondary
     * button text and highlighted labels.
     */
    private static final int ACCENT = Color.rgb(191, 62, 41);
    private static final int MUTED = Color.rgb(98, 105, 110);
    private static final int LINE = Color.rgb(220, 224, 226);

    /**
     * Built in `onCreate` in the order vault, api, repo, because the latter two take the vault; if
     * the vault constructor throws, all three stay null and `ready` stays false.
     */
    private Vault vault;
    private Api api;
    private Repository repo;
    /**
     * Signed-in account JSON from `/me`, or null for a guest; it is persisted under the vault key
     * "user", and many labels and buttons branch on null.
     */
    private JSONObject user;
    /**
     * Server config from `/config`, cached in the vault so `paymentMode`, `plan` and
     * `termsVersion` are still readable offline; it starts as an empty object, so every read uses
     * opt-getters with defaults.
     */
    private JSONObject config = new JSONObject();
    /**
     * One thread only, so sync, save-to-server and export tasks started through `run` execute
     * strictly one after another.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * True while a `run` task with progress is in flight; `button` refuses clicks and `refresh`
     * returns early while it is set.
     */
    private boolean busy = false;
    /**
     * Set only after `onCreate` has finished wiring everything and cleared in `onDestroy`;
     * refresh, update checks, pause saves and activity results do nothing while it is false.
     */
    private boolean ready = false;
    /**
     * `screen` takes values such as "home", "editor", "paint", "recovery", "auth", "account" and
     * "delete"; `editing` holds the local id of the open estimate, or "" elsewhere.
     */
    private String screen = "home", editing = "";
    /**
     * `editData` is the working copy the editor mutates; `editBaseData` is the data as of the last
     * successful save and is passed to the repository as the base of each edit.
     */
    private JSONObject editData, editBaseData;
    /**
     * All four are recreated by `base`; `updateSlot` stays null on screens other than home and
     * account, which makes `renderUpdatePanel` a no-op there.
     */
    private LinearLayout root, content, bar, updateSlot;
    private TextView status;
    /**
     * Status-line text; `base` reads it when building each screen, so the latest sync or error
     * message carries over to the next screen.
     */
    private String message = "Черновики доступны без интернета";
    /**
     * Time of the last refresh start, in epoch milliseconds; `onResume` compares against it to
     * avoid refreshing more than once every 30 seconds.
     */
    private long lastRefresh = 0;
    /**
     * Repository owner captured just before the workspace activity opens; after it returns, the
     * editor is reopened only if the owner is unchanged.
     */
    private String workspaceOwner = "";
    private String brandingWarning = "";
    /**
     * Kept separate from `worker` so a slow update check never waits behind, or delays, a sync
     * task; `onDestroy` interrupts it with `shutdownNow`.
     */
    private final ExecutorService updateWorker = Executors.newSingleThreadExecutor();
    private boolean checkingUpdates = false;
    /**
     * Epoch millis before which automatic update checks are skipped; zero means the first
     * automatic check is allowed.
     */
    private long nextUpdateCheck = 0;
    private String updateMessage = "";
    private AppUpdate.Release availableUpdate;
    /**
     * Paint inputs in the fixed order area, rate, coats, reserve, can volume, kept as raw text so
     * a half-typed value survives rotation; the defaults match the 40 m² example the screen
     * describes.
     */
    private String[] paintValues = {"40", "10", "2", "10", "9"};
    /**
     * Spinner index for the rate unit: 0 means litres per m², 1 means m² per litre.
     */
    private int paintRateUnit = 1;
    /**
     * Editor inputs keyed by the estimate data key they write back to; every screen method clears
     * it so `saveEditor` never reads stale views.
     */
    private final Map<String, EditText> fields = new HashMap<>();

    /**
     * Restores stored data, then the last screen, then starts a background refresh and an update
     * check; any failure leaves only a blocking dialog whose button finishes the activity.
     */
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        try {
            vault = new Vault(this);
            api = new Api(vault);
            repo = new Repository(vault, api);
            Library.initialize(this, vault);
            String saved = vault.get("user", "");
            // The saved account is reparsed without a network call, so the signed-in UI appears
            // offline; a corrupt value throws and lands in the storage-error dialog.
            if (!saved.isEmpty()) user = new JSONObject(saved);
            String savedConfig = vault.get("config", ""); if (!savedConfig.isEmpty()) config = new JSONObject(savedConfig);
            if (state != null) {
                screen = state.getString("screen", "home");
                editing = state.getString("editing", "");
                String[] savedPaint = state.getStringArray("paintValues");
                // Only a five-element array is accepted, because `paintCalculator` indexes
                // positions 0 to 4 directly.
                if (savedPaint != null && savedPaint.length == 5) paintValues = savedPaint;
                paintRateUnit = state.getInt("paintRateUnit", 1);
            }
            // Must precede rendering and `refresh`, since `refresh` and `checkUpdates` return
            // immediately while `ready` is false.
            ready = true;
            // Only editor (with a non-empty id) and paint are restored; recovery, auth, account
            // and delete fall back to the home list.
            if (screen.equals("editor") && !editing.isEmpty()) editor(editing);
            else if (screen.equals("paint")) paintCalculator();
            else home();
            // On API 33 and later, back navigation goes through this callback at the default
            // priority; older versions reach `goBack` through the `onBackPressed` override.
            if (Build.VERSION.SDK_INT >= 33) getOnBackInvokedDispatcher().registerOnBackInvokedCallback(OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::goBack);
            // Started without an error dialog, so an offline launch only shows the failure in the
            // status line.
            refresh(false);
            checkUpdates(false);
        } catch (Exception e) {
            new AlertDialog.Builder(this).setTitle("Не удалось открыть хранилище")
                .setMessage("Локальные данные не будут перезаписаны. Перезапустите приложение; если ошибка повторится, обратитесь в поддержку.")
                .setPositiveButton("Закрыть", (dialog, which) -> finish()).show();
        }
    }

    /**
     * Example: returning 20 seconds after the last refresh skips it, while 31 seconds triggers
     * one; editor and paint are skipped entirely, and the update check is throttled separately
     * inside `checkUpdates`.
     */
    @Override protected void onResume() {
        super.onResume();
        if (ready && !screen.equals("editor") && !screen.equals("paint") && System.currentTimeMillis() - lastRefresh > 30_000) refresh(false);
        if (ready) checkUpdates(false);
    }

    @Override protected void onPause() {
        super.onPause();
        // Lenient save, so an estimate that would fail validation is still kept as a draft; a
        // failure only changes the status message.
        if (ready && screen.equals("editor")) try { saveEditor(false); } catch (Exception e) { message = "Не удалось сохранить черновик"; }
    }

    @Override protected void onSaveInstanceState(Bundle state) {
        // Writes the current editor text into the repository before the process may be killed, so
        // only the screen id needs to go into the bundle.
        if (screen.equals("editor")) try { saveEditor(false); } catch (Exception ignored) {}
        state.putString("screen", screen); state.putString("editing", editing);
        state.putStringArray("paintValues", paintValues); state.putInt("paintRateUnit", paintRateUnit); super.onSaveInstanceState(state);
    }

    @Override public void onBackPressed() { goBack(); }

    /**
     * `ready` is cleared first so update callbacks already posted see it false; `shutdown` lets a
     * queued sync finish, while `shutdownNow` interrupts the update fetch.
     */
    @Override protected void onDestroy() { ready = false; worker.shutdown(); updateWorker.shutdownNow(); super.onDestroy(); }

    /**
     * From the editor, back saves first and stays put if that throws; any other non-home screen
     * returns home, and only home passes back to the system, which closes the activity.
     */
    private void goBack() {
        if (screen.equals("editor")) { try { saveEditor(false); } catch (Exception e) { error(e); return; } home(); return; }
        if (!screen.equals("home")) { home(); return; }
        super.onBackPressed();
    }

    /**
     * Converts dp to pixels rounded to nearest; at density 2.75, 18 dp gives 49.5 + 0.5 = 50 px.
     */
    private int dp(float value) { return (int) (value * getResources().getDisplayMetrics().density + 0.5f); }

    private GradientDrawable shape(int color, int radius) {
        GradientDrawable item = new GradientDrawable(); item.setColor(color); item.setCornerRadius(dp(radius)); return item;
    }

    private TextView text(String value, int size, int color, boolean bold) {
        // Text size is in sp; line spacing adds a fixed 3 dp between lines.
        TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color); view.setLineSpacing(dp(3), 1);
        if (bold) view.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        return view;
    }

    /**
     * A 1 px wide empty view used as a vertical spacer of the given dp height.
     */
    private void gap(LinearLayout parent, int size) { parent.addView(new View(this), new LinearLayout.LayoutParams(1, dp(size))); }

    private LinearLayout column() { LinearLayout view = new LinearLayout(this); view.setOrientation(LinearLayout.VERTICAL); return view; }

    private LinearLayout card(LinearLayout parent) {
        // White rounded block, full width and wrap-content height, with 12 dp below it so stacked
        // cards stay apart.
        LinearLayout item = column(); item.setPadding(dp(18), dp(18), dp(18), dp(18)); item.setBackground(shape(Color.WHITE, 20));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); params.bottomMargin = dp(12); parent.addView(item, params); return item;
    }

    /**
     * Builds the shared frame of every screen: brand line, title, optional subtitle, status line,
     * a scrolling `content` column and the bottom navigation bar; callers then append their own
     * views to `content`.
     */
    private void base(String title, String subtitle) {
        root = column(); root.setBackgroundColor(BG); root.setPadding(dp(20), 0, dp(20), 0); setContentView(root);
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            // On API 30 and later the IME inset is included, so the bottom padding grows with the
            // keyboard and the bar stays above it; older versions use the deprecated system-window
            // insets.
            if (Build.VERSION.SDK_INT >= 30) { Insets spacing = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.ime()); root.setPadding(dp(20)+spacing.left, spacing.top, dp(20)+spacing.right, spacing.bottom); return insets; }
            root.setPadding(dp(20) + insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), dp(20) + insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom()); return insets;
        });
        // The root is new and was just set, so insets are requested again; without this the
        // padding stays at zero until the next inset change.
        root.requestApplyInsets();
        LinearLayout top = column(); top.setPadding(0, dp(18), 0, dp(12));
        TextView brand = text("▤  СМЕТАЛИСТ", 12, ACCENT, true); brand.setLetterSpacing(.12f); top.addView(brand); gap(top, 12);
        top.addView(text(title, 30, INK, true));
        if (!subtitle.isEmpty()) { gap(top, 4); top.addView(text(subtitle, 14, MUTED, false)); }
        root.addView(top);
        status = text(message, 12, MUTED, false); status.setPadding(0, 0, 0, dp(10)); root.addView(status);
        ScrollView scroll = new ScrollView(this); scroll.setFillViewport(true);
        // Height 0 with weight 1 lets the scroll view take all space left between the header and
        // the bar, keeping the bar at the bottom.
        content = column(); content.setPadding(0, 0, 0, dp(24)); scroll.addView(content); root.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        // Cleared on every rebuild so an update result arriving later never draws into a view from
        // a screen that is gone.
        updateSlot = null;
        if (screen.equals("home") || screen.equals("account")) { updateSlot = column(); content.addView(updateSlot); renderUpdatePanel(); }
        bar = new LinearLayout(this); bar.setPadding(0, dp(8), 0, dp(8)); root.addView(bar);
        navButton("Сметы", this::home); navButton("Кабинет", () -> openWorkspace("/app", false)); navButton("Аккаунт", this::account);
    }

    private void navButton(String label, Runnable action) {
        // Leaving the editor saves it first; if that save throws, `button` shows the error and the
        // destination is not opened.
        Button item = button(label, false, () -> { if (screen.equals("editor")) saveEditor(false); action.run(); });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, dp(48), 1); params.setMargins(dp(2), 0, dp(2), 0); bar.addView(item, params);
    }

    /**
     * `Action` may throw checked exceptions; every click handler is wrapped so a thrown exception
     * becomes an error dialog instead of a crash, and clicks are refused while `busy` is set.
     */
    private Button button(String label, boolean primary, Action action) {
        Button item = new Button(this); item.setText(label); item.setTextSize(14); item.setAllCaps(false); item.setMinHeight(dp(48));
        item.setPadding(dp(12), dp(8), dp(12), dp(8)); item.setTextColor(primary ? Color.WHITE : ACCENT);
        item.setBackground(shape(primary ? ACCENT : Color.rgb(232, 238, 230), 12));
        item.setOnClickListener(view -> {
            if (busy) { toast("Подождите завершения синхронизации"); return; }
            try { action.run(); } catch (Exception e) { error(e); }
        });
        return item;
    }

    private void addButton(LinearLayout parent, String label, boolean primary, Action action) {
        Button item = button(label, primary, action); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
        params.topMargin = dp(9); parent.addView(item, params);
    }

    private EditText input(LinearLayout parent, String label, String value, int type) {
        TextView title = text(label, 12, MUTED, true); LinearLayout.LayoutParams top = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); top.topMargin = dp(12); parent.addView(title, top);
        EditText field = new EditText(this); field.setText(value); field.setTextSize(16); field.setTextColor(INK);
        field.setPadding(dp(12), dp(10), dp(12), dp(10)); field.setBackground(shape(BG, 9)); field.setInputType(type);
        // Multi-line input is decided only by the multi-line flag in the input type; the label
        // doubles as the accessibility description.
        field.setSingleLine((type & InputType.TYPE_TEXT_FLAG_MULTI_LINE) == 0); field.setContentDescription(label);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); params.topMargin = dp(5); parent.addView(field, params); return field;
    }

    /**
     * Shows the intro card with entry points, then one card per stored estimate, walking
     * `repo.list()` from its last element to its first.
     */
    private void home() {
        screen = "home"; editing = ""; fields.clear();
        base("Мои сметы", user == null ? "Создавайте расчёты прямо на объекте" : "Один кабинет на телефоне и сайте");
        try {
            JSONArray list = repo.list();
            // Counts use Russian plural forms through `plural`: 1 gives "смета", 3 gives "сметы",
            // 12 gives "смет".
            LinearLayout intro = card(content); intro.addView(text(list.length() == 0 ? "Первая смета за несколько минут" : list.length()+" "+plural(list.length(), "смета", "сметы", "смет"), 22, INK, true)); gap(intro, 6);
            intro.addView(text(user == null ? "Работы, материалы и PDF — даже без интернета." : "Изменения сохраняются на телефоне. Синхронизация переносит их в ваш кабинет.", 14, MUTED, false));
            addButton(intro, "Создать смету", true, () -> openWorkspace("/start", false));
            intro.addView(text("Замеры, расчёты, покупки и отчёты с чеками — в общем кабинете сайта.", 13, MUTED, false));
            addButton(intro, "Совместная работа · Бригада", false, () -> openWorkspace("/team", false));
            addButton(intro, "Профессиональные расчёты", false, () -> openWorkspace("/professional", false));
            addButton(intro, "Калькуляторы и 3D-модели", false, () -> openWorkspace("/calculators", false));
            addButton(intro, "Расход краски без интернета", false, this::paintCalculator);
            if (user != null) addButton(intro, "Расходы, чеки и отчёты", false, () -> openWorkspace("/app?tab=expenses", false));
            addButton(intro, "+  Создать смету без интернета", false, this::chooseTemplate);
            addButton(intro, "Каталог работ и материалов", false, () -> libraryDialog("", false));
            // Signed in, the button syncs with a visible error dialog; as a guest, it opens the
            // sign-in screen.
            addButton(intro, user != null ? "Синхронизировать" : "Войти для синхронизации", false, user != null ? () -> refresh(true) : () -> auth(false));
            // Shown only when the repository holds at least one recovery snapshot.
            if (repo.recovery().length() > 0) addButton(intro, "Восстановление правок телефона", false, this::recoveryView);
            for (int i = list.length() - 1; i >= 0; i--) {
                JSONObject record = list.getJSONObject(i); JSONObject data = record.getJSONObject("data"); String local = record.getString("localId");
                LinearLayout item = card(content); item.addView(text(data.optString("title", "Новая смета"), 18, INK, true));
                gap(item, 5); item.addView(text(data.optString("client").isEmpty() ? data.optString("date") : data.optString("client")+" · "+data.optString("date"), 12, MUTED, false));
                // Advanced records use a smaller font, as their total label comes from
                // `WorkspaceModel` rather than a single sum.
                gap(item, 12); item.addView(text(WorkspaceModel.totalLabel(record), WorkspaceModel.advanced(record) ? 19 : 25, INK, true));
                gap(item, 5); item.addView(text(stateLabel(record), 12, MUTED, false));
                // `local` is a fresh variable each iteration, so every card's button opens its own
                // estimate.
                addButton(item, "Открыть смету", false, () -> editor(local));
            }
        } catch (Exception e) { error(e); }
    }

    /**
     * Lists recovery snapshots from last to first; each card can preview the saved rows or restore
     * them as a new estimate.
     */
    private void recoveryView() { try {
        screen = "recovery"; fields.clear(); base("Сохранённые правки", "Последние 10 версий перед загрузкой данных сайта");
        JSONArray list = repo.recovery();
        for (int i = list.length() - 1; i >= 0; i--) {
            JSONObject record = list.getJSONObject(i); JSONObject data = record.getJSONObject("data"); LinearLayout item = card(content);
            item.addView(text(data.optString("title"), 19, INK, true));
            item.addView(text(DateFormat.getDateTimeInstance().format(new Date(record.optLong("recoveredAt"))), 12, MUTED, false));
            item.addView(text(WorkspaceModel.totalLabel(record), 17, INK, true));
            addButton(item, "Посмотреть сохранённые позиции", false, () -> {
                StringBuilder preview = new StringBuilder(data.optString("note")); JSONArray rows = data.getJSONArray("items");
                // Quantities are stored in thousandths and prices in cents, so `quantityMilli` is
                // shown with 3 decimals and `priceCents` is formatted as money.
                for (int j=0;j<rows.length();j++) { JSONObject row=rows.getJSONObject(j); preview.append("\n\n").append(row.optString("name")).append("\n").append(Amounts.decimal(row.getLong("quantityMilli"),3)).append(" ").append(row.optString("unit")).append(" × ").append(Amounts.money(row.getLong("priceCents"))); }
                ScrollView body = new ScrollView(this); TextView summary = text(preview.toString(), 15, INK, false); summary.setPadding(dp(20),dp(10),dp(20),dp(10)); body.addView(summary);
                new AlertDialog.Builder(this).setTitle("Правки телефона").setView(body).setPositiveButton("Закрыть", null).show();
            });
            // A server-advanced snapshot without a stored `model` gets only a notice, with no
            // restore button.
            if (record.optBoolean("serverAdvanced") && record.optJSONObject("model") == null) item.addView(text("Снимок из прежней версии приложения: сверьте правки с условиями в полном редакторе.", 13, MUTED, false));
            else addButton(item, "Восстановить отдельной копией", false, () -> editor(repo.recoverCopy(record.getString("recoveryId"))));
        }
    } catch (Exception e) { error(e); } }

    /**
     * Russian plural choice: 11 to 14 modulo 100 always take the "many" form, before the
     * last-digit rules; 1 gives one, 22 gives few, 111 gives many, 25 gives many.
     */
    private String plural(int number, String one, String few, String many) { int x=number%100; if (x>=11&&x<=14) return many; if (number%10==1) return one; if (number%10>=2&&number%10<=4) return few; return many; }

    private String stateLabel(JSONObject record) {
        switch (record.optString("state")) {
            case "synced": return "✓ Синхронизировано";
            case "conflict": return "Есть другая версия на сайте";
            case "remote_deleted": return "На сайте перемещена в корзину";
            // Any other state, including a missing one, counts as unsynced local work, worded by
            // whether an account is signed in.
            default: return user == null ? "Сохранено только на телефоне" : "Есть изменения для синхронизации";
        }
    }

    /**
     * Dialog slots are laid out as: index 0 is the blank estimate, 1 to n are quick tasks (hence
     * `index-1` into `quick`), and the last slot opens the full template list.
     */
    private void chooseTemplate() { try {
        JSONObject catalog = Library.snapshot();
        JSONArray quick = Library.quickTasks(catalog); String[] names = new String[quick.length() + 2]; names[0] = "С чистого листа";
        for (int i=0;i<quick.length();i++) names[i+1] = quick.getJSONObject(i).getString("title");
        names[names.length-1] = "Все шаблоны · "+catalog.getJSONArray("templates").length();
        new AlertDialog.Builder(this).setTitle("Новая смета без интернета").setItems(names, (dialog, index) -> {
            // A blank estimate is created and opened immediately; every other choice goes through
            // the catalog dialog in create mode.
            try { if (index==0) editor(repo.create(Estimate.fresh("empty"))); else if (index == names.length-1) chooseFullTemplate(catalog); else libraryDialog(quick.getJSONObject(index-1).getString("id"), false); } catch (Exception e) { error(e); }
        }).show();
    } catch (Exception e) { error(e); } }

    private void chooseFullTemplate(JSONObject catalog) throws JSONException {
        JSONArray templates = catalog.getJSONArray("templates"); String[] names=new String[templates.length()];
        for (int i=0;i<names.length;i++) { JSONObject item=templates.getJSONObject(i); names[i]=item.getString("title")+" · "+item.getJSONArray("itemIds").length()+" позиций"; }
        new AlertDialog.Builder(this).setTitle("Все шаблоны").setItems(names, (dialog,index) -> { try { libraryDialog(templates.getJSONObject(index).getString("id"), false); } catch (Exception e) { error(e); } }).show();
    }

    private void editor(String id) { try {
        // The record's data is deep-copied by reparsing its JSON, so edits never touch the
        // repository object until saved; a second copy becomes the base for conflict tracking.
        JSONObject record = repo.find(id); editing = id; screen = "editor"; editData = new JSONObject(record.getJSONObject("data").toString()); editBaseData = new JSONObject(editData.toString()); fields.clear();
        base("Редактор сметы", stateLabel(record));
        // Advanced records are shown read-only by `advancedPreview` and never reach the editable
        // fields below.
        if (WorkspaceModel.advanced(record)) { advancedPreview(record); return; }
        LinearLayout top = card(content); field(top, "title", "Название", editData.optString("title"), InputType.TYPE_CLASS_TEXT); field(top, "number", "Номер", editData.optString("number"), InputType.TYPE_CLASS_TEXT);
        field(top, "date", "Дата · ГГГГ-ММ-ДД", editData.optString("date"), InputType.TYPE_CLASS_DATETIME);
        field(top, "client", "Заказчик", editData.optString("client"), InputType.TYPE_CLASS_TEXT); field(top, "address", "Адрес объекта", editData.optString("address"), InputType.TYPE_CLASS_TEXT);
        if (record.optString("state").equals("conflict")) {
            LinearLayout resolve = card(content); resolve.addView(text("На сайте появилась другая версия", 18, INK, true));
            resolve.addView(text("Ваши изменения сохранены. Сначала выберите, какую версию оставить.", 14, MUTED, false));
            // The server copy replaces the local one only after confirmation; the repository call
            // runs on the worker and the editor is rebuilt afterwards.
            addButton(resolve, "Загрузить версию сайта", false, () -> confirm("Заменить локальную версию?", "Изменения телефона будут заменены версией сайта.", () -> run(() -> repo.takeServer(id), () -> editor(id))));
            // Saves the current fields first so the copy includes unsaved typing, then opens the
            // new copy.
            addButton(resolve, "Сохранить мою версию отдельной копией", false, () -> { saveEditor(false); editor(repo.keepCopy(id)); });
        }
        if (record.optString("state").equals("remote_deleted")) {
            LinearLayout resolve = card(content); resolve.addView(text("Эта смета в корзине сайта", 18, INK, true));
            addButton(resolve, "Восстановить версию сайта", false, () -> run(() -> repo.restore(id), () -> editor(id)));
            addButton(resolve, "Оставить локальную копию", false, () -> editor(repo.keepCopy(id)));
        }
        addButton(content, "Полный редактор и новые функции", true, () -> openWorkspace("/editor", true));
        addButton(content, "Документы и согласования", false, () -> openWorkspace("/project", true));
        estimateOnlineTools();
        gap(content, 8); content.addView(text("Работы и материалы", 22, INK, true));
        addButton(content, "Из общего каталога", true, () -> libraryDialog("", true));
        gap(content, 8); content.addView(text("Количество 1 и цена 0 в шаблонах — заготовки. Укажите свои объёмы и цены.", 13, MUTED, false)); gap(content, 12);
        // `LinkedHashMap` keeps groups in order of first appearance; each group gets a toggle
        // button with its row count, and only the first group starts expanded.
        JSONArray rows = editData.getJSONArray("items"); Map<String, LinearLayout> groupViews = new LinkedHashMap<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i); String group = row.optString("group", "Работы"); LinearLayout groupBody = groupViews.get(group);
            if (groupBody == null) {
                // Counts this group's rows by scanning all rows, once per new group; rows without
                // a group are counted under "Работы", matching the lookup above.
                groupBody = column(); int count=0; for (int j=0;j<rows.length();j++) if (rows.getJSONObject(j).optString("group", "Работы").equals(group)) count++;
                LinearLayout finalGroupBody = groupBody; addButton(content, group+" · "+count, false, () -> finalGroupBody.setVisibility(finalGroupBody.getVisibility()==View.VISIBLE ? View.GONE : View.VISIBLE)); content.addView(groupBody); groupBody.setVisibility(groupViews.isEmpty() ? View.VISIBLE : View.GONE); groupViews.put(group, groupBody);
            }
            LinearLayout item = card(groupBody);
            // Numbering uses the row's position in the whole list, not within its group, so it
            // matches the index passed to `itemDialog`.
            item.addView(text((i + 1) + ". " + row.optString("name"), 17, INK, true)); gap(item, 6);
            item.addView(text(row.optString("group") + " · " + (row.optString("kind").equals("material") ? "Материал" : "Работа"), 12, MUTED, false));
            item.addView(text(Amounts.decimal(row.getLong("quantityMilli"), 3) + " " + row.optString("unit") + " × " + Amounts.money(row.getLong("priceCents")), 14, MUTED, false));
            // Line total from `Amounts.line` on the thousandths quantity and cent price, the same
            // figures shown on the line above.
            item.addView(text(Amounts.money(Amounts.line(row.getLong("quantityMilli"), row.getLong("priceCents"))), 19, INK, true));
            int itemIndex = i; addButton(item, "Изменить позицию", false, () -> itemDialog(itemIndex));
        }
        addButton(content, "+  Добавить позицию", false, () -> itemDialog(-1));
        // Discount and tax are stored as basis points and shown with two decimals; `saveEditor`
        // parses the text back at that scale, up to 10,000.
        LinearLayout finance = card(content); field(finance, "discountBps", "Скидка, %", Amounts.decimal(editData.optInt("discountBps"), 2), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        field(finance, "taxBps", "НДС, %", Amounts.decimal(editData.optInt("taxBps"), 2), InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        field(finance, "note", "Примечание", editData.optString("note"), InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        gap(finance, 14); finance.addView(text("Итого: " + Amounts.money(Estimate.total(editData)), 24, INK, true));
        // Strict save validates before storing; the editor is then rebuilt to show the new totals,
        // and a signed-in user also triggers a background sync.
        addButton(finance, "Сохранить и пересчитать", true, () -> { saveEditor(true); editor(id); if (user != null) refresh(false); });
        addButton(finance, "Поделиться PDF", false, () -> export(false)); addButton(finance, "Поделиться таблицей CSV", false, () -> export(true));
        // Records without a server id are local drafts and are deleted on the device; the others
        // are moved to the site's trash, which needs the network.
        addButton(content, record.optString("id").isEmpty() ? "Удалить черновик с телефона" : "Переместить в корзину сайта", false, () -> confirm("Убрать смету?", record.optString("id").isEmpty() ? "Этот локальный черновик будет удалён с устройства." : "На сайте смету можно будет восстановить из корзины. Для операции нужен интернет.", () -> run(() -> repo.archive(id), this::home)));
    } catch (Exception e) { error(e); } }

    /**
     * Read-only view for advanced estimates: title, total, validity date, conflict choices and
     * rows labelled by `WorkspaceModel`; edits happen only in the full web editor.
     */
    private void advancedPreview(JSONObject record) throws Exception {
        LinearLayout card = card(content); card.addView(text(editData.optString("title"), 22, INK, true)); gap(card, 8);
        card.addView(text(WorkspaceModel.totalLabel(record), 21, INK, true)); gap(card, 8);
        card.addView(text("Это сохранённая копия сметы. Для изменения расчётов, обмеров, комплектов и условий откройте полный редактор.", 14, MUTED, false));
        JSONObject model = record.optJSONObject("model"); JSONObject commercial = model == null ? null : model.optJSONObject("commercial");
        // The validity line appears only when the model has a commercial block with a non-empty
        // `validUntil`.
        if (commercial != null && !commercial.optString("validUntil").isEmpty()) card.addView(text("Предложение действительно по "+commercial.optString("validUntil")+" включительно (Москва)", 13, MUTED, false));
        if (record.optString("state").equals("conflict")) {
            card.addView(text("Есть несинхронизированные правки телефона. Они сохранены отдельно от версии сайта.", 14, ACCENT, true));
            // Uses the `editing` field because this method receives only the record; `editor` set
            // it before calling here.
            addButton(card, "Загрузить версию сайта", false, () -> confirm("Заменить локальную версию?", "Текущая версия будет сохранена в восстановлении на телефоне, затем загрузится версия сайта.", () -> run(() -> repo.takeServer(editing), () -> editor(editing))));
            addButton(card, "Сохранить мою версию отдельной копией", false, () -> editor(repo.keepCopy(editing)));
        }
        addButton(content, "Полный редактор и новые функции", true, () -> openWorkspace("/editor", true));
        addButton(content, "Страница заказчика и согласования", false, () -> openWorkspace("/project", true));
        estimateOnlineTools();
        content.addView(text("Состав сохранённой сметы", 20, INK, true));
        JSONArray rows = editData.getJSONArray("items");
        for (int i=0;i<rows.length();i++) { JSONObject row=rows.getJSONObject(i); LinearLayout item=card(content); item.addView(text(row.optString("name"), 17, INK, true)); item.addView(text(WorkspaceModel.rowLabel(record,row), 13, MUTED, false)); item.addView(text(Amounts.decimal(row.getLong("quantityMilli"),3)+" "+row.optString("unit")+" · "+WorkspaceModel.rowAmount(record,row), 16, INK, false)); }
        if (!editData.optString("note").isEmpty()) card(content).addView(text(editData.optString("note"), 14, MUTED, false));
        addButton(content, "К списку смет", false, this::home);
    }

    /**
     * Each tool opens with `requireSynced`, so `openWorkspace` refuses until this estimate is
     * synced and rewrites the path with its server id.
     */
    private void estimateOnlineTools() {
        addButton(content, "Обмер по PDF или фото · онлайн", false, () -> openWorkspace("/takeoff", true));
        addButton(content, "Закупки и поставки · онлайн", false, () -> openWorkspace("/procurement", true));
        addButton(content, "Расходы, чеки и прибыль", false, () -> openWorkspace("/expenses", true));
    }

    /**
     * Offline paint calculator; inputs start from `paintValues`, so text survives rotation and
     * return visits.
     */
    private void paintCalculator() {
        screen = "paint"; editing = ""; fields.clear(); base("Расход краски", "Расчёт работает без интернета");
        LinearLayout card = card(content);
        card.addView(text("Укажите площадь без проёмов и расход на один слой с этикетки. В полях пример для 40 м².", 14, MUTED, false));
        EditText area = input(card, "Площадь без проёмов, м²", paintValues[0], InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        gap(card, 10); card.addView(text("Единица расхода", 12, MUTED, true));
        Spinner unit = new Spinner(this); unit.setContentDescription("Единица расхода");
        unit.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"л на 1 м²", "м² на 1 литр"}));
        card.addView(unit, new LinearLayout.LayoutParams(MATCH_PARENT, dp(48))); unit.setSelection(paintRateUnit);
        EditText rate = input(card, "Расход на один слой", paintValues[1], InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        EditText coats = input(card, "Количество слоёв", paintValues[2], InputType.TYPE_CLASS_NUMBER);
        EditText reserve = input(card, "Запас, %", paintValues[3], InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        EditText can = input(card, "Объём банки, л", paintValues[4], InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // The transfer button recomputes from the current fields when clicked and opens the path
        // built by the result, so it never relies on a stored result.
        TextView result = text("", 16, INK, true); Button transfer = button("Перенести в смету · онлайн", true, () -> openWorkspace(readPaint(area, unit, rate, coats, reserve, can).transferPath(), false));
        transfer.setVisibility(View.GONE);
        // Any edit or unit change stores the inputs, hides the transfer button and blanks the
        // result, so a shown result always matches the visible inputs.
        Runnable clear = () -> { rememberPaint(area, unit, rate, coats, reserve, can); transfer.setVisibility(View.GONE); result.setText(""); };
        for (EditText field : new EditText[]{area, rate, coats, reserve, can}) field.addTextChangedListener(new TextWatcher() { @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {} @Override public void onTextChanged(CharSequence s, int start, int before, int count) { clear.run(); } @Override public void afterTextChanged(Editable s) {} });
        unit.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() { @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { clear.run(); } @Override public void onNothingSelected(AdapterView<?> parent) {} });
        // Invalid numbers make `PaintCalculation.calculate` throw, and the button wrapper turns
        // that into an error dialog with the result still hidden.
        addButton(card, "Рассчитать", false, () -> {
            PaintCalculation.Result calculated = readPaint(area, unit, rate, coats, reserve, can);
            result.setText("Расход с запасом: "+PaintCalculation.format(calculated.litres())+" л\nЦелых банок: "+calculated.cans()+"\nК закупке: "+PaintCalculation.format(calculated.purchaseLitres())+" л");
            // The result is announced so screen-reader users hear it without moving focus.
            transfer.setVisibility(View.VISIBLE); result.announceForAccessibility(result.getText());
        });
        gap(card, 8); card.addView(result); card.addView(transfer, new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT));
    }

    private void rememberPaint(EditText area, Spinner unit, EditText rate, EditText coats, EditText reserve, EditText can) {
        // Captures raw text, including empty or partial input, so parsing is left entirely to
        // `PaintCalculation`.
        paintValues = new String[]{area.getText().toString(), rate.getText().toString(), coats.getText().toString(), reserve.getText().toString(), can.getText().toString()};
        paintRateUnit = unit.getSelectedItemPosition();
    }

    private PaintCalculation.Result readPaint(EditText area, Spinner unit, EditText rate, EditText coats, EditText reserve, EditText can) {
        rememberPaint(area, unit, rate, coats, reserve, can);
        // Values are passed in the fixed order of `paintValues`, with the unit index between area
        // and rate.
        return PaintCalculation.calculate(paintValues[0], paintRateUnit, paintValues[1], paintValues[2], paintValues[3], paintValues[4]);
    }

    /**
     * Multi-select catalog dialog that either adds rows to the open estimate or creates a new one;
     * when `Library.template` returns null the whole catalog is offered with nothing preselected,
     * otherwise only the template's `itemIds`, with its `defaultIds` preselected.
     */
    private void libraryDialog(String templateId, boolean attachToEstimate) throws Exception {
        // In attach mode the editor is saved first, so `editData` includes typed changes before
        // rows are appended to it.
        if (attachToEstimate) saveEditor(false); JSONObject catalog = Library.snapshot(); JSONObject template = Library.template(catalog, templateId);
        Set<String> templateItems = template == null ? null : Library.ids(template.getJSONArray("itemIds")); Set<String> selected = template == null ? new LinkedHashSet<>() : Library.ids(template.getJSONArray("defaultIds"));
        // Rows already in the estimate count toward the 200-row limit only in attach mode.
        int existingCount = attachToEstimate ? editData.getJSONArray("items").length() : 0;
        LinearLayout container = column(); container.setPadding(dp(16), 0, dp(16), 0);
        if (template != null && !template.optString("description").isEmpty()) container.addView(text(template.optString("description"), 13, MUTED, false));
        container.addView(text("Выберите нужные позиции. Количество 1 и цена 0 замените своими объёмами и расценками.", 12, MUTED, false));
        EditText query = input(container, "Поиск в каталоге", "", InputType.TYPE_CLASS_TEXT); query.setHint("Например, розетка");
        LinearLayout filters = new LinearLayout(this); Spinner group = new Spinner(this); Spinner kind = new Spinner(this);
        List<String> groupIds = new ArrayList<>(), groupNames = new ArrayList<>(); groupIds.add(""); groupNames.add("Все разделы");
        // A category gets a spinner entry only if it holds at least one item under the current
        // template restriction; index 0 stays "all" with an empty id.
        JSONArray groups = catalog.getJSONArray("categories"); for (int i=0;i<groups.length();i++) { JSONObject item=groups.getJSONObject(i); if (!Library.filter(catalog, "", item.getString("id"), "", templateItems).isEmpty()) { groupIds.add(item.getString("id")); groupNames.add(item.getString("title")); } }
        group.setContentDescription("Раздел каталога"); kind.setContentDescription("Вид позиции каталога");
        group.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, groupNames));
        kind.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, new String[]{"Все позиции", "Работы", "Материалы"}));
        filters.addView(group, new LinearLayout.LayoutParams(0, dp(48), 1.2f)); filters.addView(kind, new LinearLayout.LayoutParams(0, dp(48), 1));
        container.addView(filters); TextView count = text("", 12, MUTED, false); container.addView(count);
        ListView list = new ListView(this); list.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE); container.addView(list, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        Button clear = button("Снять выбор", false, () -> {}); container.addView(clear);
        // Dialog body height is the smaller of 640 dp and 75% of the screen height.
        int maxHeight = Math.min(dp(640), (int) (getResources().getDisplayMetrics().heightPixels * .75f)); FrameLayout frame = new FrameLayout(this); frame.addView(container,new FrameLayout.LayoutParams(MATCH_PARENT, maxHeight));
        // The positive listener is null here and replaced in `onShow`, so a failed validation
        // keeps the dialog open instead of closing it.
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(template == null ? "Общий каталог" : template.getString("title")).setView(frame).setPositiveButton(attachToEstimate ? "Добавить" : "Создать смету", null).setNegativeButton("Отмена", null).create();
        List<JSONObject> visible=new ArrayList<>();
        Runnable refresh = new LibrarySelectionCount(count, visible, selected, existingCount, dialog, attachToEstimate);
        // Rebuilds the visible list from the query, category and kind filters, then re-checks rows
        // from `selected`, which keeps choices that are currently filtered out.
        Runnable bind = () -> {
            try {
                visible.clear();
                // Kind spinner positions map to filter values: 0 means any, 1 work, 2 material.
                String[] kinds = {"", "work", "material"};
                visible.addAll(Library.filter(catalog, query.getText().toString(), groupIds.get(group.getSelectedItemPosition()), kinds[kind.getSelectedItemPosition()], templateItems));
                List<String> names = new ArrayList<>(); for (JSONObject item : visible) names.add(Library.optionLabel(item));
                list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names) { @Override public View getView(int position, View convertView, ViewGroup parent) { CheckedTextView view=(CheckedTextView)super.getView(position,convertView,parent); view.setTextColor(INK); view.setTextSize(14); view.setMinHeight(dp(70)); view.setPadding(dp(6),dp(10),dp(6),dp(10)); return view; } });
                list.clearChoices(); for (int i=0;i<visible.size();i++) list.setItemChecked(i, selected.contains(visible.get(i).getString("id"))); refresh.run();
            } catch (Exception e) { error(e); }
        };
        // The list has already toggled the row's checked state, so the set follows it; positions
        // index into `visible`, which was rebuilt with the adapter.
        list.setOnItemClickListener((parent, view, position, id) -> { try { String itemId = visible.get(position).getString("id"); if (list.isItemChecked(position)) selected.add(itemId); else selected.remove(itemId); refresh.run(); } catch (Exception e) { error(e); } });
        clear.setOnClickListener(view -> { selected.clear(); bind.run(); });
        query.addTextChangedListener(new TextWatcher() { @Override public void beforeTextChanged(CharSequence s,int start,int count,int after) {} @Override public void onTextChanged(CharSequence s,int start,int before,int count) { bind.run(); } @Override public void afterTextChanged(Editable s) {} });
        AdapterView.OnItemSelectedListener filterListener = new AdapterView.OnItemSelectedListener() { @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) { bind.run(); } @Override public void onNothingSelected(AdapterView<?> parent) {} };
        group.setOnItemSelectedListener(filterListener); kind.setOnItemSelectedListener(filterListener);
        dialog.setOnShowListener(ignored -> { bind.run(); dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> { try {
            // Checks the limit again at submit, independent of the button's enabled state.
            if (selected.isEmpty() || selected.size()+existingCount > 200) throw new IllegalArgumentException("Выберите позиции: максимум 200 в одной смете");
            if (attachToEstimate) {
                // Rows are appended to a copy and validated before anything is stored, so a
                // failure leaves `editData` and the repository unchanged.
                JSONObject copy=new JSONObject(editData.toString()); JSONArray rows=copy.getJSONArray("items"), additions=Library.rows(catalog,selected);
                for(int i=0;i<additions.length();i++) rows.put(additions.getJSONObject(i)); Estimate.validate(copy);
                // Work scopes for the new rows are stored with the edit; the editor is then
                // rebuilt from the repository.
                repo.saveEdited(editing, copy, editBaseData, Library.workScopes(catalog, selected, additions)); dialog.dismiss(); editor(editing);
            } else {
                // A new estimate is built from the template id and selection, validated, stored
                // with its work scopes, then opened.
                JSONObject fresh=Estimate.fresh(templateId, selected, catalog); Estimate.validate(fresh);
                String id=repo.createWithWorkScopes(fresh, Library.workScopes(catalog,selected,fresh.getJSONArray("items"))); dialog.dismiss(); editor(id);
            }
            toast("Укажите свои объёмы и цены");
        } catch (Exception e) { error(e); } }); });
        // Resize mode lets the keyboard shrink the dialog so the search field and list stay
        // visible.
        dialog.show(); if (dialog.getWindow()!=null) dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    static void showLibrarySelection(TextView count, List<JSONObject> visible, Set<String> selected, int existingCount, AlertDialog dialog, boolean attachToEstimate) {
        // Example: 195 rows already in the estimate plus 6 selected gives 201, so the count shows
        // the maximum note and the confirm button is disabled.
        count.setText("Найдено: "+visible.size()+" · Выбрано: "+selected.size()+(existingCount > 0 ? " · В смете: "+existingCount : "")+(selected.size()+existingCount > 200 ? " · Максимум 200" : ""));
        Button confirm=dialog.getButton(AlertDialog.BUTTON_POSITIVE); if (confirm != null) { confirm.setEnabled(!selected.isEmpty() && existingCount+selected.size() <= 200); confirm.setText((attachToEstimate ? "Добавить" : "Создать") + " · " + selected.size()); }
    }

    private void field(LinearLayout parent, String key, String label, String value, int type) { fields.put(key, input(parent, label, value, type)); }

    /**
     * Writes the editor's fields into `editData` and stores it; it does nothing off the editor
     * screen, without data, or for advanced records.
     */
    private void saveEditor(boolean strict) throws Exception {
        if(!screen.equals("editor") || editData==null || WorkspaceModel.advanced(repo.find(editing))) return;
        // Keys ending in "Bps" are parsed with 2 decimals and capped at 10,000, with empty text
        // treated as 0; every other field is stored as trimmed text.
        for(Map.Entry<String,EditText>entry:fields.entrySet()){String raw=entry.getValue().getText().toString().trim(); if(entry.getKey().endsWith("Bps")) editData.put(entry.getKey(), Amounts.parse(raw.isEmpty()?"0":raw,2,10_000)); else editData.put(entry.getKey(),raw);}
        // After a successful save the base becomes the saved data, so the next save is diffed
        // against it.
        if(strict) Estimate.validate(editData); repo.saveEdited(editing,editData,editBaseData); editBaseData=new JSONObject(editData.toString());
    }

    private void itemDialog(int index) throws Exception {
        // Saves typed header fields first so the row edit works on current data; the 200-row cap
        // applies only to new rows.
        saveEditor(false); JSONArray rows=editData.getJSONArray("items"); if(index<0&&rows.length()>=200) throw new IllegalArgumentException("В смете может быть не больше 200 позиций");
        // A new row starts as one piece (1000 thousandths) at price 0, work kind, in "Работы".
        JSONObject source=index>=0?rows.getJSONObject(index):Estimate.item("", "шт.",1000,0,"work","Работы");
        LinearLayout body=column(); body.setPadding(dp(18),0,dp(18),dp(12)); EditText name=input(body,"Наименование",source.optString("name"),InputType.TYPE_CLASS_TEXT);
        EditText section=input(body,"Раздел",source.optString("group"),InputType.TYPE_CLASS_TEXT); Spinner kind=new Spinner(this); kind.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,new String[]{"Работа","Материал"})); kind.setSelection(source.optString("kind").equals("material")?1:0); body.addView(kind);
        // An unknown unit gives `indexOf` -1, which is clamped to the first unit.
        Spinner unit=new Spinner(this); unit.setAdapter(new ArrayAdapter<>(this,android.R.layout.simple_spinner_dropdown_item,Estimate.UNITS)); unit.setSelection(Math.max(0,Arrays.asList(Estimate.UNITS).indexOf(source.optString("unit")))); body.addView(unit);
        EditText quantity=input(body,"Количество",Amounts.decimal(source.getLong("quantityMilli"),3),InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL); EditText price=input(body,"Цена, ₽",Amounts.decimal(source.getLong("priceCents"),2),InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_DECIMAL);
        // Button listeners are null and replaced in `onShow` so errors keep the dialog open; the
        // delete button exists only for existing rows.
        ScrollView wrapper=new ScrollView(this); wrapper.addView(body); AlertDialog dialog=new AlertDialog.Builder(this).setTitle(index<0?"Новая позиция":"Позиция сметы").setView(wrapper).setPositiveButton("Сохранить",null).setNegativeButton("Отмена",null).setNeutralButton(index<0?null:"Удалить",null).create();
        dialog.setOnShowListener(ignored -> {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> { try {
                // Quantity is parsed with 3 decimals and price with 2, each capped at
                // 1,000,000,000 in stored units.
                JSONObject updated=Estimate.item(name.getText().toString().trim(),Estimate.UNITS[unit.getSelectedItemPosition()],Amounts.parse(quantity.getText().toString(),3,1_000_000_000),Amounts.parse(price.getText().toString(),2,1_000_000_000),kind.getSelectedItemPosition()==1?"material":"work",section.getText().toString().trim());
                // The edited row keeps the source's id, whether that came from the stored row or
                // from the blank row built above.
                updated.put("id",source.getString("id")); JSONObject copy=new JSONObject(editData.toString()); JSONArray target=copy.getJSONArray("items");
                // The row is replaced at its index or appended, and the copy is validated before
                // it replaces `editData`, so a rejected edit changes nothing.
                if(index<0) target.put(updated); else target.put(index,updated); Estimate.validate(copy); editData=copy; repo.saveEdited(editing,copy,editBaseData); editBaseData=new JSONObject(editData.toString()); dialog.dismiss(); editor(editing);
            } catch(Exception e){error(e);} });
            // Refuses to delete the last remaining row.
            if(index>=0) dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(view -> { try { if(rows.length()==1) throw new IllegalArgumentException("Оставьте хотя бы одну позицию"); rows.remove(index); repo.saveEdited(editing,editData,editBaseData); editBaseData=new JSONObject(editData.toString()); dialog.dismiss(); editor(editing);} catch(Exception e){error(e);} });
        });
        dialog.show();
    }

    /**
     * A strict save runs first; a copy of the data is exported so later edits cannot change the
     * file while the worker builds it.
     */
    private void export(boolean csv) throws Exception {
        saveEditor(true);
        JSONObject exported = new JSONObject(editData.toString());
        File[] output = new File[1];
        run(() -> output[0]=csv ? Documents.csv(this, exported) : Documents.pdf(this, exported, DocumentAppearance.load(vault,user,repo.owner(),System.currentTimeMillis())), () -> {
            // The file is shared through a content URI built from the package name plus ".exports"
            // and the file name, with read permission granted to the receiver.
            Uri uri=Uri.parse("content://"+getPackageName()+".exports/"+output[0].getName()); Intent share=new Intent(Intent.ACTION_SEND).setType(csv?"text/csv":"application/pdf").putExtra(Intent.EXTRA_STREAM,uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.setClipData(ClipData.newRawUri("Смета", uri)); startActivity(Intent.createChooser(share,"Отправить смету"));
        });
    }

    /**
     * One screen for both sign-in and registration; the name field exists only when creating,
     * while the consent checkboxes are always created but only added when creating.
     */
    private void auth(boolean create) {
        screen="auth"; base(create?"Создать кабинет":"Войти", "Используйте ту же почту, что и на сайте"); LinearLayout card=card(content); EditText name=create?input(card,"Ваше имя","", InputType.TYPE_CLASS_TEXT):null;
        EditText email=input(card,"Электронная почта",user==null?"":user.optString("email"),InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS); EditText password=input(card,"Пароль","",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        CheckBox terms=new CheckBox(this), privacy=new CheckBox(this); if(create){terms.setText("Принимаю условия сервиса");privacy.setText("Даю согласие на обработку данных");card.addView(terms);card.addView(privacy);addButton(card,"Прочитать условия и согласие",false,()->legal("terms"));}
        addButton(card,create?"Зарегистрироваться":"Войти",true,()->{
            // Registration is blocked unless both consents are ticked.
            if(create&&(!terms.isChecked()||!privacy.isChecked())) throw new IllegalArgumentException("Прочитайте условия и отметьте оба согласия"); String mail=email.getText().toString().trim(),pass=password.getText().toString();
            JSONObject body=new JSONObject().put("email",mail).put("password",pass); if(create) body.put("name",name.getText().toString().trim()).put("acceptTerms",true).put("acceptPrivacy",true).put("termsVersion",config.optString("termsVersion","2026-11-16"));
            // The password is dropped from the request body after the call and cleared from the
            // field on success; `loadUser` then binds the repository to the account.
            run(()->{api.post(create?"/auth/register":"/auth/login",body);body.remove("password");loadUser();},()->{password.setText("");home();refresh(false);if(create)toast("Письмо для подтверждения отправлено на вашу почту");});
        });
        addButton(card,create?"Уже есть кабинет — войти":"Создать кабинет",false,()->auth(!create));
        // Needs an email in the field above; the toast is the same whether or not the address is
        // registered.
        if(!create) addButton(card,"Забыли пароль?",false,()->{String mail=email.getText().toString().trim();if(mail.isEmpty())throw new IllegalArgumentException("Введите электронную почту выше");run(()->api.post("/auth/forgot",new JSONObject().put("email",mail)),()->toast("Если почта зарегистрирована, придёт письмо для восстановления"));});
        addButton(content,"Продолжить без входа",false,this::home); addButton(content,"Конфиденциальность",false,()->legal("privacy"));
    }

    /**
     * Opens the web workspace activity after preparing data: the editor is saved strictly, guests
     * may open only paths that `WorkspacePolicy.guestEntry` allows, and signed-in users are
     * reloaded and synced first.
     */
    private void openWorkspace(String path, boolean requireSynced) {
        try {
            if (screen.equals("editor")) saveEditor(true);
            if (user == null && !WorkspacePolicy.guestEntry(path)) { toast("Войдите в тот же кабинет, что и на сайте. Локальные черновики сохраняются отдельно."); auth(false); return; }
            workspaceOwner = repo.owner();
            String expectedEstimate=editing; final String[] target={path};
            run(() -> {
                if (user != null) {
                    loadUser();
                    // `/team` skips sync; other paths sync, and any pending change blocks opening
                    // unless the estimate must be synced anyway or the path is a paint transfer.
                    if (!path.equals("/team")) {
                        repo.sync();
                        if (!requireSynced && !PaintCalculation.isTransferPath(path) && repo.pending() > 0) throw new IllegalArgumentException("Сначала разрешите конфликты синхронизации. Изменения телефона сохранены.");
                    }
                }
                // Estimate-specific pages require the open record to be fully synced, and the path
                // is rewritten with its server id.
                if (requireSynced) {
                    JSONObject record = repo.find(expectedEstimate);
                    if (!record.optString("state").equals("synced")) throw new IllegalArgumentException("Сначала синхронизируйте эту смету");
                    target[0] = WorkspacePolicy.estimatePath(path, record.getString("id"));
                }
            }, () -> startActivityForResult(new Intent(this, WorkspaceActivity.class).putExtra("path", target[0]), 701));
        } catch (Exception e) { error(e); }
    }

    /**
     * After the workspace closes, the session is reloaded and `/me` decides the account: no user
     * means signing out locally to the guest store, otherwise the account is saved, the repository
     * rebound and synced.
     */
    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request,result,data);
        if (request == 701 && ready) {
            lastRefresh = System.currentTimeMillis();
            run(() -> { api.reloadSession(); JSONObject account = api.get("/me").optJSONObject("user"); if (account == null) { api.clearSession(); vault.remove("user"); repo.bind("guest"); user = null; } else { user = account; vault.put("user", account.toString()); repo.bind(account.getString("id")); refreshAppearance(account); repo.sync(); } }, () -> {
                message = "Данные кабинета обновлены";
                // The editor is reopened only if the same owner is still bound; if reopening
                // throws, the list is shown instead.
                if (screen.equals("editor") && user != null && repo.owner().equals(workspaceOwner)) {
                    try { editor(editing); } catch (Exception ignored) { home(); }
                } else if (screen.equals("paint")) paintCalculator(); else home();
            }, true);
        }
    }

    /**
     * A missing user clears the session and throws a 401 failure; otherwise the account is stored,
     * the repository bound to its id and PDF branding refreshed.
     */
    private void loadUser() throws Exception { JSONObject account=api.get("/me").optJSONObject("user"); if(account==null){api.clearSession();throw new Api.Failure(401,"Войдите в кабинет заново");} user=account; vault.put("user",account.toString()); repo.bind(account.getString("id")); refreshAppearance(account); }

    /**
     * A branding fetch failure keeps the previously saved appearance and only sets a warning shown
     * on the account screen.
     */
    private void refreshAppearance(JSONObject account) {
        try {
            DocumentAppearance.save(vault, account, api.get("/web/branding"), System.currentTimeMillis());
            brandingWarning = "";
        } catch (Exception error) {
            brandingWarning = "Оформление PDF не обновилось. Используется последняя сохранённая копия; повторите обновление при устойчивом интернете.";
        }
    }

    /**
     * Skipped while busy or not ready; on the worker it loads config, refreshes the catalog while
     * ignoring its errors, settles a pending payment, reloads the account and syncs.
     */
    private void refresh(boolean visible) {
        if (busy || !ready) return; lastRefresh=System.currentTimeMillis();
        // A stored pending payment id is dropped once its status is neither "pending" nor
        // "creating"; afterwards only home and account are rebuilt, other screens just update the
        // status line.
        run(() -> { config=api.get("/config"); vault.put("config",config.toString()); try { Library.refresh(api, vault); } catch (Exception ignored) {} if(user!=null){ String pending=vault.get("pendingPayment."+repo.owner(),""); if(!pending.isEmpty()){JSONObject payment=api.get("/payments/"+pending);if(!payment.optString("status").equals("pending")&&!payment.optString("status").equals("creating"))vault.remove("pendingPayment."+repo.owner());} loadUser(); repo.sync(); } message=user==null?"Черновики доступны без интернета":"Синхронизировано · "+DateFormat.getTimeInstance(DateFormat.SHORT,Locale.forLanguageTag("ru-RU")).format(new Date()); }, () -> { if(screen.equals("home"))home(); else if(screen.equals("account"))account(); else status.setText(message); }, visible);
    }

    /**
     * Shows sign-in choices for guests; for accounts it shows plan, verification, branding,
     * payment, sign-out, and then help and deletion links.
     */
    private void account() {
        screen="account"; editing=""; base("Мой аккаунт", user==null?"Синхронизация смет с сайтом":user.optString("email")); LinearLayout card=card(content);
        if(user==null) { card.addView(text("Ваши сметы под рукой", 22, INK, true)); card.addView(text("Войдите, чтобы видеть сметы сайта на телефоне. Локальные черновики остаются отдельно и не отправляются без вашего выбора.",14,MUTED,false)); addButton(card,"Войти",true,()->auth(false)); addButton(card,"Создать кабинет",false,()->auth(true)); }
        else {
            card.addView(text(user.optString("name"), 22, INK, true)); JSONObject subscription=user.optJSONObject("subscription"); boolean free=AccountAccess.tier(user, System.currentTimeMillis()).equals("free");
            gap(card, 8); card.addView(text(AccountAccess.label(user, System.currentTimeMillis()), 18, ACCENT, true)); card.addView(text(!free ? "Доступ до "+DateFormat.getDateInstance(DateFormat.MEDIUM,Locale.forLanguageTag("ru-RU")).format(new Date(AccountAccess.validUntil(user, System.currentTimeMillis()))) : "Один активный проект в облаке. Локальные черновики сохраняются на телефоне.",14,MUTED,false));
            if(!user.optBoolean("verified")) { gap(card,10); card.addView(text("Подтвердите почту по ссылке в письме",14,MUTED,false)); addButton(card,"Отправить письмо повторно",false,()->run(()->api.post("/auth/resend",new JSONObject()),()->toast("Письмо отправлено"))); }
            addButton(card,"Обновить данные и синхронизировать",false,()->refresh(true));
            addButton(card,"Совместная работа · Бригада",false,()->openWorkspace("/team",false)); card.addView(text("Приглашённым участникам не нужна личная платная подписка. Доступны только назначенные объекты.",13,MUTED,false));
            addButton(card,"Оформление PDF: логотип и реквизиты",false,()->openWorkspace("/app?tab=branding",false));
            try {
                long saved=DocumentAppearance.savedAt(vault,user.getString("id"));
                // White-label PDF accounts see when branding was saved locally, or a prompt to
                // refresh; other accounts are told the free PDF keeps the footer.
                card.addView(text(AccountAccess.whitePdf(user,System.currentTimeMillis()) ? (saved>0?"Оформление PDF сохранено на телефоне · "+DateFormat.getDateTimeInstance(DateFormat.SHORT,DateFormat.SHORT,Locale.forLanguageTag("ru-RU")).format(new Date(saved)):"Для PDF без интернета обновите данные аккаунта.") : "В бесплатном PDF остаётся подпись СметаЛиста.",13,MUTED,false));
                if(!brandingWarning.isEmpty()) card.addView(text(brandingWarning,13,MUTED,false));
            } catch(Exception ignored){card.addView(text("Обновите оформление при подключении к интернету.",13,MUTED,false));}
            addButton(card,"Войти заново",false,()->auth(false));
            addButton(card,"Перенести локальный черновик в кабинет",false,this::importGuest);
            // The purchase button appears only when `paymentMode` starts with the checked prefix;
            // otherwise a notice says purchase is unavailable.
            if(config.optString("paymentMode","disabled").startsWith("yookassa_")) addButton(card,"Мастер · "+Amounts.money(config.optJSONObject("plan").optLong("priceCents"))+" за 30 дней",true,this::checkout);
            else { gap(card,10); card.addView(text("В этой версии приложения покупка тарифа недоступна. Действующий тариф вашего аккаунта сохраняется.",13,MUTED,false)); }
            // Server logout errors are ignored, so the local session, stored user and repository
            // binding are cleared even offline; workspace storage is wiped afterwards.
            addButton(card,"Выйти",false,()->confirm("Выйти из кабинета?","Несинхронизированные изменения останутся на этом устройстве и будут доступны после входа в тот же аккаунт.",()->run(()->{try{api.post("/auth/logout",new JSONObject());}catch(Exception ignored){} api.clearSession(); vault.remove("user"); repo.bind("guest"); user=null; },()->{WorkspaceStorage.clear(vault);home();})));
        }
        LinearLayout legal=card(content); legal.addView(text("Помощь и документы", 18, INK, true));
        addButton(legal,"Условия сервиса",false,()->legal("terms")); addButton(legal,"Конфиденциальность",false,()->legal("privacy"));
        addButton(legal,"Написать в поддержку",false,()->emailSupport("СметаЛист: вопрос по приложению","")); addButton(legal,"Удалить аккаунт и данные",false,this::deletion);
        gap(content,6); content.addView(text("Версия "+BuildConfig.VERSION_NAME+" · С сайта",12,MUTED,false));
    }

    /**
     * Runs one update check at a time on its own thread; automatic checks also need
     * `AppUpdate.due` to allow it given `nextUpdateCheck`.
     */
    private void checkUpdates(boolean manual) {
        if (!ready || checkingUpdates) return;
        long now = System.currentTimeMillis();
        if (!manual && !AppUpdate.due(false, nextUpdateCheck, now)) return;
        checkingUpdates = true;
        updateMessage = "Проверяем новую версию…";
        renderUpdatePanel();
        updateWorker.execute(() -> {
            AppUpdate.Release found = null;
            boolean loaded = false;
            try { found = AppUpdate.fetch(); loaded = true; } catch (Exception ignored) {}
            AppUpdate.Release release = found;
            boolean succeeded = loaded;
            runOnUiThread(() -> {
                // The result is dropped if the activity has been destroyed or is finishing.
                if (!ready || isFinishing() || isDestroyed()) return;
                checkingUpdates = false;
                // Next automatic check in 6 hours after a success, or 15 minutes after a failure.
                nextUpdateCheck = System.currentTimeMillis() + (succeeded ? AppUpdate.CHECK_INTERVAL : AppUpdate.RETRY_INTERVAL);
                // An update is offered only when the fetch succeeded and `newerThan` accepts it;
                // otherwise the message explains why.
                availableUpdate = succeeded && release.newerThan(BuildConfig.VERSION_CODE, Build.VERSION.SDK_INT) ? release : null;
                updateMessage = succeeded
                    ? release.minSdk > Build.VERSION.SDK_INT
                        ? "Для новой версии нужна более новая версия Android. Текущим приложением можно пользоваться дальше."
                        : "У вас актуальная версия приложения."
                    : "Не удалось проверить обновления. Проверьте интернет и повторите позже.";
                // A manual check that finds an update clears any "later" snooze, so the banner
                // shows at once.
                if (manual && availableUpdate != null) {
                    getSharedPreferences("app-updates", MODE_PRIVATE).edit().remove("dismissedCode").remove("dismissedUntil").apply();
                }
                renderUpdatePanel();
            });
        });
    }

    /**
     * Draws into `updateSlot`: home shows the card only for an unsnoozed update, while account
     * always shows it with a manual check button.
     */
    private void renderUpdatePanel() {
        if (updateSlot == null || !(screen.equals("home") || screen.equals("account"))) return;
        updateSlot.removeAllViews();
        boolean account = screen.equals("account");
        SharedPreferences preferences = getSharedPreferences("app-updates", MODE_PRIVATE);
        boolean snoozed = availableUpdate != null && AppUpdate.snoozed(
            availableUpdate.code,
            preferences.getInt("dismissedCode", 0),
            preferences.getLong("dismissedUntil", 0),
            System.currentTimeMillis()
        );
        if (!account && (availableUpdate == null || snoozed)) return;
        LinearLayout card = card(updateSlot);
        AppUpdate.Release release = availableUpdate;
        if (release != null) {
            card.addView(text("Доступна версия "+release.name, 20, INK, true));
            gap(card, 6);
            if (!release.notes.isEmpty()) card.addView(text(release.notes, 14, MUTED, false));
            addButton(card, "Скачать обновление", true, () -> openUpdateDownload(release));
            card.addView(text("Откроется загрузка с app-site.example. Установку подтверждаете вы; удалять приложение не нужно.", 12, MUTED, false));
            if (!account) {
                // "Later" hides this exact release code for 24 hours; a newer code is not covered
                // by the snooze.
                addButton(card, "Позже", false, () -> {
                    preferences.edit()
                        .putInt("dismissedCode", release.code)
                        .putLong("dismissedUntil", System.currentTimeMillis() + AppUpdate.SNOOZE_INTERVAL)
                        .apply();
                    renderUpdatePanel();
                });
            }
        } else {
            card.addView(text("Обновления приложения", 20, INK, true));
            gap(card, 6);
            card.addView(text(updateMessage.isEmpty() ? "Установлена версия " + BuildConfig.VERSION_NAME : updateMessage, 14, MUTED, false));
        }
        if (account) {
            Button check = button(checkingUpdates ? "Проверяем…" : "Проверить обновления", false, () -> checkUpdates(true));
            check.setEnabled(!checkingUpdates);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT); params.topMargin = dp(9); card.addView(check, params);
        }
        card.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
    }

    private void openUpdateDownload(AppUpdate.Release release) {
        // Checked again before opening, in case the page was drawn from an older result.
        if (!release.newerThan(BuildConfig.VERSION_CODE, Build.VERSION.SDK_INT)) return;
        try {
            // Opens the release URL in a browser; with no browser, a dialog tells the user where
            // to download.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(release.url)).addCategory(Intent.CATEGORY_BROWSABLE));
        } catch (ActivityNotFoundException missingBrowser) {
            new AlertDialog.Builder(this).setTitle("Откройте сайт в браузере")
                .setMessage("Скачайте новую версию на app-site.example/android. Удалять установленное приложение не нужно.")
                .setPositiveButton("Понятно", null).show();
        }
    }

    /**
     * Lists the guest store's estimates and copies the chosen one, with its work scopes when a
     * model exists, into the current account's repository as a new estimate.
     */
    private void importGuest() throws Exception { JSONArray guest=new JSONArray(vault.get("estimates.guest","[]")); if(guest.length()==0){toast("Локальных черновиков без аккаунта нет");return;} String[] names=new String[guest.length()];for(int i=0;i<names.length;i++)names[i]=guest.getJSONObject(i).getJSONObject("data").optString("title");new AlertDialog.Builder(this).setTitle("Какую смету перенести?").setItems(names,(dialog,which)->{try{JSONObject copy=guest.getJSONObject(which);JSONObject model=copy.optJSONObject("model");String id=repo.createWithWorkScopes(new JSONObject(copy.getJSONObject("data").toString()),model==null?null:model.optJSONObject("workScopes"));editor(id);toast("Копия добавлена. Нажмите «Сохранить» для синхронизации.");}catch(Exception e){error(e);}}).show(); }

    /**
     * After confirmation it creates a payment, stores its id per owner for `refresh` to settle,
     * and opens the confirmation URL only if it is https and its host is one of the listed payment
     * domains or their subdomains.
     */
    private void checkout(){ confirm("Тариф «Мастер»",Amounts.money(config.optJSONObject("plan").optLong("priceCents"))+" за 30 дней. Автоматических списаний нет. Нажимая «Продолжить», вы принимаете условия сервиса. Доступ включится после подтверждения ЮKassa.",()->{String[]url={""};run(()->{JSONObject payment=api.post("/payments",new JSONObject().put("acceptTerms",true).put("termsVersion",config.optString("termsVersion","2026-11-16")));vault.put("pendingPayment."+repo.owner(),payment.getString("id"));url[0]=payment.optString("confirmationUrl");},()->{if(url[0].startsWith("https://")){Uri uri=Uri.parse(url[0]);String host=uri.getHost();if(host!=null&&(host.equals("yookassa.ru")||host.endsWith(".yookassa.ru")||host.equals("yoomoney.ru")||host.endsWith(".yoomoney.ru")))startActivity(new Intent(Intent.ACTION_VIEW,uri));else toast("Платёжный адрес не прошёл проверку");}else toast("Платёж создан. Обновите статус в аккаунте.");});}); }

    private void deletion(){
        screen="delete"; base("Удаление аккаунта", "Запрос обрабатывает поддержка СметаЛиста"); LinearLayout card=card(content);
        card.addView(text("Удалить аккаунт и связанные данные", 20, INK, true)); gap(card, 8);
        card.addView(text("Укажите почту кабинета. Отправьте запрос со своей почты: поддержка подтвердит принадлежность аккаунта и сообщит о завершении удаления. Сметы, профиль, прайс и ссылки будут удалены; платёжные документы, необходимые по закону, могут храниться отдельно. Резервные копии обновляются по срокам политики конфиденциальности.",14,MUTED,false));
        EditText email=input(card,"Почта удаляемого аккаунта",user==null?"":user.optString("email"), InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        addButton(card,"Подготовить запрос на удаление",true,()->{
            String mail=email.getText().toString().trim();
            // The address must match the platform's email pattern before the mail is composed.
            if (!Patterns.EMAIL_ADDRESS.matcher(mail).matches()) throw new IllegalArgumentException("Укажите почту кабинета");
            emailSupport("СметаЛист: удаление аккаунта и данных","Прошу удалить мой аккаунт СметаЛиста и связанные персональные данные. Почта аккаунта: "+mail+". Прошу подтвердить завершение удаления.");
        });
        card.addView(text("Получатель: support@app-site.example. Письмо отправляется только после вашего подтверждения в почтовом приложении.",12,MUTED,false));
    }

    /**
     * Shows cached legal text when the fetch fails, and throws only when there is no cache; a
     * successful fetch replaces the cache, and the terms dialog links to the consent text.
     */
    private void legal(String kind){ String title=kind.equals("privacy")?"Конфиденциальность":kind.equals("consent")?"Согласие на обработку данных":"Условия сервиса"; String[]text={""};run(()->{text[0]=vault.get("legal."+kind,"");try{JSONObject response=api.get("/mobile/legal/"+kind);text[0]=response.getString("text");vault.put("legal."+kind,text[0]);}catch(Exception e){if(text[0].isEmpty())throw e;}},()->{ScrollView scroll=new ScrollView(this);TextView view=text(text[0],15,INK,false);view.setPadding(dp(20),dp(12),dp(20),dp(20));scroll.addView(view);AlertDialog.Builder builder=new AlertDialog.Builder(this).setTitle(title).setView(scroll).setPositiveButton("Закрыть",null);if(kind.equals("terms"))builder.setNeutralButton("Согласие",(dialog,which)->legal("consent"));builder.show();}); }

    /**
     * Subject and body are URI-encoded into a mailto link; with no mail app, a dialog offers to
     * copy the text to the clipboard.
     */
    private void emailSupport(String subject, String body) { Intent intent=new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:support@app-site.example?subject="+Uri.encode(subject)+"&body="+Uri.encode(body))); try { startActivity(intent); } catch (ActivityNotFoundException noMail) { new AlertDialog.Builder(this).setTitle("Напишите на support@app-site.example").setMessage(body.isEmpty()?subject:body).setPositiveButton("Скопировать",(dialog,which)->{((ClipboardManager)getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText(subject,body.isEmpty()?subject:body));toast("Текст скопирован");}).setNegativeButton("Закрыть",null).show(); } }

    private void previewAccess() { LinearLayout body=column(); body.setPadding(dp(20),0,dp(20),dp(10)); body.addView(text("Только для закрытой тестовой сборки. Введите пароль проверки сайта; логин — preview.",14,MUTED,false)); EditText password=input(body,"Пароль закрытого сайта","",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD); new AlertDialog.Builder(this).setTitle("Доступ к проверке").setView(body).setPositiveButton("Сохранить", (dialog,which)->{try{vault.put("preview", Base64.encodeToString(("preview:"+password.getText()).getBytes(StandardCharsets.UTF_8),Base64.NO_WRAP)); password.setText("");refresh(true);}catch(Exception e){error(e);} }).setNegativeButton("Отмена",null).show(); }

    /**
     * Runs the action only on "Продолжить"; exceptions become error dialogs.
     */
    private void confirm(String title,String body,Action action){new AlertDialog.Builder(this).setTitle(title).setMessage(body).setPositiveButton("Продолжить",(dialog,which)->{try{action.run();}catch(Exception e){error(e);}}).setNegativeButton("Отмена",null).show();}

    /**
     * Default form shows an error dialog on failure.
     */
    private void run(Action action,Runnable done){run(action,done,true);}

    /**
     * A call made while busy is dropped without notice; `busy` is set when errors are shown or a
     * user is signed in, and is always cleared on the UI thread before the finishing check so it
     * cannot stay set.
     */
    private void run(Action action,Runnable done,boolean showOverlay){ if(busy)return; boolean showOnlineProgress=showOverlay||user!=null; if(showOnlineProgress)busy=true;if(status!=null)status.setText("Обновляем данные…"); worker.execute(()->{try{action.run();runOnUiThread(()->{if(showOnlineProgress)busy=false;if(isFinishing()||isDestroyed())return;if(status!=null)status.setText(message); done.run();});}catch(Exception e){ runOnUiThread(()->{if(showOnlineProgress)busy=false;if(isFinishing()||isDestroyed())return; String text=e instanceof Api.Failure?e.getMessage():"Нет связи с сервером. Изменения сохранены на телефоне."; message=text; if(status!=null)status.setText(text); if(showOverlay)error(e); });}}); }

    /**
     * Host and timeout failures get a fixed offline message, and a null or empty message falls
     * back to a generic one.
     */
    private void error(Exception e){ String text=e instanceof UnknownHostException||e instanceof SocketTimeoutException?"Нет соединения. Локальные изменения сохранены; повторите синхронизацию позже.":e.getMessage(); if(text==null||text.isEmpty()) text="Не удалось выполнить действие"; new AlertDialog.Builder(this).setTitle("СметаЛист").setMessage(text).setPositiveButton("Понятно",null).show(); }

    private void toast(String message) { Toast.makeText(this,message,Toast.LENGTH_LONG).show(); }
    /**
     * Like `Runnable` but allowed to throw checked exceptions, which the callers catch and show.
     */
    interface Action { void run() throws Exception; }
}
