/*
 * The constructor ignores its host; instances carry no state.
 */
package ribbon;

import core.ModuleHost;

/** A module DefaultModuleFactory creates; it holds nothing yet. */
public class RibbonMonitor {

    public RibbonMonitor(ModuleHost host) {
    }
}
