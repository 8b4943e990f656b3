/*
 * The constructor accepts a host, an activity and a code source and keeps none of them.
 */
package bluetooth;

import android.app.Activity;
import core.ModuleHost;
import core.CodeSource;

/** A module DefaultModuleFactory creates; it holds nothing yet. */
public class BluetoothDevice {

    public BluetoothDevice(ModuleHost host, Activity activity, CodeSource codeSource) {
    }
}
