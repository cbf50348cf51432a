/*
 * Stand-in for the game's family API server and sign-in service (api.boardgames.example), which
 * cannot be had here. It serves HTTPS on 127.0.0.1:443 under /gaia-api with JSON bodies, keeps
 * accounts, sessions, devices, profiles, link requests, permits and operations in memory, and
 * answers errors as {"error":"UPPER_CODE"}. Billing answers unpaid: a purchase verifies, and an
 * account owns a product, only when a test puts the token or product into this state itself.
 * The TLS key is the PKCS12 store named by javax.net.ssl.trustStore (made by the build).
 * Run alone: java ... stubs.familyapi.FamilyApi
 */
package stubs.familyapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class FamilyApi {
  private static final SecureRandom RANDOM = new SecureRandom();
  private static final String CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

  /** Products the server offers for purchase (health's products). */
  private static final List<String> PRODUCTS = List.of("gaia_completo", "todo_gaia", "coleccion_clasica");
  /** Lifetime of an access token, in seconds. */
  private static final int SESSION_SECONDS = 3600;
  public volatile boolean webCheckout = true;

  private final HttpsServer server;
  private final Map<String, Account> accounts = new HashMap<>();
  private final Map<String, Session> sessions = new HashMap<>();
  private final Map<String, Invite> invites = new HashMap<>();
  private final Map<String, LinkRequest> requests = new LinkedHashMap<>();
  private final Map<String, String> verifiable = new HashMap<>();
  private int devices;

  static final class ApiError extends Exception {
    final int status;
    ApiError(int status, String code) { super(code); this.status = status; }
  }

  static final class Account {
    final String tag = hex(32);
    String recoveryKey = token();
    final Map<String, JSONObject> profiles = new LinkedHashMap<>();
    final Map<String, String> deviceNames = new LinkedHashMap<>();
    final JSONArray ledger = new JSONArray();
    final Set<String> owned = new TreeSet<>();
    final Map<String, JSONObject> operations = new HashMap<>();
    final Map<String, String[]> permits = new HashMap<>();
  }

  static final class Session {
    Account account;
    String device, access, refresh;
    long expires;
  }

  record Invite(Account account, long expires) {}

  static final class LinkRequest {
    Account account;
    String pollSecret, comparison;
    long expires;
    boolean approved;
  }

  private FamilyApi(int port) throws Exception {
    KeyStore store = KeyStore.getInstance("PKCS12");
    char[] password = System.getProperty("javax.net.ssl.trustStorePassword", "changeit").toCharArray();
    try (FileInputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
      store.load(in, password);
    }
    KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
    keys.init(store, password);
    SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
    tls.init(keys.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/gaia-api/", this::handle);
  }

  /** Starts the server on 127.0.0.1:443, the port the app's fixed https base reaches. */
  public static FamilyApi start() throws Exception {
    FamilyApi api = new FamilyApi(443);
    api.server.start();
    return api;
  }

  public void stop() { server.stop(0); }

  public static void main(String[] args) throws Exception {
    start();
    System.out.println("family API stand-in on https://api.boardgames.example/gaia-api (127.0.0.1:443)");
  }

  /** Makes Play's purchase token verifiable for the product (a test's paid purchase). */
  public synchronized void verifiable(String purchaseToken, String product) {
    verifiable.put(purchaseToken, product);
  }

  /** Gives the account with this billing account id the product (a test's paid purchase). */
  public synchronized void grant(String billingAccountId, String product) {
    for (Account account : accounts.values())
      if (account.tag.equals(billingAccountId)) account.owned.add(product);
  }

  private void handle(HttpExchange exchange) {
    int status = 200;
    JSONObject answer;
    try {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      String route = exchange.getRequestURI().getPath().substring("/gaia-api".length());
      String auth = exchange.getRequestHeaders().getFirst("Authorization");
      synchronized (this) {
        answer = route(exchange.getRequestMethod() + " " + route,
            body.isEmpty() ? new JSONObject() : new JSONObject(body), auth);
      }
    } catch (ApiError error) {
      status = error.status;
      answer = new JSONObject(Map.of("error", error.getMessage()));
    } catch (Exception error) {
      status = 400;
      answer = new JSONObject(Map.of("error", "BAD_REQUEST"));
    }
    try {
      byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(status, bytes.length);
      exchange.getResponseBody().write(bytes);
    } catch (Exception ignored) {
    } finally {
      exchange.close();
    }
  }

  private JSONObject route(String call, JSONObject in, String auth) throws Exception {
    switch (call) {
      case "GET /v1/health":
        return new JSONObject().put("ready", true).put("web_checkout", webCheckout)
            .put("purchase_verification", true).put("products", new JSONArray(PRODUCTS));
      case "POST /v1/auth/refresh": {
        Session session = null;
        for (Session candidate : sessions.values())
          if (candidate.refresh.equals(in.optString("refresh_token"))) session = candidate;
        if (session == null) throw new ApiError(401, "INVALID_REFRESH_TOKEN");
        sessions.remove(session.access);
        return issue(session);
      }
      case "POST /v1/auth/revoke":
        sessions.values().removeIf(s -> s.refresh.equals(in.optString("refresh_token")));
        return new JSONObject().put("revoked", true);
      case "POST /v1/family/create": {
        Account account = new Account();
        accounts.put(account.tag, account);
        return new JSONObject().put("recovery_key", account.recoveryKey)
            .put("session", newSession(account));
      }
      case "POST /v1/family/request": {
        Invite invite = invites.remove(in.optString("code"));
        if (invite == null || invite.expires() < now()) throw new ApiError(404, "INVALID_FAMILY_CODE");
        LinkRequest request = new LinkRequest();
        request.account = invite.account();
        request.pollSecret = token();
        request.comparison = String.format("%06d", RANDOM.nextInt(1_000_000));
        request.expires = invite.expires();
        requests.put(hex(16), request);
        return new JSONObject().put("poll_secret", request.pollSecret)
            .put("comparison", request.comparison).put("expires_in", seconds(request.expires));
      }
      case "POST /v1/family/claim": {
        for (Map.Entry<String, LinkRequest> entry : requests.entrySet()) {
          LinkRequest request = entry.getValue();
          if (!request.pollSecret.equals(in.optString("poll_secret"))) continue;
          if (request.expires < now()) {
            requests.remove(entry.getKey());
            throw new ApiError(410, "FAMILY_LINK_EXPIRED");
          }
          if (!request.approved) return new JSONObject().put("status", "waiting");
          requests.remove(entry.getKey());
          return new JSONObject().put("status", "linked").put("session", newSession(request.account));
        }
        throw new ApiError(404, "FAMILY_LINK_UNAVAILABLE");
      }
      case "POST /v1/family/recover": {
        for (Account account : accounts.values()) {
          if (!account.recoveryKey.equals(in.optString("recovery_key"))) continue;
          account.recoveryKey = token();
          return new JSONObject().put("recovery_key", account.recoveryKey)
              .put("session", newSession(account));
        }
        throw new ApiError(403, "INVALID_SECRET");
      }
      case "POST /v1/purchases/verify": {
        Session session = auth == null ? null : session(auth);
        String product = in.optString("product");
        if (!product.equals(verifiable.get(in.optString("purchase_token"))))
          throw new ApiError(422, "PURCHASE_NOT_VERIFIABLE");
        if (session != null) session.account.owned.add(product);
        return new JSONObject().put("product", product).put("verified", true).put("owned", true)
            .put("state", "PURCHASED");
      }
      default:
        return authenticated(call, in, session(auth));
    }
  }

  private JSONObject authenticated(String call, JSONObject in, Session session) throws Exception {
    Account account = session.account;
    switch (call) {
      case "GET /v1/account": {
        return new JSONObject().put("billing_account_id", account.tag)
            .put("email", "family-" + account.tag.substring(0, 8) + "@boardgames.example")
            .put("profiles", new JSONArray(account.profiles.values()));
      }
      case "POST /v1/family/invite": {
        String code;
        do {
          StringBuilder value = new StringBuilder();
          for (int i = 0; i < 8; i++) value.append(CODE_ALPHABET.charAt(RANDOM.nextInt(CODE_ALPHABET.length())));
          code = value.toString();
        } while (invites.containsKey(code));
        invites.put(code, new Invite(account, now() + 300_000));
        return new JSONObject().put("code", code).put("expires_in", 300);
      }
      case "GET /v1/family/pending": {
        JSONArray open = new JSONArray();
        for (Map.Entry<String, LinkRequest> entry : requests.entrySet()) {
          LinkRequest request = entry.getValue();
          if (request.account == account && !request.approved && request.expires >= now())
            open.put(new JSONObject().put("request_id", entry.getKey())
                .put("comparison", request.comparison));
        }
        return new JSONObject().put("requests", open);
      }
      case "POST /v1/family/approve": {
        LinkRequest request = requests.get(in.optString("request_id"));
        if (request == null || request.account != account || request.expires < now())
          throw new ApiError(404, "FAMILY_LINK_UNAVAILABLE");
        if (!request.comparison.equals(in.optString("comparison")))
          throw new ApiError(409, "COMPARISON_MISMATCH");
        if (!in.optBoolean("confirm")) throw new ApiError(400, "CONFIRMATION_REQUIRED");
        request.approved = true;
        return new JSONObject().put("approved", true);
      }
      case "POST /v1/family/cancel":
        invites.values().removeIf(invite -> invite.account() == account);
        requests.values().removeIf(request -> request.account == account && !request.approved);
        return new JSONObject().put("cancelled", true);
      case "DELETE /v1/family/account":
        recoveryKey(account, in);
        if (!in.optBoolean("confirm")) throw new ApiError(400, "CONFIRMATION_REQUIRED");
        accounts.remove(account.tag);
        sessions.values().removeIf(s -> s.account == account);
        invites.values().removeIf(invite -> invite.account() == account);
        requests.values().removeIf(request -> request.account == account);
        return new JSONObject().put("deleted", true);
      case "GET /v1/family/devices": {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, String> device : account.deviceNames.entrySet())
          list.put(new JSONObject().put("device_id", device.getKey()).put("name", device.getValue())
              .put("current", device.getKey().equals(session.device)));
        return new JSONObject().put("devices", list);
      }
      case "POST /v1/family/revoke": {
        String device = in.optString("device_id");
        if (account.deviceNames.remove(device) == null) throw new ApiError(404, "UNKNOWN_DEVICE");
        sessions.values().removeIf(s -> s.device.equals(device));
        return new JSONObject().put("revoked", device);
      }
      case "POST /v1/profiles": {
        String id = in.optString("id"), nickname = in.optString("nickname");
        if (!id.matches("[a-f0-9]{32}") || nickname.isEmpty() || nickname.length() > 40)
          throw new ApiError(400, "INVALID_PROFILE");
        JSONObject current = account.profiles.get(id);
        int revision = current == null ? 0 : current.getInt("revision");
        if ((current == null) == in.has("revision") || in.optInt("revision") != revision)
          throw new ApiError(409, "STALE_REVISION");
        account.profiles.put(id, new JSONObject().put("id", id).put("nickname", nickname)
            .put("revision", revision + 1));
        return new JSONObject().put("id", id).put("revision", revision + 1);
      }
      case "GET /v1/wallet/sync":
        return new JSONObject().put("ledger", new JSONArray(account.ledger.toString()))
            .put("products", new JSONArray(account.owned));
      case "POST /v1/wallet/transfer-permit":
      case "POST /v1/wallet/gift-permit":
      case "POST /v1/wallet/shop-permit": {
        recoveryKey(account, in);
        String key = operationKey(in), permit = token();
        String purpose = call.substring("POST /v1/wallet/".length(), call.length() - "-permit".length());
        account.permits.put(permit, new String[] {purpose, key});
        return new JSONObject().put("permit", permit).put("expires_in", 120);
      }
      case "POST /v1/wallet/transfer":
      case "POST /v1/wallet/redeem":
      case "POST /v1/wallet/shop": {
        String operation = call.substring("POST /v1/wallet/".length()), key = operationKey(in);
        String[] permit = account.permits.remove(in.optString("permit"));
        String purpose = "redeem".equals(operation) ? "gift" : operation;
        if (permit == null || !permit[0].equals(purpose) || !permit[1].equals(key))
          throw new ApiError(403, "INVALID_PERMIT");
        return once(account, key, () -> {
          JSONObject entry = new JSONObject(in.toString()).put("operation", operation);
          entry.remove("permit");
          account.ledger.put(entry);
          return new JSONObject().put("applied", true).put("operation", operation)
              .put("operation_key", key).put("ledger_size", account.ledger.length());
        });
      }
      case "POST /v1/web/checkout": {
        recoveryKey(account, in);
        if (!webCheckout) throw new ApiError(503, "WEB_CHECKOUT_NOT_ENABLED");
        return once(account, operationKey(in),
            () -> new JSONObject().put("url", "https://checkout.stripe.com/c/pay/cs_" + hex(12)));
      }
      case "POST /v1/purchases/restore":
        return new JSONObject().put("complete", true).put("authoritative", true)
            .put("products", new JSONArray(account.owned)).put("next_cursor", "");
      default:
        throw new ApiError(404, "NOT_FOUND");
    }
  }

  interface Operation { JSONObject apply() throws Exception; }

  /** A repeated operation key gets the first answer, and the operation is applied once. */
  private static JSONObject once(Account account, String key, Operation operation) throws Exception {
    JSONObject done = account.operations.get(key);
    if (done == null) account.operations.put(key, done = operation.apply());
    return done;
  }

  private static void recoveryKey(Account account, JSONObject in) throws ApiError {
    if (!account.recoveryKey.equals(in.optString("recovery_key"))) throw new ApiError(403, "INVALID_SECRET");
  }

  private static String operationKey(JSONObject in) throws ApiError {
    String key = in.optString("operation_key");
    if (!key.matches("[a-f0-9]{32}")) throw new ApiError(400, "INVALID_OPERATION_KEY");
    return key;
  }

  private Session session(String auth) throws ApiError {
    Session session = auth == null ? null : sessions.get(auth.replaceFirst("^Bearer ", ""));
    if (session == null || session.expires < now() || !accounts.containsKey(session.account.tag))
      throw new ApiError(401, "SESSION_EXPIRED");
    return session;
  }

  private JSONObject newSession(Account account) throws Exception {
    Session session = new Session();
    session.account = account;
    session.device = hex(16);
    account.deviceNames.put(session.device, "Device " + ++devices);
    return issue(session);
  }

  /** Gives the session a new token pair; the old pair no longer works. */
  private JSONObject issue(Session session) throws Exception {
    session.access = token();
    session.refresh = token();
    session.expires = now() + SESSION_SECONDS * 1000L;
    sessions.put(session.access, session);
    return new JSONObject().put("access_token", session.access)
        .put("refresh_token", session.refresh).put("expires_in", SESSION_SECONDS);
  }

  private static long now() { return System.currentTimeMillis(); }

  private static int seconds(long until) { return (int) Math.max(0, (until - now()) / 1000); }

  private static String token() {
    byte[] bytes = new byte[32];
    RANDOM.nextBytes(bytes);
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  private static String hex(int bytes) {
    byte[] value = new byte[bytes];
    RANDOM.nextBytes(value);
    StringBuilder text = new StringBuilder();
    for (byte b : value) text.append(String.format("%02x", b));
    return text.toString();
  }
}
