/* Stand-in for Play Asset Delivery (not served here): one pack's delivery state. */
package com.google.android.play.core.assetpacks;

public final class AssetPackState {
  private final String name;
  private final int status;
  private final long done, total;

  AssetPackState(String name, int status, long done, long total) {
    this.name = name;
    this.status = status;
    this.done = done;
    this.total = total;
  }

  public String name() { return name; }
  public int status() { return status; }
  public long bytesDownloaded() { return done; }
  public long totalBytesToDownload() { return total; }
}
