/*
 * Orders PrinterAddress entries by shownName, ignoring case and tolerating nulls, for sorting in
 * findPairedDevices.
 */
package printer.ble;

import app.util.TextUtil;
import app.printer2.PrinterService;

import java.util.Comparator;

final class DeviceNameComparator implements Comparator {
    @Override
    public final int compare(final Object o, final Object o2) {
        return TextUtil.compareIgnoreCaseNullSafe(((PrinterService.PrinterAddress) o).shownName,
                ((PrinterService.PrinterAddress) o2).shownName);
    }
}
