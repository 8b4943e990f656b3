/*
 * Implements ModuleFactory by building each module with a direct constructor call, passing the
 * ModuleHost and any other arguments through unchanged. Each method returns a new instance on
 * every call. The factory has no fields, caches nothing and needs no call order, so one instance
 * can serve any number of hosts.
 */
package app.printer.factory;

import android.app.Activity;

import core.CodeSource;
import core.ModuleHost;

public class DefaultModuleFactory implements ModuleFactory {

    @Override
    public printjob.PrintJob createPrintJob(ModuleHost host, bluetooth.BluetoothDevice connection) {
        return new printjob.PrintJob(host, connection);
    }

    @Override
    public status.StatusMonitor createStatusMonitor(ModuleHost host) {
        return new status.StatusMonitor(host);
    }

    @Override
    public connection.Connection createConnection(ModuleHost host, boolean shouldOpen) {
        return new connection.Connection(host, shouldOpen);
    }

    @Override
    public command.CommandQueue createCommandQueue(ModuleHost host) {
        return new command.CommandQueue(host);
    }

    @Override
    public bluetooth.BluetoothDevice createBluetoothDevice(ModuleHost host, Activity activity, CodeSource codeSource) {
        return new bluetooth.BluetoothDevice(host, activity, codeSource);
    }

    @Override
    public scanner.DeviceScanner createDeviceScanner(ModuleHost host) {
        return new scanner.DeviceScanner(host);
    }

    @Override
    public sensor.LabelSensor createLabelSensor(ModuleHost host) {
        return new sensor.LabelSensor(host);
    }

    @Override
    public session.PrintSession createPrintSession(ModuleHost host, bluetooth.BluetoothDevice connection) {
        return new session.PrintSession(host, connection);
    }

    @Override
    public ribbon.RibbonMonitor createRibbonMonitor(ModuleHost host) {
        return new ribbon.RibbonMonitor(host);
    }

    @Override
    public setting.DeviceSetting createDeviceSetting(ModuleHost host, setting.DeviceType deviceType, String deviceName) {
        return new setting.DeviceSetting(host, deviceType, deviceName);
    }

    @Override
    public report.ErrorReporter createErrorReporter(ModuleHost host) {
        return new report.ErrorReporter(host);
    }
}
