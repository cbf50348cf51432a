/*
 * Plays the host's part that Android and the WebView play on a device: Robolectric creates,
 * starts and resumes MainActivity, and this class finishes the page load, serves requests through
 * the app's own WebViewClient and hands the page's answers back. The start (Start) and the tests
 * use it; the page's JavaScript does not run here.
 */
package es.lanrelor.saga.chess;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

public final class Host {
  public static final String URL = "https://appassets.androidplatform.net/assets/gaia/index.html";
  static final String GATE = "document.getElementById('family-dialog')?.open===true&&!document.hidden";
  public final ActivityController<MainActivity> controller;
  /** The page's answer to the adult gate: "true" while its family dialog is open. */
  public String gate = "true";
  /** The scripts the app sent the page while settle() ran, in order. */
  public final List<String> scripts = new ArrayList<>();
  private ValueCallback<String> gated;
  private String seen;
  /** The hosts whose activities share the main thread; their pages are watched together. */
  private static final List<Host> OPEN = new ArrayList<>();
  public final MainActivity activity;
  public final WebView web;

  public Host() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
    ViewGroup frame = (ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    web = (WebView) frame.getChildAt(0);
    OPEN.removeIf(host -> host.activity.getApplication() != activity.getApplication());
    OPEN.add(this);
  }

  public ShadowWebView page() { return shadowOf(web); }

  public MainActivity.LocalBridge bridge() {
    return (MainActivity.LocalBridge) page().getJavascriptInterface("GaiaAndroid");
  }

  /** The WebView's report that the page finished loading. */
  public Host loaded() throws Exception {
    page().getWebViewClient().onPageFinished(web, URL);
    settle();
    return this;
  }

  /** What the app serves the WebView for one request. */
  public WebResourceResponse fetch(String url) {
    return page().getWebViewClient().shouldInterceptRequest(web, request(url));
  }

  public static WebResourceRequest request(String url) {
    return new WebResourceRequest() {
      public Uri getUrl() { return Uri.parse(url); }
      public boolean isForMainFrame() { return true; }
      public boolean isRedirect() { return false; }
      public boolean hasGesture() { return true; }
      public String getMethod() { return "GET"; }
      public Map<String, String> getRequestHeaders() { return Map.of(); }
    };
  }

  /** The page's answer to the last script that asked for one, such as the adult gate's "true". */
  public void answer(String value) {
    page().getLastEvaluatedJavascriptCallback().onReceiveValue(value);
    idle();
  }

  public String lastScript() { return page().getLastEvaluatedJavascript(); }

  /** The arguments of the last call of a page function, such as "GaiaFamily?._complete". */
  public JSONArray lastCall(String function) throws Exception {
    for (int i = scripts.size() - 1; i >= 0; i--) {
      String script = scripts.get(i);
      if (script.startsWith("window." + function + "("))
        return new JSONArray("[" + script.substring(script.indexOf('(') + 1, script.length() - 1) + "]");
    }
    return null;
  }

  /**
   * Lets the app's worker threads and the main thread run until both are quiet, the page
   * answering the adult gate as it would.
   */
  public void settle() throws Exception {
    for (int round = 0; round < 6; round++) {
      if (activity.familyAccountProvider() instanceof FamilyAccount)
        ((FamilyAccount) activity.familyAccountProvider()).api.worker.submit(() -> {}).get();
      ExecutorService packs = ReflectionHelpers.getField(activity, "packWorker");
      packs.submit(() -> {}).get();
      ShadowLooper main = shadowOf(Looper.getMainLooper());
      while (!main.isIdle()) {
        main.runOneTask();
        OPEN.removeIf(host -> host.activity.isDestroyed());
        for (Host host : OPEN) host.watch();
      }
    }
  }

  /** Records a new script, and answers the adult gate once per question. */
  private void watch() {
    if (lastScript() != seen) scripts.add(seen = lastScript());
    ValueCallback<String> callback = page().getLastEvaluatedJavascriptCallback();
    if (GATE.equals(lastScript()) && callback != gated) {
      gated = callback;
      callback.onReceiveValue(gate);
    }
  }

  public static void idle() { shadowOf(Looper.getMainLooper()).idle(); }
}
