/*
 * Lazily creates one Handler bound to the main thread's looper; because the getter is
 * synchronized, concurrent first calls still create only one, and every caller posts to the same
 * queue.
 */
package app.util;

import android.os.Handler;
import android.os.Looper;

/** Holds the one Handler on the main looper, created on first use. */
public final class MainLooper {

    private static Handler handler = null;

    public static synchronized Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }
}
