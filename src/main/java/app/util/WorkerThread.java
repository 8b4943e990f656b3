package app.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

public abstract class WorkerThread implements Runnable
{
    private static Logger log = Logger.get("DzWorkThread");

    protected Handler handler = null;

    /**
     * The lock guards handler. run() releases it once the handler exists, and start() calls
     * tryAcquire after starting the thread.
     */
    public final CountingSemaphore lock = new CountingSemaphore();

    // Posts a message to current thread
    private boolean postMessage(Message msg)
    {
        if (msg == null)
            return false;

        // The send methods call this while already holding lock. Java monitors are reentrant, so
        // this does not deadlock.
        synchronized(lock) {
            return (handler == null) ? false : handler.sendMessage(msg);
        }
    }

    protected void onInit()
    {
        log.verbose("WorkThread.init2()");
    }

    /**
     * Called on the worker thread after its loop ends; drops the handler.
     */
    protected void onFini()
    {
        synchronized(lock) {
            handler = null;
        }

        log.verbose("WorkThread.fini()");
    }

    protected abstract boolean handleWorkerMessage(Message msg);

   /**
     * Returns true if thread is successfully started.
     */
    public abstract boolean isInitialized();

    /**
     * Returns true if command is successfully queued.
     */
    public final boolean postRunnable(Runnable runnable)
    {
        synchronized(lock) {
            return (handler == null) ? false : handler.post(runnable);
        }
    }

   /**
     * Returns true if command is successfully queued.
     * @param millis Time in millisecond from now
     */
    public final boolean postRunnableDelayed(Runnable runnable, long millis)
    {
        synchronized(lock) {
            return (handler == null) ? false : handler.postDelayed(runnable, millis);
        }
    }

    /**
     * Queues a quit of the thread's looper and drops the handler.
     */
    public void quit()
    {
        synchronized(lock) {
            if (handler != null) {
                Looper looper = handler.getLooper();
                // Quitting is posted so that messages already queued run first. Clearing handler
                // makes every later send or post return false.
                handler.post(new LooperQuitter(this, looper));
                handler = null;
            }
        }
    }

    /**
     * Queues message 2 with `arg`; `what` is not used.
     */
    public final boolean sendMessage(int what, int arg)
    {
        synchronized(lock) {
            return (handler == null) ? false :
                postMessage(handler.obtainMessage(2, arg, 0));
        }
    }

    public final boolean sendMessageWithObj(int what, int arg, Object obj)
    {
        synchronized(lock) {
            return (handler == null) ? false :
                postMessage(handler.obtainMessage(what, arg, 0, obj));
        }
    }

    public final boolean sendMessageObj(int what, Object obj)
    {
        synchronized(lock) {
            return (handler == null) ? false :
                postMessage(handler.obtainMessage(what, obj));
        }
    }

    /**
     * Returns true if a message is successfully queued at the front.
     * @see WorkerThread#handleWorkerMessage(Message)
     * @see Handler sendMessageAtFrontOfQueue(Message)
     */
    public final boolean sendMessageAtFront(Message msg)
    {
        if (msg == null)
            return false;

        synchronized(lock) {
            return (handler == null) ? false : handler.sendMessageAtFrontOfQueue(msg);
        }
    }

    /**
     * Returns true if a message is successfully queued.
     * @see Handler sendEmptyMessage(int)
     */
    public final boolean sendEmptyMessage(int what)
    {
        synchronized(lock) {
            return (handler == null) ? false : postMessage(handler.obtainMessage(what));
        }
    }

    /**
     * Removes all of commands & messages in queue.
     * @see Handler removeCallbacksAndMessages(Object token)
     */
    public final void cancelAll()
    {
        synchronized(lock) {
            if (handler == null)
                return;
            handler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * @see Handler removeCallbacks(Runnable)
     */
    public final void removeRunnable(Runnable runnable)
    {
        synchronized(lock) {
            if (handler == null)
                return;
            handler.removeCallbacks(runnable);
        }
    }

    // Starts a new execution thread at priority 8; `priority` is not used
    public final boolean start(int priority)
    {
        Thread t = new Thread(this);
        t.setPriority(8);
        t.start();

        lock.tryAcquire();

        return isInitialized();
    }

   // Called by thread worker
    public void run()
    {
        // prepare must come before the Handler is created, so the Handler binds to this thread's
        // Looper.
        Looper.prepare();

        // Starts working loop
       log.verbose("WorkThread.init()");

        handler = new Handler(new WorkerThreadCallback(this));
        // Released only after handler is assigned.
        lock.release();

        onInit();

        // Blocks until the looper quits. onFini then clears the handler.
        Looper.loop();

        onFini();
    }
}
