// Stand-in for the Play licensing library's AESObfuscator: the policy stand-in stores nothing to obscure.
package com.google.android.vending.licensing;

public class AESObfuscator {
	/**
	 * Ignores all arguments.
	 */
	public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
	}
}
