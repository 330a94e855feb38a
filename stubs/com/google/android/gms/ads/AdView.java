// Stand-in for the ad SDK's banner AdView (the SDK is not served on Maven Central): an empty view
// of the banner's size that loads and shows no ad. Only the members that Imageine calls.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {

	/**
	 * Always BANNER here; the SDK's AdView takes its size from its adSize attribute or setAdSize.
	 */
	private final AdSize adSize = AdSize.BANNER;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdSize getAdSize() {
		return adSize;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(adSize.getWidthInPixels(getContext()), adSize.getHeightInPixels(getContext()));
	}

	/** Nothing runs. */
	public void resume() {
	}

	/** Nothing runs. */
	public void pause() {
	}

	/** Nothing is held. */
	public void destroy() {
	}

	/** No ad is fetched or shown. */
	public void loadAd(AdRequest request) {
	}
}
