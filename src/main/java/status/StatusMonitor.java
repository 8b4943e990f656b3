/*
 * The constructor ignores its host; instances carry no state.
 */
package status;

import core.ModuleHost;

/** A module DefaultModuleFactory creates; it holds nothing yet. */
public class StatusMonitor {

    public StatusMonitor(ModuleHost host) {
    }
}
