/*
 * The constructor ignores its host and connection; no state is kept.
 */
package session;

import core.ModuleHost;

/** A module DefaultModuleFactory creates; it holds nothing yet. */
public class PrintSession {

    public PrintSession(ModuleHost host, bluetooth.BluetoothDevice connection) {
    }
}
