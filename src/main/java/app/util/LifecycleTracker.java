/*
 * Keeps ActivityTracker in step with the app's lifecycle. A resume records the activity, and a
 * pause clears it only when that activity is still the recorded one; the other callbacks do
 * nothing. It receives nothing until it is registered with the Application.
 */
package app.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** Records the resumed Activity for ActivityTracker. */
final class LifecycleTracker implements Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityResumed(Activity activity) {
        ActivityTracker.set(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // The identity check stops a pause that arrives after another activity's resume from
        // wiping out the newer record.
        if (ActivityTracker.current() == activity) {
            ActivityTracker.set(null);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
