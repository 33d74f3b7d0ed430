/*
 * Checks AppUpdate: the release description must meet every rule or be refused, and the timing
 * rules decide when to check again, when a release stays snoozed, and when it counts as newer.
 */
package ru.fenteren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import ru.fenteren.stubs.StubApiServer;

@RunWith(RobolectricTestRunner.class)
public class AppUpdateTest {
  @Test public void parseRefusesAnythingOffTheRules() throws Exception {
    // A versionCode of 11.0 is accepted as the whole number 11, but the string "11" and 11.5 are
    // refused below.
    AppUpdate.Release release = AppUpdate.parse(StubApiServer.release(11, "0.9.1").put("versionCode", 11.0));
    assertEquals(11, release.code);
    assertEquals("0.9.1", release.name);
    // Each variant changes one field of an otherwise valid release, so each assertion tests one
    // rule.
    for (JSONObject bad : new JSONObject[] {
        StubApiServer.release(11, "0.9.1").put("channel", "store"),
        StubApiServer.release(11, "0.9.1").put("packageId", "ru.other"),
        StubApiServer.release(11, "0.9.1").put("versionCode", "11"),
        StubApiServer.release(11, "0.9.1").put("versionCode", 11.5),
        StubApiServer.release(11, "0.9.1").put("minSdk", 101),
        StubApiServer.release(11, "0.9.1").put("versionName", "0.9"),
        StubApiServer.release(11, "0.9.1").put("sha256", "ABC"),
        StubApiServer.release(11, "0.9.1").put("notes", "x".repeat(701)),
        StubApiServer.release(11, "0.9.1").put("downloadUrl", "https://elsewhere.example/SmetaList-0.9.1.apk")})
      assertThrows(Exception.class, () -> AppUpdate.parse(bad));
  }

  @Test public void dueSnoozedAndNewer() throws Exception {
    long hours6 = AppUpdate.CHECK_INTERVAL;
    // A true first argument means no check. An interval of exactly CHECK_INTERVAL is not yet due,
    // one more is due, and a second argument below the third also counts as due.
    assertFalse(AppUpdate.due(true, 0, 0));
    assertTrue(AppUpdate.due(false, 100, 200));
    assertFalse(AppUpdate.due(false, hours6, 0));
    assertTrue(AppUpdate.due(false, hours6 + 1, 0));
    // Snooze holds only for the same code and only after the snooze time and within
    // SNOOZE_INTERVAL; a time equal to it does not count.
    assertTrue(AppUpdate.snoozed(11, 11, 2_000, 1_000));
    assertFalse(AppUpdate.snoozed(12, 11, 2_000, 1_000));
    assertFalse(AppUpdate.snoozed(11, 11, 1_000, 1_000));
    assertFalse(AppUpdate.snoozed(11, 11, 1_000 + AppUpdate.SNOOZE_INTERVAL + 1, 1_000));
    AppUpdate.Release release = AppUpdate.parse(StubApiServer.release(11, "0.9.1").put("minSdk", 30));
    // The release is newer than code 10 on SDK 30, is not newer than its own code 11, and is not
    // offered on SDK 29, below its minSdk of 30.
    assertTrue(release.newerThan(10, 30));
    assertFalse(release.newerThan(11, 35));
    assertFalse(release.newerThan(10, 29));
  }
}
