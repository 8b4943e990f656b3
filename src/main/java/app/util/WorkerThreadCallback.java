/*
 * Handler callback that passes each message to the worker's handleWorkerMessage and returns its
 * result as the handled flag.
 */
package app.util;

import android.os.Handler;
import android.os.Message;

final class WorkerThreadCallback implements Handler.Callback
{
    private WorkerThread worker;

    WorkerThreadCallback(WorkerThread worker) {
        this.worker = worker;
    }

    public final boolean handleMessage(Message msg)
    {
        return worker.handleWorkerMessage(msg);
    }
}
