/*
 * Checks the static rules of WorkspacePolicy for the embedded web workspace. They cover which URLs
 * count as the workspace origin, which paths a guest may open, and how an estimate id and a target
 * map to a site path. They also cover which start path is kept, how the session cookie is picked
 * from a Cookie header, and which export extensions and MIME types pass.
 */
package ru.fenteren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WorkspacePolicyTest {
  /**
   * A lowercase UUID; its uppercase form is refused by estimatePath.
   */
  private static final String ID = "0b0e6c1a-1111-4222-8333-444455556666";

  @Test public void trustedOnlyTheWorkspaceOriginOverHttps() {
    // Only https on the workspace host passes, with the host compared case-insensitively and an
    // explicit 443 allowed. Another port, user info in the URL, a look-alike host with an extra
    // suffix, or an unparsable string are all refused.
    assertTrue(WorkspacePolicy.trusted("https://workspace.example/app"));
    assertTrue(WorkspacePolicy.trusted("https://WORKSPACE.example:443/x"));
    assertFalse(WorkspacePolicy.trusted("http://workspace.example/app"));
    assertFalse(WorkspacePolicy.trusted("https://workspace.example:8443/app"));
    assertFalse(WorkspacePolicy.trusted("https://user@workspace.example/app"));
    assertFalse(WorkspacePolicy.trusted("https://workspace.example.evil/app"));
    assertFalse(WorkspacePolicy.trusted("not a url"));
  }

  @Test public void pathsForGuestsEstimatesAndTheStart() {
    assertTrue(WorkspacePolicy.guestEntry("/calculators/paint"));
    // The transfer path built from a paint calculation also counts as a guest entry.
    assertTrue(WorkspacePolicy.guestEntry(PaintCalculation.calculate("40", 1, "10", "2", "10", "9").transferPath()));
    assertFalse(WorkspacePolicy.guestEntry("/app"));
    // Each target has its own shape: the editor takes an id query, procurement becomes a project
    // fragment, and takeoff takes an estimate query. An unknown target such as /app throws.
    assertEquals("/editor?id=" + ID, WorkspacePolicy.estimatePath("/editor", ID));
    assertEquals("/project/" + ID + "#procurement", WorkspacePolicy.estimatePath("/procurement", ID));
    assertEquals("/takeoff?estimate=" + ID, WorkspacePolicy.estimatePath("/takeoff", ID));
    assertEquals("Сначала синхронизируйте эту смету", assertThrows(IllegalArgumentException.class, () -> WorkspacePolicy.estimatePath("/editor", ID.toUpperCase())).getMessage());
    assertThrows(IllegalArgumentException.class, () -> WorkspacePolicy.estimatePath("/app", ID));
    // Allowed in-site paths are kept as given; the admin tab, another origin and null all fall
    // back to /app.
    assertEquals("/app?tab=branding", WorkspacePolicy.initialPath("/app?tab=branding"));
    assertEquals("/project/" + ID + "#procurement", WorkspacePolicy.initialPath("/project/" + ID + "#procurement"));
    assertEquals("/app", WorkspacePolicy.initialPath("/app?tab=admin"));
    assertEquals("/app", WorkspacePolicy.initialPath("https://elsewhere.example/"));
    assertEquals("/app", WorkspacePolicy.initialPath(null));
  }

  @Test public void sessionCookieExtensionAndMime() {
    String token = "abcdefghijklmnopqrstuvwxyz012345";
    // Only the __Host- session cookie is returned, with its 32-character value; a too-short value,
    // the name without the prefix, or a null header each give "".
    assertEquals("__Host-sl_session=" + token, WorkspacePolicy.sessionCookie("theme=dark; __Host-sl_session=" + token + "; other=1"));
    assertEquals("", WorkspacePolicy.sessionCookie("__Host-sl_session=short"));
    assertEquals("", WorkspacePolicy.sessionCookie("sl_session=" + token));
    assertEquals("", WorkspacePolicy.sessionCookie(null));
    // The extension is the last dot part, lowercased, and an extension outside the allowed set
    // throws.
    assertEquals("pdf", WorkspacePolicy.extension("Report.PDF"));
    assertEquals("zip", WorkspacePolicy.extension("data.tar.zip"));
    assertThrows(IllegalArgumentException.class, () -> WorkspacePolicy.extension("run.exe"));
    assertEquals("application/xml", WorkspacePolicy.mime("gge"));
    assertEquals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", WorkspacePolicy.mime("xlsx"));
    assertThrows(IllegalArgumentException.class, () -> WorkspacePolicy.mime("exe"));
  }
}
