/*
 * Recomputes the app's screen state and current activity and announces each change through
 * BaseApplication.hub, with event 2 for the state and event 3 for the activity. The task reposts
 * itself every 300 while a shared countdown, guarded by BaseApplication.lock, stays positive.
 */
package app.util;

import android.app.Activity;

final class VisibilityChecker implements Runnable
{
	public final void run()
	{
		synchronized (BaseApplication.lock) {
			// Each run uses one tick, so a pendingDelay of 3 gives this run plus two more.
			if ((--BaseApplication.pendingDelay) > 0) {
				MainLooper.getHandler().postDelayed(this, 300);
			}
		}

		// The two checks fail separately, so an error in the state check still lets the activity
		// check run.
		try {
			BaseApplication.ScreenState result;
			if (!BaseApplication.isInForeground()) {
				result = BaseApplication.ScreenState.Hidden;
			} else {
				result = (BaseApplication.currentScreenState() == BaseApplication.ScreenState.Visible) 
					? BaseApplication.ScreenState.Visible 
					: BaseApplication.ScreenState.Locked;
			}
			
			if (result != BaseApplication.screenState) {
				BaseApplication.screenState = result;
				if (BaseApplication.logger.isDebugEnabled())
					BaseApplication.logger.debug("Application's visibility is changed to " + result);
	            BaseApplication.hub.dispatch(2, result);
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			Activity result = ActivityTracker.current();
			if (result == BaseApplication.currentActivity) {
				return;
			}
			BaseApplication.currentActivity = result;
			if (BaseApplication.logger.isDebugEnabled())
				BaseApplication.logger.debug("Active activity is changed to " + result);
            BaseApplication.hub.dispatch(3, result);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
