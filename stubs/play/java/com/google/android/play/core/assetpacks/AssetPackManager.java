/*
 * Stand-in for Play Asset Delivery's AssetPackManager, which no registry here serves. It
 * "delivers" a pack by copying the folder of that name from a local source (the setting
 * gaia.assetpacks.dir, by default stubs/assetpacks) into the app's files, a moment after fetch
 * as a download would, posting DOWNLOADING, TRANSFERRING and then COMPLETED (FAILED when the
 * source lacks the pack, CANCELED after cancel) to the registered listeners on the main thread.
 */
package com.google.android.play.core.assetpacks;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.stream.Stream;

public final class AssetPackManager {
  /** How long a delivery takes, in the main looper's time. */
  static final long DELIVERY_MILLIS = 500;
  private final File packs;
  private final Handler main = new Handler(Looper.getMainLooper());
  private final List<AssetPackStateUpdateListener> listeners = new CopyOnWriteArrayList<>();
  private final Set<String> cancelled = new CopyOnWriteArraySet<>();

  AssetPackManager(Context context) {
    packs = new File(context.getFilesDir(), "assetpacks");
  }

  public void registerListener(AssetPackStateUpdateListener listener) { listeners.add(listener); }

  public void unregisterListener(AssetPackStateUpdateListener listener) { listeners.remove(listener); }

  public AssetPackLocation getPackLocation(String pack) {
    File assets = new File(new File(packs, pack), "assets");
    return assets.isDirectory() ? new AssetPackLocation(assets.getPath()) : null;
  }

  public void fetch(List<String> names) {
    for (String pack : names) {
      cancelled.remove(pack);
      Path source = new File(System.getProperty("gaia.assetpacks.dir", "stubs/assetpacks"), pack).toPath();
      long total = size(source);
      main.postDelayed(() -> post(pack, AssetPackStatus.DOWNLOADING, total / 2, total), DELIVERY_MILLIS / 2);
      main.postDelayed(() -> deliver(pack, source, total), DELIVERY_MILLIS);
    }
  }

  public void cancel(List<String> names) { cancelled.addAll(names); }

  public void removePack(String pack) { delete(new File(packs, pack).toPath()); }

  private void deliver(String pack, Path source, long total) {
    if (cancelled.remove(pack)) { post(pack, AssetPackStatus.CANCELED, 0, total); return; }
    post(pack, AssetPackStatus.TRANSFERRING, total, total);
    Path target = new File(packs, pack).toPath().resolve("assets");
    try (Stream<Path> files = Files.walk(source)) {
      delete(target);
      for (Path file : (Iterable<Path>) files::iterator) {
        Path copy = target.resolve(source.relativize(file).toString());
        if (Files.isDirectory(file)) Files.createDirectories(copy);
        else Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
      }
      post(pack, AssetPackStatus.COMPLETED, total, total);
    } catch (IOException failed) {
      delete(target);
      post(pack, AssetPackStatus.FAILED, 0, total);
    }
  }

  private void post(String pack, int status, long done, long total) {
    AssetPackState state = new AssetPackState(pack, status, done, total);
    for (AssetPackStateUpdateListener listener : listeners) listener.onStateUpdate(state);
  }

  private static long size(Path folder) {
    try (Stream<Path> files = Files.walk(folder)) {
      return files.filter(Files::isRegularFile).mapToLong(file -> file.toFile().length()).sum();
    } catch (IOException missing) {
      return -1;
    }
  }

  private static void delete(Path folder) {
    if (!Files.exists(folder)) return;
    try (Stream<Path> files = Files.walk(folder)) {
      files.sorted(Comparator.reverseOrder()).forEach(file -> file.toFile().delete());
    } catch (IOException ignored) {
    }
  }
}
