/*
 * Carries the family account API: raw sends one HTTPS JSON request, and call adds a bearer token,
 * refreshing it ahead of expiry or after a 401. Session state is one JSONObject loaded lazily from
 * SessionVault, changed in place and written back with save() after each change. accept stores a
 * validated token pair, and renew exchanges the refresh token for a new pair. logout queues the
 * refresh token for revocation, clears the session, then flushes the queue. resume repeats that
 * flush and reloads the account on a background worker.
 */
package es.lanrelor.saga.chess;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

/** Owns API transport, protected storage, and contained service work. */
final class FamilyTransport {
  interface Job { void run() throws Exception; }
  /**
   * Holds an API error code and HTTP status; callers branch on the status, with 401 triggering
   * renew or clearSession.
   */
  static final class Failure extends Exception {
    final String code;
    final int status;
    Failure(String code, int status) {
      super(code);
      this.code = code;
      this.status = status;
    }
  }

  private final SessionVault vault;
  /**
   * Decrypted vault record, read on the first state() call; every method mutates this same object,
   * so save() persists all pending changes.
   */
  private JSONObject state;
  /**
   * Runs resume's tasks one at a time; close() shuts it down.
   */
  final ExecutorService worker = Executors.newSingleThreadExecutor();

  FamilyTransport(MainActivity activity) {
    vault = new SessionVault(activity);
  }

  JSONObject state() throws Exception {
    if (state == null) state = vault.read();
    return state;
  }

  void save() throws Exception { vault.write(state()); }
  boolean signedIn() throws Exception { return !state().optString("refresh_token").isEmpty(); }
  String accountTag() throws Exception { return state().optString("billing_account_id"); }

