/*
 * Tests language and art packs delivered through Play asset packs: download progress, installing,
 * refusing a pack that does not match the config, cancelling, serving clips and deleting.
 * delivered() moves the main looper on by a second for the delivery, then settles the app's own
 * work and returns the last script. Results reach the page as GaiaLanguagePacks calls, and
 * install() is the common start for the tests that need a pack in place.
 */
package es.lanrelor.saga.chess;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Base64;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlayVoicePacksTest {
  /**
   * This prefix is the local-origin folder from which the page requests voice clips.
   */
  private static final String VOICE = "https://appassets.androidplatform.net/assets/gaia/assets/gaia/voice/es/";
  private final Host host = new Host();

  /** Lets Play's delivery time pass, then the app's work. */
  private String delivered() throws Exception {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    host.settle();
    return host.lastScript();
  }

  private void install() throws Exception {
    assertTrue(host.bridge().downloadLanguagePack("es"));
    // After 300 ms the pack reports half its bytes, 165 of 330.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    assertEquals("window.GaiaLanguagePacks?._progress(\"es\",165,330)", host.lastScript());
    assertTrue(delivered().startsWith("window.GaiaLanguagePacks?._downloadComplete(\"es\","));
  }

  @Test
  public void downloadInstallsTheDeliveredPack() throws Exception {
    install();
    JSONObject index = host.lastCall("GaiaLanguagePacks?._downloadComplete").getJSONObject(1);
    assertEquals(3, index.getJSONArray("entries").length());
    assertTrue(host.bridge().languagePackInstalled("es"));
    assertEquals(index.toString(), host.bridge().languagePackManifest("es"));
  }

  @Test
  public void aPackThatDoesNotMatchTheConfigIsRefused() throws Exception {
    File source = Files.createTempDirectory("packs").toFile();
    new File(source, "voice_es").mkdir();
    // The English pack file is copied under the Spanish name, so its content cannot match the es
    // entry in the config and the pack is refused.
    Files.copy(new File("stubs/assetpacks/voice_en/gaia-en-v1.gpk").toPath(),
        new File(source, "voice_es/gaia-es-v1.gpk").toPath());
    // The property points the pack source at the temp folder; finally clears it so later tests use
    // the default source.
    System.setProperty("gaia.assetpacks.dir", source.getPath());
    try {
      host.bridge().downloadLanguagePack("es");
      assertEquals("window.GaiaLanguagePacks?._error(\"es\",\"El paquete no pasó la comprobación. Pulsa Reintentar.\")",
          delivered());
    } finally {
      System.clearProperty("gaia.assetpacks.dir");
    }
    assertFalse(host.bridge().languagePackInstalled("es"));
  }

  @Test
  public void cancelDuringTheInstallLeavesNoMessageAndNoPack() throws Exception {
    CountDownLatch busy = new CountDownLatch(1);
    // Holding packWorker busy with a task that waits on the latch keeps the install from running
    // until after the cancel.
    ExecutorService worker = ReflectionHelpers.getField(host.activity, "packWorker");
    worker.execute(() -> { try { busy.await(); } catch (InterruptedException ignored) {} });
    host.bridge().downloadLanguagePack("es");
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    String before = host.lastScript();
    host.bridge().cancelLanguagePackDownload("es");
    busy.countDown();
    host.settle();
    // No new script after the cancel: the delayed install must neither report anything nor leave a
    // pack.
    assertEquals(before, host.lastScript());
    assertFalse(host.bridge().languagePackInstalled("es"));
  }

  @Test
  public void clipsAreServedFromTheInstalledPack() throws Exception {
    install();
    // languagePackAudio returns the clip as base64, and the test pack's clip bytes end with the
    // language and name.
    byte[] clip = Base64.decode(host.bridge().languagePackAudio("es", "num-es-uno.m4a"), Base64.NO_WRAP);
    assertTrue(new String(clip).endsWith("es:num-es-uno.m4a"));
    // Over the local origin a clip is served by its hashed file name as audio/mp4 with no-store.
    WebResourceResponse served = host.fetch(VOICE + "0a1b2c3d4e5f.m4a");
    assertEquals("audio/mp4", served.getMimeType());
    assertEquals("no-store", served.getResponseHeaders().get("Cache-Control"));
    assertTrue(new String(served.getData().readAllBytes()).endsWith("es:0a1b2c3d4e5f.m4a"));
    // Names that are not in the pack, in either form, give null from the bridge and 403 from the
    // origin.
    assertNull(host.bridge().languagePackAudio("es", "uno.m4a"));
    assertNull(host.bridge().languagePackAudio("es", "ffffffffffff.m4a"));
    assertEquals(403, host.fetch(VOICE + "ffffffffffff.m4a").getStatusCode());
  }

  @Test
  public void deleteRemovesThePackEverywhere() throws Exception {
    install();
    assertTrue(host.bridge().deleteLanguagePack("es"));
    assertFalse(host.bridge().languagePackInstalled("es"));
    // The pack's folder under files/assetpacks is removed as well.
    assertFalse(new File(host.activity.getFilesDir(), "assetpacks/voice_es").exists());
  }

  @Test
  public void artComesFromTheArtPackOnceDelivered() throws Exception {
    String art = "https://appassets.androidplatform.net/assets/gaia/img/tablero.png";
    // Art is refused until its pack arrives; delivery reloads the page once, and a later
    // artArrived does not reload again.
    assertEquals(403, host.fetch(art).getStatusCode());
    delivered();
    assertEquals(1, host.page().getReloadInvocations());
    host.activity.artArrived();
    Host.idle();
    assertEquals(1, host.page().getReloadInvocations());
    WebResourceResponse served = host.fetch(art);
    assertEquals(200, served.getStatusCode());
    assertEquals("image/png", served.getMimeType());
  }
}
