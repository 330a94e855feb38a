// Stand-in for the ad SDK's AdRequest (the SDK is not served on Maven Central): a request that
// carries nothing, since the stand-in AdView fetches no ad.
package com.google.android.gms.ads;

public final class AdRequest {

	private AdRequest() {
	}

	public static final class Builder {

		/** Adds a test device id; the stand-in has no use for it. */
		public Builder addTestDevice(String deviceId) {
			return this;
		}

		/** Builds the request. */
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