  JSONObject raw(String method, String route, JSONObject body, String token) throws Exception {
    // While enabled() is false, no request is made at all.
    if (!enabled()) throw new Failure("API_NOT_READY", 503);
    URL base = new URL("https://api.boardgames.example/gaia-api");
    // Checks the fixed base URL part by part, and requires routes such as "/v1/account" to start
    // with "/v1/".
    if (!"https".equals(base.getProtocol()) || !"api.boardgames.example".equals(base.getHost())
        || !"/gaia-api".equals(base.getPath()) || base.getPort() != -1
        || !route.startsWith("/v1/")) throw new Failure("INVALID_API_CONFIGURATION", 503);
    HttpsURLConnection conn = (HttpsURLConnection) new URL(base + route).openConnection();
    try {
      // A 3xx is not followed. It is treated as a non-2xx status and read from the error stream.
      conn.setInstanceFollowRedirects(false);
      conn.setConnectTimeout(8000);
      conn.setReadTimeout(25000);
      conn.setRequestMethod(method);
      conn.setRequestProperty("Accept", "application/json");
      if (token != null && !token.isEmpty())
        conn.setRequestProperty("Authorization", "Bearer " + token);
      if (body != null) {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        // Sends a Content-Length equal to the exact UTF-8 byte count of the body.
        conn.setFixedLengthStreamingMode(bytes.length);
        try (OutputStream output = conn.getOutputStream()) { output.write(bytes); }
      }
      int status = conn.getResponseCode();
      // getErrorStream can return null when there is no body; that case becomes API_UNAVAILABLE
      // with the real status.
      try (InputStream inputStream = status >= 200 && status < 300
          ? conn.getInputStream() : conn.getErrorStream()) {
        if (inputStream == null) throw new Failure("API_UNAVAILABLE", status);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int read; (read = inputStream.read(buffer)) != -1;) {
          // Checked before writing, so a read that would push the body past 262144 bytes fails
          // without buffering it.
          if (output.size() + read > 256 * 1024) throw new Failure("INVALID_API_RESPONSE", status);
          output.write(buffer, 0, read);
        }
        // A body that is not JSON throws JSONException here, not Failure.
        JSONObject response = new JSONObject(output.toString("UTF-8"));
        if (status < 200 || status >= 300) {
          String error = response.optString("error", "API_UNAVAILABLE");
          // Server codes must be 1 to 64 uppercase letters or underscores; anything else collapses
          // to API_UNAVAILABLE.
          if (!error.matches("[A-Z_]{1,64}")) error = "API_UNAVAILABLE";
          throw new Failure(error, status);
        }
        return response;
      }
    } finally {
      conn.disconnect();
    }
  }

  void accept(JSONObject response) throws Exception {
    String access = response.getString("access_token");
    String refresh = response.getString("refresh_token");
    int seconds = response.getInt("expires_in");
    // Both tokens must be exactly 43 base64url characters, and the lifetime must be 1 to 3600
    // seconds.
    if (!access.matches("[A-Za-z0-9_-]{43}") || !refresh.matches("[A-Za-z0-9_-]{43}")
        || seconds < 1 || seconds > 3600)
      throw new Failure("INVALID_API_RESPONSE", 502);
    // Stored as an absolute time; for example, expires_in 900 at time T gives T + 900000 ms.
    state().put("access_token", access).put("refresh_token", refresh)
      .put("expires_at", System.currentTimeMillis() + seconds * 1000L);
    save();
  }

  private void renew() throws Exception {
    if (!signedIn()) throw new Failure("SESSION_REQUIRED", 401);
    // The refresh request is sent without a bearer token.
    JSONObject body = new JSONObject().put("refresh_token", state().getString("refresh_token"));
    try {
      accept(raw("POST", "/v1/auth/refresh", body, null));
    } catch (Failure failure) {
      // A rejected refresh token ends the local session.
      if (failure.status == 401) clearSession();
      throw failure;
    }
  }

  JSONObject call(String method, String route, JSONObject body, boolean authenticated)
      throws Exception {
    if (!authenticated) return raw(method, route, body, null);
    if (!signedIn()) throw new Failure("SESSION_REQUIRED", 401);
    // Renews when less than 60 s remain; a missing expires_at reads as 0, which forces a renew.
    if (state().optLong("expires_at") < System.currentTimeMillis() + 60_000L) renew();
    try {
      return raw(method, route, body, state().getString("access_token"));
    } catch (Failure failure) {
      // Only one retry after renewing: a second 401 propagates to the caller.
      if (failure.status != 401) throw failure;
      renew();
      return raw(method, route, body, state().getString("access_token"));
    }
  }

  void loadAccount() throws Exception {
    JSONObject account = call("GET", "/v1/account", null, true);
    String tag = account.getString("billing_account_id");
    // The billing account id must be 64 lowercase hex characters before it is stored.
    if (!tag.matches("[a-f0-9]{64}")) throw new Failure("INVALID_API_RESPONSE", 502);
    state().put("billing_account_id", tag).put("email", account.optString("email", ""));
    save();
  }

  /**
   * Removes profile_links entries whose key starts with "<accountTag>:". Keys are collected first
   * and removed afterwards rather than during iteration.
   */
  void forgetAccountLinks() throws Exception {
    JSONObject links = state().optJSONObject("profile_links");
    if (links == null) return;
    String prefix = accountTag() + ":";
    List<String> keys = new ArrayList<>();
    Iterator<String> iterator = links.keys();
    while (iterator.hasNext()) {
      String key = iterator.next();
      if (key.startsWith(prefix)) keys.add(key);
    }
    for (String key : keys) links.remove(key);
    save();
  }

  void clearSession() throws Exception {
    // profile_links and pending_revocations are not in this list, so links and the revocation
    // queue survive a sign-out.
    for (String key : new String[] { "access_token", "refresh_token", "expires_at",
        "billing_account_id", "email", "pending_recovery_key", "wallet_snapshot",
        "pending_operation" })
      state().remove(key);
    save();
  }

  void logout() throws Exception {
    JSONArray revocations = state().optJSONArray("pending_revocations");
    if (revocations == null) revocations = new JSONArray();
    // Queued before clearSession, because clearSession removes refresh_token.
    if (signedIn()) revocations.put(state().getString("refresh_token"));
    state().put("pending_revocations", revocations);
    clearSession();
    flushRevocations();
  }

  void flushRevocations() throws Exception {
    JSONArray queue = state().optJSONArray("pending_revocations");
    if (queue == null) return;
    // Each token leaves the queue only after its revoke call succeeds, with a save after each one.
    // The first failure stops the loop and leaves the remaining tokens for a later flush.
    while (queue.length() > 0) {
      raw("POST", "/v1/auth/revoke",
        new JSONObject().put("refresh_token", queue.getString(0)), null);
      queue.remove(0);
      save();
    }
  }

  /**
   * Fire-and-forget: any exception, including a failed revoke or account load, is discarded.
   */
  void resume() {
    worker.execute(() -> {
      try {
        if (!enabled()) return;
        flushRevocations();
        if (!signedIn()) return;
        loadAccount();
      } catch (Exception ignored) {
      }
    });
  }

  /**
   * shutdownNow interrupts a running task and drops queued ones.
   */
  void close() { worker.shutdownNow(); }

  boolean enabled() { return BuildConfig.GAIA_API_ENABLED; }
}
