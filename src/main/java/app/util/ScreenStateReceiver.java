/*
 * Receives broadcasts and, for any intent, logs the action when verbose logging is on, then calls
 * BaseApplication.scheduleDelayedReset with 100.
 */
package app.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

final class ScreenStateReceiver extends BroadcastReceiver
{
	public final void onReceive(Context context, Intent intent)
	{
        if (BaseApplication.logger.isVerboseEnabled())
            BaseApplication.logger.verbose("On screen action: " + intent.getAction());

        BaseApplication.scheduleDelayedReset(100);
	}
}
