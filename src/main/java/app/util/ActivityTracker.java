/*
 * Both methods lock the class, so an Activity set on one thread is seen by current on another.
 */
package app.util;

import android.app.Activity;

/** The resumed Activity, as LifecycleTracker last recorded it; null when none is resumed. */
final class ActivityTracker {

    private static Activity resumed = null;

    static synchronized Activity current() {
        return resumed;
    }

    static synchronized void set(Activity activity) {
        resumed = activity;
    }
}
