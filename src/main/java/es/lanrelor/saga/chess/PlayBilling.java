/*
 * Sells the game's products through Google Play Billing. A purchase needs a valid product that the
 * family API offers; Play's purchases are verified by the family API, acknowledged through the
 * PurchaseGate and only then owned. Restore joins Play's owned purchases with the family account's
 * products. Every change is published to the page; replies go through billingReply. Only present
 * in the Play build.
 */
package es.lanrelor.saga.chess;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.ProductType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the state every billing path shares: the client, the acknowledgement gate, the current
 * ownership and the one request waiting for Play's purchase answer. It is both the page's billing
 * provider and Play's purchase listener.
 */
public final class PlayBilling implements MainActivity.PlayBillingProvider, PurchasesUpdatedListener {
  private final MainActivity activity;
  private final BillingClient client;
  private final PurchaseGate gate;
  /**
   * Starts with no products and none pending; each change assigns a new BillingOwnership, built
   * from the old one, rather than editing fields in place.
   */
  private BillingOwnership ownership = new BillingOwnership(List.of(), List.of());
  /** The purchase request that waits for Play's answer, or null. */
  private String waiting;

  public PlayBilling(MainActivity activity) {
    this.activity = activity;
    // Registering this object as listener routes every purchase result into onPurchasesUpdated.
    // Enabling pending one-time purchases lets PENDING purchases reach settle.
    client = BillingClient.newBuilder(activity).setListener(this)
        .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
        .build();
    // The gate acknowledges through Play; its completion reports true only for an OK response
    // code, with null as the second argument.
    gate = new PurchaseGate((token, completion) -> client.acknowledgePurchase(
        AcknowledgePurchaseParams.newBuilder().setPurchaseToken(token).build(),
        result -> completion.done(result.getResponseCode() == BillingResponseCode.OK, null)));
  }

  private FamilyAccount family() { return (FamilyAccount) activity.familyAccountProvider(); }

  /** Play's failure as the page's error code. */
  private static String code(BillingResult result) {
    // Only these six codes keep their own name; any other code, including errors not listed,
    // becomes "BILLING_ERROR".
    switch (result.getResponseCode()) {
      case BillingResponseCode.USER_CANCELED: return "CANCELLED";
      case BillingResponseCode.BILLING_UNAVAILABLE: return "BILLING_UNAVAILABLE";
      case BillingResponseCode.SERVICE_UNAVAILABLE: return "SERVICE_UNAVAILABLE";
      case BillingResponseCode.ITEM_UNAVAILABLE: return "ITEM_UNAVAILABLE";
      case BillingResponseCode.ITEM_ALREADY_OWNED: return "ITEM_ALREADY_OWNED";
      case BillingResponseCode.NETWORK_ERROR: return "NETWORK_ERROR";
      default: return "BILLING_ERROR";
    }
  }

  /** Runs then once Play is connected, or hands Play's refusal to failed. */
  private void connected(Runnable then, Consumer<BillingResult> failed) {
    // When the client is already ready, then runs at once on the caller's thread; otherwise the
    // setup result is moved to the UI thread first. A lost connection is not reconnected here; the
    // next call that finds the client not ready starts a new connection.
    if (client.isReady()) { then.run(); return; }
    client.startConnection(new BillingClientStateListener() {
      @Override public void onBillingSetupFinished(BillingResult result) {
        activity.runOnUiThread(() -> {
          if (result.getResponseCode() == BillingResponseCode.OK) then.run();
          else failed.accept(result);
        });
      }
      @Override public void onBillingServiceDisconnected() {}
    });
  }

  /**
   * The page's view of ownership: the full-game flag plus the owned and pending product lists as
   * JSON arrays.
   */
  private JSONObject entitlements() throws Exception {
    return new JSONObject().put("completo", ownership.completo())
        .put("products", new JSONArray(ownership.products))
        .put("pending", new JSONArray(ownership.pendingProducts));
  }

  /**
   * Sends both the single flag and the full object; a failure while building the JSON is
   * swallowed, so callers still go on to reply.
   */
  private void publish() {
    try {
      activity.billingEntitlement(ownership.completo());
      activity.billingEntitlements(entitlements());
    } catch (Exception ignored) {}
  }

  /**
   * A null id means no page request is waiting, as on resume or restore-driven settles, so nothing
   * is answered. Success carries the current entitlements; if they cannot be built, the reply
   * becomes "BILLING_ERROR" instead.
   */
  private void reply(String id, String error) {
    if (id == null) return;
    try {
      activity.billingReply(id, error == null ? entitlements() : null, error);
    } catch (Exception failed) {
      activity.billingReply(id, null, "BILLING_ERROR");
    }
  }

