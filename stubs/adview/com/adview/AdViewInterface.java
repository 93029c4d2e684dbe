package com.adview;

/**
 * Stand-in for the ad SDK's listener interface: the SDK itself is not here. Only the members that
 * Main implements.
 */
public interface AdViewInterface {
	void onClickAd();
	void onDisplayAd();
}
