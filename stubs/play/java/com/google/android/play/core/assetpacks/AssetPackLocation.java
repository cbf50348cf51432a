/* Stand-in for Play Asset Delivery (not served here): where a delivered pack's assets are. */
package com.google.android.play.core.assetpacks;

public final class AssetPackLocation {
  private final String assetsPath;

  AssetPackLocation(String assetsPath) { this.assetsPath = assetsPath; }

  public String assetsPath() { return assetsPath; }
}
