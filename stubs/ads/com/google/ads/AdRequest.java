// Stand-in for the legacy ad SDK's AdRequest: the stand-in AdView serves no ads, so test devices
// change nothing.
package com.google.ads;

public class AdRequest {

	public static final String TEST_EMULATOR = "TEST_EMULATOR";

	public AdRequest addTestDevice(String device) {
		return this;
	}
}
