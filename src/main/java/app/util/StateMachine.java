package app.util;

import android.os.Handler;
import android.os.Message;

/**
 * Event-driven hierarchical finite state machine.
 *
 * Each byte of a state value is one level of nesting, the highest byte
 * being the outermost state.
 */
public abstract class StateMachine
{
    /** Event for entering a state */
	public static final int ET_ENTER_EVENT = 0x7F0000F1;		//  arg, obj of the transition
    /** Event for exiting a state */
	public static final int ET_EXIT_EVENT = 0x7F0000F2;			//  arg, obj of the transition
	public static final int ET_DELAYED_ENTER_EVENT = 0x7F0000F4;	//  arg=0, obj=null
	public static final int ET_DELAYED_EXIT_EVENT = 0x7F0000F6;	//  arg=0, obj=null
    /** Event for timing a state */
	public static final int ET_TIMER_EVENT = 0x7F0000F5;		//  arg=0, obj=null
	public static final int ET_DEFAULT_EVENT = 0x7F0000F3;

	private Handler handler;
	private String name;
	private Object pendingObj;
	private int pendingArg;
	private int pendingEvent;

	// current state of transition
	private int state = 0;

	public int flags = 0;

	// 1 while a transition runs, 2 when another transition is pending
	private byte transitioning = 0;

	private static Logger log = Logger.get("MiniFsm");

	private static boolean debugEnabled = false;
	
    public StateMachine(String name)
    {
		this.name = name;
    }

    /**
     * Host state event handler.
     */
	public abstract int onStateEvent(int state, int event, int arg, Object obj);

    // Handle a transition for a group state
	private static int stateMask(int state)
	{
		// Mask covering every level down to the lowest nonzero byte, e.g. 0x01020000 gives
		// 0xFFFF0000 and 0 gives 0.
		return ((state & 0x000000FF) != 0x00000000) ? 0xFFFFFFFF :
			((state & 0x0000FF00) != 0x00000000) ? 0xFFFFFF00 :
			((state & 0x00FF0000) != 0x00000000) ? 0xFFFF0000 :
			((state & 0xFF000000) != 0x00000000) ? 0xFF000000 :
			0x00000000;
	}

	private static int toMessageWhat(int event)
	{
		// Values 0 to 9 are shifted up to 0x7F0000F3 and above. The ET_ constants are all at least
		// 10, so they pass through unchanged.
		return (event < 0 || event >= 10) ? event : (0x7F0000F3 + event);
	}

	/**
	 * Post a delayed entering event on itself's thread but delayed for `millis` milliseconds,
	 * will remove all of current pending delayed entering events if any.
	 */
	public final void sendDelayedEnter(long millis)
	{
		sendDelayed(ET_DELAYED_ENTER_EVENT, millis);
	}

	/**
	 * Post a delayed exiting event on itself's thread but delayed for `millis` milliseconds,
	 * will remove all of current pending delayed exiting events if any.
	 */
	public final void sendEnterDelayed(long millis)
	{
		sendDelayed(ET_DELAYED_EXIT_EVENT, millis);
	}

	/**
	 * Post a default event on itself's thread but delayed for `millis` milliseconds,
	 * will remove all of current pending default events if any.
	 */
	public final void sendDefaultDelayed(long millis)
	{
		sendDelayed(ET_DEFAULT_EVENT, millis);
	}

	/**
	 * Post a timeout event (with delay of 10 seconds, `millis` is ignored) on itself's thread,
	 * will remove all of current pending timeout events if any.
	 */
	public final void sendTimeoutDelayed(long millis)
	{
		sendDelayed(ET_TIMER_EVENT, 10000);
	}

	/** Cancel current delayed entering events pending */
	public final void cancelEnterMessage() { removeMessages(ET_DELAYED_ENTER_EVENT); }

	/** Cancel current delayed exiting events pending */
	public final void cancelExitTimer() { removeMessages(ET_DELAYED_EXIT_EVENT); }

	/** Cancel current timing events pending */
	public final void cancelExitMessage() { removeMessages(ET_TIMER_EVENT); }

	/** Cancel current default events pending */
	public final void cancelDefault() { removeMessages(ET_DEFAULT_EVENT); }

	/** Returns true if timing events pending */
	public final boolean hasTimeoutMessage() { return hasPendingMessage(ET_TIMER_EVENT); }

	/** Returns true if delayed entering events pending */
	public final boolean hasEnterMessage() { return hasPendingMessage(ET_DELAYED_ENTER_EVENT); }

	/** Returns true if delayed exiting events pending */
	public final boolean hasExitMessage() { return hasPendingMessage(ET_DELAYED_EXIT_EVENT); }

	/**
	 * The Handler binds to the Looper of the first calling thread, so that thread must have one.
	 * Every later event is delivered there.
	 */
	public final synchronized void ensureHandler() {
    	if (handler == null) {
    		handler = new Handler(new StateMachineCallback(this));
    	}
    }

