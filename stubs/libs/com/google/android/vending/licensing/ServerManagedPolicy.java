// Stand-in for the Play licensing library's ServerManagedPolicy: the refusing checker stand-in keeps no answers to cache.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy {
	/**
	 * Both arguments are ignored.
	 */
	public ServerManagedPolicy(Context context, AESObfuscator obfuscator) {
	}
}
