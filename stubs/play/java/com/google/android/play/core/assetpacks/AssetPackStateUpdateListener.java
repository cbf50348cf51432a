/* Stand-in for Play Asset Delivery (not served here): receives pack states on the main thread. */
package com.google.android.play.core.assetpacks;

public interface AssetPackStateUpdateListener {
  void onStateUpdate(AssetPackState state);
}
