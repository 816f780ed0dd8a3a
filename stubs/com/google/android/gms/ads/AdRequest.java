// Stand-in for Google Play services' AdRequest (an ad service, not rebuilt here): the player
// builds one for the AdView stand-in, which loads nothing.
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
