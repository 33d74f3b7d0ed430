/*
 * Checks how AccountAccess reads an account JSON: which tier applies at a given time, how long
 * that tier lasts, the tier's label, and whether white PDF export is allowed. Accounts are built
 * with an active subscription, its end time and an optional list of tier periods.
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
public class AccountAccessTest {
  private static JSONObject period(String tier, long startsAt, long endsAt) throws Exception {
    return new JSONObject().put("tier", tier).put("startsAt", startsAt).put("endsAt", endsAt);
  }

  private static JSONObject account(long endsAt, JSONArray periods) throws Exception {
    return new JSONObject().put("subscription", new JSONObject().put("active", true).put("endsAt", endsAt).putOpt("periods", periods));
  }

  /**
   * Periods are pro [0,300) and brigade [100,200). Time 99 gives pro, 100 gives brigade because
   * brigade wins where both apply, 200 gives pro again so a period's end is exclusive, and 300
   * gives free. A subscription ending at 150 gives free at 150. An inactive subscription gives
   * free, and an active one with no periods gives pro.
   */
  @Test public void tierFollowsActivePeriodsWithBrigadeFirst() throws Exception {
    JSONArray periods = new JSONArray().put(period("pro", 0, 300)).put(period("brigade", 100, 200));
    assertEquals("pro", AccountAccess.tier(account(1_000, periods), 99));
    assertEquals("brigade", AccountAccess.tier(account(1_000, periods), 100));
    assertEquals("pro", AccountAccess.tier(account(1_000, periods), 200));
    assertEquals("free", AccountAccess.tier(account(1_000, periods), 300));
    assertEquals("free", AccountAccess.tier(account(150, periods), 150));
    JSONObject inactive = account(1_000, null);
    inactive.getJSONObject("subscription").put("active", false);
    assertEquals("free", AccountAccess.tier(inactive, 50));
    assertEquals("pro", AccountAccess.tier(account(1_000, null), 50));
    assertEquals("Тариф «Бригада»", AccountAccess.label(account(1_000, periods), 150));
    assertEquals("Бесплатный тариф", AccountAccess.label(null, 150));
  }

  /**
   * Pro [0,100) runs straight into pro [100,250), so at 50 the tier lasts until 250; the brigade
   * period starting at 250 is another tier and stops the chain. A subscription ending at 220 caps
   * it, no periods gives the subscription end, and no period at 600 gives 0.
   */
  @Test public void validUntilFollowsChainedPeriodsOfTheSameTier() throws Exception {
    JSONArray periods = new JSONArray().put(period("pro", 100, 250)).put(period("pro", 0, 100)).put(period("brigade", 250, 400)).put(period("pro", 260, 500));
    assertEquals(250, AccountAccess.validUntil(account(1_000, periods), 50));
    assertEquals(220, AccountAccess.validUntil(account(220, periods), 50));
    assertEquals(700, AccountAccess.validUntil(account(700, null), 50));
    assertEquals(0, AccountAccess.validUntil(account(1_000, periods), 600));
  }

  /**
   * At 1000 the subscription has ended (endsAt is 1000), so even with the entitlement there is no
   * white PDF.
   */
  @Test public void whitePdfNeedsAPaidTierAndTheEntitlement() throws Exception {
    JSONObject paid = account(1_000, null).put("entitlements", new JSONObject().put("canExportWhitePdf", true));
    assertTrue(AccountAccess.whitePdf(paid, 10));
    assertFalse(AccountAccess.whitePdf(paid, 1_000));
    assertFalse(AccountAccess.whitePdf(account(1_000, null), 10));
  }
}
