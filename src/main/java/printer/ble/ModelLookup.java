/*
 * Returns UNSUPPORTED for every input; neither the name nor the options are read, so passing null
 * is harmless.
 */
package printer.ble;

/**
 * Classifies the names and codes BluetoothUtils cannot parse itself. No model table is known, so
 * every such name is UNSUPPORTED and the options stay unchanged.
 */
final class ModelLookup {
    static int lookup(final String s, final BluetoothUtils.ConnectOptions connectOptions) {
        return BluetoothUtils.ResultCode.UNSUPPORTED;
    }
}
