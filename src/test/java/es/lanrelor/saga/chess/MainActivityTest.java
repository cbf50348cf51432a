/*
 * Robolectric tests of the main activity, built fresh by a Host for each test: the page served
 * from the APK under the local asset origin, the bridge's save and speech calls, back handling,
 * fullscreen video, window insets, and pause and resume. Most checks read what the activity did
 * through Host: a fetched response, the last script evaluated in the page, or a reply fed back to
 * a script with answer().
 */
package es.lanrelor.saga.chess;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Insets;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
  private final Host host = new Host();

  @Test
  public void launchServesThePageFromTheApk() throws Exception {
    assertEquals(Host.URL, host.page().getLastLoadedUrl());
    WebResourceResponse page = host.fetch(Host.URL);
    assertEquals(200, page.getStatusCode());
    assertEquals("text/html", page.getMimeType());
    // no-cache makes the WebView revalidate the page, and nosniff keeps the declared text/html
    // type.
    assertEquals("no-cache", page.getResponseHeaders().get("Cache-Control"));
    assertEquals("nosniff", page.getResponseHeaders().get("X-Content-Type-Options"));
    assertTrue(new String(page.getData().readAllBytes()).contains("<html"));
  }

  @Test
  public void onlyTheLocalOriginIsServed() throws Exception {
    // Each URL differs from the served one in a single way: another host, an explicit port 443,
    // another asset folder, a dot-dot segment and an encoded backslash. All of them must get a 403
    // with an empty body.
    for (String url : new String[] {"https://example.com/assets/gaia/index.html",
        "https://appassets.androidplatform.net:443/assets/gaia/index.html",
        "https://appassets.androidplatform.net/assets/other/index.html",
        "https://appassets.androidplatform.net/assets/gaia/../gaia/index.html",
        "https://appassets.androidplatform.net/assets/gaia/a%5Cindex.html"}) {
      WebResourceResponse denied = host.fetch(url);
      assertEquals(url, 403, denied.getStatusCode());
      assertEquals(0, denied.getData().available());
    }
    // Navigation to any other origin is taken away from the WebView (true), while the local page
    // URL loads in place (false).
    assertTrue(host.page().getWebViewClient().shouldOverrideUrlLoading(host.web,
        Host.request("https://example.com/")));
    assertFalse(host.page().getWebViewClient().shouldOverrideUrlLoading(host.web,
        Host.request(Host.URL)));
  }

  @Test
  public void profilesNeedNoraAndTeo() {
    MainActivity.LocalBridge bridge = host.bridge();
    // save() keeps a document only if it is JSON whose profiles hold both keys; the two later
    // saves, one missing a profile and one not JSON, are dropped, so load() returns the first.
    String kept = "{\"profiles\":{\"nora\":{},\"teo\":{}}}";
    bridge.save(kept);
    bridge.save("{\"profiles\":{\"nora\":{}}}");
    bridge.save("not json");
    assertEquals(kept, bridge.load());
  }

  @Test
  public void speechNeedsAnOfflineSpanishVoice() {
    MainActivity.LocalBridge bridge = host.bridge();
    ShadowTextToSpeech speech = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    // Initialising succeeds, but with no Spanish voice available speak() refuses.
    speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    assertFalse(bridge.speak("hola", "u1", 1f));
    ShadowTextToSpeech.addLanguageAvailability(new Locale("es", "ES"));
    // The voice does not need a network connection (the false argument); after a second init,
    // speak() succeeds.
    ShadowTextToSpeech.addVoice(new Voice("es", new Locale("es", "ES"), 400, 200, false, null));
    speech.getOnInitListener().onInit(TextToSpeech.SUCCESS);
    assertTrue(bridge.speak("hola", "u2", 2f));
    Bundle params = ReflectionHelpers.getField(ShadowTextToSpeech.getLastTextToSpeechInstance(), "mParams");
    // The activity writes the speech rate into the engine params: 2f is read back as 150 and,
    // after the next call, 0.1f as 60.
    assertEquals(150, params.getInt("rate"));
    Host.idle();
    // Completion reaches the page only once the main looper runs, and an engine error on an
    // utterance is reported the same way, so an error also ends the page's wait for that id.
    assertEquals("window.GaiaMobile?.speechDone(\"u2\")", host.lastScript());
    assertTrue(bridge.speak("hola", "u3", 0.1f));
    assertEquals(60, params.getInt("rate"));
    speech.getUtteranceProgressListener().onError("u4");
    assertEquals("window.GaiaMobile?.speechDone(\"u4\")", host.lastScript());
    bridge.cancelSpeech();
    assertTrue(speech.isStopped());
  }

  @Test
  public void backLeavesFullscreenThenAsksThePageThenOffersExit() {
    WebChromeClient.CustomViewCallback callback = () -> {};
    host.page().getWebChromeClient().onShowCustomView(new View(host.activity), callback);
    // The first back closes the fullscreen view and shows the page again.
    host.activity.onBackPressed();
    assertEquals(View.VISIBLE, host.web.getVisibility());
    host.activity.onBackPressed();
    // The second back asks the page; an answer of true means the page handled it, so no dialog
    // appears.
    assertEquals("window.GaiaMobile?.back()===true", host.lastScript());
    host.answer("true");
    assertNull(ShadowAlertDialog.getLatestAlertDialog());
    host.activity.onBackPressed();
    // After a false answer the activity makes another call, and its answer, a JSON-encoded string
    // holding a message, becomes the dialog text; an empty string gives R.string.exit_message
    // instead.
    host.answer("false");
    host.answer("\"{\\\"message\\\":\\\"¿Salir?\\\"}\"");
    ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
    assertEquals("¿Salir?", dialog.getMessage().toString());
    host.activity.onBackPressed();
    host.answer("false");
    host.answer("\"\"");
    assertEquals(host.activity.getString(R.string.exit_message),
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    // The positive button finishes the activity once the looper has run.
    ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    Host.idle();
    assertTrue(host.activity.isFinishing());
  }

  @Test
  public void fullscreenVideoCoversThePageOnce() {
    AtomicInteger hidden = new AtomicInteger(), second = new AtomicInteger();
    View video = new View(host.activity);
    WebChromeClient chrome = host.page().getWebChromeClient();
    // Showing a custom view hides the page and adds the video to the page's parent.
    chrome.onShowCustomView(video, hidden::incrementAndGet);
    assertEquals(View.GONE, host.web.getVisibility());
    assertSame(host.web.getParent(), video.getParent());
    // A second show while one is active is refused by calling its callback at once, and two hides
    // call the first callback only once.
    chrome.onShowCustomView(new View(host.activity), second::incrementAndGet);
    assertEquals(1, second.get());
    chrome.onHideCustomView();
    chrome.onHideCustomView();
    assertEquals(View.VISIBLE, host.web.getVisibility());
    assertNull(video.getParent());
    assertEquals(1, hidden.get());
  }

  @Test
  public void insetsBecomeTheFramePadding() {
    ViewGroup frame = (ViewGroup) host.web.getParent();
    // System bar insets of 1, 2, 3 and 4 become the frame's left, top, right and bottom padding.
    frame.dispatchApplyWindowInsets(new WindowInsets.Builder()
        .setInsets(WindowInsets.Type.systemBars(), Insets.of(1, 2, 3, 4)).build());
    assertArrayEquals(new int[] {1, 2, 3, 4}, new int[] {frame.getPaddingLeft(),
        frame.getPaddingTop(), frame.getPaddingRight(), frame.getPaddingBottom()});
  }

  @Test
  public void pauseAndResumeReachThePage() {
    // Pausing tells the page, pauses the WebView and stops speech; after resuming, the last script
    // is the music sync call.
    host.controller.pause();
    assertEquals("window.GaiaMobile?.pause()", host.lastScript());
    assertTrue(host.page().wasOnPauseCalled());
    assertTrue(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isStopped());
    host.controller.resume();
    assertEquals("window.GaiaMusic?.sync?.()", host.lastScript());
  }
}
