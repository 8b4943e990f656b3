/*
 * The constructor ignores its host; instances carry no state.
 */
package command;

import core.ModuleHost;

/** A module DefaultModuleFactory creates; it holds nothing yet. */
public class CommandQueue {

    public CommandQueue(ModuleHost host) {
    }
}
