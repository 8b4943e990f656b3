// Stand-in for the label printer's BLE radio: a bonded LE device whose GATT server (Device Information with the
// model number, and a service with a notify characteristic for replies and a write-without-response one for
// commands) is served through Robolectric's GATT shadows. What the app writes comes out of `in`; what is
// written to `out` reaches the app as notifications.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.Arrays;
import java.util.UUID;
import org.robolectric.RuntimeEnvironment;

/**
 * Only the callbacks overridden here are passed on to the app's callback; any other that the
 * shadow raises lands in BluetoothGattCallback's empty defaults, whereas on Android the app's own
 * callback gets every one.
 */
final class BlePrinter extends BluetoothGattCallback {
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

    final PipedInputStream in = new PipedInputStream(1 << 16);
    final OutputStream out = new Notifier();
    private final PipedOutputStream sink = new PipedOutputStream();
    private final String name;
    private final String mac;
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCallback app;
    private volatile BluetoothGattCharacteristic notify;
    private volatile boolean notifying, lost;
    private volatile int mtu = 23;

    /** Registers a bonded LE device of that name; each connectGatt to it gets this printer's GATT server. */
    BlePrinter(String name, String mac) throws IOException {
        this.name = name;
        this.mac = mac;
        sink.connect(in);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(LabelPrinterDevice.pair(name, mac, BluetoothDevice.DEVICE_TYPE_LE)).setGattConnectionInterceptor(this::accept);
    }

    // A new GATT client: serve the services, sit between the shadow and the app's callback, come up 50 ms later.
    // A printer that lost power never comes up.
    private void accept(BluetoothGatt g) {
        if (lost) {
            return;
        }
        BluetoothGattService service = new BluetoothGattService(uuid("FF00"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic n = new BluetoothGattCharacteristic(uuid("FF01"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
        n.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(n);
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid("FF02"),
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        shadowOf(g).addDiscoverableService(service);
        BluetoothGattService info = new BluetoothGattService(uuid("180A"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic model = new BluetoothGattCharacteristic(uuid("2A24"),
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        model.setValue(name);
        info.addCharacteristic(model);
        shadowOf(g).addDiscoverableService(info);
        shadowOf(g).allowCharacteristicNotification(n);
        app = shadowOf(g).getGattCallback();
        shadowOf(g).setGattCallback(this);
        notify = n;
        notifying = false;
        mtu = 23;
        gatt = g;
        // Runs only once the main looper's clock has passed 50 ms, which is five host pump steps,
        // unlike a real link that comes up on its own time.
        new Handler(Looper.getMainLooper()).postDelayed(() -> shadowOf(g).notifyConnection(mac), 50);
    }

    private static UUID uuid(String s) {
        return UUID.fromString("0000" + s + "-0000-1000-8000-00805F9B34FB");
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
        app.onConnectionStateChange(g, status, newState);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
        app.onServicesDiscovered(g, status);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
        if (d.getUuid().equals(CCCD) && d.getCharacteristic() == notify) {
            notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        }
        app.onDescriptorWrite(g, d, status);
    }

    @Override
    public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
        this.mtu = mtu;
        app.onMtuChanged(g, mtu, status);
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        app.onCharacteristicRead(g, c, status);
    }

    @Override
    public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
        app.onReadRemoteRssi(g, rssi, status);
    }

    // A command chunk arrived: it goes to the printer's input.
    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
        // Writes to any characteristic, not only FF02, are fed to the printer's input.
        app.onCharacteristicWrite(g, c, status);
        try {
            sink.write(c.getValue());
        } catch (IOException e) {
            // the printer is gone
        }
    }

    /** The printer's output: notifications of at most MTU - 3 bytes; closing it drops the link. */
    private final class Notifier extends OutputStream {
        @Override
        public void write(int b) {
            write(new byte[] {(byte) b}, 0, 1);
        }

        @Override
        public void write(byte[] b, int off, int len) {
            for (int i = off; notifying && i < off + len; i += mtu - 3) {
                byte[] value = Arrays.copyOfRange(b, i, Math.min(off + len, i + mtu - 3));
                notify.setValue(value);
                app.onCharacteristicChanged(gatt, notify, value);
            }
        }

        @Override
        public void close() throws IOException {
            lost = true;
            if (gatt != null) {
                shadowOf(gatt).notifyDisconnection(mac);
            }
            sink.close();
        }
    }
}
