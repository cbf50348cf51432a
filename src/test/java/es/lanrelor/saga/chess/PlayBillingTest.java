/*
 * Tests the Play billing bridge against the family server. Requests go in through billingRequest
 * with a fresh id, and each ends with a GaiaBilling._complete call whose first argument echoes
 * that id. handOver gives a purchase straight to PlayBilling's onPurchasesUpdated, after setting
 * its waiting field so the result has a request to complete. Entitlements reach the page through
 * GaiaBilling._entitlement calls, which the tests read back from the scripts.
 */
package es.lanrelor.saga.chess;

import static org.junit.Assert.*;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class PlayBillingTest extends FamilyCase {
  private static final String ENTITLEMENTS = "GaiaBilling?._entitlement";
  private int requests;

  private JSONArray billing(String kind, String product) throws Exception {
    // The pre-increment makes the first id billing-1, so each request is told apart by the id
    // echoed back.
    String id = "billing-" + ++requests;
    host.bridge().billingRequest(kind, id, product);
    host.settle();
    JSONArray reply = host.lastCall("GaiaBilling?._complete");
    assertEquals(id, reply.getString(0));
    return reply;
  }

  /** Play hands over a purchase, as its purchase listener gets it, for a request that waits. */
  private JSONArray handOver(String token, int state, boolean acknowledged) throws Exception {
    PlayBilling play = ReflectionHelpers.getField(host.activity, "playBilling");
    ReflectionHelpers.setField(play, "waiting", "billing-play");
    Purchase purchase = new Purchase(new JSONObject().put("productId", "gaia_completo")
        .put("purchaseToken", token).put("purchaseState", state).put("acknowledged", acknowledged)
        .toString(), "signature");
    play.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build(),
        List.of(purchase));
    host.settle();
    return host.lastCall("GaiaBilling?._complete");
  }

  @Test
  public void purchaseChecksTheProductTheServerAndPlay() throws Exception {
    // Each call stops at a different check, shown by the error code at index 2 of the reply.
    assertEquals("INVALID_PRODUCT", billing("purchase", "coleccion_").getString(2));
    assertEquals("API_NOT_READY", billing("purchase", "temporada_invierno").getString(2));
    assertEquals("BILLING_UNAVAILABLE", billing("purchase", "gaia_completo").getString(2));
    assertEquals("INVALID_OPERATION", billing("refund", "gaia_completo").getString(2));
  }

  @Test
  public void handedOverPurchasesAreVerifiedAcknowledgedOrPending() throws Exception {
    // An unknown token completes with no error code, yet grants nothing.
    assertEquals(JSONObject.NULL, handOver("unknown", 0, true).get(2));
    assertFalse(host.lastCall(ENTITLEMENTS).getJSONObject(0).getBoolean("completo"));
    server.verifiable("token-2", "gaia_completo");
    // Once server.verifiable has registered the token, a purchase that is not yet acknowledged
    // reports ACKNOWLEDGEMENT_FAILED here.
    assertEquals("ACKNOWLEDGEMENT_FAILED", handOver("token-2", 0, false).getString(2));
    // The billing library reads raw state 4 as pending, so the product is listed as pending
    // instead of owned.
    assertEquals("[\"gaia_completo\"]", handOver("token-3", 4, false)
        .getJSONObject(1).getJSONArray("pending").toString());
    server.verifiable("token-1", "gaia_completo");
    JSONObject owned = handOver("token-1", 0, true).getJSONObject(1);
    assertTrue(owned.getBoolean("completo"));
    assertEquals("[]", owned.getJSONArray("pending").toString());
    assertEquals(owned.toString(), host.lastCall(ENTITLEMENTS).getJSONObject(0).toString());
    // The scripts show a _entitlement(true) call immediately before the one that carries the full
    // object.
    assertEquals("window.GaiaBilling?._entitlement(true)",
        host.scripts.get(host.scripts.lastIndexOf("window.GaiaBilling?._entitlement(" + owned + ")") - 1));
  }

  @Test
  public void restoreBringsTheFamilysProducts() throws Exception {
    // With no family, restore returns an empty list; after grant on the family's billing account
    // id, that product appears.
    assertEquals("[]", billing("restore", "").getJSONObject(1).getJSONArray("products").toString());
    createFamily();
    server.grant(family.api.accountTag(), "coleccion_clasica");
    assertEquals("[\"coleccion_clasica\"]",
        billing("restore", "").getJSONObject(1).getJSONArray("products").toString());
  }

  @Test
  public void resumePublishesTheEntitlementsAndBillingIsOn() throws Exception {
    // In this build Play billing is on and purchases must be verified.
    assertTrue(host.bridge().billingEnabled() && host.bridge().billingVerificationRequired());
    host.scripts.clear();
    // Pausing and resuming publishes the entitlements again: a false flag, then an object whose
    // completo is false.
    host.controller.pause().resume();
    host.settle();
    assertTrue(host.scripts.contains("window.GaiaBilling?._entitlement(false)"));
    assertFalse(host.lastCall(ENTITLEMENTS).getJSONObject(0).getBoolean("completo"));
  }
}
