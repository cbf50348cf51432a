/* Stand-in for Play Asset Delivery (not served here): the pack states that the stand-in posts. */
package com.google.android.play.core.assetpacks;

public final class AssetPackStatus {
  public static final int DOWNLOADING = 2;
  public static final int TRANSFERRING = 3;
  public static final int COMPLETED = 4;
  public static final int FAILED = 5;
  public static final int CANCELED = 6;

  private AssetPackStatus() {}
}
