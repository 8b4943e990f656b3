package app.printer;

import app.printer2.PrinterConfig;
import app.printer2.PrinterDefs;
import app.printer2.PrinterService;
import barcode.BaseWriter;
import printer.ble.BluetoothUtils;

/**
 * Printer defaults.
 */
public final class PrinterDefaults
{
    /** densityValues */
    private static int[] densityValues = new int[]{2,3,0};
    /** speedValues */
    private static int[] speedValues = new int[]{22, 12};
    /** gapValues */
    private static int[] gapValues = new int[] {17, 1};

    /** defaultInfo */
    private static PrinterDefs.PrinterParam defaultInfo = new PrinterDefs.PrinterParam(
            2, "DPXX-XXXXXXXX", "2.0", "2.0.20160118",
            "", 0,
            BaseWriter.formatCodeOrDefault(PrinterConfig.ConfigDefaults.defaultFormatCode, 203),
            BaseWriter.formatCodeOrDefault(PrinterConfig.ConfigDefaults.fallbackFormatCode, 384),
            5, 15, 5, 2, 5,2, 300, 0,
            15,17,
            densityValues, speedValues,gapValues,
            "", "", "",
            0, 0, 0, 0, 0);

    /**
     * applyStatus
     * @param address address
     * @return PrinterDefs.PrinterParam
     */
    public static PrinterDefs.PrinterParam applyStatus(PrinterService.PrinterAddress address)
    {
        // Works on a copy so the shared default template is never changed by a caller; a null
        // address gets the plain defaults unchanged.
        PrinterDefs.PrinterParam data = defaultInfo.clone();

        if (address != null)
        {
            data.deviceAddress = address.macAddress;
            data.deviceAddrType = PrinterService.ConnectionType.codeOf(address.addressType);
            data.deviceName = address.shownName ;

            BluetoothUtils.ConnectOptions options = new BluetoothUtils.ConnectOptions();
            // The name must be set on data before this call, since the options are derived from
            // the device name.
            BluetoothUtils.classifyName(data.deviceName ,options);

            data.printerDPI = options.speed;
        }

        return  data;
    }




}
