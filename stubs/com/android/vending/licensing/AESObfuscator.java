/*
 * Stand-in for the Market licensing library's obfuscator (com.android.vending.licensing), which
 * no registry serves. It is only handed to the policy stand-in.
 */
package com.android.vending.licensing;

public class AESObfuscator
{
	/**
	 * Builds no cipher, unlike the library's class, which derives its key from these arguments.
	 */
	public AESObfuscator(byte[] salt, String applicationId, String deviceId)
	{
	}
}
