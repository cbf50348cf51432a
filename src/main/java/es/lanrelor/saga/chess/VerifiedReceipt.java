/*
 * Pure checks on verification results: unavailableReceipt flags a 422 PURCHASE_NOT_VERIFIABLE
 * response, and accepts requires a matching non-empty token that is authentic, idempotent and
 * PURCHASED.
 */
package es.lanrelor.saga.chess;

public final class VerifiedReceipt {
  private VerifiedReceipt() {}

  public static boolean unavailableReceipt(String error, int status) {
    return status == 422 && "PURCHASE_NOT_VERIFIABLE".equals(error);
  }

  public static boolean accepts(String expected, String verified, boolean authentic,
      boolean idempotent, String state) {
    return expected != null && !expected.isEmpty() && expected.equals(verified)
        && authentic && idempotent && "PURCHASED".equals(state);
  }
}
