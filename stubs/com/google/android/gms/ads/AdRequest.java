/*
 * Stand-in for the ad request of Google's mobile ads SDK, which no registry here serves. No ad is
 * ever fetched, so a request carries nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {

	public static final String DEVICE_ID_EMULATOR = "emulator";

	public static class Builder {

		public Builder addTestDevice(String deviceId) {
			return this;
		}

		public AdRequest build() {
			return new AdRequest();
		}
	}
}
