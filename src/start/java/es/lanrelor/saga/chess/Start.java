/*
 * The start: runs MainActivity in Robolectric, its host here, as Android would, completes the page
 * load and prints the page URL, what the app served for it and the scripts it sent the page. The
 * family API stand-in (stubs/) runs for it on 127.0.0.1:443.
 */
package es.lanrelor.saga.chess;

import android.webkit.WebResourceResponse;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import stubs.familyapi.FamilyApi;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class Start {
  public static void main(String[] args) {
    Result result = JUnitCore.runClasses(Start.class);
    result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
    System.exit(result.wasSuccessful() ? 0 : 1);
  }

  @Test
  public void run() throws Exception {
    FamilyApi api = FamilyApi.start();
    Host host = new Host();
    System.out.println("page: " + host.page().getLastLoadedUrl());
    WebResourceResponse page = host.fetch(Host.URL);
    System.out.println("served: " + page.getStatusCode() + " " + page.getMimeType() + ", "
        + page.getData().readAllBytes().length + " bytes");
    System.out.println("script: " + host.lastScript());
    host.loaded();
    host.scripts.forEach(script -> System.out.println("script: " + script));
    host.controller.pause().stop().destroy();
    api.stop();
  }
}
