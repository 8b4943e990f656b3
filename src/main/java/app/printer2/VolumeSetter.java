/*
 * Runnable posted by PrinterCallbackHandler when the transport channel's enabled state changes.
 * When run, it dispatches one fixed event to the owner's handleFsmEvent, passing enabled as 1 or 0
 * and no object.
 */
package app.printer2;

final class VolumeSetter implements Runnable {
    private PrinterCallbackHandler handler;
    private boolean enabled;

    VolumeSetter(PrinterCallbackHandler handler, boolean enabled) {
        this.handler = handler;
        this.enabled = enabled;
    }

    @Override
    public final void run() {
        handler.owner.handleFsmEvent.dispatchEventFull(10485760, enabled ? 1 : 0, null);
    }
}
