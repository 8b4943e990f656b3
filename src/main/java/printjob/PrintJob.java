/*
 * The constructor ignores its host and connection, so instances have no state.
 */
package printjob;

import core.ModuleHost;

/** A module DefaultModuleFactory creates; it holds nothing yet. */
public class PrintJob {

    public PrintJob(ModuleHost host, bluetooth.BluetoothDevice connection) {
    }
}
