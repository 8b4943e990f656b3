/*
 * The constructor ignores its host; instances carry no state.
 */
package report;

import core.ModuleHost;

/** A module DefaultModuleFactory creates; it holds nothing yet. */
public class ErrorReporter {

    public ErrorReporter(ModuleHost host) {
    }
}
