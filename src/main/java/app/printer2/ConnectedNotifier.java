/*
 * Runnable that PrinterCallbackHandler.onProgress posts through its owner. When run, it first
 * records the device as discovered with the flag true, then reports it to the owner's onDiscovery
 * with CopyStatus.Info, so the record exists before the notification goes out.
 */
package app.printer2;

final class ConnectedNotifier implements Runnable {
    private PrinterCallbackHandler handler;
    private PrinterDefs.DiscoveredAddress device;

    ConnectedNotifier(PrinterCallbackHandler handler, PrinterDefs.DiscoveredAddress device) {
        this.handler = handler;
        this.device = device;
    }

    @Override
    public final void run() {
        handler.owner.discovered.record(device, true);
        handler.owner.onDiscovery(device, PrinterService.CopyStatus.Info);
    }
}
