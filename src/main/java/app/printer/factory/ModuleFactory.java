/*
 * Declares one creation method per module type, each taking the ModuleHost first plus whatever
 * that module's constructor needs. DefaultModuleFactory implements every method with a plain
 * constructor call. Code that holds a ModuleFactory can get print, status, connection, scanner,
 * sensor, ribbon, setting and error-reporting modules without naming their classes.
 */
package app.printer.factory;

import android.app.Activity;

import core.CodeSource;
import core.ModuleHost;

public interface ModuleFactory {

    printjob.PrintJob createPrintJob(ModuleHost host, bluetooth.BluetoothDevice connection);

    status.StatusMonitor createStatusMonitor(ModuleHost host);

    connection.Connection createConnection(ModuleHost host, boolean shouldOpen);

    command.CommandQueue createCommandQueue(ModuleHost host);

    bluetooth.BluetoothDevice createBluetoothDevice(ModuleHost host, Activity activity, CodeSource codeSource);

    scanner.DeviceScanner createDeviceScanner(ModuleHost host);

    sensor.LabelSensor createLabelSensor(ModuleHost host);

    session.PrintSession createPrintSession(ModuleHost host, bluetooth.BluetoothDevice connection);

    ribbon.RibbonMonitor createRibbonMonitor(ModuleHost host);

    setting.DeviceSetting createDeviceSetting(ModuleHost host, setting.DeviceType deviceType, String deviceName);

    report.ErrorReporter createErrorReporter(ModuleHost host);
}
