// Stand-in for the ad SDK's MobileAds (the SDK is not served on Maven Central): initialising does
// nothing, since no ad is ever fetched.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

	private MobileAds() {
	}

	public static void initialize(Context context, String applicationCode) {
	}
}
