/*
 * Stand-in for the Market licensing library's server-managed policy
 * (com.android.vending.licensing), which no registry serves. It holds nothing: the licence
 * checker stand-in refuses every check.
 */
package com.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy
{
	/**
	 * Loads no saved licence state, unlike the library, which reads it from shared preferences.
	 */
	public ServerManagedPolicy(Context context, AESObfuscator obfuscator)
	{
	}
}
