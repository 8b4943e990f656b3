/*
 * Handler callback that forwards each message's what, arg1 and obj to
 * StateMachine.dispatchEventFull, dropping its result and always reporting the message as handled.
 */
package app.util;

import android.os.Handler;
import android.os.Message;

final class StateMachineCallback implements Handler.Callback
{
    private StateMachine machine;

    StateMachineCallback(StateMachine machine)
    {
        this.machine = machine;
    }

    public final boolean handleMessage(Message msg)
    {
        machine.dispatchEventFull(msg.what, msg.arg1, msg.obj);
        return true;
    }
}
