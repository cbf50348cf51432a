/*
 * Tests the web build, where checkout belongs to the server and language packs are fetched over
 * HTTP from a VoicePackServer that is started and stopped around each test. A download is written
 * to language-packs/gaia-en.part, resumes from that file's length with a Range header, and is
 * checked before install. A failed check removes both the partial file and the pack.
 */
package es.lanrelor.saga.chess;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import stubs.voicepacks.VoicePackServer;

public class WebBuildTest extends FamilyCase {
  private static final String PACKS = "window.GaiaLanguagePacks?.";
  private VoicePackServer packs;

  @Before
  public void startPacks() throws Exception { packs = VoicePackServer.start(new File("stubs/assetpacks")); }

  @After
  public void stopPacks() { packs.stop(); }

  private File partial() { return new File(host.activity.getFilesDir(), "language-packs/gaia-en.part"); }

  @Test
  public void commerceIsTheWebsNotPlays() throws Exception {
    assertTrue(host.bridge().commerceAvailable());
    assertFalse(host.bridge().billingEnabled() || host.bridge().billingVerificationRequired());
    assertTrue(result("status", "{}").getBoolean("checkout"));
    // The status flag follows web_checkout as the server reports it.
    server.webCheckout = false;
    assertFalse(result("status", "{}").getBoolean("checkout"));
  }

  @Test
  public void downloadInstallsThePackOverHttp() throws Exception {
    int total = new JSONObject(host.bridge().languagePackConfig()).getJSONObject("packages")
        .getJSONObject("en").getInt("bytes");
    // holdAfter makes the server pause after 100 bytes, so a second download for the same language
    // is tried while the first is running, and it is refused.
    packs.holdAfter = 100;
    assertTrue(host.bridge().downloadLanguagePack("en"));
    assertFalse(host.bridge().downloadLanguagePack("en"));
    packs.release();
    host.settle();
    // Progress is reported from 0 up to the size listed in the config.
    assertTrue(host.scripts.contains(PACKS + "_progress(\"en\",0," + total + ")"));
    assertTrue(host.scripts.contains(PACKS + "_progress(\"en\"," + total + "," + total + ")"));
    assertEquals(2, host.lastCall("GaiaLanguagePacks?._downloadComplete").getJSONObject(1)
        .getJSONArray("entries").length());
    assertTrue(host.bridge().languagePackInstalled("en"));
  }

  @Test
  public void aCancelledDownloadResumesWhereItStopped() throws Exception {
    host.settle();
    packs.holdAfter = 100;
    host.bridge().downloadLanguagePack("en");
    // Polls up to 500 times at 10 ms each, about 5 s, until the progress reaches 100 of 237 bytes.
    for (int wait = 0; wait < 500 && !(PACKS + "_progress(\"en\",100,237)").equals(host.lastScript()); wait++) {
      Thread.sleep(10);
      Host.idle();
    }
    // The cancel call runs on another thread, which is joined only after the held server has been
    // released.
    Thread bridgeThread = new Thread(() -> host.bridge().cancelLanguagePackDownload("en"));
    bridgeThread.start();
    while (!(boolean) ReflectionHelpers.getField(host.activity, "cancelPack")) Thread.sleep(5);
    packs.release();
    bridgeThread.join();
    host.settle();
    assertTrue(host.scripts.contains(PACKS + "_error(\"en\",\"Descarga en pausa. Pulsa Reanudar para continuar.\")"));
    // The 100 bytes already received stay in the partial file, and the next download asks for
    // bytes=100- and completes.
    assertEquals(100, partial().length());
    packs.holdAfter = -1;
    host.bridge().downloadLanguagePack("en");
    host.settle();
    assertEquals("bytes=100-", packs.lastRange);
    assertTrue(host.lastScript().startsWith(PACKS + "_downloadComplete(\"en\","));
  }

  @Test
  public void aPackThatFailsTheHashIsDeleted() throws Exception {
    packs.stop();
    File root = Files.createTempDirectory("cdn").toFile();
    new File(root, "voice_en").mkdir();
    byte[] pack = Files.readAllBytes(new File("stubs/assetpacks/voice_en/gaia-en-v1.gpk").toPath());
    // Flipping the low bit of the last byte keeps the size but breaks the hash.
    pack[pack.length - 1] ^= 1;
    Files.write(new File(root, "voice_en/gaia-en-v1.gpk").toPath(), pack);
    packs = VoicePackServer.start(root);
    host.bridge().downloadLanguagePack("en");
    host.settle();
    assertEquals(PACKS + "_error(\"en\",\"No se pudo instalar el paquete. Comprueba la conexión e inténtalo otra vez.\")",
        host.lastScript());
    assertFalse(partial().exists() || host.bridge().languagePackInstalled("en"));
  }
}
