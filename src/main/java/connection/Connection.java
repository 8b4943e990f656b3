/*
 * The constructor ignores both the host and the open flag; no state is kept.
 */
package connection;

import core.ModuleHost;

/** A module DefaultModuleFactory creates; it holds nothing yet. */
public class Connection {

    public Connection(ModuleHost host, boolean shouldOpen) {
    }
}
