/*
 * Delivers the voice packs ("voice_es", "voice_en", each holding gaia-<lang>-v1.gpk) and the art
 * pack ("art", holding gaia/... files that the APK lacks) through Play Asset Delivery. A delivered
 * voice pack is handed to the activity, which checks and installs it on its pack worker; progress
 * and failures reach the page through the activity. Only present in the Play build.
 */
package es.lanrelor.saga.chess;

import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.AssetPackStatus;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Maps each language to its Play pack, then turns Play's state updates into an install, a progress
 * report, an error or the art-arrived signal.
 */
public final class PlayVoicePacks implements MainActivity.PlayPackProvider, AssetPackStateUpdateListener {
  private static final String ART = "art";
  private final MainActivity activity;
  private final AssetPackManager manager;
  /** The cancel flag of each language's running install. */
  private final Map<String, AtomicBoolean> installs = new ConcurrentHashMap<>();

  public PlayVoicePacks(MainActivity activity) {
    this.activity = activity;
    manager = AssetPackManagerFactory.getInstance(activity);
    manager.registerListener(this);
    // Art is fetched at start-up only when Play has no location for it yet.
    if (manager.getPackLocation(ART) == null) manager.fetch(Collections.singletonList(ART));
  }

  /**
   * For example, "es" becomes "voice_es".
   */
  private static String pack(String lang) { return "voice_" + lang; }

  /**
   * A pack already on the device installs at once. Otherwise it is fetched, and the install starts
   * from onStateUpdate when Play reports COMPLETED.
   */
  @Override public boolean download(String lang) {
    AssetPackLocation location = manager.getPackLocation(pack(lang));
    if (location != null) install(lang, location);
    else manager.fetch(Collections.singletonList(pack(lang)));
    return true;
  }

  private void install(String lang, AssetPackLocation location) {
    AtomicBoolean cancelled = new AtomicBoolean();
    // putIfAbsent allows one install per language at a time; a second call while one runs does
    // nothing.
    if (installs.putIfAbsent(lang, cancelled) != null) return;
    // The done callback removes the entry only if it still holds this flag, so a newer install's
    // flag is left alone.
    activity.installPlayPack(lang, new File(location.assetsPath(), "gaia-" + lang + "-v1.gpk"),
        cancelled::get, () -> installs.remove(lang, cancelled));
  }

  @Override public void cancel(String lang) {
    AtomicBoolean cancelled = installs.get(lang);
    // The running install sees the flag through cancelled::get; Play's download is cancelled as
    // well, whether or not an install was running.
    if (cancelled != null) cancelled.set(true);
    manager.cancel(Collections.singletonList(pack(lang)));
  }

  @Override public boolean remove(String lang) {
    manager.removePack(pack(lang));
    return true;
  }

  @Override public File artRoot() {
    AssetPackLocation location = manager.getPackLocation(ART);
    // Null until Play has placed the art pack on the device.
    return location == null ? null : new File(location.assetsPath());
  }

  @Override public void close() { manager.unregisterListener(this); }

  @Override public void onStateUpdate(AssetPackState state) {
    // For the art pack only completion matters; its progress and failures are not reported.
    if (ART.equals(state.name())) {
      if (state.status() == AssetPackStatus.COMPLETED) activity.artArrived();
      return;
    }
    if (!state.name().startsWith("voice_")) return;
    // For example, "voice_en" yields "en".
    String lang = state.name().substring("voice_".length());
    // Both downloading and transferring count as progress, with the bytes so far and the total.
    if (state.status() == AssetPackStatus.DOWNLOADING || state.status() == AssetPackStatus.TRANSFERRING)
      activity.playPackProgress(lang, state.bytesDownloaded(), state.totalBytesToDownload());
    else if (state.status() == AssetPackStatus.COMPLETED) {
      AssetPackLocation location = manager.getPackLocation(state.name());
      if (location != null) install(lang, location);
    } else if (state.status() == AssetPackStatus.FAILED)
      activity.playPackError(lang, "No se pudo descargar el paquete de voz. Pulsa Reintentar.");
  }
}
