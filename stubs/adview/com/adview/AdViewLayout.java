package com.adview;

import android.app.Activity;
import android.widget.FrameLayout;

/**
 * Stand-in for the ad SDK's banner layout: the SDK and its ad service are not here, so this is a
 * plain empty layout that shows no ads and never calls its listener. Only the members Main calls.
 */
public class AdViewLayout extends FrameLayout {
	private AdViewInterface mAdViewInterface;

	public AdViewLayout(Activity activity, String key) {
		super(activity);
	}

	public void setAdViewInterface(AdViewInterface adViewInterface) {
		mAdViewInterface = adViewInterface;
	}
}
