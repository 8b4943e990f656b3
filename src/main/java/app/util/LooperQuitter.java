/*
 * Runnable that quits the given Looper when run; WorkerThread.quit posts it to the worker's own
 * handler.
 */
package app.util;

import android.os.Looper;

final class LooperQuitter implements Runnable
{
    private Looper looper;

    LooperQuitter(WorkerThread wk, Looper l) {
        this.looper = l;
    }

    public final void run()
    {
        looper.quit();
    }
}
