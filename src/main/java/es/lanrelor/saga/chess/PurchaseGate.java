/*
 * Settles one purchase's acknowledgement and calls the Acknowledger at most once per token while a
 * request for it is outstanding. Further settle calls for that token join a waiting list. When the
 * acknowledgement completes, every queued completion receives the same result.
 */
package es.lanrelor.saga.chess;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Owns the acknowledgement boundary without depending on the Android bridge. */
public final class PurchaseGate {
  public interface Acknowledger {
    void acknowledge(String purchaseToken, Completion completion);
  }

  public interface Completion {
    void done(boolean acknowledged, String terminalCode);
  }

  /**
   * An entry exists only between the acknowledge call and its completion.
   */
  private final Map<String, List<Completion>> waiting = new HashMap<>();
  private final Acknowledger acknowledger;

  public PurchaseGate(Acknowledger acknowledger) { this.acknowledger = acknowledger; }

  public void settle(String purchaseToken, boolean purchased, boolean verified,
      boolean acknowledged, Completion completion) {
    // An unpurchased or unverified result reports false with no terminal code. An empty token
    // instead reports INVALID_PURCHASE.
    if (!purchased || !verified) {
      completion.done(false, null);
      return;
    }
    if (purchaseToken == null || purchaseToken.isEmpty()) {
      completion.done(false, "INVALID_PURCHASE");
      return;
    }
    if (acknowledged) {
      completion.done(true, null);
      return;
    }
    List<Completion> callbacks = waiting.get(purchaseToken);
    if (callbacks != null) {
      callbacks.add(completion);
      return;
    }
    List<Completion> created = new ArrayList<>();
    created.add(completion);
    waiting.put(purchaseToken, created);
    acknowledger.acknowledge(purchaseToken, (succeeded, code) -> {
      // Removing the entry makes a repeated completion for this token a no-op.
      List<Completion> done = waiting.remove(purchaseToken);
      if (done == null) return;
      // Success always passes a null code; a failure without a code becomes
      // ACKNOWLEDGEMENT_FAILED.
      for (Completion callback : done)
        callback.done(succeeded,
          succeeded ? null : code == null ? "ACKNOWLEDGEMENT_FAILED" : code);
    });
  }
}
