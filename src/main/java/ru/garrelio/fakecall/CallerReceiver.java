/*
 * Starts CallerService and takes a full wake lock that switches the screen on. The lock is handed
 * to the service, which releases it when destroyed.
 */
package ru.garrelio.fakecall;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

public class CallerReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, CallerService.class));
		
		PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager.FULL_WAKE_LOCK
				| PowerManager.ACQUIRE_CAUSES_WAKEUP, "InCallWakeLock");
		if (wakeLock != null && !wakeLock.isHeld()) {
			wakeLock.acquire();
		}
		// onReceive runs before the service's onCreate, so the lock is stored before the service
		// exists.
		CallerService.setWakeLock(wakeLock);
	}
}
