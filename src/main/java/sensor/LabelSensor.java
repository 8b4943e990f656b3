/*
 * The constructor ignores its host; instances carry no state.
 */
package sensor;

import core.ModuleHost;

/** A module DefaultModuleFactory creates; it holds nothing yet. */
public class LabelSensor {

    public LabelSensor(ModuleHost host) {
    }
}
