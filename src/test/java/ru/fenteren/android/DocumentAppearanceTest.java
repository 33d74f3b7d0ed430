package ru.fenteren.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DocumentAppearanceTest {
  static String logo() {
    Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
    bitmap.eraseColor(Color.rgb(20, 90, 160));
    ByteArrayOutputStream output = new ByteArrayOutputStream();
    bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
    return Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
  }

  @Test public void saveAndLoadFollowOwnerAndEntitlement() throws Exception {
    Vault vault = new Vault(RuntimeEnvironment.getApplication());
    String id = "0b0e6c1a-1111-4222-8333-444455556666";
    JSONObject account = new JSONObject().put("id", id).put("profile", new JSONObject().put("company", "ИП Орлов"))
        .put("subscription", new JSONObject().put("active", true).put("endsAt", Long.MAX_VALUE))
        .put("entitlements", new JSONObject().put("canExportWhitePdf", true));
    assertThrows(IllegalStateException.class, () -> DocumentAppearance.load(vault, account, id, 1));
    DocumentAppearance.save(vault, account, new JSONObject().put("contractor", new JSONObject().put("company", "ООО Ремонт")
        .put("phone", "+7 900 000-00-00").put("messenger", "+7 900 000-00-00").put("website", "remont.example"))
        .put("details", "ИНН 7700000000\u0007").put("logo", logo()), 42);
    assertEquals(42, DocumentAppearance.savedAt(vault, id));
    DocumentAppearance white = DocumentAppearance.load(vault, account, id, 1);
    assertTrue(white.white);
    assertEquals("ООО Ремонт", white.company);
    assertEquals("+7 900 000-00-00 · remont.example", white.contact);
    assertEquals("ИНН 7700000000", white.details);
    assertNotNull(white.logo);
    assertFalse(DocumentAppearance.load(vault, account, "1b0e6c1a-1111-4222-8333-444455556666", 1).white);
    assertFalse(DocumentAppearance.load(vault, new JSONObject(account.toString()).put("entitlements", new JSONObject()), id, 1).white);

    DocumentAppearance.save(vault, account, new JSONObject(), 43);
    assertEquals("ИП Орлов", DocumentAppearance.load(vault, account, id, 1).company);
    assertThrows(IllegalArgumentException.class, () -> DocumentAppearance.save(vault, account, new JSONObject().put("logo", Base64.encodeToString("GIF89a".getBytes(), 0)), 44));
    assertEquals(43, DocumentAppearance.savedAt(vault, id));
  }
}
