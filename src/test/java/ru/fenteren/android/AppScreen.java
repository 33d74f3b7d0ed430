/*
 * Drives MainActivity the way a person would under Robolectric: start it, tap what is written on
 * the screen, type into labelled fields, read what the screen, dialogs and toasts say. The
 * activity's workers are real threads, so every step waits for them and then idles the main
 * looper.
 */
package ru.fenteren.android;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import ru.fenteren.stubs.StubApiServer;

final class AppScreen {
  private AppScreen() {}

  private static ActivityController<MainActivity> controller;

  /** Starts MainActivity against the shared stub API server. */
  static MainActivity start() {
    server();
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    settle(controller.get());
    return controller.get();
  }

  /** Recreates the started activity, as a rotation does, and returns the new one. */
  static MainActivity recreate() {
    controller.recreate();
    settle(controller.get());
    return controller.get();
  }

  static StubApiServer server() {
    try { return StubApiServer.shared(); } catch (Exception e) { throw new AssertionError(e); }
  }

  /** The bundled catalogue as the app ships it, whatever catalogue is published now. */
  static JSONObject bundledLibrary() {
    try (InputStream input = AppScreen.class.getResourceAsStream("/library.json")) {
      return new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
    } catch (Exception e) { throw new AssertionError(e); }
  }

  /** Signs in from the home screen with the site's account. */
  static MainActivity signIn(MainActivity activity, Site site) {
    tap(activity, "Сметы");
    tap(activity, "Войти для синхронизации");
    type(activity, "Электронная почта", site.email);
    type(activity, "Пароль", Site.PASSWORD);
    tap(activity, "Войти");
    return activity;
  }

  /** Waits until the activity's workers have nothing left and the main looper is idle. */
  static void settle(Activity activity) {
    for (int round = 0; round < 5; round++) {
      for (String name : new String[] {"worker", "updateWorker"}) {
        try {
          Field field = activity.getClass().getDeclaredField(name);
          field.setAccessible(true);
          ((ExecutorService) field.get(activity)).submit(() -> {}).get();
        } catch (NoSuchFieldException | java.util.concurrent.RejectedExecutionException ignored) {
        } catch (Exception e) { throw new AssertionError(e); }
      }
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  static List<String> texts(View view) {
    List<String> result = new ArrayList<>();
    if (view instanceof TextView && view.getVisibility() == View.VISIBLE) result.add(((TextView) view).getText().toString());
    if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE)
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) result.addAll(texts(((ViewGroup) view).getChildAt(i)));
    return result;
  }

  static String screen(Activity activity) { return String.join("\n", texts(activity.getWindow().getDecorView())); }

  /** The first visible view showing exactly this text, a button before any other. */
  static View find(View root, String text) {
    View button = find(root, text, android.widget.Button.class);
    return button != null ? button : find(root, text, TextView.class);
  }

  private static View find(View root, String text, Class<?> kind) {
    if (kind.isInstance(root) && root.getVisibility() == View.VISIBLE && ((TextView) root).getText().toString().equals(text)) return root;
    if (root instanceof ViewGroup && root.getVisibility() == View.VISIBLE)
      for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
        View found = find(((ViewGroup) root).getChildAt(i), text, kind);
        if (found != null) return found;
      }
    return null;
  }

  /** Taps the first visible view showing exactly this text, in an open dialog first. */
  static void tap(Activity activity, String text) {
    View view = dialog() != null && dialog().isShowing() ? find(dialog().getWindow().getDecorView(), text) : null;
    if (view == null) view = find(activity.getWindow().getDecorView(), text);
    assertNotNull("no «" + text + "» on the screen:\n" + screen(activity), view);
    view.performClick();
    settle(activity);
  }

  static EditText field(View root, String label) { return described(root, label, EditText.class); }

  /** The view of this kind whose accessibility description is exactly the label. */
  static <T extends View> T described(View root, String label, Class<T> kind) {
    ArrayList<View> found = new ArrayList<>();
    root.findViewsWithText(found, label, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    for (View each : found) if (kind.isInstance(each) && label.contentEquals(each.getContentDescription())) return kind.cast(each);
    throw new AssertionError("no «" + label + "»");
  }

  static void type(Activity activity, String label, String value) { field(activity.getWindow().getDecorView(), label).setText(value); }

  /** The topmost dialog still showing, else the latest one shown. */
  static AlertDialog dialog() {
    List<android.app.Dialog> shown = ShadowDialog.getShownDialogs();
    for (int i = shown.size() - 1; i >= 0; i--) if (shown.get(i).isShowing()) return (AlertDialog) shown.get(i);
    return (AlertDialog) ShadowAlertDialog.getLatestDialog();
  }

  /** Taps an item of the latest list dialog by its text. */
  static void choose(Activity activity, String item) {
    CharSequence[] items = shadowOf(dialog()).getItems();
    for (int i = 0; i < items.length; i++) if (items[i].toString().equals(item)) { shadowOf(dialog()).clickOnItem(i); settle(activity); return; }
    throw new AssertionError("no item «" + item + "»");
  }

  static void press(Activity activity, int button) {
    dialog().getButton(button).performClick();
    settle(activity);
  }

  static String message() { return shadowOf(dialog()).getMessage().toString(); }
}