	private void sendDelayed(int event, long millis) {
		// Removing first keeps at most one pending message per event.
		removeMessages(event);
		ensureHandler();
		handler.sendEmptyMessageDelayed(toMessageWhat(event), millis);
	}

	private void removeMessages(int event) {
		if (handler != null) {
			handler.removeMessages(toMessageWhat(event));
		}
	}

	private boolean hasPendingMessage(int event) {
		if (handler == null) {
			return false;
		} else {
			return handler.hasMessages(toMessageWhat(event));
		}
	}

	public final void transitionTo(int newState) { transitionToWithArgs(newState, 0, null); }

	public final void transitionToWithArg(int newState, int arg)
	{
		transitionToWithArgs(newState, arg, null);
	}

	/**
	 * Request to a changing of current state of this state-machine,
	 * can be sent by events from an implementation of 
	 * `onStateEvent`.
	 * 
	 * @see StateMachine#onStateEvent(int, int, int, Object)
	 */
	public final void transitionToWithArgs(int newState, int arg, Object obj)
	{
		if (newState == state) {
			return;
		} else if (transitioning != 0) {
			transitioning = 2;
			pendingEvent = newState;
			pendingArg = arg;
			pendingObj = obj;
			return;
		}

		// relMask ends up as the shared outer levels. Example: 0x01020300 to 0x01050000 shifts
		// from 0xFFFFFFFF until 0xFF000000 matches. With no shared level it becomes 0.
		int oldMask = stateMask(state);
		int foreMask = stateMask(newState);
		int relMask = 0xFFFFFFFF;
		while (relMask != 0) {
			if ((state & relMask) == (newState & relMask)) {
				break;
			}
			relMask <<= 8;
		}
		// Set before the callbacks so that a transitionTo called from a handler is queued rather
		// than nested. Only the latest queued request is kept.
		transitioning = 1;
		try {
			// Handle exiting states
			int idx = oldMask;
			// Exits run from the innermost level outward, stopping before the shared levels, e.g.
			// 0x01020300 and then 0x01020000.
			while (idx != relMask) {
				onStateEvent(state & idx, ET_EXIT_EVENT, arg, obj);
				idx <<= 8;
			}

			// Handle entering states
			state = newState;
			// Entering starts one level below the shared prefix. The compare with the top bit cleared
			// skips entering when the new state is an ancestor of the old one.
			idx = 0xFF000000 | (relMask >>> 8);
			if ((idx & 0x7FFFFFFF) <= (foreMask & 0x7FFFFFFF)) {
				while (true) {
					onStateEvent(state & idx, ET_ENTER_EVENT, arg, obj);
					if (idx == foreMask) {
						break;
					}
					// Extends the mask by one more byte level.
					idx |= idx >>> 8;
				}
			}
		} catch (RuntimeException e) {
			// A failed exit or enter handler ends the transition, so that later ones are not
			// queued forever.
			transitioning = 0;
			throw e;
		}

		// Handle a pending transition
		byte oldTransitioning = transitioning;
		// The flag is cleared first so that the queued transition can run.
		transitioning = 0;
		if (oldTransitioning == 2) {
			obj = pendingObj;
			pendingObj = null;
			transitionToWithArgs(pendingEvent, pendingArg, obj);
		}
	}

	public final int dispatchEventObj(int event, Object obj)
	{
		return dispatchEventFull(event, 0, obj);
	}

	public final int dispatchEventWithArg(int event, int arg)
	{
		return dispatchEventFull(event, arg, null);
	}

	/**
	 * Dispatch a customized event synchronously.
	 */
	public int dispatchEventFull(int event, int arg, Object obj)
	{
		int result = 0;
		int foreMask = stateMask(state);
		int idx = state;

		// The event is offered from the innermost level outward. It stops at the first nonzero
		// result, or returns 1 once a handler has changed state. An exception is logged and counts
		// as 0. State 0 dispatches nothing.
		while ((state & foreMask) != 0) {
			try {
				result = onStateEvent(state & foreMask, event, arg, obj);
			} catch (Exception e) {
				log.errorFormat("%s.stateEvent(0x%08X, 0x%08X, %d, ...) failed for exception [%s]!", name,
						state & foreMask, event, arg, e.getMessage());
				result = 0;
			}
			if (result != 0)
				return result;
			else if (idx != state)
				return 1;
			foreMask <<= 8;
		}

		return result;
	}

	// Checks the outermost state against 0x08000000; the argument is not used
	public final boolean isInState(int state) {
		return (0x08000000 == (stateMask(0x08000000) & this.state));
	}

	public final synchronized boolean postRunnable(final Runnable runnable)
	{
		Handler hdl = handler;
		return (hdl == null) ? false : hdl.post(runnable);
	}

	// Sends message 0x00500000; the `name` argument is not used
	public final boolean postEvent(int name, int arg, Object obj)
    {
		ensureHandler();
        final Message msg = handler.obtainMessage(0x00500000, arg, 0, obj);
        if (msg == null) {
            return false;
        }
        msg.sendToTarget();
        return true;
    }

}
