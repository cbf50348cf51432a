package es.lanrelor.saga.chess;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.familyapi.FamilyApi;

/** The page's side of the family jobs, against the family API stand-in. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class FamilyCase {
  static final String REPLY = "GaiaFamily?._complete";
  FamilyApi server;
  Host host;
  FamilyAccount family;
  private int requests;

  @Before
  public void open() throws Exception {
    server = FamilyApi.start();
    host = new Host().loaded();
    family = (FamilyAccount) host.activity.familyAccountProvider();
  }

  @After
  public void close() {
    host.controller.pause().stop().destroy();
    server.stop();
  }

  /** The page's accountRequest; answers [id, result, error] as window.GaiaFamily._complete got them. */
  JSONArray ask(String action, String payload) throws Exception {
    return ask(host, action, payload);
  }

  JSONArray ask(Host device, String action, String payload) throws Exception {
    send(device, action, payload);
    return device.lastCall(REPLY);
  }

  /** Sends a request that opens a dialog. */
  void send(Host device, String action, String payload) throws Exception {
    device.bridge().accountRequest("account-" + ++requests, action, payload);
    device.settle();
  }

  JSONObject result(String action, String payload) throws Exception {
    return ask(action, payload).getJSONObject(1);
  }

  String error(String action, String payload) throws Exception {
    return ask(action, payload).getString(2);
  }

  /** Creates a family and saves its recovery key; answers the key. */
  String createFamily() throws Exception {
    send(host, "createFamily", "{}");
    String key = family.api.state().getString("pending_recovery_key");
    press(DialogInterface.BUTTON_POSITIVE);
    return key;
  }

  /** A second device, signed out: made before this one signs in, it keeps its own session. */
  Host joiner() throws Exception {
    return new Host().loaded();
  }

  String invite() throws Exception {
    return result("inviteFamily", "{}").getString("code");
  }

  JSONArray join(Host device, String typed) throws Exception {
    send(device, "joinFamily", "{}");
    type(typed, DialogInterface.BUTTON_POSITIVE);
    device.settle();
    return device.lastCall(REPLY);
  }

  /** Types into the open dialog's field and presses a button. */
  void type(String text, int button) throws Exception {
    ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(text);
    press(button);
  }

  void press(int button) throws Exception {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    dialog.getButton(button).performClick();
    host.settle();
  }
}
