/*
 * The constructor ignores its host; instances carry no state.
 */
package scanner;

import core.ModuleHost;

/** A module DefaultModuleFactory creates; it holds nothing yet. */
public class DeviceScanner {

    public DeviceScanner(ModuleHost host) {
    }
}
