package es.lanrelor.saga.chess;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class FamilyLinkTest extends FamilyCase {
  @Test
  public void joinTakesTheCodeAsTypedAndChecksIt() throws Exception {
    // Made before createFamily so it stays signed out.
    Host joiner = joiner();
    createFamily();
    String code = invite();
    // The code is accepted in lower case with a dash after its fourth character.
    JSONObject joined = join(joiner, code.substring(0, 4).toLowerCase() + "-" + code.substring(4)).getJSONObject(1);
    assertTrue(joined.has("comparison") && joined.getInt("expires_in") > 0);
    assertEquals("INVALID_FAMILY_CODE", join(joiner, "IIII-OOOO").getString(2));
    send(joiner, "joinFamily", "{}");
    press(BUTTON_NEGATIVE);
    // Refusing the dialog answers "LINK_CANCELLED".
    assertEquals("LINK_CANCELLED", joiner.lastCall(REPLY).getString(2));
  }

  @Test
  public void inviteListApproveAndClaimLinkTheSecondDevice() throws Exception {
    Host joiner = joiner();
    createFamily();
    assertEquals("FAMILY_LINK_UNAVAILABLE", error(joiner, "pollFamily"));
    join(joiner, invite());
    // A second poll straight after the first is refused with "RATE_LIMIT"; a fresh join follows so
    // the owner sees a request.
    assertTrue(result(joiner, "pollFamily").getBoolean("waiting"));
    assertEquals("RATE_LIMIT", error(joiner, "pollFamily"));
    join(joiner, invite());
    JSONObject request = result("pollFamily", "{}").getJSONArray("requests").getJSONObject(0);
    assertTrue(result("approveFamily", request.put("confirm", true).toString()).getBoolean("approved"));
    JSONObject linked = result(joiner, "pollFamily");
    assertTrue(linked.getBoolean("linked") && linked.getBoolean("connected"));
    // Once approved, the joiner belongs to the same account as the owner.
    assertEquals(family.api.accountTag(), ((FamilyAccount) joiner.activity.familyAccountProvider()).api.accountTag());
  }

  @Test
  public void cancellingEndsTheLinkHereAndOnTheServer() throws Exception {
    Host joiner = joiner();
    createFamily();
    String code = invite();
    assertTrue(result("cancelLink", "{}").getBoolean("ok"));
    assertEquals("INVALID_FAMILY_CODE", join(joiner, code).getString(2));
    assertEquals("FAMILY_LINK_UNAVAILABLE", error("pollFamily", "{}"));
    invite();
    // Cancelling through the bridge also ends the owner's open invite.
    host.bridge().cancelFamilyLink();
    host.settle();
    assertEquals("FAMILY_LINK_UNAVAILABLE", error("pollFamily", "{}"));
    join(joiner, invite());
    // Pausing the joiner ends its pending join, so polling finds no link.
    joiner.controller.pause();
    joiner.settle();
    assertEquals("FAMILY_LINK_UNAVAILABLE", error(joiner, "pollFamily"));
    send(joiner, "joinFamily", "{}");
    // The cancel arrives while the join dialog is open; confirming afterwards still answers
    // "LINK_CANCELLED".
    joiner.bridge().cancelFamilyLink();
    Host.idle();
    ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_POSITIVE).performClick();
    joiner.settle();
    assertEquals("LINK_CANCELLED", joiner.lastCall(REPLY).getString(2));
  }

  @Test
  public void recoverRestoresTheSessionWithANewKeyAndDeleteEndsTheFamily() throws Exception {
    String key = createFamily();
    String tag = family.api.accountTag();
    ask("logout", "{}");
    send(host, "recoverFamily", "{}");
    type("not a key", BUTTON_POSITIVE);
    assertEquals("INVALID_SECRET", host.lastCall(REPLY).getString(2));
    send(host, "recoverFamily", "{}");
    type(key, BUTTON_POSITIVE);
    // Recovery issues a new key, shown in the dialog, to replace the one used.
    String next = family.api.state().getString("pending_recovery_key");
    assertNotEquals(key, next);
    assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().endsWith(next));
    press(BUTTON_POSITIVE);
    assertTrue(host.lastCall(REPLY).getJSONObject(1).getBoolean("connected"));
    assertEquals(tag, family.api.accountTag());
    result("saveProfile", "{\"local_id\":\"nora\",\"nickname\":\"Nora\"}");
    send(host, "deleteFamily", "{}");
    type(next, BUTTON_POSITIVE);
    assertFalse(host.lastCall(REPLY).getJSONObject(1).getBoolean("connected"));
    // Deleting removes the family's profile links, and the deleted family's key no longer recovers
    // anything.
    assertEquals(0, family.api.state().getJSONObject("profile_links").length());
    send(host, "recoverFamily", "{}");
    type(next, BUTTON_POSITIVE);
    assertEquals("INVALID_SECRET", host.lastCall(REPLY).getString(2));
  }

  private String error(Host device, String action) throws Exception {
    return ask(device, action, "{}").getString(2);
  }

  private JSONObject result(Host device, String action) throws Exception {
    return ask(device, action, "{}").getJSONObject(1);
  }
}
