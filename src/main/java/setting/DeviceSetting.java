/*
 * The constructor ignores the host, the device type and the device name; no state is kept.
 */
package setting;

import core.ModuleHost;

/** A module DefaultModuleFactory creates; it holds nothing yet. */
public class DeviceSetting {

    public DeviceSetting(ModuleHost host, DeviceType deviceType, String deviceName) {
    }
}
