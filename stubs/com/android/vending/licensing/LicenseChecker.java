/*
 * Stand-in for the Market licence server's client (com.android.vending.licensing), which no
 * registry serves. There is no licence server here: every check is refused.
 */
package com.android.vending.licensing;

import android.content.Context;

public class LicenseChecker
{
	public LicenseChecker(Context context, ServerManagedPolicy policy, String encodedPublicKey)
	{
	}

	public void checkAccess(LicenseCheckerCallback callback)
	{
		// The refusal arrives on the caller's thread before checkAccess returns. The library
		// instead answers later on another thread.
		callback.dontAllow();
	}

	public void onDestroy()
	{
	}
}
