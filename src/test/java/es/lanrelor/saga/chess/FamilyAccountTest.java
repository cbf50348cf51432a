package es.lanrelor.saga.chess;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.familyapi.FamilyApi;

public class FamilyAccountTest extends FamilyCase {
  @Test
  public void statusReportsTheSwitchesAndTheServer() throws Exception {
    JSONObject status = result("status", "{}");
    assertTrue(status.getBoolean("apiReady") && status.getBoolean("codesReady")
        && status.getBoolean("ready"));
    assertFalse(status.getBoolean("connected") || status.getBoolean("recoveryPending")
        || status.getBoolean("operationPending"));
    // The checkout flag must agree with what the bridge itself reports.
    assertEquals(host.bridge().commerceAvailable(), status.getBoolean("checkout"));
  }

  @Test
  public void createFamilyStoresTheSessionAndShowsTheKeyOnce() throws Exception {
    send(host, "createFamily", "{}");
    String key = family.api.state().getString("pending_recovery_key");
    assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith(key));
    // Confirming the key dialog is what completes the request and clears recoveryPending.
    press(DialogInterface.BUTTON_POSITIVE);
    JSONObject status = host.lastCall(REPLY).getJSONObject(1);
    assertTrue(status.getBoolean("connected"));
    assertFalse(status.getBoolean("recoveryPending"));
    assertEquals("ALREADY_LINKED", error("createFamily", "{}"));
    assertTrue(result("showRecovery", "{}").getBoolean("connected"));
  }

  @Test
  public void logoutWaitsForThePendingOperationAndRevokesTheToken() throws Exception {
    createFamily();
    family.api.state().put("pending_operation", new JSONObject());
    assertEquals("PENDING_OPERATION", error("logout", "{}"));
    family.api.state().remove("pending_operation");
    assertFalse(result("logout", "{}").getBoolean("connected"));
    assertEquals(0, family.api.state().getJSONArray("pending_revocations").length());
    createFamily();
    // With the server down, logout still signs out locally and queues the token's revocation.
    // Restarting the server and cycling pause and resume sends it, emptying the queue.
    server.stop();
    ask("logout", "{}");
    assertFalse(family.api.signedIn());
    assertEquals(1, family.api.state().getJSONArray("pending_revocations").length());
    server = FamilyApi.start();
    host.controller.pause().resume();
    host.settle();
    assertEquals(0, family.api.state().getJSONArray("pending_revocations").length());
  }

  @Test
  public void syncShowsOnlyThisAccountsLinksAndResumeHandsItOn() throws Exception {
    createFamily();
    // A link stored under another account's tag must not appear in this account's sync snapshot.
    family.api.state().put("profile_links", new JSONObject()
        .put("someone-else:teo", new JSONObject().put("id", "f0")));
    String id = result("saveProfile", "{\"local_id\":\"nora\",\"nickname\":\"Nora\"}").getString("id");
    JSONObject snapshot = result("sync", "{}");
    assertEquals(family.api.accountTag(), snapshot.getString("family_tag"));
    assertEquals("{\"nora\":\"" + id + "\"}", snapshot.getJSONObject("profile_links").toString());
    host.controller.pause().resume();
    host.settle();
    // Resume hands the cached snapshot to the page; after logout it hands on session_revoked
    // instead of the old snapshot.
    assertTrue(host.scripts.contains("window.GaiaCommerce?._cached(" + snapshot + ")"));
    ask("logout", "{}");
    host.scripts.clear();
    host.controller.pause().resume();
    host.settle();
    assertTrue(host.scripts.contains("window.GaiaCommerce?._cached({\"session_revoked\":true})"));
    assertFalse(host.scripts.contains("window.GaiaCommerce?._cached(" + snapshot + ")"));
  }

  @Test
  public void devicesListAndRevoke() throws Exception {
    createFamily();
    JSONObject device = result("devices", "{}").getJSONArray("devices").getJSONObject(0);
    assertTrue(device.getBoolean("current"));
    assertEquals("UNKNOWN_DEVICE", error("revokeDevice", "{\"device_id\":\"none\"}"));
    assertEquals(device.getString("device_id"),
        result("revokeDevice", device.toString()).getString("revoked"));
    // Revoking the current device ends this session, so the next call fails and status shows
    // disconnected.
    assertNotNull(error("devices", "{}"));
    assertFalse(result("status", "{}").getBoolean("connected"));
  }

  @Test
  public void profilesAreSavedWithTheirRevisionAndAdopted() throws Exception {
    createFamily();
    String nora = "{\"local_id\":\"nora\",\"nickname\":\"Nora\"}";
    JSONObject first = result("saveProfile", nora);
    // Each save of the same profile keeps its id and raises the revision: 1, then 2, then 3.
    // Adopting it copies revision 3 into the new link.
    assertEquals(1, first.getInt("revision"));
    assertEquals(first.getString("id"), result("saveProfile", nora).getString("id"));
    assertEquals(3, result("saveProfile", nora).getInt("revision"));
    JSONArray profiles = result("profiles", "{}").getJSONArray("profiles");
    assertEquals("Nora", profiles.getJSONObject(0).getString("nickname"));
    String adopt = "{\"local_id\":\"teo\",\"profile_id\":\"%s\"}";
    assertTrue(result("adoptProfile", String.format(adopt, first.getString("id"))).getBoolean("ok"));
    assertEquals(3, family.api.state().getJSONObject("profile_links")
        .getJSONObject(family.api.accountTag() + ":teo").getInt("revision"));
    // Thirty-two zeros is a well-formed but unknown id, and "XYZ" is malformed; both are refused.
    // An empty nickname and a 41-character one are refused too.
    assertEquals("INVALID_PROFILE", error("adoptProfile", String.format(adopt, "0".repeat(32))));
    assertEquals("INVALID_PROFILE", error("adoptProfile", String.format(adopt, "XYZ")));
    assertEquals("INVALID_PROFILE", error("saveProfile", "{\"local_id\":\"nora\",\"nickname\":\"\"}"));
    assertEquals("INVALID_PROFILE",
        error("saveProfile", "{\"local_id\":\"nora\",\"nickname\":\"" + "n".repeat(41) + "\"}"));
  }

  @Test
  public void sessionIsRenewedNearExpiryAndAfter401AndEndsWhenRefused() throws Exception {
    createFamily();
    JSONObject state = family.api.state();
    String access = state.getString("access_token");
    // Thirty seconds from expiry counts as near, so the token is renewed before the call.
    state.put("expires_at", System.currentTimeMillis() + 30_000);
    assertTrue(result("devices", "{}").has("devices"));
    assertNotEquals(access, state.getString("access_token"));
    // A token the server does not accept yields a 401, which triggers a refresh and a retry.
    state.put("access_token", "x".repeat(43));
    assertTrue(result("devices", "{}").has("devices"));
    assertNotEquals("x".repeat(43), state.getString("access_token"));
    // With both tokens refused, the first call fails and the session ends, so the next call
    // answers "SESSION_REQUIRED".
    state.put("access_token", "x".repeat(43)).put("refresh_token", "y".repeat(43));
    assertNotNull(error("devices", "{}"));
    assertEquals("SESSION_REQUIRED", error("devices", "{}"));
  }

  @Test
  public void theAdultGateAndTheRequestIdGuardEveryRequest() throws Exception {
    host.gate = "false";
    assertEquals("ADULT_GATE_REQUIRED", error("status", "{}"));
    host.gate = "true";
    // An id of bare "account-" gets no reply: the last script the page saw is still the gate
    // question.
    host.bridge().accountRequest("account-", "status", "{}");
    host.settle();
    assertEquals(Host.GATE, host.lastScript());
  }
}
