/*
 * Because the index is code - 1, any code outside 1-5 throws ArrayIndexOutOfBoundsException.
 */
package app.printer2;

/**
 * Transport group of each BluetoothUtils.ResultCode, indexed by code - 1: UNSUPPORTED 0 (none),
 * EXEMPT and TYPE_A 3 (SPP), TYPE_B 1 (BLE), TYPE_C 2 (dual), as BluetoothUtils.getDeviceType
 * maps them.
 */
final class SwitchMaps {
    static final int[] flagMap = {0, 3, 3, 1, 2};
}
