/*
 * Keeps the app's small key-value data (session, account, estimates, settings) in its private
 * SharedPreferences. put commits at once and throws when the commit fails, so callers know that
 * nothing was stored.
 */
package ru.fenteren.android;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

public final class Vault {
  private final SharedPreferences preferences;

  public Vault(Context context) throws Exception {
    preferences = context.getSharedPreferences("vault", Context.MODE_PRIVATE);
  }

  public String get(String key, String fallback) throws Exception {
    return preferences.getString(key, fallback);
  }

  public void put(String key, String value) throws Exception {
    if (!preferences.edit().putString(key, value).commit()) throw new IOException("Не удалось сохранить данные на телефоне");
  }

  public void remove(String key) {
    preferences.edit().remove(key).commit();
  }
}
