package app.printer2;

final class ConnectedNotifier implements Runnable {
    private PrinterCallbackHandler handler;
    private Discovery.Device device;

    ConnectedNotifier(PrinterCallbackHandler nth, Discovery.Device result) {
        this.handler = nth;
        this.device = result;
    }

    @Override
    public final void run() {
        // The device is recorded in discovered before onDiscovery runs, so anything that looks it
        // up from there already finds it.
        handler.owner.discovered.put(device, true);
        handler.owner.onDiscovery(device, PrinterService.CopyStatus.Info);
    }
}