  /**
   * Checks run in order: restore first, then the kind, then the product, then ownership. For
   * example, kind "buy" gets "INVALID_OPERATION", and a product already owned is answered with the
   * entitlements without contacting Play.
   */
  @Override public void request(String id, String kind, String payload) {
    if ("restore".equals(kind)) restore(id);
    else if (!"purchase".equals(kind)) reply(id, "INVALID_OPERATION");
    else if (!BillingOwnership.valid(payload)) reply(id, "INVALID_PRODUCT");
    else if (ownership.owns(payload)) reply(id, null);
    else family().billingContext(payload, (tag, error) -> {
      // An error from the family account's billing context goes to the page unchanged. Otherwise
      // Play is connected and the flow launched with the tag it returned.
      if (error != null) reply(id, error);
      else connected(() -> launch(id, payload, tag), result -> reply(id, code(result)));
    });
  }

  private void launch(String id, String product, String tag) {
    QueryProductDetailsParams query = QueryProductDetailsParams.newBuilder().setProductList(
        Collections.singletonList(QueryProductDetailsParams.Product.newBuilder()
          .setProductId(product).setProductType(ProductType.INAPP).build())).build();
    client.queryProductDetailsAsync(query, (result, details) -> activity.runOnUiThread(() -> {
      // An OK answer with no details means Play does not know the product, so it is reported as
      // "ITEM_UNAVAILABLE" rather than mapped through code().
      if (result.getResponseCode() != BillingResponseCode.OK || details.isEmpty()) {
        reply(id, result.getResponseCode() == BillingResponseCode.OK ? "ITEM_UNAVAILABLE" : code(result));
        return;
      }
      BillingFlowParams.Builder flow = BillingFlowParams.newBuilder().setProductDetailsParamsList(
          Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(details.get(0)).build()));
      if (tag != null && !tag.isEmpty()) flow.setObfuscatedAccountId(tag);
      BillingResult launched = client.launchBillingFlow(activity, flow.build());
      // A successful launch is not answered yet: the id waits until Play calls onPurchasesUpdated.
      if (launched.getResponseCode() == BillingResponseCode.OK) waiting = id;
      else reply(id, code(launched));
    }));
  }

  /** Play's owned purchases, then the family account's products, into the ownership. */
  private void restore(String id) {
    // A failed connection still falls through to the family restore, so the page gets a reply. A
    // failed purchase query skips Play's purchases the same way.
    connected(() -> client.queryPurchasesAsync(
        QueryPurchasesParams.newBuilder().setProductType(ProductType.INAPP).build(),
        (result, purchases) -> activity.runOnUiThread(() -> {
          // These settles carry no id, so they answer nobody; whatever they change reaches the
          // page through publish.
          if (result.getResponseCode() == BillingResponseCode.OK) for (Purchase purchase : purchases) settle(purchase, null);
          restoreFamily(id);
        })), result -> restoreFamily(id));
  }

  private void restoreFamily(String id) {
    family().restoreFamily((products, error) -> {
      // On an error, products is null and ownership is kept. The page is still sent the current
      // state and the error.
      if (products != null) ownership = ownership.adding(products);
      publish();
      reply(id, error);
    });
  }

  @Override public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
    // The waiting id is taken and cleared first, so it is answered at most once. Updates that
    // arrive with nothing waiting carry a null id.
    String id = waiting;
    waiting = null;
    // For example, a user cancel (USER_CANCELED) reaches the page as "CANCELLED".
    if (result.getResponseCode() != BillingResponseCode.OK || purchases == null) {
      reply(id, code(result));
      return;
    }
    for (Purchase purchase : purchases) settle(purchase, id);
  }

  /** A pending purchase is listed as pending; a purchased one is verified, acknowledged and owned. */
  private void settle(Purchase purchase, String id) {
    // Pending products are merged into a sorted set, leaving the owned list unchanged, and the
    // request is answered with the new entitlements.
    if (purchase.getPurchaseState() == Purchase.PurchaseState.PENDING) {
      TreeSet<String> pending = new TreeSet<>(ownership.pendingProducts);
      pending.addAll(purchase.getProducts());
      ownership = new BillingOwnership(ownership.products, pending);
      publish();
      reply(id, null);
      return;
    }
    // Any state other than pending or purchased is ignored here.
    if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) return;
    String token = purchase.getPurchaseToken();
    List<String> products = new ArrayList<>(purchase.getProducts());
    // Verification uses the token and the first product; an empty product list sends "".
    family().verify(token, products.isEmpty() ? "" : products.get(0), (verified, code) -> {
      if (code != null) { reply(id, code); return; }
      // Products become owned only when the gate reports them acknowledged; the page is sent the
      // gate's terminal error, which is null on success, either way.
      gate.settle(token, true, verified, purchase.isAcknowledged(), (acknowledged, terminal) -> {
        if (acknowledged) ownership = ownership.adding(products);
        publish();
        reply(id, terminal);
      });
    });
  }

  /**
   * Resuming re-reads ownership with no page request to answer.
   */
  @Override public void resume() { restore(null); }

  @Override public void close() { client.endConnection(); }
}
