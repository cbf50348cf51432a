/*
 * Checks the family wallet calls that the page sends through the host: transfer, redeem and shop,
 * a failed write that waits for a retry, the join requests list and web checkout. Each write goes
 * through write(), which sends the call, answers the prompt with the key and the positive button,
 * and returns the arguments of the last REPLY call to the page. ledger() reads the account's
 * ledger back through a sync call. The tests depend on the client's pending_operation state being
 * cleared after a write succeeds and kept after it fails.
 */
package es.lanrelor.saga.chess;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class FamilyWalletTest extends FamilyCase {
  private JSONArray write(String operation, String payload, String key) throws Exception {
    send(host, operation, payload);
    type(key, BUTTON_POSITIVE);
    // In the reply array, index 1 holds the answer and index 2 the error code, which is how every
    // test here reads it.
    return host.lastCall(REPLY);
  }

  private JSONArray ledger() throws Exception {
    return result("sync", "{}").getJSONArray("ledger");
  }

  @Test
  public void transferRedeemAndShopPassThroughAPermit() throws Exception {
    String key = createFamily();
    // Each write needs a permit whose purpose matches its route; redeem is checked against a gift
    // permit, so all three permit kinds are used.
    String[][] operations = {{"transfer", "{\"amount\":5,\"to_profile\":\"teo\"}"},
        {"redeem", "{\"code\":\"REGALO\"}"}, {"shop", "{\"item\":\"tablero\",\"price\":3}"}};
    for (String[] operation : operations) {
      JSONObject answer = write(operation[0], operation[1], key).getJSONObject(1);
      assertEquals(operation[0], answer.getString("operation"));
      // A successful write must clear the stored pending operation, or the next write in this loop
      // would be refused with PENDING_OPERATION, as the next test shows.
      assertFalse(family.api.state().has("pending_operation"));
    }
    JSONArray ledger = ledger();
    assertEquals(3, ledger.length());
    assertEquals(5, ledger.getJSONObject(0).getInt("amount"));
    // The shop entry, the last in the ledger, must carry neither the recovery key nor the permit:
    // the permit is removed from the stored entry, and the key must not be sent in the write
    // itself.
    assertFalse(ledger.getJSONObject(2).has("recovery_key") || ledger.getJSONObject(2).has("permit"));
    send(host, "shop", "{\"item\":\"reina\"}");
    // Declining the prompt ends the call with CANCELLED and must leave no pending operation
    // behind.
    press(BUTTON_NEGATIVE);
    assertEquals("CANCELLED", host.lastCall(REPLY).getString(2));
    assertFalse(family.api.state().has("pending_operation"));
  }

  @Test
  public void aFailedWriteStaysPendingAndIsRetriedUnderItsKey() throws Exception {
    String key = createFamily();
    assertEquals("NO_PENDING_OPERATION", error("retryPending", "{}"));
    // A 43-character key has the length of a real one (32 random bytes in unpadded base64url give
    // 43 characters) but cannot match, so the permit is refused with INVALID_SECRET and the shop
    // write stays pending.
    assertEquals("INVALID_SECRET", write("shop", "{\"item\":\"reina\"}", "x".repeat(43)).getString(2));
    assertTrue(result("status", "{}").getBoolean("operationPending"));
    JSONObject pending = family.api.state().getJSONObject("pending_operation");
    // The saved pending data must not keep the recovery key, which is typed again on retry.
    assertFalse(pending.getJSONObject("data").has("recovery_key"));
    // While a write is pending, a new write is refused instead of replacing it.
    assertEquals("PENDING_OPERATION", write("transfer", "{\"amount\":1}", key).getString(2));
    JSONObject answer = write("retryPending", "{}", key).getJSONObject(1);
    // The retry reuses the operation_key saved with the pending data, which lets the server treat
    // it as a repeat of the same operation.
    assertEquals(pending.getJSONObject("data").getString("operation_key"), answer.getString("operation_key"));
    // Putting the old pending operation back imitates a retry of a write that was already applied:
    // the server returns its stored answer for that key, so the reply is the same and the ledger
    // still has one entry.
    family.api.state().put("pending_operation", pending);
    assertEquals(answer.toString(), write("retryPending", "{}", key).getJSONObject(1).toString());
    assertEquals(1, ledger().length());
  }

  @Test
  public void pendingListsTheJoinRequests() throws Exception {
    Host joiner = joiner();
    createFamily();
    JSONObject joined = join(joiner, invite()).getJSONObject(1);
    JSONArray requests = result("pending", "{}").getJSONArray("requests");
    // The comparison number returned to the joining device must equal the one in the family's
    // pending list, since approval is checked against that number.
    assertEquals(joined.getString("comparison"), requests.getJSONObject(0).getString("comparison"));
  }

  @Test
  public void checkoutOpensOnlyTheCheckoutPageWhereTheBuildAllowsIt() throws Exception {
    String key = createFamily();
    // A build without web commerce refuses checkout before any prompt.
    if (!host.bridge().commerceAvailable()) {
      assertEquals("WEB_CHECKOUT_NOT_ENABLED", error("checkout", "{\"product\":\"gaia_completo\"}"));
      return;
    }
    assertTrue(result("status", "{}").getBoolean("checkout"));
    String url = write("checkout", "{\"product\":\"gaia_completo\"}", key).getJSONObject(1).getString("url");
    Intent opened = shadowOf(host.activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, opened.getAction());
    assertEquals(url, opened.getDataString());
    assertFalse(family.api.state().has("pending_operation"));
    // Another host, a non-default port and plain http are each refused: openCommerceURL starts no
    // activity for them.
    for (String other : new String[] {"https://pay.example.com/x", "https://checkout.stripe.com:8443/x",
        "http://checkout.stripe.com/x"}) {
      host.activity.openCommerceURL(other);
      host.settle();
      assertNull(shadowOf(host.activity).getNextStartedActivity());
    }
  }
}
