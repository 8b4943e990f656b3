/*
 * Drives a printer over Bluetooth SPP, BLE or USB as one process-wide instance, and turns every
 * public request into a Message for its WorkerThread. Two StateMachine objects hold the logic. The
 * main one, with the state codes onFsmEvent switches on, runs the connect, bond-wait,
 * transport-open and handshake steps, then connected idle and the print, raw-data and
 * set-parameter jobs. The bond one, in onBondFsmEvent, enables the adapter, bonds a device or runs
 * discovery, and hands its result back to the main one as event 5242880. Printer replies reach
 * handleCommand, which fills pendingStatus and posts 268435456 or 536870912 so the waiting state
 * can move on; applyPendingStatus later publishes pendingStatus as currentParam. A handler that
 * returns 2 parks its message in pendingMessages, and a later state replays it through
 * removePendingMessages, so init must come first and quit cancels what is queued before
 * disconnecting.
 */
package app.printer2;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;

import printer.ble.BleDataChannel;
import printer.ble.BluetoothUtils;
import barcode.BaseWriter;
import app.printer.BitmapPackager;
import app.printer.Packet;
import app.printer.PacketBuffer;
import app.printer.PrintOptions;
import app.printer.PrinterDefaults;
import app.printer.PrinterListener;
import usb.UsbDataChannel;
import usb.UsbDeviceManager;
import app.util.BaseApplication;
import app.util.CountingSemaphore;
import app.util.HexDispatcher;

import app.util.Logger;
import app.util.NumberValue;
import app.util.StateMachine;
import app.util.TextUtil;
import app.util.WorkerThread;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BluetoothPrinter extends WorkerThread implements PrinterDefs, PrinterDefs.PrinterCallback {
    /**
     * The single object createInstance hands out. UsbMonitor posts to it, and quit clears it only
     * when quit is called on this same object.
     */
    protected static BluetoothPrinter instance;
    /**
     * Created lazily by getUsbMonitor, or by init when the device has USB host support. quit
     * unregisters it and drops it.
     */
    private static UsbDeviceManager usbMonitor;
    public static final Logger LOG = Logger.get("Bluetooth.Printer");
    /**
     * When set, the handshake in state 270532608 first sends a lone -128 byte and waits for the
     * printer's -128 reply before the full query. isAutoReconnect returns this value.
     */
    private static boolean autoReconnect = BaseWriter.booleanOrDefault(PrinterConfig.ConfigDefaults.AUTO_RECONNECT, false);
    /**
     * Delay in ms before CancelTask runs while connected with the screen not visible. A value of 0
     * or less also leaves handler2 unset, so the connected states never attach it.
     */
    private static int reconnectInterval = BaseWriter.formatCodeOrDefault(PrinterConfig.ConfigDefaults.RECONNECT_INTERVAL, 200);
    /**
     * Lets createConnectRequest pick BLE for a dual-mode model that is not yet bonded.
     */
    public static boolean useBleScan = BaseWriter.booleanOrDefault(PrinterConfig.ConfigDefaults.USE_BLE_SCAN, true);
    // Challenge sent with command -98 and the reply expected from the printer.
    private static byte[] keyA;
    private static byte[] keyB;
    private static boolean initialized;
    // Reconnect delays in seconds.
    private static long[] reconnectDelays;
    /**
     * A do-nothing listener used as a marker by identity. Requests made with it go out with arg1
     * 1, which handleWorkerMessage reads as automatic: it keeps pendingAddress, and a reconnect
     * made this way skips the Connecting report and Start.
     */
    private static PrinterService.StatusListener defaultCallback;
    /**
     * Gets progress and state callbacks. It is read through currentListener, which yields null
     * until init has completed.
     */
    private PrinterService.PrinterEventListener listener = null;
    /**
     * One-shot status callback of the request now running. notifyCopyStatus clears it after any
     * status other than Info or Start.
     */
    private PrinterService.StatusListener currentCallback = null;
    /**
     * Held from a discovery request until the discovery state starts, which moves it into
     * currentCallback.
     */
    private PrinterService.StatusListener discoveryCallback = null;
    /**
     * Settings bundle of the running set-parameter job, passed as the data of its status reports.
     */
    private Bundle printBundle = null;
    /**
     * Content of the running print, passed to its callback and to each progress report.
     */
    private Object pendingPayload = null;
    /**
     * Segment chain of the running print or raw-data job.
     */
    private PacketBuffer.PacketChain printTask = null;
    /**
     * Next segment of printTask to send, or null once the whole chain has gone out.
     */
    private PacketBuffer.Segment printTaskCallback = null;
    /**
     * Exists only when reconnectInterval is positive. It is attached to BaseApplication on
     * entering the connected state, and removed in idle and in onFini.
     */
    private Handler handler2 = null;
    /**
     * Main state machine; its states are the codes that onFsmEvent switches on.
     */
    protected StateMachine handleFsmEvent = null;
    /**
     * Adapter, bonding and discovery state machine; its states are the codes that onBondFsmEvent
     * switches on.
     */
    protected StateMachine bondFsm = null;
    /**
     * Receiver for classic discovery results. startScan registers it and stopScan removes it.
     */
    protected BroadcastReceiver discoveryReceiver = null;
    /**
     * Receiver for adapter state, bond state and pairing request broadcasts, registered in onInit
     * and removed in onFini.
     */
    private BroadcastReceiver bondReceiver = null;
    /**
     * Set only while an LE scan runs. stopScan checks it to decide whether there is an LE scan to
     * stop.
     */
    protected BluetoothAdapter.LeScanCallback leScanCallback = null;
    /**
     * Copies of messages a handler deferred by returning 2, kept in arrival order. The list is set
     * to null whenever it empties.
     */
    private ArrayList<Message> pendingMessages = null;
    /**
     * Copies the running print asks for; always at least 1 once a job starts.
     */
    private int copies = 0;
    /**
     * Copy now printing. It is negative while that copy has not started: -1 before the first
     * segment, and -(n+1) after copy n succeeds. The first segment sent for a copy turns it
     * positive.
     */
    private int currentCopy = 0;
    /**
     * Bytes the printer last said it can take, from the 119 reply (the word times 500). The print
     * path subtracts each segment it sends, and the wait states refill it from the next reply.
     */
    private int remainingBytes = 0;
    /**
     * Discovery mode taken from the request's arg: bit 2 starts an LE scan, bit 1 starts classic
     * discovery, and both may be set.
     */
    private int scanMode = 0;
    /**
     * Status byte from the latest 112 reply. sendPrintHeader sets it to -1 before each query.
     */
    private byte statusCode = 0;
    /**
     * Four bytes that a -98 reply must match for authState to become 1.
     */
    private byte[] expectedSignature = keyB;
    /**
     * 0 when no challenge is pending, and 2 or more while a -98 challenge is unanswered; it rises
     * by one each time a print starts, up to 99. A matching reply sets 1 and a mismatching one
     * sets 99, and the next sendPrintHeader resets both to 0.
     */
    private byte authState = 0;
    /**
     * Reconnect tries since the link went down. It indexes reconnectDelays and is reset in idle
     * and on entering the connected state.
     */
    private int reconnectCount = 0;
    /**
     * Tells handleCommand which name the next 121 reply holds: 1 device name, 2 series name, 3
     * internal name. sendCommandSequence sets it and each reply advances it.
     */
    private byte bondMode = 0;
    /**
     * Application context from init. It is null before init and after onFini, and isInitialized
     * reads null as not ready.
     */
    private Context context = null;
    /**
     * Reported connection state. Only setConnectionState changes it, and it is read under lock.
     */
    private PrinterService.ConnectionState connectionState = PrinterService.ConnectionState.Disconnected;
    /**
     * onStateChange opens it so that waitForState checks the state again without waiting out its
     * slice.
     */
    private CountingSemaphore stateWaiter = new CountingSemaphore();
    /**
     * Transport of the connect in progress, copied in onConnectResult from the request that
     * createConnectRequest built.
     */
    private PrinterService.ConnectionType transportType = PrinterService.ConnectionType.SPP;
    /**
     * Devices seen by the running discovery, each with its own expiry.
     */
    protected final DiscoveredDevices discovered = new DiscoveredDevices();
    /**
     * The value passed to the first createInstance call. sendCommandSequence sends it with the 120
     * query, as one byte below 256 and as a short from 256 up.
     */
    private short flags = 0;
    /**
     * Open channel to the printer, or null. sendPacket writes through it, and the states replace
     * it when a link opens or closes.
     */
    protected PrinterListener transport = null;
    /**
     * Model data from classifyName. productModel, productVariant, flags, speed and bufferSize are
     * later overwritten from the printer's 120, 113 and 114 replies.
     */
    private BluetoothUtils.ConnectOptions deviceParams = new BluetoothUtils.ConnectOptions();
    /**
     * Address of the connection being made or in use. Idle clears it.
     */
    protected PrinterService.PrinterAddress currentAddress = null;
    /**
     * Last device asked for through connectDevice. It stays set after a disconnect, so
     * reconnectLast and the reconnect wait can go back to it.
     */
    private PrinterService.PrinterAddress connectedDevice = null;
    /**
     * Published printer parameters. applyPendingStatus replaces the object as a whole, and
     * getStatus returns it.
     */
    private PrinterParam currentParam = PrinterDefaults.applyStatus(null);
    /**
     * Working copy that handleCommand fills from each reply; applyPendingStatus publishes it.
     */
    private PrinterParam pendingStatus = PrinterDefaults.applyStatus(null);
    /**
     * Held from the start of a job until 15 s after the job ends, or released at once by quit.
     */
    private PowerManager.WakeLock wakeLock = null;
    /**
     * Delayed release posted by releaseWakeLockIfIdle. acquireWakeLock removes it when a new job
     * starts before it runs.
     */
    private Runnable releaseRunnable = null;
    /**
     * Address to connect to once idle again. It is saved when a USB printer takes over from a
     * Bluetooth one.
     */
    private PrinterService.PrinterAddress pendingAddress = null;
    /**
     * Request codes to cancel. requestCancel and quit OR codes in, and handling the cancel message
     * 2 clears it.
     */
    private int pendingMask = 0;
    /**
     * Device and PIN the bond FSM is bonding with. A bond request sets it, and the bond FSM's idle
     * entry clears it.
     */
    protected DeviceTarget onPrinterState = null;
    /**
     * Last packet read. It is stored when message 536870912 is handled, so the state handlers can
     * check its type.
     */
    private Packet normalizeDevice = null;
    /**
     * Thread running RfcommConnectTask while the SPP connect state waits for a socket.
     */
    protected Thread connectThread = null;

    public static boolean isAutoReconnect() {
        return autoReconnect;
    }

    /**
     * Request data paired with the caller's status callback. onCancelMessage and the failing
     * states hand payload back through that callback.
     */
    public static class CallbackPayload {
        public final Object payload;
        public final PrinterService.StatusListener callback;

        protected CallbackPayload(Object payload, PrinterService.StatusListener callback2) {
            this.payload = payload;
            this.callback = callback2;
        }
    }

    /**
     * Payload with neither data nor a callback.
     */
    public static final class EmptyPayload extends CallbackPayload {
        protected EmptyPayload() {
            super(null, null);
        }
    }

    /**
     * Connect or reconnect request. payload is the address, and connectionType is the concrete
     * transport createConnectRequest picked.
     */
    public static final class ConnectRequest extends CallbackPayload {
        public final PrinterService.ConnectionType connectionType;

        protected ConnectRequest(PrinterService.ConnectionType connectionType2, PrinterService.PrinterAddress address, PrinterService.StatusListener callback) {
            super(address, callback);
            this.connectionType = connectionType2;
        }

        public final PrinterService.PrinterAddress getAddress() {
            return (PrinterService.PrinterAddress) this.payload;
        }
    }

    /**
     * Print request for one bitmap. bundle carries options such as PRINT_COPIES.
     */
    public static final class BitmapRequest extends CallbackPayload {
        public final Bundle bundle;

        public BitmapRequest(Bitmap bitmap, Bundle bundle2, PrinterService.StatusListener callback) {
            super(bitmap, callback);
            this.bundle = bundle2;
        }
    }

    /**
     * Bond target for the bond FSM. An empty pin is filled in from the device's shown name.
     */
    public final class DeviceTarget {
        public final PrinterService.PrinterAddress address;
        public final String pin;

        public DeviceTarget(String address, String pin) {
            this(new PrinterService.PrinterAddress(address, PrinterService.ConnectionType.SPP), pin);
        }

        private DeviceTarget(PrinterService.PrinterAddress address, String pin) {
            // An empty pin is replaced by whatever classifyName derives from the shown name.
            if (TextUtils.isEmpty(pin)) {
                BluetoothUtils.ConnectOptions options = new BluetoothUtils.ConnectOptions();
                BluetoothUtils.classifyName(address.shownName, options);
                pin = options.pin;
            }
            this.address = address;
            this.pin = pin;
        }
    }

    /**
     * Raw-data request; payload is the PacketChain to send.
     */
    public static final class DataRequest extends CallbackPayload {
        public DataRequest(PacketBuffer.PacketChain packet, PrinterService.StatusListener callback) {
            super(packet, callback);
        }

        public final PacketBuffer.PacketChain getPacket() {
            return (PacketBuffer.PacketChain) this.payload;
        }
    }

    /**
     * Watches USB attach and detach. It forwards them to the printer as 8388608 and 9437184, the
     * same codes the main FSM uses for a Bluetooth link going up and down.
     */
    public static final class UsbMonitor extends UsbDeviceManager {
        public UsbMonitor(Context context) {
            super(context);
        }

        @Override
        protected final void onDeviceAttached(UsbDevice device) {
            // Read once into a local, because quit can set instance to null.
            WorkerThread printer = BluetoothPrinter.instance;
            if (printer != null) {
                printer.sendMessageObj(8388608, device);
            }
        }

        @Override
        protected final void onDeviceDetached(UsbDevice device) {
            WorkerThread printer = BluetoothPrinter.instance;
            if (printer != null) {
                printer.sendMessageObj(9437184, device);
            }
        }

        @Override
        public final boolean isSupportedDevice(UsbDevice usbDevice) {
            // Among the devices the base class accepts, only product IDs 20480 to 49151 (0x5000 to
            // 0xBFFF) qualify.
            if (!super.isSupportedDevice(usbDevice)) {
                return false;
            }
            int productId = usbDevice.getProductId();
            return productId >= 20480 && productId < 49152;
        }
    }

    /**
     * Keeps the devices found in the running discovery, each with a deadline. cleanupExpired
     * reports a device not seen again by its deadline as timed out.
     */
    public final class DiscoveredDevices {
        final BluetoothPrinter printer = BluetoothPrinter.this;
        /**
         * Synchronized, unlike firstSeen and expiry, because getDiscoveredDevices copies it out on
         * whatever thread calls it.
         */
        public final Map<String, PrinterService.PrinterAddress> addresses = Collections.synchronizedMap(new HashMap<>());
        /**
         * Time of the most recent sighting per key; record overwrites it on each sighting.
         */
        private Map<String, Date> firstSeen = new HashMap<>();
        /**
         * Per-key deadline after which cleanupExpired drops the entry. A key with no entry here
         * never expires.
         */
        private Map<String, Date> expiry = new HashMap<>();
        private Runnable cleanupTask = null;
        private Date startTime = null;

        protected DiscoveredDevices() {
        }

        /**
         * Opens a new scan window: clears every entry, stamps startTime and posts cleanupTask to
         * run 300 ms later.
         */
        public final void reset() {
            this.startTime = new Date();
            this.addresses.clear();
            this.firstSeen.clear();
            this.expiry.clear();
            if (this.cleanupTask == null) {
                this.cleanupTask = new PollTask(this);
            }
            BluetoothPrinter.this.postRunnableDelayed(this.cleanupTask, 300L);
        }

        /**
         * Sets when an entry expires unless it is seen again. A first sighting uses the time since
         * the scan started, held between 7 and 12 s. Seen 3 s in, it expires 7 s later; 9 s in, 9
         * s later; 20 s in, 12 s later. A repeat sighting uses the gap since the last one, held
         * between 5 and 12 s. A permanent of true, or no running scan, removes the expiry.
         */
        public final void record(PrinterService.PrinterAddress printerAddress, boolean permanent) {
            Date now = new Date();
            String key = printerAddress.getKey();
            if (!permanent && this.startTime != null) {
                long delay = 12000L;
                long time = now.getTime();
                if (this.firstSeen.containsKey(key)) {
                    long elapsed = time - this.firstSeen.get(key).getTime();
                    if (elapsed >= 5000L) {
                        if (elapsed <= 12000L) {
                            delay = elapsed;
                        }
                    } else {
                        delay = 5000L;
                    }
                } else {
                    long elapsed = time - this.startTime.getTime();
                    if (elapsed >= 7000L) {
                        if (elapsed <= 12000L) {
                            delay = elapsed;
                        }
                    } else {
                        delay = 7000L;
                    }
                }
                this.expiry.put(key, new Date(now.getTime() + delay));
            } else {
                this.expiry.remove(key);
            }
            this.addresses.put(key, printerAddress);
            // Overwritten on every sighting, so the next repeat sighting measures its gap from
            // this one.
            this.firstSeen.put(key, now);
        }

        /**
         * Stops the posted cleanup and closes the scan window. addresses keeps its entries, so
         * getDiscoveredDevices still lists what was found.
         */
        public final void cancelCleanup() {
            if (this.cleanupTask != null) {
                BluetoothPrinter.this.removeRunnable(this.cleanupTask);
                this.cleanupTask = null;
            }
            this.firstSeen.clear();
            this.expiry.clear();
            this.startTime = null;
        }

        /**
         * Reports and drops each entry whose deadline has passed. Keys are collected first and
         * removed from expiry after the loop, because removing them from the map being iterated
         * would break the iteration.
         */
        public final void cleanupExpired() {
            // Outside a scan window nothing expires.
            if (this.startTime == null) {
                return;
            }
            List<String> list = new ArrayList<>();
            Date date = new Date();
            for (Map.Entry<String, Date> next : this.expiry.entrySet()) {
                if (next.getValue().before(date)) {
                    String key = next.getKey();
                    // An entry whose address is already gone is dropped without a report.
                    if (this.addresses.containsKey(key)) {
                        BluetoothPrinter.this.onDiscovery(this.addresses.get(key), PrinterService.CopyStatus.Timeout);
                    }
                    this.addresses.remove(key);
                    list.add(key);
                }
            }
            for (String key : list) {
                this.expiry.remove(key);
            }
        }
    }

    /**
     * Instances come only from createInstance. handler2 is created on the main looper, and only
     * when reconnectInterval is positive.
     */
    private BluetoothPrinter() {
        if (reconnectInterval > 0) {
            this.handler2 = new ConnectHandler(this, Looper.getMainLooper());
        }
    }

    /**
     * Handler for state 272629760, the full query after the handshake. Entry clones currentParam
     * into pendingStatus so the replies build on the current values, arms a 6 s timeout and sends
     * query group 1 after 10 ms. The 119 at the end of that sequence answers with 268435456, which
     * ends the state.
     */
    private int handleCommandResult(int event) {
        switch (event) {
            case 268435456:
                // With the default packet markers, a second query (group 2, in state 273678336)
                // follows; otherwise the handshake ends here.
                if (Packet.hasDefaultMarkers()) {
                    this.handleFsmEvent.transitionTo(273678336);
                } else {
                    applyPendingStatus();
                    notifyCopyStatus(PrinterService.CopyStatus.Success, this.currentAddress);
                    // Status is applied and Success sent before leaving. The exit of the connect
                    // states then sends Failed, but notifyCopyStatus has already cleared the
                    // callback, so that Failed reaches no one.
                    forceDisconnect(536936448);
                }
                return 1;
            case StateMachine.ET_ENTER_EVENT:
                // Clears skipCrc, which query groups 4 and 8 set while they are written.
                Packet.skipCrc = false;
                synchronized (this.lock) {
                    this.pendingStatus = this.currentParam.clone();
                }
                this.handleFsmEvent.sendDefaultDelayed(6000L);
                this.handleFsmEvent.sendDelayedEnter(10L);
                break;
            case StateMachine.ET_EXIT_EVENT:
                this.handleFsmEvent.cancelDefault();
                this.handleFsmEvent.cancelEnterMessage();
                break;
            case StateMachine.ET_DEFAULT_EVENT:
                // No answer within 6 s sends the FSM back to idle.
                this.handleFsmEvent.transitionTo(16777216);
                return 1;
            case StateMachine.ET_DELAYED_ENTER_EVENT:
                // A failed write also drops to idle at once instead of waiting for the timeout.
                if (!sendCommandSequence(1)) {
                    this.handleFsmEvent.transitionTo(16777216);
                }
                return 1;
            default:
                break;
        }
        return 0;
    }

    /**
     * Creates the monitor on first use, under the class lock that createInstance and quit also
     * take.
     */
    public static UsbDeviceManager getUsbMonitor() {
        synchronized (BluetoothPrinter.class) {
            if (usbMonitor == null) {
                usbMonitor = new UsbMonitor(BaseApplication.getContext());
                LOG.debug("DzPrinter.getUsbMonitor() created.");
            }
            return usbMonitor;
        }
    }

    /**
     * Returns null once onFini has cleared the context, so callbacks fired during shutdown reach
     * no listener.
     */
    private PrinterService.PrinterEventListener currentListener() {
        synchronized (this.lock) {
            if (!isInitialized()) {
                return null;
            }
            return this.listener;
        }
    }

    /**
     * Builds and sends the query that follows a connect. Each byte is a command, and handleCommand
     * stores the reply of the same type: for example 113 fills printerDPI and 121 a name. groups 0
     * sends just 120. Otherwise each set bit adds one block (1, 2, 4, 8), and the packet always
     * ends with 119, whose reply posts 268435456 to close the query. Over USB the commands go out
     * in small packets 10 ms apart. Returns false as soon as any write or send fails.
     */
    private boolean sendCommandSequence(int groups) {
        PacketBuffer packet = new PacketBuffer();
        // Group 0 is a single command with no trailing 119; the long 120 reply posts 268435456
        // itself in handleCommand.
        if (groups == 0) {
            if (!packet.writeByte((byte) 120)) {
                return false;
            }
            return sendPacket(packet);
        }
        boolean group1 = (groups & 1) != 0;
        boolean group2 = (groups & 2) != 0;
        boolean group4 = (groups & 4) != 0;
        boolean group8 = (groups & 8) != 0;
        if (group1) {
            // USB always sends 16 as the 120 argument. Other transports send flags, written as a
            // short once it reaches 256.
            if (this.transport instanceof UsbDataChannel) {
                if (!packet.writePair((byte) 120, (byte) 16)) {
                    return false;
                }
            } else if (this.flags >= 256) {
                if (!packet.writeCommandShort((byte) 120, this.flags)) {
                    return false;
                }
            } else if (!packet.writePair((byte) 120, (byte) this.flags)) {
                return false;
            }
            if (!packet.writeByte((byte) 121) || !packet.writeByte((byte) 122)) {
                return false;
            }
            // Over USB each chunk is sent as soon as it is built and a fresh buffer is started,
            // with a 10 ms pause before the next chunk.
            if (this.transport instanceof UsbDataChannel) {
                if (!sendPacket(packet)) {
                    return false;
                }
                packet = new PacketBuffer();
                BaseApplication.sleepQuietly(10L);
            }
            if (!packet.writeByte((byte) 124) || !packet.writeByte((byte) 125) || !packet.writeByte((byte) 113) || !packet.writeByte((byte) 114)) {
                return false;
            }
            if (this.transport instanceof UsbDataChannel) {
                if (!sendPacket(packet)) {
                    return false;
                }
                packet = new PacketBuffer();
                BaseApplication.sleepQuietly(10L);
            }
            if (!packet.writeByte((byte) 117) || !packet.writeByte((byte) 67) || !packet.writeByte((byte) 68) || !packet.writeByte((byte) 66)) {
                return false;
            }
            if (this.transport instanceof UsbDataChannel) {
                if (!sendPacket(packet)) {
                    return false;
                }
                packet = new PacketBuffer();
                BaseApplication.sleepQuietly(10L);
            }
            if (!packet.writeByte((byte) 69) || !packet.writeByte((byte) 71) || !packet.writeByte((byte) 72) || !packet.writeByte((byte) 73)) {
                return false;
            }
            if (this.transport instanceof UsbDataChannel) {
                if (!sendPacket(packet)) {
                    return false;
                }
                packet = new PacketBuffer();
                BaseApplication.sleepQuietly(10L);
            }
            if (!packet.writeByte((byte) 82) || !packet.writeByte((byte) 87) || !packet.writeByte((byte) 89)) {
                return false;
            }
            if (this.transport instanceof UsbDataChannel) {
                if (!sendPacket(packet)) {
                    return false;
                }
                packet = new PacketBuffer();
                BaseApplication.sleepQuietly(10L);
            }
        }
        if (group2) {
            // Two more 121 queries. Together with group 1's single 121, the three replies are read
            // in order as device name, series name and internal name.
            if (!packet.writePair((byte) 121, (byte) 83) || !packet.writePair((byte) 121, (byte) 68)) {
                return false;
            }
            if (this.transport instanceof UsbDataChannel) {
                if (!sendPacket(packet)) {
                    return false;
                }
                packet = new PacketBuffer();
                BaseApplication.sleepQuietly(10L);
            }
            // A block opened by -128 127 and closed by -128 0. handleCommand reads its replies as
            // battery level (-125), flags (-124), hardware id (-97 10) and printed length (-97
            // 41).
            if (!packet.writePair((byte) -128, (byte) 127) || !packet.writeTriple((byte) -125, (byte) 1, (byte) 0) || !packet.writePair((byte) -124, (byte) 0) || !packet.writePair((byte) -97, (byte) 10) || !packet.writeTriple((byte) -97, (byte) 41, (byte) 68)) {
                return false;
            }
            if (this.transport instanceof UsbDataChannel) {
                if (!sendPacket(packet)) {
                    return false;
                }
                packet = new PacketBuffer();
                BaseApplication.sleepQuietly(10L);
            }
            if (!packet.writePair((byte) -128, (byte) 0)) {
                return false;
            }
        }
        if (group4) {
            // skipCrc stays set while this block is written and is cleared at the block's end;
            // group 8 does the same.
            Packet.skipCrc = true;
            if (!packet.writePair((byte) -128, (byte) 127)) {
                return false;
            }
            if (!packet.writePair((byte) -97, (byte) 10) || !packet.writePair((byte) -97, (byte) 17)) {
                return false;
            }
            if (this.transport instanceof UsbDataChannel) {
                if (!sendPacket(packet)) {
                    return false;
                }
                packet = new PacketBuffer();
                BaseApplication.sleepQuietly(10L);
            }
            // Going by how handleCommand reads the replies, -97 97 asks for the UID words and
            // sizes, 127 for the four id parts and 115 for the counters.
            if (!packet.writeTriple((byte) -97, (byte) 97, (byte) -127) || !packet.writeByte((byte) 127) || !packet.writeByte((byte) 115)) {
                return false;
            }
            if (this.transport instanceof UsbDataChannel) {
                if (!sendPacket(packet)) {
                    return false;
                }
                packet = new PacketBuffer();
                BaseApplication.sleepQuietly(10L);
            }
            if (!packet.writePair((byte) -128, (byte) 0)) {
                return false;
            }
            Packet.skipCrc = false;
        }
        if (group8) {
            Packet.skipCrc = true;
            // The two -120 requests, with arguments 2 and 1, match the two reply kinds
            // handleCommand parses: battery voltage, and battery percent with head temperature.
            if (!packet.writeByte((byte) 112) || !packet.writePair((byte) -128, (byte) 127) || !packet.writeData((byte) -120, new byte[]{2})) {
                return false;
            }
            if (this.transport instanceof UsbDataChannel) {
                if (!sendPacket(packet)) {
                    return false;
                }
                packet = new PacketBuffer();
                BaseApplication.sleepQuietly(10L);
            }
            if (!packet.writeData((byte) -120, new byte[]{1})) {
                return false;
            }
            if (!packet.writeByte((byte) 67) || !packet.writeByte((byte) 68)) {
                return false;
            }
            if (this.transport instanceof UsbDataChannel) {
                if (!sendPacket(packet)) {
                    return false;
                }
                packet = new PacketBuffer();
                BaseApplication.sleepQuietly(10L);
            }
            if (!packet.writeByte((byte) 66) || !packet.writeByte((byte) 69) || !packet.writeByte((byte) 82)) {
                return false;
            }
            if (this.transport instanceof UsbDataChannel) {
                if (!sendPacket(packet)) {
                    return false;
                }
                packet = new PacketBuffer();
                BaseApplication.sleepQuietly(10L);
            }
            if (!packet.writeByte((byte) 77) || !packet.writeByte((byte) 71) || !packet.writeByte((byte) 87)) {
                return false;
            }
            if (this.transport instanceof UsbDataChannel) {
                if (!sendPacket(packet)) {
                    return false;
                }
                packet = new PacketBuffer();
                BaseApplication.sleepQuietly(10L);
            }
            if (!packet.writeByte((byte) 72) || !packet.writePair((byte) -128, (byte) 0)) {
                return false;
            }
            Packet.skipCrc = false;
        }
        // Every query except group 0 ends with 119. Its reply sets remainingBytes and posts
        // 268435456, which the waiting state takes as the end of the query.
        if (!packet.writeByte((byte) 119)) {
            return false;
        }
        // Sets which name the first 121 reply holds. With groups 1 and 2 together, the three
        // replies read as name, series and internal name; with group 2 alone, the two replies read
        // as series and internal name.
        if (group1) {
            this.bondMode = 1;
        } else if (group2) {
            this.bondMode = 2;
        } else {
            this.bondMode = 0;
        }
        return sendPacket(packet);
    }

    /**
     * Same as createInstance(0). The flags value only counts on the call that creates the
     * instance.
     */
    public static PrinterDefs getInstance() {
        return createInstance((short) 0);
    }

    /**
     * Opens the selected USB printer and makes it the transport. It looks the device up by the
     * address's macAddress and, failing that, takes any attached supported device; the device
     * needs both an IN and an OUT endpoint. On success currentAddress is rebuilt from the actual
     * device and currentParam reset to that device's defaults. Any failure or exception closes the
     * opened connection and returns false.
     */
    private boolean openUsbConnection() {
        UsbDeviceConnection usbDeviceConnection = null;
        try {
            PrinterService.PrinterAddress selectedDevice = getSelectedDevice();
            if (!PrinterService.PrinterAddress.isUsb(selectedDevice)) {
                return false;
            }
            UsbDeviceManager usbMonitor2 = getUsbMonitor();
            if (usbMonitor2 == null) {
                return false;
            }
            UsbDevice findDevice = usbMonitor2.findDevice(selectedDevice.macAddress, true);
            if (findDevice == null) {
                findDevice = usbMonitor2.findAnyDevice();
            }
            if (findDevice == null) {
                return false;
            }
            usbDeviceConnection = UsbDeviceManager.openConnection(usbMonitor2.usbManager, findDevice);
            if (usbDeviceConnection == null) {
                return false;
            }
            UsbDataChannel.UsbInterfaceInfo findPrinterInterfaces = UsbDataChannel.findPrinterInterfaces(findDevice);
            if (findPrinterInterfaces != null && findPrinterInterfaces.endpointIn != null && findPrinterInterfaces.endpointOut != null) {
                PrinterService.PrinterAddress address = new PrinterService.PrinterAddress(findDevice);
                synchronized (this.lock) {
                    this.currentAddress = address;
                    this.currentParam = PrinterDefaults.applyStatus(address);
                }
                this.transport = new UsbPrinterConnection(this, findDevice, usbDeviceConnection, findPrinterInterfaces);
                return true;
            }
            // No usable printer interface: the connection just opened is closed before returning.
            UsbDeviceManager.closeConnection(usbDeviceConnection);
            return false;
        } catch (Throwable th) {
            UsbDeviceManager.closeConnection(usbDeviceConnection);
            UsbDataChannel.log.error(th.getMessage());
            return false;
        }
    }

    /**
     * Used for productVariant 303, which skips the query. pendingStatus becomes a clone of
     * currentParam, filled from deviceParams with 10 darkness levels, 10 speed levels and
     * softwareFlags taken from flag bits 8 to 10 (mask 0x700). currentParam itself is untouched
     * until applyPendingStatus runs.
     */
    private void resetPrintParams() {
        PrinterParam clone;
        synchronized (this.lock) {
            clone = this.currentParam.clone();
            this.pendingStatus = clone;
        }
        BluetoothUtils.ConnectOptions options = this.deviceParams;
        int attributes = clone.attributeFlags = options.flags;
        clone.printerDPI = options.speed;
        clone.printerWidth = options.bufferSize;
        clone.darknessCount = 10;
        clone.darknessMinSuggested = 0;
        clone.speedCount = 10;
        clone.softwareFlags = attributes & 0x700;
    }

    /**
     * Resets and drops the transport, then posts 9437184 (link down) carrying the SPP address
     * built from the transport's name. The name is read before the transport is nulled, and the
     * posted event lets the FSM react to the link that was just closed.
     */
    private void closeTransport() {
        synchronized (this.lock) {
            PrinterListener transport2 = this.transport;
            if (transport2 != null) {
                PrinterService.PrinterAddress address = createSppAddress(null, transport2.getName());
                this.transport.onReset();
                this.transport = null;
                sendMessageObj(9437184, address);
            }
        }
    }

    /**
     * Moves deferred messages whose code shares a bit with mask back to the front of the queue. With
     * moveAll false only the first match moves. With moveAll true all matches move, walking from the end so
     * that pushing each to the front keeps their original order. Returns how many moved, and sets
     * an emptied list to null.
     */
    private int removePendingMessages(int mask, boolean moveAll) {
        int moved = 0;
        if (this.pendingMessages == null) {
            return 0;
        }
        if (!moveAll) {
            Iterator<Message> it = this.pendingMessages.iterator();
            while (it.hasNext()) {
                Message next = it.next();
                if ((next.what & mask) != 0) {
                    // The loop breaks right after this removal, so the iterator is never used
                    // again after the list changes.
                    this.pendingMessages.remove(next);
                    sendMessageAtFront(next);
                    moved = 1;
                    break;
                }
            }
        } else {
            for (int size = this.pendingMessages.size() - 1; size >= 0; size--) {
                Message message = this.pendingMessages.get(size);
                if ((message.what & mask) != 0) {
                    this.pendingMessages.remove(size);
                    sendMessageAtFront(message);
                    moved++;
                }
            }
        }
        if (this.pendingMessages.size() <= 0) {
            this.pendingMessages = null;
        }
        return moved;
    }

    private PrinterService.PrinterAddress getConnectedDevice() {
        synchronized (this.lock) {
            return this.connectedDevice;
        }
    }

    private PrinterService.PrinterAddress getSelectedDevice() {
        synchronized (this.lock) {
            return this.currentAddress;
        }
    }

    /**
     * Reads the RSSI extra from a discovery intent. A value of 0 or above counts as no reading; an
     * absent key reads as 0 from the Bundle, and missing extras or any other exception also give
     * null.
     */
    public static Integer readRssi(Intent intent) {
        try {
            short s = intent.getExtras().getShort("android.bluetooth.device.extra.RSSI");
            if (s >= 0) {
                return null;
            }
            return Integer.valueOf(s);
        } catch (Throwable th) {
            return null;
        }
    }

    /**
     * Publishes pendingStatus as currentParam when an address is selected and the two differ.
     * pendingStatus is then re-cloned, so later replies edit a copy and not the object listeners
     * now hold. The change is reported outside the lock. Returns whether anything was published.
     */
    private boolean applyPendingStatus() {
        PrinterParam oldParam;
        PrinterParam newParam;
        synchronized (this.lock) {
            if (this.currentAddress == null) {
                return false;
            }
            if (this.pendingStatus == null) {
                return false;
            }
            if (this.currentParam.equals(this.pendingStatus)) {
                return false;
            }
            oldParam = this.currentParam;
            newParam = this.pendingStatus;
            this.currentParam = newParam;
            this.pendingStatus = newParam.clone();
        }
        onParamChanged(this.currentAddress, oldParam, newParam);
        return true;
    }

    /**
     * Turns an address into a ConnectRequest with an upper-cased MAC and a concrete transport. For
     * a dual-mode address the model's flagMap entry decides: 1 means BLE only, and gives null
     * without LE support; 2 picks BLE when the device is not bonded (state 12), LE is present and
     * useBleScan is set, and SPP otherwise; any other entry picks SPP. A null address, or one
     * without a MAC, gives null.
     */
    private static ConnectRequest createConnectRequest(PrinterService.PrinterAddress printerAddress, PrinterService.StatusListener statusListener) {
        if (printerAddress == null || !printerAddress.hasMacAddress()) {
            return null;
        }
        PrinterService.ConnectionType connectionType = printerAddress.addressType;
        String upperLocale = TextUtil.toUpperLocale(printerAddress.macAddress);
        if (PrinterService.ConnectionType.isDual(connectionType)) {
            int model = BluetoothUtils.getModel(printerAddress.shownName);
            // flagMap is indexed by model minus one.
            switch (SwitchMaps.flagMap[model - 1]) {
                case 1:
                    if (!BaseApplication.hasBluetoothLe()) {
                        return null;
                    }
                    connectionType = PrinterService.ConnectionType.BLE;
                    break;
                case 2:
                    if (BluetoothUtils.getDefaultBondState(upperLocale) != 12 && BaseApplication.hasBluetoothLe() && useBleScan) {
                        connectionType = PrinterService.ConnectionType.BLE;
                        break;
                    }
                    // fall through
                default:
                    connectionType = PrinterService.ConnectionType.SPP;
                    break;
            }
        }
        String shownName = printerAddress.shownName;
        // An empty shown name is filled with the system's name for the MAC.
        String name = TextUtils.isEmpty(shownName) ? BluetoothUtils.getNameForAddress(upperLocale) : shownName;
        PrinterService.PrinterAddress printerAddress2 = new PrinterService.PrinterAddress(name, upperLocale, connectionType);
        return new ConnectRequest(connectionType, printerAddress2, statusListener);
    }

    /**
     * Starts the scans that scanMode selects and returns true if either one started. A started
     * scan opens a new DiscoveredDevices window. When the transport is a ProgressCallback, it is
     * told that an LE scan started.
     */
    private boolean startScan() {
        boolean started = false;
        if ((this.scanMode & 2) != 0) {
            try {
                this.leScanCallback = new LeScanListener(this);
                if (BluetoothAdapter.getDefaultAdapter().startLeScan(this.leScanCallback)) {
                    PrinterListener transport2 = this.transport;
                    if (transport2 instanceof PrinterListener.ProgressCallback) {
                        ((PrinterListener.ProgressCallback) transport2).onConfirm(true);
                    }
                    started = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if ((this.scanMode & 1) != 0) {
            try {
                this.discoveryReceiver = new SppDiscoveryReceiver(this);
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction("android.bluetooth.device.action.FOUND");
                intentFilter.addAction("android.bluetooth.device.action.NAME_CHANGED");
                BaseWriter.registerReceiver(this.context, this.discoveryReceiver, intentFilter);
                // started stays true if the LE scan already began, even when classic discovery
                // fails to start.
                started = !BluetoothAdapter.getDefaultAdapter().startDiscovery() ? started : true;
            } catch (Exception e2) {
                e2.printStackTrace();
            }
        }
        if (started) {
            this.discovered.reset();
        }
        return started;
    }

    private PrinterService.PrinterAddress createSppAddress(String shownName, String macAddress) {
        return findOrCreateAddress(shownName, macAddress, PrinterService.ConnectionType.SPP);
    }

    /**
     * Undoes startScan: stops any LE scan and tells a ProgressCallback transport, unregisters the
     * discovery receiver, and cancels classic discovery in every case.
     */
    private void stopScan() {
        if (this.leScanCallback != null) {
            PrinterListener transport2 = this.transport;
            if (transport2 instanceof PrinterListener.ProgressCallback) {
                ((PrinterListener.ProgressCallback) transport2).onConfirm(false);
            }
            try {
                if (this.leScanCallback != null) {
                    BluetoothAdapter.getDefaultAdapter().stopLeScan(this.leScanCallback);
                }
            } catch (Throwable th) {
                th.printStackTrace();
            }
            this.leScanCallback = null;
        }
        BroadcastReceiver receiver = this.discoveryReceiver;
        if (receiver != null) {
            BaseWriter.unregisterReceiver(this.context, receiver);
            this.discoveryReceiver = null;
        }
        BluetoothUtils.cancelDiscovery();
    }

    /**
     * Reuses the currentAddress or connectedDevice object when its MAC matches, keeping that
     * object's name and type. Otherwise it builds a new address and fills in a missing name from
     * the system.
     */
    private PrinterService.PrinterAddress findOrCreateAddress(String shownName, String macAddress, PrinterService.ConnectionType connectionType) {
        synchronized (this.lock) {
            PrinterService.PrinterAddress address = this.currentAddress;
            if (address != null && address.matchesAddress(macAddress)) {
                return this.currentAddress;
            }
            PrinterService.PrinterAddress connected = this.connectedDevice;
            if (connected != null && connected.matchesAddress(macAddress)) {
                return this.connectedDevice;
            }
        }
        return normalizeAddress(new PrinterService.PrinterAddress(shownName, macAddress, connectionType), false);
    }

    /**
     * True when the bond FSM's target is the device being connected. The bond step checks this on
     * exit, so it only stops a bond for this device.
     */
    private boolean isSelectedBonding() {
        synchronized (this.lock) {
            PrinterService.PrinterAddress address = this.currentAddress;
            if (address == null) {
                return false;
            }
            DeviceTarget target = this.onPrinterState;
            if (target == null) {
                return false;
            }
            return address.equals(target.address);
        }
    }

    /**
     * A forceLookup of true forces a lookup of the system name; otherwise only a missing name is filled in.
     * If the lookup yields nothing, the address is returned as given.
     */
    protected static PrinterService.PrinterAddress normalizeAddress(PrinterService.PrinterAddress printerAddress, boolean forceLookup) {
        if (printerAddress == null) {
            return null;
        }
        if (forceLookup || TextUtils.isEmpty(printerAddress.shownName)) {
            String nameForAddress = BluetoothUtils.getNameForAddress(printerAddress.macAddress);
            if (!TextUtils.isEmpty(nameForAddress)) {
                // A new object is returned; the one passed in is not changed.
                return new PrinterService.PrinterAddress(nameForAddress, printerAddress.macAddress, printerAddress.addressType);
            }
        }
        return printerAddress;
    }

    /**
     * Converts a found BluetoothDevice into a DiscoveredAddress. Returns null when the device is
     * unsupported, its type is unknown, or it is BLE on a phone without LE.
     */
    protected static DiscoveredAddress toScanResult(BluetoothDevice bluetoothDevice, Integer rssi) {
        if (!BluetoothUtils.isSupportedDevice(bluetoothDevice)) {
            return null;
        }
        PrinterService.ConnectionType typeOfDevice = BluetoothUtils.getTypeOfDevice(bluetoothDevice);
        if (typeOfDevice == null) {
            return null;
        }
        if (typeOfDevice == PrinterService.ConnectionType.BLE && !BaseApplication.hasBluetoothLe()) {
            return null;
        }
        String deviceAddress = BluetoothUtils.getDeviceAddress(bluetoothDevice);
        PrinterService.PrinterAddress normalizeAddress = normalizeAddress(new PrinterService.PrinterAddress(bluetoothDevice.getName(), deviceAddress, typeOfDevice), false);
        if (normalizeAddress == null) {
            return null;
        }
        return new DiscoveredAddress(normalizeAddress, typeOfDevice, rssi);
    }

    /**
     * True when the transport's isSupported accepts currentParam. The buffer-wait states then
     * assume 50000 bytes are free instead of using the printer's report.
     */
    private boolean isTransferring() {
        PrinterListener transport2 = this.transport;
        if (transport2 != null) {
            PrinterParam param = this.currentParam;
            if (param != null) {
                return transport2.isSupported(param);
            }
        }
        return false;
    }

    /**
     * Returns the singleton and creates it on the first call; s is stored as flags only then.
     */
    public static PrinterDefs createInstance(short s) {
        synchronized (BluetoothPrinter.class) {
            if (instance == null) {
                instance = new BluetoothPrinter();
                instance.flags = s;
                LOG.debug("DzPrinter.getInstance() created.");
            }
            return instance;
        }
    }

    /**
     * Takes the wake lock for a job. If a lock is already held, it drops the pending delayed
     * release so the lock stays held for the new job.
     */
    private void acquireWakeLock() {
        synchronized (this.lock) {
            if (this.wakeLock == null) {
                try {
                    // 536870922 is PowerManager's ON_AFTER_RELEASE (0x20000000) combined with
                    // SCREEN_BRIGHT_WAKE_LOCK (0xA).
                    this.wakeLock = ((PowerManager) this.context.getSystemService("power")).newWakeLock(536870922, LOG.tag);
                    this.wakeLock.acquire();
                } catch (Throwable th) {
                    th.printStackTrace();
                }
            } else if (this.releaseRunnable != null) {
                removeRunnable(this.releaseRunnable);
                this.releaseRunnable = null;
            }
        }
    }

    /**
     * Removes the deferred messages matching mask and reports each through onCancelMessage with
     * copyStatus. It walks backward so removals don't shift entries not yet visited.
     */
    private void cancelPending(int mask, PrinterService.CopyStatus copyStatus) {
        if (this.pendingMessages == null) {
            return;
        }
        for (int size = this.pendingMessages.size() - 1; size >= 0; size--) {
            Message message = this.pendingMessages.get(size);
            if ((message.what & mask) != 0) {
                this.pendingMessages.remove(size);
                onCancelMessage(message, copyStatus);
            }
        }
        if (this.pendingMessages.size() <= 0) {
            this.pendingMessages = null;
        }
    }

    /**
     * Schedules the release 15 s out, so back-to-back jobs share one lock.
     */
    private void releaseWakeLockLater() {
        releaseWakeLockIfIdle(false);
    }

    /**
     * Reports a message dropped by a cancel or by shutdown. The request's own callback gets
     * copyStatus first, then the listener gets the report for that request code: connect and
     * reconnect report Disconnected, a print reports Failed with Cancelled, and both discovery
     * codes end discovery as Cancelled.
     */
    private void onCancelMessage(Message message, PrinterService.CopyStatus copyStatus) {
        if (LOG.isVerboseEnabled()) {
            LOG.verboseFormat("DzPrinter.onCancelMessage(%s)", message.toString());
        }
        if (message.obj instanceof CallbackPayload) {
            CallbackPayload callbackPayload = (CallbackPayload) message.obj;
            if (callbackPayload.callback != null) {
                callbackPayload.callback.onStatus(copyStatus, callbackPayload.payload);
            }
        }
        switch (message.what) {
            case 4:
            case 16:
                if (message.obj instanceof ConnectRequest) {
                    onStateChange(normalizeAddress(((ConnectRequest) message.obj).getAddress(), false), PrinterService.ConnectionState.Disconnected);
                }
                return;
            case 256:
                if (this.currentAddress != null && (message.obj instanceof BitmapRequest)) {
                    onPrintProgress(this.currentAddress, ((BitmapRequest) message.obj).payload, PrinterService.CopyStep.Failed, PrinterService.PrintResult.Cancelled);
                }
                return;
            case 1024:
                if (this.currentAddress != null) {
                    onSetParamProgress(this.currentAddress, copyStatus);
                }
                return;
            case 2048:
                if (message.obj instanceof DataRequest) {
                    onSendDataProgress((PacketBuffer.PacketChain) ((DataRequest) message.obj).payload, copyStatus);
                }
                return;
            case 65536:
                if (message.obj instanceof DeviceTarget) {
                    onBondProgress(((DeviceTarget) message.obj).address, copyStatus);
                }
                return;
            case 131072:
            case 262144:
                onDiscovery(null, PrinterService.CopyStatus.Cancelled);
                return;
            default:
                return;
        }
    }

    /**
     * Makes the request the current target and resets status to that address's defaults, then
     * enters the shared bond step. stepArg becomes that step's argument, and is 1 only for a reconnect
     * posted with the default callback.
     */
    private void onConnectResult(ConnectRequest connectRequest, int stepArg) {
        PrinterService.ConnectionType connectionType;
        synchronized (this.lock) {
            this.currentCallback = connectRequest.callback;
            connectionType = this.transportType = connectRequest.connectionType;
            this.currentAddress = normalizeAddress((PrinterService.PrinterAddress) connectRequest.payload, false);
            this.currentParam = PrinterDefaults.applyStatus(this.currentAddress);
        }
        // BLE and SPP both go through the bond step 268500992. USB skips bonding and opens the
        // device in 268763136.
        switch (connectionType) {
            case BLE: {
                PrinterService.PrinterAddress address = this.currentAddress;
                if (address != null) {
                    BluetoothDevice deviceBle = BluetoothUtils.getBondedDevice(address.macAddress);
                    // An LE-only device that is still bonded has its
                    // bond removed before the BLE path runs.
                    if (deviceBle != null && deviceBle.getType() == BluetoothDevice.DEVICE_TYPE_LE) {
                        BluetoothUtils.removeBond(deviceBle);
                    }
                }
            }
            // fall through
            case SPP:
                this.handleFsmEvent.transitionToWithArg(268500992, stepArg);
                return;
            case USB:
                this.handleFsmEvent.transitionToWithArg(268763136, stepArg);
                return;
            default:
                return;
        }
    }

    /**
     * Ends a print as failed: the callback gets Failed, then the listener gets Failed with
     * printResult. The next state follows the cause. 8 (disconnect) and 3145728 (adapter turning
     * off) go to idle 16777216, and 9437184 (link down) goes to 33554432 to reconnect. Anything
     * else, such as the 0 passed for a status error, returns to connected idle 536936448 and keeps
     * the link.
     */
    private void onFailure(PrinterService.PrintResult printResult, int cause) {
        notifyCopyStatus(PrinterService.CopyStatus.Failed, this.pendingPayload);
        onPrintProgress(this.currentAddress, this.pendingPayload, PrinterService.CopyStep.Failed, printResult);
        int nextState;
        switch (cause) {
            case 8:
            case 3145728:
                nextState = 16777216;
                break;
            case 9437184:
                nextState = 33554432;
                break;
            default:
                nextState = 536936448;
                break;
        }
        this.handleFsmEvent.transitionTo(nextState);
    }

    /**
     * Stores and reports a state change. Connected2 is stored as Connected, but it always passes
     * the same-state check, so it can report Connected again. Setting the state it already has
     * reports nothing. A listener that is not a PrinterCallback only hears changes that flip
     * isConnected.
     */
    private void setConnectionState(PrinterService.ConnectionState newState) {
        PrinterService.PrinterAddress printerAddress;
        synchronized (this.lock) {
            PrinterService.ConnectionState oldState = this.connectionState;
            if (newState == PrinterService.ConnectionState.Connected2) {
                this.connectionState = PrinterService.ConnectionState.Connected;
                printerAddress = this.currentAddress;
            } else if (oldState == newState) {
                printerAddress = null;
            } else {
                this.connectionState = newState;
                printerAddress = this.currentAddress;
            }
            // This early return also skips the report for such listeners, even though the stored
            // state has already changed.
            if (!(this.listener instanceof PrinterDefs.PrinterCallback) && oldState.isConnected() == newState.isConnected()) {
                return;
            }
        }
        if (printerAddress != null) {
            onStateChange(printerAddress, newState);
        }
    }

    /**
     * Turns a printer status byte into a failed print. Values up to 11 are not errors and return
     * false; the byte is signed, so raw values 128 to 255 also land there. 12 gives Cancelled, 30
     * to 41 and 50 name specific faults, and any other value above 11 gives Other. Each error
     * fails the print with cause 0, which keeps the link.
     */
    private boolean mapErrorCode(byte b) {
        if (b <= 11) {
            return false;
        }
        PrinterService.PrintResult printResult;
        switch (b) {
            case 12:
                printResult = PrinterService.PrintResult.Cancelled;
                break;
            case 30:
                printResult = PrinterService.PrintResult.VolTooLow;
                break;
            case 31:
                printResult = PrinterService.PrintResult.VolTooHigh;
                break;
            case 32:
                printResult = PrinterService.PrintResult.TphNotFound;
                break;
            case 33:
                printResult = PrinterService.PrintResult.TphTooHot;
                break;
            case 34:
                printResult = PrinterService.PrintResult.CoverOpened;
                break;
            case 35:
                printResult = PrinterService.PrintResult.No_Paper;
                break;
            case 36:
                printResult = PrinterService.PrintResult.TphOpened;
                break;
            case 37:
                printResult = PrinterService.PrintResult.No_Ribbon;
                break;
            case 38:
                printResult = PrinterService.PrintResult.Unmatched_Ribbon;
                break;
            case 39:
                printResult = PrinterService.PrintResult.TphTooCold;
                break;
            case 40:
                printResult = PrinterService.PrintResult.Usedup_Ribbon;
                break;
            case 41:
                printResult = PrinterService.PrintResult.Usedup_Ribbon2;
                break;
            case 50:
                printResult = PrinterService.PrintResult.LabelCanOpend;
                break;
            default:
                printResult = PrinterService.PrintResult.Other;
                break;
        }
        if (printResult == null) {
            return false;
        }
        onFailure(printResult, 0);
        return true;
    }

    /**
     * Writes the used part of the buffer through the transport and returns the transport's result;
     * it needs a non-null transport.
     */
    private boolean sendPacket(PacketBuffer packetBuffer) {
        if (LOG.isVerboseEnabled()) {
            LOG.verbose("DzPrinter.writePackage start writeSize:" + packetBuffer.getUsed());
        }
        boolean sent = this.transport.onData(packetBuffer.data, 0, packetBuffer.getUsed());
        if (LOG.isVerboseEnabled()) {
            LOG.verbose("DzPrinter.writePackage end " + (sent ? "success" : "failed"));
        }
        return sent;
    }

    /**
     * Compares a PrinterAddress, or the address built from a UsbDevice, with currentAddress. Any
     * other object gives false.
     */
    private boolean isSelectedDevice(Object device) {
        if (device instanceof PrinterService.PrinterAddress) {
            return ((PrinterService.PrinterAddress) device).equals(getSelectedDevice());
        }
        if (device instanceof UsbDevice) {
            return new PrinterService.PrinterAddress((UsbDevice) device).equals(getSelectedDevice());
        }
        return false;
    }

    /**
     * Handler for state 539033600, which rereads the printer's settings after a 512 request or a
     * successful set-parameter job. Entry sends just 120 when productVariant is set, and the full
     * query otherwise; it then reports Working and takes the wake lock with a 5 s timeout. The
     * 268435456 reply applies the new status. That reply, the timeout, a failed send, or a cancel
     * carrying 0x200 all return to connected idle.
     */
    private int handleConnectionEvent(int event, int arg) {
        switch (event) {
            case 2:
                if ((arg & 0x200) == 0) {
                    return 0;
                }
                break;
            case 268435456:
                applyPendingStatus();
                break;
            case StateMachine.ET_ENTER_EVENT: {
                synchronized (this.lock) {
                    this.pendingStatus = this.currentParam.clone();
                }
                boolean sent;
                if (this.deviceParams.productVariant != 0) {
                    sent = sendCommandSequence(0);
                } else {
                    // 255 sets every group bit, so all four blocks are sent.
                    sent = sendCommandSequence(Packet.hasDefaultMarkers() ? 255 : 1);
                }
                if (!sent) {
                    break;
                }
                setConnectionState(PrinterService.ConnectionState.Working);
                acquireWakeLock();
                this.handleFsmEvent.sendDefaultDelayed(5000L);
                return 0;
            }
            case StateMachine.ET_EXIT_EVENT:
                // Exit releases the wake lock 15 s later rather than at once.
                releaseWakeLockIfIdle(false);
                this.handleFsmEvent.cancelDefault();
                return 0;
            case StateMachine.ET_DEFAULT_EVENT:
                break;
            default:
                return 0;
        }
        this.handleFsmEvent.transitionTo(536936448);
        return 1;
    }

    /**
     * Handler for state 268566528, the SPP connect. After 10 ms, entry starts RfcommConnectTask on
     * its own thread and arms a 10 s timeout; the socket comes back as event 8388608. The socket
     * is wrapped in an SppChannel, whose reader is started before the handshake state 270532608.
     * An IOException or the timeout goes to 33554432 to retry.
     */
    private int handleReconnectEvent(int event, Object eventData) {
        switch (event) {
            case 8388608:
                if (eventData instanceof BluetoothSocket) {
                    try {
                        this.transport = new SppChannel(this, (BluetoothSocket) eventData);
                        this.transport.onReaderEvent(null);
                        this.handleFsmEvent.transitionTo(270532608);
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.transport = null;
                        this.handleFsmEvent.transitionTo(33554432);
                    }
                    // Returning 1 claims the socket; a 0 here would make handleWorkerMessage close
                    // it.
                    return 1;
                }
                break;
            case StateMachine.ET_ENTER_EVENT:
                this.handleFsmEvent.sendDelayedEnter(10L);
                break;
            case StateMachine.ET_EXIT_EVENT:
                this.handleFsmEvent.cancelDefault();
                this.handleFsmEvent.cancelEnterMessage();
                synchronized (this.lock) {
                    this.connectThread = null;
                }
                break;
            case StateMachine.ET_DEFAULT_EVENT:
                notifyCopyStatus(PrinterService.CopyStatus.Timeout, this.currentAddress);
                this.handleFsmEvent.transitionTo(33554432);
                return 1;
            case StateMachine.ET_DELAYED_ENTER_EVENT: {
                Thread thread = new Thread(new RfcommConnectTask(this));
                synchronized (this.lock) {
                    this.connectThread = thread;
                }
                thread.start();
                this.handleFsmEvent.sendDefaultDelayed(10000L);
                return 1;
            }
            default:
                break;
        }
        return 0;
    }

    /**
     * Reads the 125 reply as 7-byte records, each a type byte followed by a 6-byte MAC, and keeps
     * the first record with a non-zero type and a valid MAC. For a known model the type is
     * replaced by the one its flagMap entry implies: 1 BLE, 2 DUAL, 3 or 4 SPP. A 15-byte reply
     * holds two records, and its last byte is ignored.
     */
    private void handleStatusPacket(Packet packet) {
        if (packet == null || packet.data.length <= 1) {
            return;
        }
        // Reset first, so a reply without a usable record leaves type 0 and the old address.
        this.pendingStatus.deviceAddrType = 0;
        int length = packet.data.length / 7;
        for (int i = 0; i < length; i++) {
            byte[] data = packet.data;
            int offset = i * 7;
            int addrType = data[offset] & 0xff;
            String macAt = TextUtil.macAt(data, offset + 1);
            if (addrType != 0 && TextUtil.isValidMac(macAt)) {
                int model = BluetoothUtils.getModel(this.pendingStatus.deviceName);
                if (model != BluetoothUtils.ResultCode.UNSUPPORTED) {
                    PrinterService.ConnectionType reported = PrinterService.ConnectionType.fromCode(addrType);
                    PrinterService.ConnectionType expected;
                    switch (SwitchMaps.flagMap[model - 1]) {
                        case 1:
                            expected = PrinterService.ConnectionType.BLE;
                            if (reported != expected) {
                                addrType = expected.getCode();
                            }
                            break;
                        case 2:
                            expected = PrinterService.ConnectionType.DUAL;
                            if (reported != expected) {
                                addrType = expected.getCode();
                            }
                            break;
                        case 3:
                        case 4:
                            expected = PrinterService.ConnectionType.SPP;
                            if (reported != expected) {
                                addrType = expected.getCode();
                            }
                            break;
                        default:
                            break;
                    }
                }
                this.pendingStatus.deviceAddrType = addrType;
                this.pendingStatus.deviceAddress = macAt;
                return;
            }
        }
    }

    /**
     * Handler for state 33554432, entered after a lost link or a failed connect; it waits to
     * reconnect to connectedDevice. Entry schedules the next try: 500 ms while a request is
     * deferred, otherwise a backoff from reconnectDelays. When the delayed-enter event fires, it
     * tries only if no discovery is running and the screen is visible, and checks again every 500
     * ms until then. A request arriving here is either deferred behind a posted reconnect or
     * failed at once.
     */
    private int handleConnectionMessage(int event, int arg, Object eventData) {
        switch (event) {
            case 2:
                // A cancel covering connect (4) or reconnect (16) gives up and goes idle.
                if ((arg & 0x14) == 0) {
                    return 0;
                }
                this.handleFsmEvent.transitionTo(16777216);
                return 3;
            case 4:
            case 16:
                if (eventData instanceof ConnectRequest) {
                    // Only a reconnect (16) posted with arg1 1 passes 1 on, and that 1 later skips
                    // the Connecting report.
                    onConnectResult((ConnectRequest) eventData, event == 16 && arg != 0 ? 1 : 0);
                    return 3;
                }
                return 4;
            case 8:
            case 3145728:
                this.handleFsmEvent.transitionTo(16777216);
                return 3;
            case 8388608:
                if (eventData instanceof UsbDevice) {
                    PrinterService.PrinterAddress connected = getConnectedDevice();
                    if (connected != null) {
                        // The Bluetooth device is remembered, so idle goes back to it once the USB
                        // session ends.
                        this.pendingAddress = connected.clone();
                    }
                    connectDevice(new PrinterService.PrinterAddress((UsbDevice) eventData), defaultCallback);
                    return 1;
                }
                return 0;
            case StateMachine.ET_DELAYED_ENTER_EVENT:
                // After a USB link there is nothing to retry over the air, so the wait ends in
                // idle.
                if (PrinterService.PrinterAddress.isUsb(getConnectedDevice())) {
                    this.handleFsmEvent.transitionTo(16777216);
                } else if (!this.bondFsm.isInState(134217728) && !BluetoothAdapter.getDefaultAdapter().isDiscovering()
                        && BaseApplication.getScreenState() == BaseApplication.ScreenState.Visible) {
                    reconnectLast(defaultCallback);
                } else {
                    this.handleFsmEvent.sendDelayedEnter(500L);
                }
                return 1;
            case StateMachine.ET_ENTER_EVENT: {
                BaseApplication.registerScreenReceiver();
                // Disconnected is reported once per outage, not again on each retry.
                if (this.reconnectCount == 0) {
                    setConnectionState(PrinterService.ConnectionState.Disconnected);
                }
                boolean hasDeferredRequest = false;
                if (this.pendingMessages != null) {
                    for (int size = this.pendingMessages.size() - 1; size >= 0; size--) {
                        // A deferred code within 0xff00 is a user request waiting for the link.
                        if ((this.pendingMessages.get(size).what & 0xff00) != 0) {
                            hasDeferredRequest = true;
                            break;
                        }
                    }
                }
                if (hasDeferredRequest) {
                    // The request has already waited through one try. It fails as Timeout, the
                    // count restarts at 0, and one more try follows 500 ms later.
                    if (this.reconnectCount > 0) {
                        cancelPending(65280, PrinterService.CopyStatus.Timeout);
                        this.handleFsmEvent.sendDelayedEnter(500L);
                        this.reconnectCount = 0;
                        return 0;
                    }
                    this.handleFsmEvent.sendDelayedEnter(500L);
                } else {
                    // Backoff: with reconnectCount 0 to 4 the waits are 2, 5, 11, 23 and 47 s. On
                    // the sixth entry no try is scheduled, and the state stays until an outside
                    // event arrives.
                    if (this.reconnectCount >= reconnectDelays.length) {
                        return 0;
                    }
                    LOG.verboseFormat("Pending reconnect %d", this.reconnectCount);
                    this.handleFsmEvent.sendDelayedEnter(reconnectDelays[this.reconnectCount] * 1000L);
                }
                this.reconnectCount++;
                return 0;
            }
            case StateMachine.ET_EXIT_EVENT:
                this.handleFsmEvent.cancelEnterMessage();
                return 0;
            default:
                break;
        }
        // Holds for codes whose bits all lie in 0xff00, such as the requests 256, 512, 1024 and
        // 2048.
        if ((0xff00 & event) == event) {
            synchronized (this.lock) {
                // With a remembered device, reconnect() posts a reconnect and the request is
                // deferred (2) behind it.
                if (this.connectedDevice != null && reconnect()) {
                    return 2;
                }
            }
            PrinterService.PrinterAddress selectedDevice = getSelectedDevice();
            if (selectedDevice != null) {
                if (eventData instanceof CallbackPayload) {
                    CallbackPayload callbackPayload = (CallbackPayload) eventData;
                    if (callbackPayload.callback != null) {
                        callbackPayload.callback.onStatus(PrinterService.CopyStatus.Failed, callbackPayload.payload);
                    }
                }
                switch (event) {
                    case 256:
                        if (eventData instanceof BitmapRequest) {
                            onPrintProgress(selectedDevice, ((BitmapRequest) eventData).payload, PrinterService.CopyStep.Failed, PrinterService.PrintResult.Other);
                        }
                        break;
                    case 1024:
                        onSetParamProgress(selectedDevice, PrinterService.CopyStatus.Failed);
                        break;
                    case 2048:
                        if (eventData instanceof DataRequest) {
                            onSendDataProgress((PacketBuffer.PacketChain) ((DataRequest) eventData).payload, PrinterService.CopyStatus.Failed);
                        }
                        break;
                    default:
                        break;
                }
            }
            // Returned for a request that was failed here instead of deferred.
            return 4;
        }
        return 0;
    }

    /**
     * Handler for state 268632064, the BLE connect. After 10 ms it connects a
     * PrinterCallbackHandler to currentAddress and makes it the transport, with a 10 s timeout.
     * The link-up event 8388608 for the selected address starts the reader and moves to the
     * handshake 270532608. A failed connect or the timeout goes to 33554432.
     */
    private int handleBleConnectEvent(int event, Object eventData) {
        String address = null;
        boolean z = false;
        switch (event) {
            case 8388608:
                if (eventData instanceof PrinterService.PrinterAddress) {
                    if (isSelectedDevice(eventData)) {
                        this.transport.onReaderEvent(null);
                        this.handleFsmEvent.transitionTo(270532608);
                    }
                    // A link-up for another address is still consumed, but changes nothing.
                    return 1;
                }
                break;
            case StateMachine.ET_ENTER_EVENT:
                this.handleFsmEvent.sendDelayedEnter(10L);
                break;
            case StateMachine.ET_EXIT_EVENT:
                this.handleFsmEvent.cancelDefault();
                this.handleFsmEvent.cancelEnterMessage();
                break;
            case StateMachine.ET_DEFAULT_EVENT:
                notifyCopyStatus(PrinterService.CopyStatus.Timeout, this.currentAddress);
                this.handleFsmEvent.transitionTo(33554432);
                return 1;
            case StateMachine.ET_DELAYED_ENTER_EVENT: {
                synchronized (this.lock) {
                    PrinterService.PrinterAddress selected = this.currentAddress;
                    if (selected != null) {
                        address = selected.macAddress;
                    }
                }
                BleDataChannel channel = new PrinterCallbackHandler(this, this.context);
                // An empty address counts as a failed connect, because z is false.
                if (!TextUtil.isEmpty(address) ? channel.connect(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)) : z) {
                    this.transport = channel;
                    this.handleFsmEvent.sendDefaultDelayed(10000L);
                } else {
                    notifyCopyStatus(PrinterService.CopyStatus.Failed, this.currentAddress);
                    this.handleFsmEvent.transitionTo(33554432);
                }
                return 1;
            }
            default:
                break;
        }
        return 0;
    }

    /**
     * Asks for printer status and free buffer, before and during a print. statusCode becomes -1
     * until the 112 reply. productVariant 303 sends nothing and sets status 0 at once. 16 sends
     * just 112, whose reply posts 268435456 itself. Other variants wrap 112 with the battery and
     * flag queries between -128 127 and -128 0, and end with 119, whose reply posts 268435456.
     */
    private boolean sendPrintHeader(boolean z) {
        this.statusCode = -1;
        // A finished challenge (1 or 99) is cleared, so a new one can start.
        if (this.authState == 1 || this.authState == 99) {
            this.authState = 0;
        }
        PacketBuffer packet = new PacketBuffer();
        if (!packet.writeByte((byte) 112)) {
            return false;
        }
        short mode = this.deviceParams.productVariant;
        if (mode != 16) {
            if (mode == 303) {
                this.statusCode = 0;
                return true;
            }
            if (!packet.writePair((byte) -128, (byte) 127)) {
                return false;
            }
            // The -98 challenge is added only when keyA is set, the low four bits of uptime are 6
            // or less (7 of 16 values), and softwareVersion compares above a fixed version string.
            // The write and the state change happen under the class lock.
            if (keyA != null && (SystemClock.uptimeMillis() & 0xfL) <= 6L && TextUtil.compareVersions(this.currentParam.softwareVersion, "20180803") > 0) {
                synchronized (BluetoothPrinter.class) {
                    if (!packet.writeData((byte) -98, keyA)) {
                        return false;
                    }
                    this.expectedSignature = keyB;
                    // 2 marks a challenge awaiting its -98 reply; a count already running is left
                    // as it is.
                    if (this.authState == 0) {
                        this.authState = 2;
                    }
                }
            }
            if (!packet.writeTriple((byte) -125, (byte) 1, (byte) 0) || !packet.writePair((byte) -124, (byte) 0)) {
                return false;
            }
            if (!packet.writePair((byte) -128, (byte) 0)) {
                return false;
            }
            // The closing 119 makes the reply post 268435456, which the print states wait for.
            if (!packet.writeByte((byte) 119)) {
                return false;
            }
        }
        return sendPacket(packet);
    }

    /**
     * Handles the events shared by the connect steps, whose codes 0x10010000 to 0x10500000 have
     * its top byte 0x10. Requests are deferred until the connect ends. A cancel, a disconnect,
     * adapter off or link loss ends the attempt. Exit always closes the transport.
     */
    private int pendingConnectEvent(int event, int arg, Object eventData) {
        switch (event) {
            case 2:
                // A cancel covering connect or reconnect aborts the attempt as Cancelled.
                if ((arg & 0x14) != 0) {
                    this.handleFsmEvent.transitionTo(16777216);
                    notifyCopyStatus(PrinterService.CopyStatus.Cancelled, this.currentAddress);
                }
                return 1;
            case 4:
                if (eventData instanceof ConnectRequest) {
                    ConnectRequest connectRequest = (ConnectRequest) eventData;
                    synchronized (this.lock) {
                        // Asking again for the address already being connected joins the attempt:
                        // the old callback hears Success2, and the new one takes over and gets
                        // Connecting and Start.
                        if (this.currentAddress.equals((PrinterService.PrinterAddress) connectRequest.payload)) {
                            notifyCopyStatus(PrinterService.CopyStatus.Success2, this.currentAddress);
                            this.currentCallback = connectRequest.callback;
                            setConnectionState(PrinterService.ConnectionState.Connecting);
                            notifyCopyStatus(PrinterService.CopyStatus.Start, this.currentAddress);
                            return 3;
                        }
                    }
                    // A different address abandons this attempt and is deferred, so it replays in
                    // 33554432.
                    this.handleFsmEvent.transitionTo(33554432);
                    return 2;
                }
                return 4;
            case 8:
            case 3145728:
                this.handleFsmEvent.transitionTo(16777216);
                return 1;
            case 8388608:
                if (eventData instanceof UsbDevice) {
                    if (!PrinterService.PrinterAddress.isUsb(getSelectedDevice())) {
                        // Switching to USB keeps the Bluetooth address in pendingAddress for
                        // later.
                        this.pendingAddress = getSelectedDevice().clone();
                        connectDevice(new PrinterService.PrinterAddress((UsbDevice) eventData), defaultCallback);
                    }
                    return 1;
                }
                return 0;
            case 9437184:
                if (isSelectedDevice(eventData)) {
                    this.handleFsmEvent.transitionTo(33554432);
                    return 1;
                }
                return 0;
            case StateMachine.ET_ENTER_EVENT:
                synchronized (this.lock) {
                    // Defaults are reloaded only when currentParam describes another device.
                    if (!this.currentAddress.matchesAddress(this.currentParam.deviceAddress)) {
                        this.currentParam = PrinterDefaults.applyStatus(this.currentAddress);
                    }
                }
                // arg 1 (an automatic reconnect) skips the Connecting report and Start.
                if (arg == 1) {
                    return 0;
                }
                setConnectionState(PrinterService.ConnectionState.Connecting);
                notifyCopyStatus(PrinterService.CopyStatus.Start, this.currentAddress);
                return 0;
            case StateMachine.ET_EXIT_EVENT:
                // Leaving the connect steps closes the transport and reports Failed. After a
                // Success, notifyCopyStatus has already cleared the callback, so that Failed
                // reaches no one.
                closeTransport();
                notifyCopyStatus(PrinterService.CopyStatus.Failed, this.currentAddress);
                return 0;
            default:
                // Requests wait until the connect finishes.
                if ((0xff00 & event) == event) {
                    return 2;
                }
                // A bond or discovery request aborts the connect, tells the bond FSM to cancel its
                // bond-range work (mask 983040, which is 0xf0000), and is deferred.
                if ((event & 0xf0000) != 0) {
                    this.handleFsmEvent.transitionTo(33554432);
                    this.bondFsm.dispatchEventFull(2, 983040, null);
                    return 2;
                }
                return 0;
        }
    }

    // Enters the given idle state without the transport being closed on the way.
    private void forceDisconnect(int targetState) {
        PrinterListener savedTransport = this.transport;
        // Exit handlers on the way, such as the one in pendingConnectEvent, call closeTransport,
        // which does nothing while transport is null. The saved transport is put back afterwards.
        this.transport = null;
        this.handleFsmEvent.transitionTo(536936448);
        this.transport = savedTransport;
    }

    /**
     * Handler for state 271581184, the short handshake for productVariant 16. It sends only 120
     * after 10 ms, with a 6 s timeout back to idle. The long 120 reply posts 268435456 and is
     * judged by deviceParams: productModel 0 (bad or short data) fails to idle, productVariant 0
     * needs the full query 272629760, and anything else counts as connected.
     */
    private int handleParamsMessage(int event) {
        switch (event) {
            case 268435456: {
                BluetoothUtils.ConnectOptions options = this.deviceParams;
                if (options.productModel == 0) {
                    this.handleFsmEvent.transitionTo(16777216);
                } else if (options.productVariant == 0) {
                    this.handleFsmEvent.transitionTo(272629760);
                } else {
                    applyPendingStatus();
                    notifyCopyStatus(PrinterService.CopyStatus.Success, this.currentAddress);
                    forceDisconnect(536936448);
                }
                return 1;
            }
            case StateMachine.ET_ENTER_EVENT:
                synchronized (this.lock) {
                    this.pendingStatus = this.currentParam.clone();
                }
                this.handleFsmEvent.sendDefaultDelayed(6000L);
                this.handleFsmEvent.sendDelayedEnter(10L);
                break;
            case StateMachine.ET_EXIT_EVENT:
                this.handleFsmEvent.cancelDefault();
                this.handleFsmEvent.cancelEnterMessage();
                break;
            case StateMachine.ET_DEFAULT_EVENT:
                this.handleFsmEvent.transitionTo(16777216);
                return 1;
            case StateMachine.ET_DELAYED_ENTER_EVENT:
                if (!sendCommandSequence(0)) {
                    this.handleFsmEvent.transitionTo(16777216);
                }
                return 1;
            default:
                break;
        }
        return 0;
    }

    @Override
    protected final boolean handleWorkerMessage(Message message) {
        if (LOG.isVerboseEnabled()) {
            LOG.verboseFormat("handleMessage(0x%08X, %s)", message.what, message.toString());
        }
        switch (message.what) {
            case 2:
                synchronized (this.lock) {
                    // Cancels requested since the last 2 are merged into this one, and pendingMask
                    // is cleared. Requests queued before this message met the set mask and were
                    // cancelled; those posted after it arrive with the mask clear and run
                    // normally.
                    message.arg1 |= this.pendingMask;
                    this.pendingMask = 0;
                }
                break;
            case 32:
                if (message.obj instanceof Intent) {
                    PrinterService.NfcInfo info = PrinterService.NfcInfo.fromIntent((Intent) message.obj);
                    if (info != null) {
                        int deviceType = info.deviceType;
                        // Only device types 1 to 63 lead to a ReconnectTask, run 600 ms later.
                        if (deviceType > 0 && deviceType <= 63) {
                            postRunnableDelayed(new ReconnectTask(this, info), 600L);
                        }
                    }
                }
                return true;
            case 536870912:
                if (message.obj instanceof Packet) {
                    // Kept for the FSM handlers, which read it when this same message reaches them
                    // below.
                    this.normalizeDevice = (Packet) message.obj;
                } else {
                    LOG.error("Invalid WhatOnReadDataPackage message!");
                }
                break;
            case 4:
            case 8:
            case 16:
                // A connect, disconnect or reconnect from a caller forgets the address saved for
                // after a USB session; automatic ones (arg1 1) keep it.
                if (message.arg1 != 1) {
                    this.pendingAddress = null;
                }
                // fall through
            default: {
                boolean cancelled;
                synchronized (this.lock) {
                    cancelled = (this.pendingMask & message.what) != 0;
                }
                if (cancelled) {
                    onCancelMessage(message, PrinterService.CopyStatus.Cancelled);
                    return true;
                }
                break;
            }
        }
        int dispatchEventFull = this.handleFsmEvent.dispatchEventFull(message.what, message.arg1, message.obj);
        // 2 means defer: a copy of the message is kept in pendingMessages for a later replay.
        if (dispatchEventFull == 2) {
            Message copyMessage = BaseWriter.Request.copyMessage(message);
            if (copyMessage != null) {
                if (this.pendingMessages == null) {
                    this.pendingMessages = new ArrayList<>();
                }
                this.pendingMessages.add(copyMessage);
            }
        } else if (dispatchEventFull == 0 && message.what == 8388608 && (message.obj instanceof BluetoothSocket)) {
            BluetoothUtils.closeSocket((BluetoothSocket) message.obj);
        }
        return true;
    }

    @Override
    protected final void onInit() {
        super.onInit();
        this.handleFsmEvent = new BleSessionHandler(this, "DzPrinter.MainFsm");
        this.bondFsm = new SppSessionHandler(this, "DzPrinter.BondFsm");
        this.handleFsmEvent.transitionTo(16777216);
        this.bondFsm.transitionTo(16777216);
        this.bondReceiver = new BluetoothStateReceiver(this);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.bluetooth.adapter.action.STATE_CHANGED");
        intentFilter.addAction("android.bluetooth.device.action.BOND_STATE_CHANGED");
        intentFilter.addAction("android.bluetooth.device.action.PAIRING_REQUEST");
        BaseWriter.registerReceiver(this.context, this.bondReceiver, intentFilter);
        synchronized (BluetoothPrinter.class) {
            if (this == instance) {
                UsbDeviceManager monitor = usbMonitor;
                if (monitor != null) {
                    UsbDevice anyUsbDevice = monitor.findAnyDevice();
                    if (anyUsbDevice != null) {
                        monitor.requestDevice(anyUsbDevice);
                    }
                }
            }
        }
    }

    /**
     * Returns the published object itself. applyPendingStatus swaps the reference instead of
     * editing that object.
     */
    public PrinterParam getStatus() {
        synchronized (this.lock) {
            return this.currentParam;
        }
    }

    @Override
    protected final void onFini() {
        if (this.bondFsm != null) {
            this.bondFsm.transitionTo(0);
            this.bondFsm = null;
        }
        if (this.handleFsmEvent != null) {
            this.handleFsmEvent.transitionTo(0);
            this.handleFsmEvent = null;
        }
        if (this.bondReceiver != null) {
            BaseWriter.unregisterReceiver(this.context, this.bondReceiver);
            this.bondReceiver = null;
        }
        if (this.handler2 != null) {
            BaseApplication.hub.removeHandler(this.handler2);
        }
        synchronized (this.lock) {
            this.connectionState = PrinterService.ConnectionState.Disconnected;
            this.context = null;
            this.listener = null;
        }
        super.onFini();
    }

    /**
     * Main FSM handler for fsmState, event and its argument arg. A result of 2 defers the
     * message for replay. A 0 for a socket event leaves the socket unclaimed, so handleWorkerMessage
     * closes it.
     */
    protected final int onFsmEvent(int fsmState, int event, int arg, Object eventData) {
        switch (fsmState) {
            // Idle: no link and no target.
            case 16777216:
                // In idle, every request but a connect fails at once; its own callback hears Failed
                // before the request-specific report.
                if (eventData instanceof CallbackPayload && !(eventData instanceof ConnectRequest)) {
                    CallbackPayload callbackPayload = (CallbackPayload) eventData;
                    if (callbackPayload.callback != null) {
                        callbackPayload.callback.onStatus(PrinterService.CopyStatus.Failed, callbackPayload.payload);
                    }
                }
                switch (event) {
                    case 4:
                    case 16:
                        if (eventData instanceof ConnectRequest) {
                            // A connect from idle always starts. A reconnect posted with arg1 1
                            // passes 1 on.
                            onConnectResult((ConnectRequest) eventData, event == 16 && arg != 0 ? 1 : 0);
                            return 3;
                        }
                        return 4;
                    case 256: {
                        PrinterService.PrinterAddress address = this.currentAddress;
                        if (address != null && (eventData instanceof BitmapRequest)) {
                            onPrintProgress(address, ((BitmapRequest) eventData).payload, PrinterService.CopyStep.Failed, PrinterService.PrintResult.Other);
                        }
                        return 4;
                    }
                    case 1024: {
                        PrinterService.PrinterAddress address = this.currentAddress;
                        if (address != null) {
                            onSetParamProgress(address, PrinterService.CopyStatus.Failed);
                        }
                        return 4;
                    }
                    case 2048:
                        if (eventData instanceof DataRequest) {
                            onSendDataProgress(((DataRequest) eventData).getPacket(), PrinterService.CopyStatus.Failed);
                        }
                        return 4;
                    case 8388608:
                        if (eventData instanceof UsbDevice) {
                            // A USB printer plugged in while idle is connected at once.
                            connect(new PrinterService.PrinterAddress((UsbDevice) eventData));
                            return 1;
                        }
                        return 0;
                    case StateMachine.ET_DELAYED_ENTER_EVENT:
                        // Every deferred message is replayed first. Only when there are none does
                        // idle go back to the address saved before a USB session.
                        if (removePendingMessages(65535, true) <= 0) {
                            PrinterService.PrinterAddress address = this.pendingAddress;
                            if (address != null) {
                                connect(address);
                                this.pendingAddress = null;
                            }
                        }
                        return 1;
                    case StateMachine.ET_ENTER_EVENT:
                        // Idle removes handler2, reports Disconnected, and forgets the target,
                        // both callbacks and the retry count.
                        BaseApplication.hub.removeHandler(this.handler2);
                        setConnectionState(PrinterService.ConnectionState.Disconnected);
                        this.currentCallback = null;
                        this.discoveryCallback = null;
                        this.currentAddress = null;
                        this.reconnectCount = 0;
                        this.handleFsmEvent.sendDelayedEnter(10L);
                        break;
                    case StateMachine.ET_EXIT_EVENT:
                        this.handleFsmEvent.cancelEnterMessage();
                        break;
                    default:
                        break;
                }
                return 0;
            case 33554432:
                return handleConnectionMessage(event, arg, eventData);
            case 268435456:
                return pendingConnectEvent(event, arg, eventData);
            case 268500992: {
                // 5242880 is the bond FSM's result, posted from its exit with arg 1 on success and
                // the CopyStatus as data.
                if (event != 5242880) {
                    switch (event) {
                        case StateMachine.ET_ENTER_EVENT:
                            if (this.transportType == PrinterService.ConnectionType.BLE) {
                                // BLE needs no bond, only an enabled adapter. Any bond FSM job is
                                // cancelled, and the bond FSM runs its adapter step with flags
                                // 33554432, which ends the step there.
                                this.bondFsm.transitionToWithArgs(16777216, 0, PrinterService.CopyStatus.Cancelled);
                                this.bondFsm.transitionToWithArg(33554432, 33554432);
                            } else {
                                // SPP: cancel the bond FSM's work in progress, then ask it to bond
                                // with this device, with an empty PIN that DeviceTarget fills from
                                // classifyName.
                                this.bondFsm.dispatchEventWithArg(2, 983040);
                                this.bondFsm.dispatchEventObj(65536, new DeviceTarget(this.currentAddress.macAddress, null));
                            }
                            // 65 s leaves room for the bond FSM's own 60 s bonding timeout.
                            this.handleFsmEvent.sendDefaultDelayed(65000L);
                            break;
                        case StateMachine.ET_EXIT_EVENT:
                            this.handleFsmEvent.cancelDefault();
                            // On the way out, the bond is stopped only when it targets this
                            // device.
                            if (isSelectedBonding()) {
                                this.bondFsm.transitionTo(16777216);
                            }
                            break;
                        case StateMachine.ET_DEFAULT_EVENT:
                            notifyCopyStatus(PrinterService.CopyStatus.Timeout, this.currentAddress);
                            this.handleFsmEvent.transitionTo(33554432);
                            return 1;
                        default:
                            break;
                    }
                    return 0;
                }
                int target;
                // Success resets the model data from the shown name, then the BLE or SPP connect
                // runs. A bond Timeout retries through 33554432; any other failure goes idle.
                if (arg != 0) {
                    BluetoothUtils.ConnectOptions options = this.deviceParams = new BluetoothUtils.ConnectOptions();
                    PrinterService.PrinterAddress address = this.currentAddress;
                    if (address != null) {
                        BluetoothUtils.classifyName(address.shownName, options);
                    }
                    if (this.transportType == PrinterService.ConnectionType.BLE) {
                        target = 268632064;
                    } else {
                        target = 268566528;
                    }
                } else if (eventData == PrinterService.CopyStatus.Timeout) {
                    target = 33554432;
                } else {
                    target = 16777216;
                }
                this.handleFsmEvent.transitionTo(target);
                return 1;
            }
            case 268566528:
                return handleReconnectEvent(event, eventData);
            case 268632064:
                return handleBleConnectEvent(event, eventData);
            case 268763136:
                switch (event) {
                    case StateMachine.ET_ENTER_EVENT:
                        this.handleFsmEvent.sendDelayedEnter(10L);
                        break;
                    case StateMachine.ET_EXIT_EVENT:
                        this.handleFsmEvent.cancelEnterMessage();
                        break;
                    case StateMachine.ET_DELAYED_ENTER_EVENT:
                        if (openUsbConnection()) {
                            this.transport.onReaderEvent(null);
                            this.handleFsmEvent.transitionTo(270532608);
                        } else {
                            notifyCopyStatus(PrinterService.CopyStatus.Failed, this.currentAddress);
                            this.handleFsmEvent.transitionTo(16777216);
                        }
                        return 1;
                    default:
                        break;
                }
                return 0;
            case 270532608:
                switch (event) {
                    case 536870912:
                        // The -128 reply to the probe moves on to the full query.
                        if (this.normalizeDevice.type == -128) {
                            this.handleFsmEvent.transitionTo(272629760);
                            return 1;
                        }
                        return 0;
                    case StateMachine.ET_ENTER_EVENT:
                        this.handleFsmEvent.sendDefaultDelayed(6000L);
                        this.handleFsmEvent.sendDelayedEnter(10L);
                        // Zeroed so no buffer space from an earlier link carries over.
                        this.remainingBytes = 0;
                        break;
                    case StateMachine.ET_EXIT_EVENT:
                        this.handleFsmEvent.cancelDefault();
                        this.handleFsmEvent.cancelEnterMessage();
                        break;
                    case StateMachine.ET_DEFAULT_EVENT:
                        this.handleFsmEvent.transitionTo(16777216);
                        return 1;
                    case StateMachine.ET_DELAYED_ENTER_EVENT: {
                        // For a Bluetooth link this productVariant comes from classifyName in the
                        // bond step, because the 120 reply has not arrived yet.
                        short mode = this.deviceParams.productVariant;
                        // 303 skips the query: the status is filled from deviceParams and the FSM
                        // goes straight to connected idle.
                        if (mode == 303) {
                            resetPrintParams();
                            this.handleFsmEvent.transitionTo(536936448);
                        } else {
                            int target;
                            if (mode == 16) {
                                Packet.resetMarkers();
                                Packet.skipCrc = true;
                                target = 271581184;
                            } else if (autoReconnect) {
                                Packet.setAlternateMarkers();
                                Packet.skipCrc = false;
                                PacketBuffer packetBuffer = new PacketBuffer();
                                if (packetBuffer.writeByte((byte) -128) && sendPacket(packetBuffer)) {
                                    return 1;
                                }
                                target = 16777216;
                            } else {
                                Packet.resetMarkers();
                                Packet.skipCrc = false;
                                target = 272629760;
                            }
                            this.handleFsmEvent.transitionTo(target);
                        }
                        return 1;
                    }
                    default:
                        break;
                }
                return 0;
            case 271581184:
                return handleParamsMessage(event);
            case 272629760:
                return handleCommandResult(event);
            case 273678336:
                switch (event) {
                    case 268435456:
                        // Group 2 answered: publish the status and count the printer as connected.
                        applyPendingStatus();
                        notifyCopyStatus(PrinterService.CopyStatus.Success, this.currentAddress);
                        forceDisconnect(536936448);
                        return 1;
                    case StateMachine.ET_ENTER_EVENT:
                        this.handleFsmEvent.sendDefaultDelayed(6000L);
                        this.handleFsmEvent.sendDelayedEnter(10L);
                        break;
                    case StateMachine.ET_EXIT_EVENT:
                        this.handleFsmEvent.cancelDefault();
                        this.handleFsmEvent.cancelEnterMessage();
                        break;
                    case StateMachine.ET_DEFAULT_EVENT:
                        // A timeout here still counts as connected, with whatever replies arrived.
                        applyPendingStatus();
                        this.handleFsmEvent.transitionTo(536936448);
                        return 1;
                    case StateMachine.ET_DELAYED_ENTER_EVENT:
                        if (!sendCommandSequence(2)) {
                            this.handleFsmEvent.transitionTo(536936448);
                        }
                        return 1;
                    default:
                        break;
                }
                return 0;
            // Handles the events shared by the connected states, whose codes have its top byte
            // 0x20. Entry reports Connected, resets the retry count and authState, and attaches
            // handler2. Exit closes the transport. Requests are deferred for the states below it.
            case 536870912:
                switch (event) {
                    case 4:
                        // A connect to the device already connected is absorbed.
                        return 1;
                    case 16:
                        // A reconnect while connected goes idle, where the deferred message
                        // replays.
                        this.handleFsmEvent.transitionTo(16777216);
                        return 2;
                    case 8:
                    case 3145728:
                        this.handleFsmEvent.transitionTo(16777216);
                        return 1;
                    case 9437184:
                        if (isSelectedDevice(eventData)) {
                            this.handleFsmEvent.transitionTo(33554432);
                            return 1;
                        }
                        return 0;
                    case StateMachine.ET_ENTER_EVENT:
                        setConnectionState(PrinterService.ConnectionState.Connected);
                        this.reconnectCount = 0;
                        this.authState = 0;
                        if (reconnectInterval > 0) {
                            BaseApplication.attachHandler(this.handler2);
                        }
                        return 0;
                    case StateMachine.ET_EXIT_EVENT:
                        closeTransport();
                        return 0;
                    default:
                        if ((0xff00 & event) == event) {
                            return 2;
                        }
                        return 0;
                }
            // Connected idle. Every second it replays deferred messages, and each new request
            // first goes through the status check 537919744.
            case 536936448:
                switch (event) {
                    case 4:
                        if (eventData instanceof ConnectRequest) {
                            ConnectRequest connectRequest = (ConnectRequest) eventData;
                            PrinterService.PrinterAddress selectedDevice = getSelectedDevice();
                            if (selectedDevice != null) {
                                if (selectedDevice.equals(connectRequest.getAddress())) {
                                    // A connect to the same address reruns the status check with
                                    // arg 4, and the check then reports Connected again.
                                    this.handleFsmEvent.transitionToWithArg(537919744, event);
                                    return 3;
                                }
                                // Another address drops this link, and the request replays from
                                // idle.
                                this.handleFsmEvent.transitionTo(16777216);
                                return 2;
                            }
                        }
                        return 4;
                    case 8388608:
                        if (eventData instanceof UsbDevice) {
                            if (!PrinterService.PrinterAddress.isUsb(getSelectedDevice())) {
                                this.pendingAddress = getSelectedDevice().clone();
                                connectDevice(new PrinterService.PrinterAddress((UsbDevice) eventData), defaultCallback);
                            }
                            return 1;
                        }
                        return 0;
                    case StateMachine.ET_DELAYED_ENTER_EVENT:
                        // Re-armed first, so the polling goes on even after a message is replayed.
                        this.handleFsmEvent.sendDelayedEnter(1000L);
                        if (removePendingMessages(65535, true) > 0) {
                            return 1;
                        }
                        // fall through
                    case 805306368:
                        // While the screen is not visible, a CancelTask runs after
                        // reconnectInterval ms.
                        if (reconnectInterval > 0 && BaseApplication.getScreenState() != BaseApplication.ScreenState.Visible) {
                            postRunnableDelayed(new CancelTask(this), reconnectInterval);
                        }
                        return 1;
                    case StateMachine.ET_ENTER_EVENT:
                        setConnectionState(PrinterService.ConnectionState.Connected);
                        this.handleFsmEvent.sendDelayedEnter(10L);
                        return 0;
                    case StateMachine.ET_EXIT_EVENT:
                        this.handleFsmEvent.cancelEnterMessage();
                        return 0;
                    default:
                        if ((0xff00 & event) == event) {
                            // Every request first checks the printer's status. The request is
                            // deferred and replays once the check passes.
                            this.handleFsmEvent.transitionToWithArg(537919744, event);
                            return 2;
                        }
                        return 0;
                }
            // Entry closes the transport and reports Disconnected. Requests, and 805306368 with
            // the screen visible, send the FSM to idle and post a reconnect.
            case 537001984:
                switch (event) {
                    case 4:
                    case 16:
                        this.handleFsmEvent.transitionTo(16777216);
                        return 2;
                    case 8388608:
                        if (eventData instanceof UsbDevice) {
                            if (!PrinterService.PrinterAddress.isUsb(getSelectedDevice())) {
                                this.pendingAddress = getSelectedDevice().clone();
                                connectDevice(new PrinterService.PrinterAddress((UsbDevice) eventData), defaultCallback);
                            }
                            return 1;
                        }
                        return 0;
                    case 9437184:
                        if ((eventData instanceof UsbDevice) && isSelectedDevice(eventData)) {
                            this.handleFsmEvent.transitionTo(16777216);
                        }
                        return 1;
                    case 805306368:
                        if (BaseApplication.getScreenState() == BaseApplication.ScreenState.Visible) {
                            this.handleFsmEvent.transitionTo(16777216);
                            reconnect();
                        }
                        return 1;
                    case StateMachine.ET_ENTER_EVENT:
                        closeTransport();
                        setConnectionState(PrinterService.ConnectionState.Disconnected);
                        return 0;
                    default:
                        if ((0xff00 & event) == event) {
                            this.handleFsmEvent.transitionTo(16777216);
                            reconnect();
                            return 2;
                        }
                        return 0;
                }
            // Status check before a request. Entry stores arg in flags and sends the header; the
            // 268435456 reply decides what runs next. A failed send, or 6 s without a reply,
            // treats the link as lost.
            case 537919744:
                switch (event) {
                    case 268435456:
                        // flags 4 is a repeated connect: report Connected again (Connected2), then
                        // return to connected idle.
                        if (this.handleFsmEvent.flags == 4) {
                            setConnectionState(PrinterService.ConnectionState.Connected2);
                        } else if (removePendingMessages(65535, false) > 0) {
                            this.handleFsmEvent.transitionTo(537920000);
                            return 1;
                        }
                        this.handleFsmEvent.transitionTo(536936448);
                        return 1;
                    case StateMachine.ET_ENTER_EVENT:
                        this.handleFsmEvent.flags = arg;
                        if (!sendPrintHeader(false)) {
                            this.handleFsmEvent.transitionTo(33554432);
                            break;
                        }
                        this.handleFsmEvent.sendDefaultDelayed(6000L);
                        break;
                    case StateMachine.ET_EXIT_EVENT:
                        this.handleFsmEvent.cancelDefault();
                        break;
                    case StateMachine.ET_DEFAULT_EVENT:
                        this.handleFsmEvent.transitionTo(33554432);
                        return 1;
                    default:
                        // Requests that arrive during the check wait their turn.
                        if ((event & 0xff00) == event) {
                            return 2;
                        }
                        break;
                }
                return 0;
            // Dispatcher: the replayed request picks its job state and passes its arg and data on.
            // If no request arrives within 100 ms, the FSM returns to connected idle.
            case 537920000:
                switch (event) {
                    case 256:
                        this.handleFsmEvent.transitionToWithArgs(537985280, arg, eventData);
                        return 1;
                    case 512:
                        this.handleFsmEvent.transitionToWithArgs(539033600, arg, eventData);
                        return 1;
                    case 1024:
                        this.handleFsmEvent.transitionToWithArgs(539099136, arg, eventData);
                        return 1;
                    case 2048:
                        this.handleFsmEvent.transitionToWithArgs(538120448, arg, eventData);
                        return 1;
                    case StateMachine.ET_ENTER_EVENT:
                        this.handleFsmEvent.sendDefaultDelayed(100L);
                        break;
                    case StateMachine.ET_EXIT_EVENT:
                        this.handleFsmEvent.cancelDefault();
                        break;
                    case StateMachine.ET_DEFAULT_EVENT:
                        this.handleFsmEvent.transitionTo(536936448);
                        return 1;
                    default:
                        break;
                }
                return 0;
            // Handles the events shared by the print states, whose codes have 0x2011 in their top
            // half. A cancel carrying 0x100, a disconnect or adapter off ends the print as
            // Cancelled, and link loss of this device ends it as Other. Entry and exit bracket the
            // whole print job.
            case 537985024:
                switch (event) {
                    case 2:
                        if ((arg & 0x100) != 0) {
                            onFailure(PrinterService.PrintResult.Cancelled, event);
                            return 1;
                        }
                        return 0;
                    case 8:
                    case 3145728:
                        onFailure(PrinterService.PrintResult.Cancelled, event);
                        return 1;
                    case 9437184:
                        if (isSelectedDevice(eventData)) {
                            onFailure(PrinterService.PrintResult.Other, event);
                        }
                        return 1;
                    case StateMachine.ET_ENTER_EVENT: {
                        // Entry reports Printing, takes the wake lock, and adds one to authState
                        // while a challenge is unanswered.
                        setConnectionState(PrinterService.ConnectionState.Printing);
                        acquireWakeLock();
                        byte state = this.authState;
                        if (state >= 2 && state < 99) {
                            this.authState = (byte) (state + 1);
                        }
                        byte[] signature = this.expectedSignature;
                        // The print fails as Cancelled with cause 8, which drops the link, when an
                        // expected signature with a non-zero byte is set and any of these holds:
                        // deviceVersion is 2.4 or 2.5; the upper-cased name starts with a fixed
                        // prefix; the name contains a fixed substring and uptime bit 4 is clear;
                        // the address starts with a fixed prefix and the low three uptime bits are
                        // 2 or less; or authState is above 20.
                        if (signature != null && (signature[0] != 0 || signature[1] != 0 || signature[2] != 0 || signature[3] != 0)
                                && (this.currentParam.deviceVersion.equals("2.4") || this.currentParam.deviceVersion.equals("2.5")
                                || TextUtil.toUpperLocale(this.currentParam.deviceName).startsWith("MP58L-")
                                || this.currentParam.deviceName.indexOf("-2018") > 0 && (SystemClock.uptimeMillis() & 0x10L) <= 7L
                                || this.currentParam.deviceAddress.startsWith("66:1") && (SystemClock.uptimeMillis() & 7L) <= 2L || this.authState > 20)) {
                            onFailure(PrinterService.PrintResult.Cancelled, 8);
                        }
                        break;
                    }
                    case StateMachine.ET_EXIT_EVENT:
                        // Exit clears the job. Its Failed reaches no one if a final status already
                        // cleared the callback.
                        notifyCopyStatus(PrinterService.CopyStatus.Failed, this.pendingPayload);
                        releaseWakeLockLater();
                        this.pendingPayload = null;
                        this.printTask = null;
                        this.printTaskCallback = null;
                        this.copies = 0;
                        break;
                    default:
                        break;
                }
                return 0;
            // Print start: entry builds the job and asks for status. Segments are then sent in
            // 537989376, buffer space is awaited in 537989632, and the end of each copy is awaited
            // in 537993472.
            case 537985280:
                switch (event) {
                    case 268435456: {
                        byte code = this.statusCode;
                        // 30, 33 and 39 (VolTooLow, TphTooHot and TphTooCold in mapErrorCode) are
                        // waited on. Status is asked for again with a 5 s timeout, and a delayed
                        // check, armed once, fails the print with the mapped result unless the
                        // status clears first.
                        if (code != 30 && code != 33 && code != 39) {
                            // Any other status: a mapped error fails the print; otherwise sending
                            // starts by waiting for buffer space.
                            if (!mapErrorCode(code)) {
                                this.handleFsmEvent.transitionTo(537989632);
                            }
                        } else if (!sendPrintHeader(false)) {
                            onFailure(PrinterService.PrintResult.Other, 0);
                        } else {
                            this.handleFsmEvent.sendDefaultDelayed(5000L);
                            if (!this.handleFsmEvent.hasEnterMessage()) {
                                this.handleFsmEvent.sendDelayedEnter(5000L);
                            }
                        }
                        return 1;
                    }
                    case StateMachine.ET_ENTER_EVENT:
                        if (eventData instanceof BitmapRequest) {
                            BitmapRequest bitmapRequest = (BitmapRequest) eventData;
                            this.currentCallback = bitmapRequest.callback;
                            Object payload = this.pendingPayload = bitmapRequest.payload;
                            Bundle bundle = bitmapRequest.bundle;
                            notifyCopyStatus(PrinterService.CopyStatus.Start, payload);
                            PrinterService.PrinterAddress address = this.currentAddress;
                            onPrintProgress(address, this.pendingPayload, PrinterService.CopyStep.Connected, address);
                            Object content = this.pendingPayload;
                            if (content instanceof Bitmap) {
                                BitmapPackager bitmapPackager = new BitmapPackager(this.deviceParams, this.currentParam);
                                bitmapPackager.printBitmap((Bitmap) this.pendingPayload, bundle);
                                this.printTask = bitmapPackager.getBuffer();
                            } else if (!(content instanceof ConnectionProvider)) {
                                this.printTask = null;
                            } else {
                                this.printTask = new PrintOptions((ConnectionProvider) content, bundle).getCommands();
                            }
                            PacketBuffer.PacketChain task = this.printTask;
                            if (task != null && !task.isEmpty() && (this.printTaskCallback = this.printTask.getHead()) != null) {
                                // copies comes from PRINT_COPIES, or 1 without a bundle, and a
                                // value of 0 or less counts as 1.
                                this.copies = bundle == null ? 1 : bundle.getInt("PRINT_COPIES", 1);
                                if (this.copies <= 0) {
                                    this.copies = 1;
                                }
                                // -1 means copy 1 has not started; the first segment sent turns it
                                // into 1.
                                this.currentCopy = -1;
                                if (sendPrintHeader(false)) {
                                    this.handleFsmEvent.sendDefaultDelayed(5000L);
                                    break;
                                }
                            }
                        }
                        // Reached for an unknown payload, an empty job or a failed header.
                        onFailure(PrinterService.PrintResult.Other, 0);
                        break;
                    case StateMachine.ET_EXIT_EVENT:
                        this.handleFsmEvent.cancelDefault();
                        this.handleFsmEvent.cancelEnterMessage();
                        break;
                    case StateMachine.ET_DEFAULT_EVENT:
                        onFailure(PrinterService.PrintResult.Timeout, 0);
                        return 1;
                    case StateMachine.ET_DELAYED_ENTER_EVENT:
                        if (!mapErrorCode(this.statusCode)) {
                            onFailure(PrinterService.PrintResult.Other, 0);
                        }
                        return 1;
                    default:
                        break;
                }
                return 0;
            // Sends segments while they fit in remainingBytes. With a StateCallback transport the
            // next send waits for 10485760, whose arg 0 fails the print; other transports post the
            // next step at once.
            case 537989376:
                switch (event) {
                    case 10485760:
                        if (arg != 0) {
                            this.handleFsmEvent.sendDelayedEnter(0L);
                        } else {
                            onFailure(PrinterService.PrintResult.Other, 0);
                        }
                        return 1;
                    case StateMachine.ET_ENTER_EVENT:
                    case StateMachine.ET_DELAYED_ENTER_EVENT: {
                        PacketBuffer segment = this.printTaskCallback;
                        int target;
                        if (segment == null) {
                            target = 537993472;
                        } else if (this.remainingBytes >= segment.getUsed()) {
                            // First segment of a copy: currentCopy turns positive and StartCopy is
                            // reported with the copy number.
                            if (this.currentCopy < 0) {
                                int copy = this.currentCopy = -this.currentCopy;
                                onPrintProgress(this.currentAddress, this.pendingPayload, PrinterService.CopyStep.StartCopy, copy);
                            }
                            if (!sendPacket(this.printTaskCallback)) {
                                onFailure(PrinterService.PrintResult.Other, 0);
                                return 1;
                            }
                            this.remainingBytes -= this.printTaskCallback.getUsed();
                            this.printTaskCallback = this.printTaskCallback.getNext();
                            if (!(this.transport instanceof PrinterListener.StateCallback)) {
                                this.handleFsmEvent.sendDelayedEnter(0L);
                            }
                            return 1;
                        } else {
                            target = 537989632;
                        }
                        this.handleFsmEvent.transitionTo(target);
                        return 1;
                    }
                    case StateMachine.ET_EXIT_EVENT:
                        this.handleFsmEvent.cancelEnterMessage();
                        break;
                    default:
                        break;
                }
                return 0;
            // Waits for buffer space. On entry and on each 268435456 reply it checks the next
            // segment against remainingBytes. If the space is short, it asks first after 100 ms
            // and then every 1.3 s, and each reply re-arms a 5 s timeout that fails the print.
            case 537989632:
                switch (event) {
                    case 268435456:
                    case StateMachine.ET_ENTER_EVENT:
                        break;
                    case StateMachine.ET_EXIT_EVENT:
                        this.handleFsmEvent.cancelDefault();
                        this.handleFsmEvent.cancelEnterMessage();
                        return 0;
                    case StateMachine.ET_DEFAULT_EVENT:
                        onFailure(PrinterService.PrintResult.Timeout, 0);
                        return 1;
                    case StateMachine.ET_DELAYED_ENTER_EVENT:
                        if (!sendPrintHeader(false)) {
                            onFailure(PrinterService.PrintResult.Other, 0);
                        } else {
                            this.handleFsmEvent.sendDelayedEnter(1300L);
                        }
                        return 1;
                    default:
                        return 0;
                }
                // A transport that isTransferring accepts is assumed to have 50000 bytes free.
                if (isTransferring()) {
                    this.remainingBytes = 50000;
                }
                if (this.remainingBytes >= this.printTaskCallback.getUsed()) {
                    this.handleFsmEvent.transitionTo(537989376);
                } else {
                    this.handleFsmEvent.sendDelayedEnter(100L);
                    this.handleFsmEvent.sendDefaultDelayed(5000L);
                }
                return 0;
            // End of one copy: status is polled after 100 ms and then every 1.3 s, until the
            // printer reports a finished status.
            case 537993472:
                switch (event) {
                    case 268435456: {
                        byte code = this.statusCode;
                        // 1 and 2 mean still busy: the 5 s timeout is cancelled and polling
                        // continues every 200 ms.
                        if (code != 1 && code != 2) {
                            // 30, 33 and 39 keep polling and start a 10 s timer once. When the
                            // timer fires, the job succeeds if every copy is done, and fails with
                            // the mapped result otherwise.
                            if (code != 30 && code != 33 && code != 39) {
                                if (!mapErrorCode(code)) {
                                    notifyCopyStatus(PrinterService.CopyStatus.Success, this.pendingPayload);
                                    onPrintProgress(this.currentAddress, this.pendingPayload, PrinterService.CopyStep.Success, this.currentCopy);
                                    int target;
                                    // Worked example with copies 3: currentCopy goes 1, -2, 2, -3,
                                    // 3. At 3 the job ends, and the next deferred print, if there
                                    // is one, goes to the dispatcher.
                                    if (this.currentCopy >= this.copies) {
                                        if (removePendingMessages(256, false) <= 0) {
                                            this.handleFsmEvent.transitionTo(536936448);
                                            return 1;
                                        }
                                        target = 537920000;
                                    } else {
                                        // The next copy restarts from the head of the same chain.
                                        if ((this.printTaskCallback = this.printTask.getHead()) == null) {
                                            onFailure(PrinterService.PrintResult.Other, 0);
                                            return 1;
                                        }
                                        this.currentCopy = -(this.currentCopy + 1);
                                        target = 537989632;
                                    }
                                    this.handleFsmEvent.transitionTo(target);
                                }
                            } else {
                                this.handleFsmEvent.cancelDefault();
                                this.handleFsmEvent.sendDelayedEnter(200L);
                                if (!this.handleFsmEvent.hasTimeoutMessage()) {
                                    this.handleFsmEvent.sendTimeoutDelayed(10000L);
                                }
                            }
                        } else {
                            this.handleFsmEvent.cancelDefault();
                            this.handleFsmEvent.sendDelayedEnter(200L);
                            this.handleFsmEvent.cancelExitMessage();
                        }
                        return 1;
                    }
                    case StateMachine.ET_ENTER_EVENT:
                        notifyCopyStatus(PrinterService.CopyStatus.Info, this.pendingPayload);
                        onPrintProgress(this.currentAddress, this.pendingPayload, PrinterService.CopyStep.DataEnded, this.currentCopy);
                        this.handleFsmEvent.sendDelayedEnter(100L);
                        this.handleFsmEvent.sendDefaultDelayed(5000L);
                        break;
                    case StateMachine.ET_EXIT_EVENT:
                        this.handleFsmEvent.cancelDefault();
                        this.handleFsmEvent.cancelEnterMessage();
                        this.handleFsmEvent.cancelExitMessage();
                        break;
                    case StateMachine.ET_DEFAULT_EVENT:
                        onFailure(PrinterService.PrintResult.Timeout, 0);
                        return 1;
                    case StateMachine.ET_DELAYED_ENTER_EVENT:
                        if (!sendPrintHeader(false)) {
                            onFailure(PrinterService.PrintResult.Other, 0);
                        } else {
                            this.handleFsmEvent.sendDelayedEnter(1300L);
                        }
                        return 1;
                    case StateMachine.ET_TIMER_EVENT:
                        if (this.currentCopy >= this.copies) {
                            notifyCopyStatus(PrinterService.CopyStatus.Success, this.pendingPayload);
                            onPrintProgress(this.currentAddress, this.pendingPayload, PrinterService.CopyStep.Success, this.currentCopy);
                            this.handleFsmEvent.transitionTo(536936448);
                        } else if (!mapErrorCode(this.statusCode)) {
                            onFailure(PrinterService.PrintResult.Other, 0);
                        }
                        return 1;
                    default:
                        break;
                }
                return 0;
            // Handles the events shared by the raw-data states, whose codes have 0x2013 in their
            // top half. A cancel carrying 0x800, a disconnect or adapter off ends the send as
            // Cancelled, and link loss of this device ends it as Failed. Entry reports Working
            // with the wake lock; exit releases the lock later and drops the chain.
            case 538116096:
                if (event == 2) {
                    if ((0x800 & arg) != 0) {
                        PrinterService.CopyStatus copyStatus2 = PrinterService.CopyStatus.Cancelled;
                        notifyCopyStatus(copyStatus2, this.printTask);
                        onSendDataProgress(this.printTask, copyStatus2);
                        this.handleFsmEvent.transitionTo(536936448);
                        return 1;
                    }
                } else if (event == 8 || event == 3145728) {
                    PrinterService.CopyStatus copyStatus3 = PrinterService.CopyStatus.Cancelled;
                    notifyCopyStatus(copyStatus3, this.printTask);
                    onSendDataProgress(this.printTask, copyStatus3);
                    this.handleFsmEvent.transitionTo(16777216);
                    return 1;
                } else if (event == 9437184) {
                    if (isSelectedDevice(eventData)) {
                        PrinterService.CopyStatus copyStatus4 = PrinterService.CopyStatus.Failed;
                        notifyCopyStatus(copyStatus4, this.printTask);
                        onSendDataProgress(this.printTask, copyStatus4);
                    }
                    this.handleFsmEvent.transitionTo(33554432);
                    return 1;
                } else {
                    switch (event) {
                        case StateMachine.ET_ENTER_EVENT:
                            setConnectionState(PrinterService.ConnectionState.Working);
                            acquireWakeLock();
                            break;
                        case StateMachine.ET_EXIT_EVENT:
                            notifyCopyStatus(PrinterService.CopyStatus.Failed, this.printTask);
                            releaseWakeLockLater();
                            this.printTask = null;
                            this.printTaskCallback = null;
                            break;
                        default:
                            break;
                    }
                }
                return 0;
            // Sends a raw-data chain segment by segment, reporting Start with the first. When the
            // chain is done, a ByteDataListener callback moves on to wait for the printer's reply
            // in 538120960; any other callback gets Success at once.
            case 538120448:
                switch (event) {
                    case 10485760:
                        if (arg != 0) {
                            this.handleFsmEvent.sendDelayedEnter(0L);
                        } else {
                            PrinterService.CopyStatus copyStatus = PrinterService.CopyStatus.Failed;
                            notifyCopyStatus(copyStatus, this.printTask);
                            onSendDataProgress(this.printTask, copyStatus);
                            this.handleFsmEvent.transitionTo(536936448);
                        }
                        return 1;
                    case StateMachine.ET_ENTER_EVENT:
                        if (eventData instanceof DataRequest) {
                            DataRequest dataRequest = (DataRequest) eventData;
                            this.currentCallback = dataRequest.callback;
                            this.printTask = dataRequest.getPacket();
                            this.printTaskCallback = this.printTask.getHead();
                        } else {
                            this.printTask = null;
                            this.printTaskCallback = null;
                        }
                        if (this.printTaskCallback == null) {
                            this.handleFsmEvent.transitionTo(536936448);
                            break;
                        }
                        this.handleFsmEvent.sendDelayedEnter(0L);
                        break;
                    case StateMachine.ET_EXIT_EVENT:
                        this.handleFsmEvent.cancelEnterMessage();
                        break;
                    case StateMachine.ET_DELAYED_ENTER_EVENT: {
                        PacketBuffer segment = this.printTaskCallback;
                        int target;
                        if (segment == null) {
                            notifyCopyStatus(PrinterService.CopyStatus.Info, this.printTask);
                            if (!(this.currentCallback instanceof PrinterService.ByteDataListener)) {
                                PrinterService.CopyStatus copyStatus7 = PrinterService.CopyStatus.Success;
                                notifyCopyStatus(copyStatus7, this.printTask);
                                onSendDataProgress(this.printTask, copyStatus7);
                                this.handleFsmEvent.transitionTo(536936448);
                                return 1;
                            }
                            target = 538120960;
                        } else {
                            if (this.remainingBytes >= segment.getUsed()) {
                                if (this.printTaskCallback == this.printTask.getHead()) {
                                    PrinterService.CopyStatus copyStatus5 = PrinterService.CopyStatus.Start;
                                    notifyCopyStatus(copyStatus5, this.printTask);
                                    onSendDataProgress(this.printTask, copyStatus5);
                                }
                                if (sendPacket(this.printTaskCallback)) {
                                    this.printTaskCallback = this.printTaskCallback.getNext();
                                    if (!(this.transport instanceof PrinterListener.StateCallback)) {
                                        this.handleFsmEvent.sendDelayedEnter(0L);
                                    }
                                    return 1;
                                }
                                PrinterService.CopyStatus copyStatus6 = PrinterService.CopyStatus.Failed;
                                notifyCopyStatus(copyStatus6, this.printTask);
                                onSendDataProgress(this.printTask, copyStatus6);
                                this.handleFsmEvent.transitionTo(536936448);
                                return 1;
                            }
                            target = 538120704;
                        }
                        this.handleFsmEvent.transitionTo(target);
                        return 1;
                    }
                    default:
                        break;
                }
                return 0;
            // Waits for buffer space like 537989632, but asks with a lone 119 and allows 60 s
            // before Timeout.
            case 538120704:
                switch (event) {
                    case 268435456:
                    case StateMachine.ET_ENTER_EVENT:
                        break;
                    case StateMachine.ET_EXIT_EVENT:
                        this.handleFsmEvent.cancelDefault();
                        this.handleFsmEvent.cancelEnterMessage();
                        return 0;
                    case StateMachine.ET_DEFAULT_EVENT: {
                        PrinterService.CopyStatus copyStatus9 = PrinterService.CopyStatus.Timeout;
                        notifyCopyStatus(copyStatus9, this.printTask);
                        onSendDataProgress(this.printTask, copyStatus9);
                        this.handleFsmEvent.transitionTo(536936448);
                        return 1;
                    }
                    case StateMachine.ET_DELAYED_ENTER_EVENT: {
                        PacketBuffer packetBuffer3 = new PacketBuffer();
                        if (!packetBuffer3.writeByte((byte) 119) || !sendPacket(packetBuffer3)) {
                            PrinterService.CopyStatus copyStatus8 = PrinterService.CopyStatus.Failed;
                            notifyCopyStatus(copyStatus8, this.printTask);
                            onSendDataProgress(this.printTask, copyStatus8);
                            this.handleFsmEvent.transitionTo(536936448);
                        } else {
                            this.handleFsmEvent.sendDelayedEnter(1300L);
                        }
                        return 1;
                    }
                    default:
                        return 0;
                }
                if (isTransferring()) {
                    this.remainingBytes = 50000;
                }
                if (this.remainingBytes >= this.printTaskCallback.getUsed()) {
                    this.handleFsmEvent.transitionTo(538120448);
                } else {
                    this.handleFsmEvent.sendDelayedEnter(100L);
                    this.handleFsmEvent.sendDefaultDelayed(60000L);
                }
                return 1;
            // Waits up to 5 s for a reply other than -128, and passes its encoded bytes to a
            // ByteDataListener before reporting Success.
            case 538120960:
                switch (event) {
                    case 536870912: {
                        Packet packet = this.normalizeDevice;
                        if (packet.type != -128) {
                            PrinterService.StatusListener callback = this.currentCallback;
                            if (callback instanceof PrinterService.ByteDataListener) {
                                ((PrinterService.ByteDataListener) callback).onData(packet.encode());
                            }
                            PrinterService.CopyStatus copyStatus10 = PrinterService.CopyStatus.Success;
                            notifyCopyStatus(copyStatus10, this.printTask);
                            onSendDataProgress(this.printTask, copyStatus10);
                            this.handleFsmEvent.transitionTo(536936448);
                        }
                        return 1;
                    }
                    case StateMachine.ET_ENTER_EVENT:
                        this.handleFsmEvent.sendDefaultDelayed(5000L);
                        break;
                    case StateMachine.ET_EXIT_EVENT:
                        this.handleFsmEvent.cancelDefault();
                        break;
                    case StateMachine.ET_DEFAULT_EVENT: {
                        PrinterService.CopyStatus copyStatus11 = PrinterService.CopyStatus.Timeout;
                        notifyCopyStatus(copyStatus11, this.printTask);
                        onSendDataProgress(this.printTask, copyStatus11);
                        this.handleFsmEvent.transitionTo(536936448);
                        return 1;
                    }
                    default:
                        break;
                }
                return 0;
            case 539033600:
                return handleConnectionEvent(event, arg);
            // Set-parameter job: builds one packet from the bundle and sends it. The 268435456
            // reply reports Success and moves to 539033600 to reread the settings.
            case 539099136:
                if (event == 2) {
                    if (eventData instanceof CallbackPayload) {
                        CallbackPayload callbackPayload2 = (CallbackPayload) eventData;
                        if (callbackPayload2.callback != null) {
                            callbackPayload2.callback.onStatus(PrinterService.CopyStatus.Cancelled, callbackPayload2.payload);
                        }
                    }
                    // 0x400 reports this job as cancelled, but the state stays until its reply or
                    // its timeout.
                    if ((arg & 0x400) != 0) {
                        PrinterService.CopyStatus copyStatus12 = PrinterService.CopyStatus.Cancelled;
                        notifyCopyStatus(copyStatus12, this.printBundle);
                        onSetParamProgress(this.currentAddress, copyStatus12);
                        return 1;
                    }
                    if ((0x800 & arg) != 0 && (eventData instanceof DataRequest)) {
                        onSendDataProgress(((DataRequest) eventData).getPacket(), PrinterService.CopyStatus.Cancelled);
                        return 1;
                    }
                    return 0;
                }
                if (event == 8 || event == 3145728) {
                    PrinterService.CopyStatus copyStatus13 = PrinterService.CopyStatus.Cancelled;
                    notifyCopyStatus(copyStatus13, this.printBundle);
                    onSetParamProgress(this.currentAddress, copyStatus13);
                    this.handleFsmEvent.transitionTo(16777216);
                    return 1;
                }
                if (event == 9437184) {
                    if (isSelectedDevice(eventData)) {
                        PrinterService.CopyStatus copyStatus14 = PrinterService.CopyStatus.Failed;
                        notifyCopyStatus(copyStatus14, this.printBundle);
                        onSetParamProgress(this.currentAddress, copyStatus14);
                    }
                    this.handleFsmEvent.transitionTo(33554432);
                    return 1;
                }
                if (event == 268435456) {
                    PrinterService.CopyStatus copyStatus15 = PrinterService.CopyStatus.Success;
                    notifyCopyStatus(copyStatus15, this.printBundle);
                    onSetParamProgress(this.currentAddress, copyStatus15);
                    this.handleFsmEvent.transitionTo(539033600);
                    return 1;
                }
                switch (event) {
                    case StateMachine.ET_ENTER_EVENT:
                        if (eventData instanceof CallbackPayload) {
                            CallbackPayload callbackPayload3 = (CallbackPayload) eventData;
                            this.currentCallback = callbackPayload3.callback;
                            Bundle bundle = (Bundle) callbackPayload3.payload;
                            this.printBundle = bundle;
                            PacketBuffer packetBuffer4 = new PacketBuffer();
                            boolean sent = false;
                            build:
                            {
                                // Only keys present with a value of 0 or more are written, each as
                                // its own command.
                                int density = bundle.getInt("PRINT_DENSITY", -1);
                                if (density >= 0 && !packetBuffer4.writePair((byte) 67, (byte) density)) {
                                    break build;
                                }
                                int speed = bundle.getInt("PRINT_SPEED", -1);
                                if (speed >= 0 && !packetBuffer4.writePair((byte) 68, (byte) speed)) {
                                    break build;
                                }
                                int gapType = bundle.getInt("GAP_TYPE", -1);
                                if (gapType >= 0 && !packetBuffer4.writePair((byte) 66, (byte) gapType)) {
                                    break build;
                                }
                                int gapLength = bundle.getInt("GAP_LENGTH_01MM", -1);
                                if (gapLength < 0) {
                                    // Pixels are converted with printerDPI: 100 px at 203 DPI
                                    // gives 254000 / 203 = 1251.
                                    gapLength = bundle.getInt("GAP_LENGTH_PX", -1);
                                    if (gapLength >= 0) {
                                        gapLength = gapLength * 2540 / this.currentParam.printerDPI;
                                    }
                                }
                                if (gapLength >= 0) {
                                    if (gapLength > 16383) {
                                        // Long gaps use a three byte form flagged by the two top bits.
                                        int min = Math.min(gapLength, 4194303);
                                        // Lengths up to 16383 fit the two-byte form. Worked
                                        // example: 20000 is written as 0xC0 0x4E 0x20. The value
                                        // is capped at 4194303, the largest that fits in 22 bits.
                                        if (!packetBuffer4.writeData((byte) 69,
                                                new byte[]{(byte) (min >>> 16 | 0xc0), (byte) (min >>> 8), (byte) min})) {
                                            break build;
                                        }
                                    } else if (!packetBuffer4.writeShort((byte) 69, (short) gapLength, true)) {
                                        break build;
                                    }
                                }
                                int motorMode = bundle.getInt("MOTOR_MODE", -1);
                                if (motorMode >= 0 && !packetBuffer4.writePair((byte) 71, (byte) motorMode)) {
                                    break build;
                                }
                                int autoPowerOff = bundle.getInt("AUTO_POWEROFF", -1);
                                if (autoPowerOff >= 0 && !packetBuffer4.writeShort((byte) 72, (short) autoPowerOff, true)) {
                                    break build;
                                }
                                int language = bundle.getInt("LANGUAGE", -1);
                                if (language >= 0 && !packetBuffer4.writePair((byte) 73, (byte) language)) {
                                    break build;
                                }
                                short mode = this.deviceParams.productVariant;
                                // Ending: variant 16 adds only 119, variant 303 sends nothing and
                                // the job fails, and other variants add 79 and then 119.
                                if ((mode == 16 || mode != 303 && packetBuffer4.writeByte((byte) 79))
                                        && packetBuffer4.writeByte((byte) 119)) {
                                    sent = sendPacket(packetBuffer4);
                                }
                            }
                            if (sent) {
                                setConnectionState(PrinterService.ConnectionState.Working);
                                acquireWakeLock();
                                PrinterService.CopyStatus copyStatus18 = PrinterService.CopyStatus.Start;
                                notifyCopyStatus(copyStatus18, this.printBundle);
                                onSetParamProgress(this.currentAddress, copyStatus18);
                                this.handleFsmEvent.sendDefaultDelayed(5000L);
                                break;
                            }
                            PrinterService.CopyStatus copyStatus19 = PrinterService.CopyStatus.Failed;
                            notifyCopyStatus(copyStatus19, this.printBundle);
                            onSetParamProgress(this.currentAddress, copyStatus19);
                        }
                        // Reached when eventData is not a CallbackPayload, or after a failed send.
                        this.handleFsmEvent.transitionTo(536936448);
                        break;
                    case StateMachine.ET_EXIT_EVENT:
                        notifyCopyStatus(PrinterService.CopyStatus.Failed, this.printBundle);
                        releaseWakeLockLater();
                        this.handleFsmEvent.cancelDefault();
                        this.printBundle = null;
                        break;
                    case StateMachine.ET_DEFAULT_EVENT: {
                        PrinterService.CopyStatus copyStatus20 = PrinterService.CopyStatus.Timeout;
                        notifyCopyStatus(copyStatus20, this.printBundle);
                        onSetParamProgress(this.currentAddress, copyStatus20);
                        this.handleFsmEvent.transitionTo(536936448);
                        return 1;
                    }
                    default:
                        break;
                }
                return 0;
            default:
                return 0;
        }
    }

    /**
     * Queues a print of one bitmap as request 256. It needs init and a device set through
     * connectDevice, but not a live link. State 33554432 defers the request behind a reconnect,
     * while idle fails it.
     */
    public boolean printBitmap(Bitmap bitmap, Bundle bundle, PrinterService.StatusListener statusListener) {
        if (bitmap == null) {
            return false;
        }
        synchronized (this.lock) {
            if (!isInitialized()) {
                return false;
            }
            if (this.connectedDevice == null) {
                return false;
            }
        }
        return sendMessageObj(256, new BitmapRequest(bitmap, bundle, statusListener));
    }

    /**
     * Queues each bitmap as its own print request and stops at the first that cannot be queued;
     * bitmaps queued before it stay queued. A null or empty list gives false.
     */
    public boolean printBitmaps(BitmapProvider bitmapProvider, Bundle bundle, PrinterService.StatusListener statusListener) {
        if (bitmapProvider == null) {
            return false;
        }
        synchronized (this.lock) {
            if (!isInitialized()) {
                return false;
            }
            if (this.connectedDevice == null) {
                return false;
            }
        }
        List<Bitmap> bitmaps = bitmapProvider.getBitmaps();
        if (bitmaps != null && bitmaps.size() > 0) {
            for (Bitmap bitmap : bitmaps) {
                if (!printBitmap(bitmap, bundle, statusListener)) {
                    return false;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Builds a discovery result from a bare MAC, reusing the current or connected address when it
     * matches.
     */
    protected final DiscoveredAddress createDeviceByAddress(String macAddress, Integer rssi) {
        PrinterService.PrinterAddress address = createSppAddress(null, macAddress);
        if (address == null) {
            return null;
        }
        if (!BluetoothUtils.isSupported(address.shownName)) {
            return null;
        }
        if (address.addressType == PrinterService.ConnectionType.BLE && !BaseApplication.hasBluetoothLe()) {
            return null;
        }
        return new DiscoveredAddress(address, address.addressType, rssi);
    }

    /**
     * Posts a reconnect (16) to connectedDevice, with arg1 1 when the listener is defaultCallback.
     * Returns false before init, without a remembered device, or when no transport can be picked.
     */
    public boolean reconnectLast(PrinterService.StatusListener statusListener) {
        if (!isInitialized()) {
            return false;
        }
        PrinterService.PrinterAddress printerAddress = getConnectedDevice();
        if (printerAddress == null) {
            return false;
        }
        CallbackPayload createConnectRequest = createConnectRequest(printerAddress, statusListener);
        if (createConnectRequest == null) {
            return false;
        }
        PrinterService.PrinterAddress printerAddress2 = (PrinterService.PrinterAddress) createConnectRequest.payload;
        int auto = statusListener == defaultCallback ? 1 : 0;
        if (LOG.isVerboseEnabled()) {
            LOG.verbose("DzPrinter.reconnect(" + printerAddress2 + ", " + auto + ")");
        }
        return sendMessageWithObj(16, auto, createConnectRequest);
    }

    /**
     * Feeds bond broadcasts to the bond FSM, and reports them to the listener only when that FSM
     * consumed the event. 10000 lies outside the platform bond states and is passed on as 7340032
     * without a report.
     */
    protected final void onBondEvent(BluetoothDevice bluetoothDevice, int bondState, int bondReason) {
        if (bondState == 10000) {
            this.bondFsm.dispatchEventFull(7340032, 0, bluetoothDevice);
            return;
        }
        PrinterService.AdapterEvent adapterEvent;
        switch (bondState) {
            case BluetoothDevice.BOND_NONE:
                if (this.bondFsm.dispatchEventFull(6291456, bondReason, bluetoothDevice) != 0) {
                    adapterEvent = PrinterService.AdapterEvent.DeviceUnbonded;
                    break;
                }
                return;
            case BluetoothDevice.BOND_BONDING:
                if (this.bondFsm.dispatchEventFull(4194304, 0, bluetoothDevice) != 0) {
                    adapterEvent = PrinterService.AdapterEvent.DeviceBonding;
                    break;
                }
                return;
            case BluetoothDevice.BOND_BONDED:
                if (this.bondFsm.dispatchEventFull(5242880, 0, bluetoothDevice) != 0) {
                    adapterEvent = PrinterService.AdapterEvent.DeviceBonded;
                    break;
                }
                return;
            default:
                return;
        }
        onProgressInfo(adapterEvent, createSppAddress(bluetoothDevice.getName(), BluetoothUtils.getDeviceAddress(bluetoothDevice)));
    }

    /**
     * Queues raw data as request 2048; a null or empty chain is refused.
     */
    public boolean sendDataRequest(PacketBuffer.PacketChain packetChain, PrinterService.StatusListener statusListener) {
        if (packetChain != null && packetChain.totalSize() > 0) {
            return sendMessageObj(2048, new DataRequest(packetChain, statusListener));
        }
        return false;
    }

    /**
     * Only packets from the current transport are handled; those from a replaced transport are
     * dropped.
     */
    protected final void postDeviceTask(PrinterListener printerListener, Packet packet) {
        if (printerListener == this.transport) {
            postRunnable(new DeviceTask(this, packet));
        }
    }

    /**
     * A negative timeoutMillis waits with no deadline. The wait sleeps in slices of at most 100 ms, and at
     * least 1 ms near the deadline, so it rechecks the state even without a wake-up. onStateChange
     * opens stateWaiter to end a slice early. Returns false once the deadline has passed.
     */
    public boolean waitForState(PrinterService.ConnectionState state, long timeoutMillis) {
        long deadline;
        if (timeoutMillis >= 0) {
            deadline = SystemClock.uptimeMillis() + timeoutMillis;
        } else {
            deadline = timeoutMillis;
        }
        while (state != getState()) {
            long slice = 100;
            if (deadline >= 0) {
                long remaining = deadline - SystemClock.uptimeMillis();
                if (remaining < 0) {
                    return false;
                }
                // Worked example: with 250 ms left the slice is 100, with 40 ms it is 40, and at
                // exactly 0 it is 1, so the deadline check runs once more.
                slice = remaining == 0 ? 1 : remaining > 100 ? 100 : remaining;
            }
            this.stateWaiter.tryAcquire(slice);
        }
        return true;
    }

    /**
     * Same guard as postDeviceTask: only the current transport's events are posted.
     */
    protected final void postConnectTask(PrinterListener printerListener, String address, PrinterService.ConnectionState state) {
        if (printerListener == this.transport) {
            postRunnable(new ConnectTask(this, address, state));
        }
    }

    /**
     * Parses one reply by its type byte into pendingStatus, or into FSM state (statusCode,
     * remainingBytes, authState, bondMode, markers). Every reply except 119 ends by reporting
     * current against pending to the listener and posting 536870912 with the packet. 119, a long
     * 120, and 112 for productVariant 16 also post 268435456, the answer the waiting states
     * expect.
     */
    protected final void handleCommand(Packet packet) {
        Packet.Reader packetReader = packet.new Reader();
        byte type = packet.type;
        if (type == -128) {
            // A -128 reply starting with -127 switches packets back to the default markers.
            if (packetReader.readByte() == -127) {
                Packet.resetMarkers();
                if (LOG.isVerboseEnabled()) {
                    LOG.verbose("This printer supported command package start char is " + NumberValue.formatByteFull(Packet.startMarker, true, HexDispatcher.HexStyle.C_ARRAY));
                }
            }
        } else {
            switch (type) {
                case -120: {
                    byte[] bs = packetReader.readRemaining();
                    if (bs.length > 0) {
                        byte kind = bs[0];
                        if (kind == 2) {
                            if (bs.length > 2) {
                                // Kind 2 is a 16-bit big-endian value in tenths: 0x00 0x7B is 123,
                                // stored as 12.3.
                                short high = (short) ((short) (bs[1] & 0xff | 0) << 8);
                                short value = (short) (bs[2] & 0xff | high);
                                this.pendingStatus.batteryVoltage = value * 0.1;
                            }
                        } else if (kind == 1) {
                            // Kind 1 has the percent at byte 10 and a big-endian value in
                            // hundredths at bytes 7 and 8: 0x0B 0xB8 is 3000, stored as 30.0.
                            if (bs.length > 10) {
                                this.pendingStatus.batteryPercent = bs[10] & 0xff;
                            }
                            if (bs.length > 8) {
                                int value = ((bs[7] & 0xff) << 8) + (bs[8] & 0xff);
                                this.pendingStatus.headTemperature = value * 0.01;
                            }
                        }
                    }
                    break;
                }
                case 77: {
                    byte[] bs = packetReader.readRemaining();
                    PrinterParam status = this.pendingStatus;
                    // Defaults are set first. Bit 0x2 of byte 2 marks no paper, and when it is set
                    // the cover (0x4) and head (0x8) bits are not read.
                    status.paperPresent = true;
                    status.coverOpen = false;
                    status.headOk = true;
                    if (bs.length > 2) {
                        byte bits = bs[2];
                        if ((bits & 2) == 2) {
                            status.paperPresent = false;
                        } else {
                            if ((bits & 4) == 4) {
                                status.coverOpen = true;
                            }
                            if ((bits & 8) == 8) {
                                status.headOk = false;
                            }
                        }
                    }
                    break;
                }
                case 82:
                    this.pendingStatus.setGapTypes(packetReader.readValue());
                    break;
                case 87:
                    this.pendingStatus.setMotorModes(packetReader.readValue());
                    break;
                case 89:
                    this.pendingStatus.setLanguages(packetReader.readValue());
                    break;
                case 117:
                    this.pendingStatus.serialNumber = packetReader.readString("GBK");
                    break;
                case 127: {
                    String hex = HexDispatcher.toHexString(packetReader.readRemaining(), HexDispatcher.HexStyle.COMPACT);
                    // Cut into four 8-character parts of 4 bytes each; a 16-byte body gives 32 hex
                    // characters and fills all four.
                    String part0 = TextUtil.safeSubstring(hex, 0, 8);
                    String part1 = TextUtil.safeSubstring(hex, 8, 16);
                    String part2 = TextUtil.safeSubstring(hex, 16, 24);
                    String part3 = TextUtil.safeSubstring(hex, 24, 32);
                    PrinterParam status = this.pendingStatus;
                    status.idPart0 = part0;
                    status.idPart1 = part1;
                    status.idPart2 = part2;
                    status.idPart3 = part3;
                    break;
                }
                case -125:
                    // A single byte is the level as it is. Otherwise a first byte of 1 announces a
                    // 16-bit level, and any other first byte leaves the level unchanged.
                    if (packetReader.remaining() == 1) {
                        this.pendingStatus.batteryLevel = packetReader.readByte() & 0xff;
                    } else if (packetReader.readByte() == 1) {
                        this.pendingStatus.batteryLevel = packetReader.readShort() & 0xffff;
                    }
                    break;
                case -124: {
                    byte[] bs = packet.encode();
                    // The generation comes from byte 23 of the encoded packet, or is 2 for a
                    // shorter packet.
                    if (bs.length >= 25) {
                        this.pendingStatus.deviceGeneration = bs[23] & 0xff;
                    } else {
                        this.pendingStatus.deviceGeneration = 2;
                    }
                    this.pendingStatus.hardwareFlags = packetReader.readInt();
                    if (packetReader.remaining() >= 4) {
                        this.pendingStatus.softwareFlags = packetReader.readInt();
                    } else {
                        // Without a second int, softwareFlags is bit 0x10 of hardwareFlags plus 1,
                        // so 0x30 gives 0x11.
                        this.pendingStatus.softwareFlags = this.pendingStatus.hardwareFlags & 0x10 | 1;
                    }
                    break;
                }
                case -98:
                    // Compares the reply's first four bytes with expectedSignature: 1 on a match,
                    // 99 otherwise, and 0 when nothing is expected.
                    if (this.expectedSignature == null) {
                        this.authState = 0;
                    } else if (packetReader.readByte() == this.expectedSignature[0] && packetReader.readByte() == this.expectedSignature[1]
                            && packetReader.readByte() == this.expectedSignature[2] && packetReader.readByte() == this.expectedSignature[3]) {
                        this.authState = 1;
                    } else {
                        this.authState = 99;
                    }
                    break;
                case -97: {
                    byte subCommand = packetReader.readByte();
                    if (subCommand == 10) {
                        byte[] bs = packetReader.readRemaining();
                        this.pendingStatus.hardwareId = HexDispatcher.toHexString(bs, HexDispatcher.HexStyle.COMPACT);
                    } else if (subCommand == 17) {
                        byte[] bs = packetReader.readRemaining();
                        this.pendingStatus.chipInfo = TextUtil.readString(bs);
                    } else if (subCommand == 41) {
                        this.pendingStatus.printedLength = packetReader.readInt();
                    } else if (subCommand == 97) {
                        byte[] bs = packetReader.readRemaining();
                        // Up to seven 4-byte big-endian words. The first four are kept as
                        // 0x-prefixed hex and the rest as numbers. A 20-byte body fills the four
                        // words and flashSize, then stops.
                        for (int i = 0; i < 7; i++) {
                            int offset = i << 2;
                            if (offset + 4 > bs.length) {
                                break;
                            }
                            if (i < 4) {
                                byte[] word = new byte[4];
                                word[0] = bs[offset];
                                word[1] = bs[offset + 1];
                                word[2] = bs[offset + 2];
                                word[3] = bs[offset + 3];
                                String uidWord = "0x" + HexDispatcher.toHexString(word, HexDispatcher.HexStyle.COMPACT);
                                if (i == 0) {
                                    this.pendingStatus.uidWord0 = uidWord;
                                } else if (i == 1) {
                                    this.pendingStatus.uidWord1 = uidWord;
                                } else if (i == 2) {
                                    this.pendingStatus.uidWord2 = uidWord;
                                } else if (i == 3) {
                                    this.pendingStatus.uidWord3 = uidWord;
                                }
                            } else {
                                int value = ((bs[offset] & 0xff) << 24) + ((bs[offset + 1] & 0xff) << 16)
                                        + ((bs[offset + 2] & 0xff) << 8) + (bs[offset + 3] & 0xff);
                                if (i == 4) {
                                    this.pendingStatus.flashSize = value;
                                } else if (i == 5) {
                                    this.pendingStatus.ramSize = value;
                                } else if (i == 6) {
                                    this.pendingStatus.clockSpeed = value;
                                }
                            }
                        }
                    }
                    break;
                }
                case 124:
                    this.pendingStatus.softwareVersion = packetReader.readString();
                    break;
                case 125:
                    handleStatusPacket(packet);
                    break;
                case 66:
                    this.pendingStatus.gapType = packetReader.readByte() & 0xff;
                    break;
                case 67:
                    this.pendingStatus.printDarkness = packetReader.readByte() & 0xff;
                    break;
                case 68:
                    this.pendingStatus.printSpeed = packetReader.readByte() & 0xff;
                    break;
                case 69:
                    this.pendingStatus.gapLength = packetReader.readWord();
                    break;
                case 71:
                    this.pendingStatus.motorMode = packetReader.readByte() & 0xff;
                    break;
                case 72:
                    this.pendingStatus.autoPowerOffMins = packetReader.readWord();
                    break;
                case 73:
                    this.pendingStatus.language = packetReader.readByte() & 0xff;
                    break;
                case 112: {
                    // statusCode feeds the print states. Variant 16 sends 112 without a 119, so
                    // this reply posts the answer itself; other variants store the code as
                    // lastStatus and wait for the 119 reply.
                    byte code = this.statusCode = packetReader.readByte();
                    if (this.deviceParams.productVariant != 16) {
                        this.pendingStatus.lastStatus = code;
                    } else {
                        sendEmptyMessage(268435456);
                    }
                    break;
                }
                case 113:
                    this.pendingStatus.printerDPI = packetReader.readShort();
                    // The DPI is mirrored into deviceParams.speed, and below the width into
                    // deviceParams.bufferSize.
                    this.deviceParams.speed = this.pendingStatus.printerDPI;
                    break;
                case 114:
                    this.pendingStatus.printerWidth = packetReader.readShort();
                    this.deviceParams.bufferSize = this.pendingStatus.printerWidth;
                    break;
                case 115: {
                    byte[] bs = packetReader.readRemaining();
                    // Four big-endian ints: prints, length, labels and uptime counters. A short
                    // body fills only the whole ones.
                    for (int i = 0; i < 4; i++) {
                        int offset = i << 2;
                        if (offset + 4 > bs.length) {
                            break;
                        }
                        int value = ((bs[offset] & 0xff) << 24) + ((bs[offset + 1] & 0xff) << 16)
                                + ((bs[offset + 2] & 0xff) << 8) + (bs[offset + 3] & 0xff);
                        if (i == 0) {
                            this.pendingStatus.counterPrints = value;
                        } else if (i == 1) {
                            this.pendingStatus.counterLength = value;
                        } else if (i == 2) {
                            this.pendingStatus.counterLabels = value;
                        } else {
                            this.pendingStatus.counterUptime = value;
                        }
                    }
                    break;
                }
                case 119: {
                    // Free buffer in units of 500 bytes: a word of 4 gives 2000. It returns early,
                    // so this reply is neither reported nor posted as a packet.
                    this.remainingBytes = (packetReader.readWord() & 0xffff) * 500;
                    if (LOG.isErrorEnabled()) {
                        byte[] data = packet.data;
                        // A non-zero byte 1 or 2 is only logged as an error.
                        if (data.length >= 2 && data[1] != 0 || data.length >= 3 && data[2] != 0) {
                            LOG.error("CMD_BUFFER_SIZE with ERROR: " + HexDispatcher.toHexString(packet.data));
                        }
                    }
                    sendEmptyMessage(268435456);
                    return;
                }
                case 120:
                    // Only the long form, over 10 bytes, is parsed in full and posts 268435456. A
                    // short one sets deviceType only and completes nothing.
                    if (packet.data.length > 10) {
                        try {
                            this.pendingStatus.deviceType = packetReader.readByte() & 0xff;
                            packetReader.readWord();
                            int version = packetReader.readByte() & 0xff;
                            // Layout version 2 and up carries a 32-bit attribute field, plus the
                            // darkness minimum and the speed count.
                            if (version >= 2) {
                                this.pendingStatus.attributeFlags = packetReader.readInt();
                            } else {
                                this.pendingStatus.attributeFlags = packetReader.readShort();
                            }
                            String charset;
                            // Attribute bit 0x2 selects GBK for the strings that follow, and UTF-8
                            // otherwise.
                            if (((this.deviceParams.flags = this.pendingStatus.attributeFlags) & 2) != 0) {
                                charset = "GBK";
                            } else {
                                charset = "UTF-8";
                            }
                            NumberValue numberValue = new NumberValue(packetReader.readInt());
                            // The int's top 16 bits give productModel, and bits 8 to 15 give
                            // productVariant as a signed byte: 0x00051000 gives model 5 and
                            // variant 16. A variant read here lies in -128..127, so 303 only ever
                            // comes from classifyName.
                            this.deviceParams.productModel = (short) (numberValue.value >>> 16);
                            this.deviceParams.productVariant = (short) (byte) (numberValue.value >>> 8);
                            this.pendingStatus.serialNumber = packetReader.readString(charset);
                            this.pendingStatus.deviceName = packetReader.readString(charset);
                            this.pendingStatus.deviceAddrType = packetReader.readByte();
                            this.pendingStatus.deviceAddress = TextUtil.formatMacBytes(packetReader.readBytes(6));
                            this.pendingStatus.printerDPI = packetReader.readShort() & 0xffff;
                            this.deviceParams.speed = this.pendingStatus.printerDPI;
                            this.pendingStatus.printerWidth = packetReader.readShort() & 0xffff;
                            this.deviceParams.bufferSize = this.pendingStatus.printerWidth;
                            // The version byte is formatted by formatByteCase and split after its
                            // first character: "25" becomes "2.5".
                            String formatByteCase = NumberValue.formatByteCase(packetReader.readByte(), true);
                            this.pendingStatus.deviceVersion = formatByteCase.substring(0, 1) + "." + formatByteCase.substring(1);
                            this.pendingStatus.softwareVersion = packetReader.readString(charset);
                            this.pendingStatus.darknessCount = packetReader.readByte() & 0xff;
                            if (version >= 2) {
                                this.pendingStatus.darknessMinSuggested = packetReader.readByte() & 0xff;
                                this.pendingStatus.speedCount = packetReader.readByte() & 0xff;
                            } else {
                                this.pendingStatus.darknessMinSuggested = 0;
                                this.pendingStatus.speedCount = 0;
                            }
                            PrinterParam status = this.pendingStatus;
                            int attributes = status.attributeFlags;
                            // softwareFlags is 0x400, plus 0x100 when attribute bit 0 is set. Any
                            // of the attribute bits 0xf0 are added too, and they set hardwareFlags
                            // bit 0x10. Attributes 0x21 give 0x520.
                            int capabilities = status.softwareFlags = ((attributes & 1) != 0 ? 256 : 0) | 0x400;
                            if ((attributes & 0xf0) != 0) {
                                status.softwareFlags = attributes & 0xf0 | capabilities;
                                status.hardwareFlags |= 0x10;
                            }
                            // Below 96 DPI or a width of 16, or on any parse error, productModel 0
                            // marks the handshake as failed for handleParamsMessage.
                            if (status.printerDPI < 96 || status.printerWidth < 16) {
                                this.deviceParams.productModel = 0;
                            }
                        } catch (Throwable th) {
                            th.printStackTrace();
                            this.deviceParams.productModel = 0;
                        }
                        sendEmptyMessage(268435456);
                    } else {
                        this.pendingStatus.deviceType = packetReader.readByte() & 0xff;
                    }
                    break;
                case 121: {
                    byte step = this.bondMode;
                    // bondMode decides which name this reply holds. After the third, further 121
                    // replies are ignored.
                    if (step == 1) {
                        this.pendingStatus.deviceName = packetReader.readString();
                        // When matchesPattern rejects the name, a disconnect is requested; the
                        // name is still stored and applied below.
                        if (!BluetoothUtils.matchesPattern(this.pendingStatus.deviceName, "")) {
                            disconnect();
                        }
                        synchronized (this.lock) {
                            String name = this.pendingStatus.deviceName;
                            PrinterService.PrinterAddress address = this.currentAddress;
                            // currentAddress is rebuilt with the printer's own name, keeping its
                            // MAC and type.
                            this.currentAddress = new PrinterService.PrinterAddress(name, address.macAddress, address.addressType);
                        }
                    } else if (step == 2) {
                        this.pendingStatus.seriesName = packetReader.readString();
                        this.pendingStatus.seriesName = TextUtil.trimRest(this.pendingStatus.seriesName);
                    } else if (step == 3) {
                        this.pendingStatus.devIntName = packetReader.readString();
                        this.pendingStatus.devIntName = TextUtil.trimRest(this.pendingStatus.devIntName);
                    } else {
                        break;
                    }
                    this.bondMode++;
                    break;
                }
                case 122: {
                    String formatByteCase2 = NumberValue.formatByteCase(packetReader.readByte(), true);
                    this.pendingStatus.deviceVersion = formatByteCase2.substring(0, 1) + "." + formatByteCase2.substring(1);
                    break;
                }
                default:
                    break;
            }
        }
        // Every reply reaches the listener as current against pending, before applyPendingStatus
        // publishes anything.
        onParamChanged(this.currentAddress, this.currentParam, this.pendingStatus);
        // Posted for the FSM; handleWorkerMessage stores the packet in normalizeDevice when this
        // message arrives.
        sendMessageObj(536870912, packet);
    }

    @Override
    public void disconnect() {
        if (!isInitialized()) {
            return;
        }
        LOG.verbose("DzPrinter.disconnect()");
        // 65300 is 0xff14: every request code within 0xff00, plus connect (4) and reconnect (16).
        // Queued work is therefore cancelled before the 8 arrives.
        requestCancel(65300);
        sendEmptyMessage(8);
    }

    /**
     * Link up and link down are dispatched straight to the main FSM as 8388608 and 9437184, with
     * the SPP address for macAddress.
     */
    protected final void postStateTask(String macAddress, PrinterService.ConnectionState state) {
        switch (state) {
            case Disconnected:
                this.handleFsmEvent.dispatchEventFull(9437184, 0, createSppAddress(null, macAddress));
                break;
            case Connected:
                this.handleFsmEvent.dispatchEventFull(8388608, 0, createSppAddress(null, macAddress));
                return;
            default:
                break;
        }
    }

    @Override
    public void quit() {
        // Order matters. The listener is cleared first so no more callbacks go out. Then the
        // singleton and the USB monitor are dropped, and every code within 0xfffff except
        // disconnect (8) is marked for cancel. Finally the wake lock is released at once and 8 is
        // posted, so the FSM disconnects before the thread ends.
        synchronized (this.lock) {
            this.listener = null;
        }
        synchronized (BluetoothPrinter.class) {
            if (this == instance) {
                instance = null;
                UsbDeviceManager monitor = usbMonitor;
                if (monitor != null) {
                    monitor.unregister();
                    usbMonitor = null;
                }
            }
        }
        if (isInitialized()) {
            cancelAll();
            synchronized (this.lock) {
                this.pendingMask = (this.pendingMask | 0xfffff) & ~8;
            }
            releaseWakeLockIfIdle(true);
            sendEmptyMessage(8);
            LOG.verbose("DzPrinter.quit() ...");
        }
        super.quit();
    }

    @Override
    public List<PrinterService.PrinterAddress> getDiscoveredDevices() {
        DiscoveredDevices discoveredDevices = this.discovered;
        List<PrinterService.PrinterAddress> list = new ArrayList<>();
        // Returns a new list, so later discovery changes do not alter what the caller holds.
        list.addAll(discoveredDevices.addresses.values());
        return list;
    }

    /**
     * Info and Start leave the callback in place. Any other status is final and clears it, so each
     * request hears one final status, and a later Failed from an exit handler goes nowhere.
     */
    protected final void notifyCopyStatus(PrinterService.CopyStatus copyStatus, Object data) {
        PrinterService.StatusListener callback = this.currentCallback;
        if (callback != null) {
            callback.onStatus(copyStatus, data);
            switch (copyStatus) {
                case Info:
                case Start:
                    break;
                default:
                    this.currentCallback = null;
                    break;
            }
        }
    }

    @Override
    public void cancel() {
        // Cancels print requests (256), both the queued ones and the one running.
        requestCancel(256);
    }

    @Override
    public void onDiscovery(PrinterService.PrinterAddress printerAddress, Object info) {
        // A Timeout with no address is passed on as Failed. With an address, as cleanupExpired
        // sends it, it stays Timeout.
        if (info == PrinterService.CopyStatus.Timeout && printerAddress == null) {
            info = PrinterService.CopyStatus.Failed;
        }
        if (LOG.isInfoEnabled()) {
            LOG.infoFormat("onPrinterDiscovery(%s, %s)", printerAddress, info);
        }
        PrinterService.PrinterEventListener currentListener = currentListener();
        if (currentListener != null) {
            currentListener.onDiscovery(printerAddress, info);
        }
    }

    @Override
    public void onBondProgress(PrinterService.PrinterAddress printerAddress, PrinterService.CopyStatus copyStatus) {
        if (LOG.isInfoEnabled()) {
            switch (copyStatus) {
                case Timeout:
                case Failed:
                    LOG.warnFormat("onBondProgress(%s, %s)", printerAddress, copyStatus);
                    break;
                default:
                    LOG.infoFormat("onBondProgress(%s, %s)", printerAddress, copyStatus);
                    break;
            }
        }
        PrinterService.PrinterEventListener currentListener = currentListener();
        if (currentListener instanceof PrinterDefs.PrinterCallback) {
            ((PrinterDefs.PrinterCallback) currentListener).onBondProgress(printerAddress, copyStatus);
        }
    }

    @Override
    public void onSendDataProgress(PacketBuffer.PacketChain packetChain, PrinterService.CopyStatus copyStatus) {
        if (LOG.isInfoEnabled()) {
            switch (copyStatus) {
                case Timeout:
                case Failed:
                    LOG.warnFormat("onSendDataProgress(%d, %s)", packetChain.totalSize(), copyStatus);
                    break;
                default:
                    LOG.infoFormat("onSendDataProgress(%d, %s)", packetChain.totalSize(), copyStatus);
                    break;
            }
        }
        PrinterService.PrinterEventListener currentListener = currentListener();
        if (currentListener instanceof PrinterDefs.PrinterCallback) {
            ((PrinterDefs.PrinterCallback) currentListener).onSendDataProgress(packetChain, copyStatus);
        }
    }

    @Override
    public void onPrintProgress(PrinterService.PrinterAddress printerAddress, Object payload, PrinterService.CopyStep copyStep, Object stepInfo) {
        if (LOG.isInfoEnabled()) {
            if (copyStep == PrinterService.CopyStep.Failed) {
                LOG.warnFormat("onPrintProgress(%s, %s, %s, %s)", printerAddress, payload, copyStep, stepInfo);
            } else {
                LOG.infoFormat("onPrintProgress(%s, %s, %s, %s)", printerAddress, payload, copyStep, stepInfo);
            }
        }
        PrinterService.PrinterEventListener currentListener = currentListener();
        if (currentListener != null) {
            currentListener.onPrintProgress(printerAddress, payload, copyStep, stepInfo);
        }
    }

    @Override
    public boolean connect(PrinterService.PrinterAddress printerAddress) {
        return connectDevice(printerAddress, null);
    }

    @Override
    public void onSetParamProgress(PrinterService.PrinterAddress printerAddress, PrinterService.CopyStatus copyStatus) {
        if (LOG.isInfoEnabled()) {
            switch (copyStatus) {
                case Timeout:
                case Failed:
                    LOG.warnFormat("onSetParamProgress(%s, %s)", printerAddress, copyStatus);
                    break;
                default:
                    LOG.infoFormat("onSetParamProgress(%s, %s)", printerAddress, copyStatus);
                    break;
            }
        }
        PrinterService.PrinterEventListener currentListener = currentListener();
        if (currentListener instanceof PrinterDefs.PrinterCallback) {
            ((PrinterDefs.PrinterCallback) currentListener).onSetParamProgress(printerAddress, copyStatus);
        }
    }

    @Override
    public boolean connectAndWait(PrinterService.PrinterAddress printerAddress) {
        if (!connect(printerAddress)) {
            return false;
        }
        switch (getState()) {
            case Disconnected:
                if (TextUtils.isEmpty(getConnectedInfo().deviceAddress) && PrinterService.PrinterUtils.getDefaultPrinter() == null) {
                    return false;
                }
                // fall through
            case Connecting:
                if (!waitForState(PrinterService.ConnectionState.Connected, 4500L)) {
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Handler for the bond FSM. Idle 16777216 takes bond (65536) and discovery (131072) requests;
     * each goes first through the adapter step 33554432, with the real target kept in flags.
     * Bonding is 50331648 and discovery is 134217728. Each ends back in idle with an arg (1 for
     * success) and a CopyStatus, which the exit handlers report and, for bonds and the bare
     * adapter step, post to the main FSM as 5242880. A return of 2 defers the event until idle.
     */
    protected final int onBondFsmEvent(int fsmState, int event, int arg, Object eventData) {
        switch (fsmState) {
            case 16777216:
                switch (event) {
                    case 65536:
                        if (eventData instanceof DeviceTarget) {
                            this.onPrinterState = (DeviceTarget) eventData;
                            // The adapter step runs first and then moves to 50331648.
                            this.bondFsm.transitionToWithArg(33554432, 50331648);
                            return 1;
                        }
                        return 4;
                    case 131072:
                        this.scanMode = arg;
                        this.discoveryCallback = (PrinterService.StatusListener) eventData;
                        // scanMode and the callback are taken now; the discovery state starts the
                        // scan itself.
                        this.bondFsm.transitionToWithArg(33554432, 134217728);
                        return 1;
                    case StateMachine.ET_ENTER_EVENT:
                        this.onPrinterState = null;
                        // The target is cleared on entering idle, after the previous job's exit
                        // has reported with it.
                        this.bondFsm.sendDelayedEnter(10L);
                        break;
                    case StateMachine.ET_EXIT_EVENT:
                        this.bondFsm.cancelEnterMessage();
                        break;
                    case StateMachine.ET_DELAYED_ENTER_EVENT:
                        // Idle replays one deferred bond-range message (mask 983040, which is
                        // 0xf0000).
                        removePendingMessages(983040, false);
                        return 1;
                    default:
                        break;
                }
                return 0;
            case 33554432: {
                // Makes sure the adapter is enabled, then moves on to the state kept in flags.
                if (event == 2) {
                    StateMachine fsm = this.bondFsm;
                    int next = fsm.flags;
                    // flags 33554432 means only the adapter was wanted, so a cancel ends the step
                    // as Cancelled. Otherwise the target state handles the cancel.
                    if (33554432 == next) {
                        fsm.transitionToWithArgs(16777216, 0, PrinterService.CopyStatus.Cancelled);
                        return 1;
                    }
                    return onBondFsmEvent(next, event, arg, eventData);
                }
                if (event == 2097152) {
                    StateMachine fsm = this.bondFsm;
                    int next = fsm.flags;
                    if (33554432 == next) {
                        fsm.transitionToWithArgs(16777216, 1, PrinterService.CopyStatus.Success);
                    } else {
                        // The adapter came on while waiting: go to the target state, or finish the
                        // adapter-only step as Success.
                        fsm.transitionTo(next);
                    }
                    return 1;
                }
                switch (event) {
                    case StateMachine.ET_ENTER_EVENT: {
                        StateMachine fsm = this.bondFsm;
                        fsm.flags = arg;
                        fsm.sendDelayedEnter(10L);
                        break;
                    }
                    case StateMachine.ET_EXIT_EVENT:
                        this.bondFsm.cancelDefault();
                        this.bondFsm.cancelEnterMessage();
                        if (eventData instanceof PrinterService.CopyStatus) {
                            // Passes the result on. The adapter-only step posts it to the main
                            // FSM; otherwise the target state's exit handler runs, so its report
                            // still happens.
                            int next = this.bondFsm.flags;
                            if (33554432 == next) {
                                this.handleFsmEvent.postEvent(5242880, arg, eventData);
                                break;
                            }
                            onBondFsmEvent(next, StateMachine.ET_EXIT_EVENT, arg, eventData);
                        }
                        break;
                    case StateMachine.ET_DEFAULT_EVENT:
                        this.bondFsm.transitionToWithArgs(16777216, 0, PrinterService.CopyStatus.Timeout);
                        return 1;
                    case StateMachine.ET_DELAYED_ENTER_EVENT: {
                        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                        if (defaultAdapter != null) {
                            // Any running scan is stopped before a bond or a new discovery.
                            stopScan();
                            if (defaultAdapter.isEnabled()) {
                                StateMachine fsm = this.bondFsm;
                                int next = fsm.flags;
                                if (33554432 == next) {
                                    fsm.transitionToWithArgs(16777216, 1, PrinterService.CopyStatus.Success2);
                                    return 1;
                                }
                                fsm.transitionTo(next);
                                return 1;
                            }
                            // enable() only starts the adapter. STATE_ON later arrives as 2097152,
                            // and 15 s without it ends as Timeout.
                            if (defaultAdapter.enable()) {
                                this.bondFsm.sendDefaultDelayed(15000L);
                                return 1;
                            }
                        }
                        this.bondFsm.transitionToWithArgs(16777216, 0, PrinterService.CopyStatus.Failed);
                        return 1;
                    }
                    default:
                        // Bond-range events while waiting for the adapter go to the target state's
                        // handler, or cancel the adapter-only step.
                        if ((event & 0xf0000) == event) {
                            StateMachine fsm = this.bondFsm;
                            int next = fsm.flags;
                            if (33554432 == next) {
                                fsm.transitionToWithArgs(16777216, 0, PrinterService.CopyStatus.Cancelled);
                                return 1;
                            }
                            return onBondFsmEvent(next, event, arg, eventData);
                        }
                        break;
                }
                return 0;
            }
            case 50331648:
                if (event == 2) {
                    // Only a cancel carrying 0x10000 (bond) ends the bonding.
                    if ((0x10000 & arg) == 0) {
                        return 0;
                    }
                    this.bondFsm.transitionToWithArgs(16777216, 0, PrinterService.CopyStatus.Cancelled);
                    return 1;
                }
                if (event == 65536) {
                    if (!(eventData instanceof DeviceTarget)) {
                        return 4;
                    }
                    // A repeat request for the same device is absorbed; a request for another
                    // device cancels this bond and is deferred.
                    if (((DeviceTarget) eventData).address.equals(this.onPrinterState.address)) {
                        return 1;
                    }
                    break;
                }
                if (event == 1048576) {
                    return 1;
                }
                if (event == 3145728) {
                    this.bondFsm.transitionToWithArgs(16777216, 0, PrinterService.CopyStatus.Cancelled);
                    return 1;
                }
                if (event == 4194304) {
                    if (!(eventData instanceof BluetoothDevice)) {
                        return 0;
                    }
                    BluetoothDevice device = (BluetoothDevice) eventData;
                    if (!this.onPrinterState.address.matchesAddress(device.getAddress())) {
                        return 0;
                    }
                    return 1;
                }
                if (event == 5242880) {
                    if (eventData instanceof BluetoothDevice) {
                        BluetoothDevice device = (BluetoothDevice) eventData;
                        if (this.onPrinterState.address.matchesAddress(device.getAddress())) {
                            // Bonded: success follows 100 ms later through SuccessTask.
                            postRunnableDelayed(new SuccessTask(this), 100L);
                            return 1;
                        }
                    }
                    return 0;
                }
                if (event == 6291456) {
                    if (eventData instanceof BluetoothDevice) {
                        BluetoothDevice device = (BluetoothDevice) eventData;
                        if (this.onPrinterState.address.matchesAddress(device.getAddress())) {
                            PrinterService.CopyStatus copyStatus = PrinterService.CopyStatus.Failed;
                            // The bond-loss reason sets the result: 1, 2, 3 and 8 give Cancelled,
                            // 4, 6 and 7 give Timeout, and others give Failed.
                            switch (arg) {
                                case 1:
                                case 2:
                                case 3:
                                case 8:
                                    copyStatus = PrinterService.CopyStatus.Cancelled;
                                    break;
                                case 4:
                                case 6:
                                case 7:
                                    copyStatus = PrinterService.CopyStatus.Timeout;
                                    break;
                                default:
                                    break;
                            }
                            this.bondFsm.transitionToWithArgs(16777216, 0, copyStatus);
                            return 1;
                        }
                    }
                    return 0;
                }
                if (event == 7340032) {
                    if (eventData instanceof BluetoothDevice) {
                        BluetoothDevice device = (BluetoothDevice) eventData;
                        DeviceTarget target = this.onPrinterState;
                        if (target != null && target.address.matchesAddress(device.getAddress())) {
                            // A pairing request for the target is handled 100 ms later by
                            // BondTask.
                            postRunnableDelayed(new BondTask(this, device), 100L);
                            return 1;
                        }
                    }
                    return 0;
                }
                switch (event) {
                    case StateMachine.ET_ENTER_EVENT:
                        this.bondFsm.sendDelayedEnter(10L);
                        return 0;
                    case StateMachine.ET_EXIT_EVENT:
                        this.bondFsm.cancelDefault();
                        this.bondFsm.cancelEnterMessage();
                        if (eventData instanceof PrinterService.CopyStatus) {
                            PrinterService.CopyStatus copyStatus = (PrinterService.CopyStatus) eventData;
                            // Exit reports the result to the listener and hands it to the main FSM
                            // as 5242880.
                            onBondProgress(this.onPrinterState.address, copyStatus);
                            this.handleFsmEvent.postEvent(5242880, arg, eventData);
                        }
                        return 0;
                    case StateMachine.ET_DEFAULT_EVENT:
                        this.bondFsm.transitionToWithArgs(16777216, 0, PrinterService.CopyStatus.Timeout);
                        return 1;
                    case StateMachine.ET_DELAYED_ENTER_EVENT: {
                        BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                        if (defaultAdapter != null) {
                            BluetoothDevice device = BluetoothUtils.getRemoteDevice(defaultAdapter, this.onPrinterState.address.macAddress);
                            if (device != null) {
                                int bondState = device.getBondState();
                                // Already bonding (11) waits up to 60 s; already bonded (12)
                                // succeeds at once without a new bond.
                                if (bondState == 11) {
                                    this.bondFsm.sendDefaultDelayed(60000L);
                                    return 1;
                                }
                                if (bondState == 12) {
                                    this.bondFsm.transitionToWithArgs(16777216, 1, PrinterService.CopyStatus.Success2);
                                    return 1;
                                }
                                // The PIN is set before createBond when the target has one.
                                if (!TextUtils.isEmpty(this.onPrinterState.pin)) {
                                    BluetoothUtils.setPin(device, this.onPrinterState.pin);
                                }
                                if (BluetoothUtils.createBond(device)) {
                                    onBondProgress(this.onPrinterState.address, PrinterService.CopyStatus.Start);
                                    this.bondFsm.sendDefaultDelayed(60000L);
                                    return 1;
                                }
                            }
                        }
                        // No adapter, an unknown device or a refused createBond ends as Failed.
                        this.bondFsm.transitionToWithArgs(16777216, 0, PrinterService.CopyStatus.Failed);
                        return 1;
                    }
                    default:
                        if ((event & 0xf0000) == event) {
                            break;
                        }
                        return 0;
                }
                break;
            case 134217728:
                // Only a cancel carrying 0x20000 or 0x40000 stops discovery.
                if (event == 2) {
                    if ((0x60000 & arg) == 0) {
                        return 0;
                    }
                    this.bondFsm.transitionToWithArgs(16777216, 0, PrinterService.CopyStatus.Cancelled);
                    return 1;
                }
                if (event == 131072) {
                    return 1;
                }
                if (event == 3145728) {
                    this.bondFsm.transitionToWithArgs(16777216, 0, PrinterService.CopyStatus.Cancelled);
                    return 1;
                }
                switch (event) {
                    case StateMachine.ET_ENTER_EVENT:
                        // The discovery callback becomes currentCallback for the scan's Start
                        // report.
                        this.currentCallback = this.discoveryCallback;
                        this.discoveryCallback = null;
                        stopScan();
                        this.bondFsm.sendDelayedEnter(10L);
                        return 0;
                    case StateMachine.ET_EXIT_EVENT:
                        this.bondFsm.cancelDefault();
                        this.bondFsm.cancelEnterMessage();
                        this.currentCallback = null;
                        stopScan();
                        if (eventData instanceof PrinterService.CopyStatus) {
                            PrinterService.CopyStatus copyStatus = (PrinterService.CopyStatus) eventData;
                            onDiscovery(null, PrinterService.CopyStatus.Success);
                            notifyCopyStatus(copyStatus, null);
                        }
                        return 0;
                    case StateMachine.ET_DEFAULT_EVENT:
                        this.bondFsm.transitionToWithArgs(16777216, 0, PrinterService.CopyStatus.Timeout);
                        return 1;
                    case StateMachine.ET_DELAYED_ENTER_EVENT:
                        if (startScan()) {
                            PrinterService.CopyStatus copyStatus = PrinterService.CopyStatus.Start;
                            onDiscovery(null, copyStatus);
                            notifyCopyStatus(copyStatus, null);
                            // Discovery ends as Timeout after 60 s unless it is cancelled first.
                            this.bondFsm.sendDefaultDelayed(60000L);
                        } else {
                            this.bondFsm.transitionToWithArgs(16777216, 0, PrinterService.CopyStatus.Failed);
                        }
                        return 1;
                    default:
                        if ((event & 0xf0000) == event) {
                            break;
                        }
                        return 0;
                }
                break;
            default:
                return 0;
        }
        // Events that break out of a state cancel its job and are deferred until idle.
        this.bondFsm.transitionToWithArgs(16777216, 0, PrinterService.CopyStatus.Cancelled);
        return 2;
    }

    @Override
    public PrinterService.NfcInfo getConnectedInfo() {
        PrinterParam status = getStatus();
        return new PrinterService.NfcInfo(status.deviceType, status.deviceName, status.deviceVersion, status.softwareVersion,
                status.deviceAddress, status.deviceAddrType, status.printerDPI, status.printerWidth, status.serialNumber, status.seriesName,
                status.devIntName, status.batteryLevel, status.hardwareFlags, status.softwareFlags, status.hardwareId);
    }

    /**
     * Routes events to the bond FSM. A cancel (2) first cancels the deferred messages in its mask,
     * and reaches the bond FSM only when the mask has bond bits (0xf0000). Other events go there
     * only when they are bond-range codes. The result is always 0.
     */
    protected final int forwardBondEvent(int event, int arg, Object eventData) {
        if (event != 2) {
            if ((event & 0xf0000) != event) {
                return 0;
            }
        } else {
            cancelPending(arg, PrinterService.CopyStatus.Cancelled);
            if ((arg & 0xf0000) == 0) {
                return 0;
            }
        }
        this.bondFsm.dispatchEventFull(event, arg, eventData);
        return 0;
    }

    @Override
    public boolean init(Context context2, PrinterService.PrinterEventListener printerEventListener) {
        if (context2 == null) {
            context2 = BaseApplication.getContext();
            if (context2 == null) {
                return false;
            }
        }
        if (initialized) {
            initialized = false;
        }
        synchronized (this.lock) {
            this.context = context2.getApplicationContext();
            this.listener = printerEventListener == this ? null : printerEventListener;
        }
        // A later init on a running worker only updates context and listener.
        if (isInitialized()) {
            return true;
        }
        synchronized (BluetoothPrinter.class) {
            if (this == instance && usbMonitor == null && BaseApplication.hasUsbHost()) {
                // The monitor is created here only for the singleton, and only with USB host
                // support.
                usbMonitor = new UsbMonitor(this.context);
            }
        }
        if (!start(8)) {
            LOG.error("DzPrinter.init() start thread failed!");
            onFini();
            return false;
        }
        LOG.verbose("DzPrinter.init() success.");
        return sendEmptyMessage(1);
    }

    @Override
    public boolean isReady() {
        // A connected printer is ready as it is. Otherwise a false return from reconnect() means
        // no device is remembered.
        if (!getState().isConnected() && !reconnect()) {
            return false;
        }
        // Same wait as connectAndWait: up to 4.5 s for Connected, or false at once from
        // Disconnected when no device is known.
        switch (getState()) {
            case Disconnected:
                if (TextUtils.isEmpty(getConnectedInfo().deviceAddress) && PrinterService.PrinterUtils.getDefaultPrinter() == null) {
                    return false;
                }
                // fall through
            case Connecting:
                if (!waitForState(PrinterService.ConnectionState.Connected, 4500L)) {
                    return false;
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public void onProgressInfo(PrinterService.AdapterEvent adapterEvent, Object info) {
        if (LOG.isInfoEnabled()) {
            LOG.infoFormat("onProgressInfo(%s, %s)", adapterEvent, info);
        }
        PrinterService.PrinterEventListener currentListener = currentListener();
        if (currentListener != null) {
            currentListener.onProgressInfo(adapterEvent, info);
        }
    }

    @Override
    public void onStateChange(PrinterService.PrinterAddress printerAddress, PrinterService.ConnectionState state) {
        if (LOG.isInfoEnabled()) {
            LOG.infoFormat("onStateChange(%s, %s)", printerAddress, state);
        }
        this.stateWaiter.open();
        PrinterService.PrinterEventListener currentListener = currentListener();
        if (currentListener != null) {
            currentListener.onStateChange(printerAddress, state);
        }
    }

    /**
     * releaseNow releases the lock at once. Otherwise the release is posted 15 s out through
     * releaseRunnable, after removing any earlier posting, so each job end pushes the release back
     * again.
     */
    protected final void releaseWakeLockIfIdle(boolean releaseNow) {
        synchronized (this.lock) {
            if (this.wakeLock != null) {
                if (this.releaseRunnable != null) {
                    removeRunnable(this.releaseRunnable);
                }
                if (releaseNow) {
                    this.wakeLock.release();
                    this.wakeLock = null;
                    this.releaseRunnable = null;
                } else {
                    if (this.releaseRunnable == null) {
                        this.releaseRunnable = new StartScanTask(this);
                    }
                    postRunnableDelayed(this.releaseRunnable, 15000L);
                }
            }
        }
    }

    @Override
    public void onParamChanged(PrinterService.PrinterAddress printerAddress, PrinterParam printerParam, PrinterParam printerParam2) {
        if (LOG.isInfoEnabled()) {
            LOG.infoFormat("onPrinterParamChanged(%s, %s, %s)", printerAddress, printerParam, printerParam2);
        }
        PrinterService.PrinterEventListener currentListener = currentListener();
        if (currentListener instanceof PrinterDefs.PrinterCallback) {
            ((PrinterDefs.PrinterCallback) currentListener).onParamChanged(printerAddress, printerParam, printerParam2);
        }
    }

    @Override
    public boolean sendBytes(byte[] data) {
        return sendRawBytes(data, null);
    }

    @Override
    public boolean startPrint(BitmapProvider bitmapProvider, Bundle bundle) {
        return printBitmaps(bitmapProvider, bundle, null);
    }

    @Override
    public boolean reconnect() {
        return reconnectLast(null);
    }

    /**
     * Takes the BluetoothAdapter states STATE_TURNING_ON, STATE_ON and
     * STATE_TURNING_OFF. Both FSMs receive the event, and the reported value is true when either
     * one consumed it.
     */
    protected final void handleAdapterState(int adapterState) {
        boolean consumed = true;
        PrinterService.AdapterEvent adapterEvent;
        switch (adapterState) {
            case BluetoothAdapter.STATE_TURNING_ON: {
                boolean mainConsumed = this.handleFsmEvent.dispatchEventFull(1048576, 0, null) != 0;
                if (this.bondFsm.dispatchEventFull(1048576, 0, null) == 0) {
                    consumed = mainConsumed;
                }
                adapterEvent = PrinterService.AdapterEvent.AdapterEnabling;
                break;
            }
            case BluetoothAdapter.STATE_ON: {
                boolean mainConsumed = this.handleFsmEvent.dispatchEventFull(2097152, 0, null) != 0;
                if (this.bondFsm.dispatchEventFull(2097152, 0, null) == 0) {
                    consumed = mainConsumed;
                }
                adapterEvent = PrinterService.AdapterEvent.AdapterEnabled;
                break;
            }
            case BluetoothAdapter.STATE_TURNING_OFF: {
                boolean mainConsumed = this.handleFsmEvent.dispatchEventFull(3145728, 0, null) != 0;
                boolean anyConsumed = this.bondFsm.dispatchEventFull(3145728, 0, null) == 0 ? mainConsumed : consumed;
                onProgressInfo(PrinterService.AdapterEvent.AdapterDisabled, anyConsumed);
                return;
            }
            default:
                return;
        }
        onProgressInfo(adapterEvent, consumed);
    }

    @Override
    public PrinterService.ConnectionState getState() {
        synchronized (this.lock) {
            return this.connectionState;
        }
    }

    @Override
    public final boolean isInitialized() {
        synchronized (this.lock) {
            return this.context != null && this.handler != null;
        }
    }

    /**
     * Marks request codes for cancelling and posts message 2 with the mask. Queued messages whose
     * code is in the mask are dropped with Cancelled as they come up, and the FSM gets the cancel
     * for the job that is running.
     */
    public void requestCancel(int mask) {
        synchronized (this.lock) {
            if (!isInitialized()) {
                return;
            }
            synchronized (this.lock) {
                this.pendingMask |= mask;
            }
            sendMessage(2, mask);
        }
    }

    /**
     * Wraps the bytes in a PacketChain and queues them as request 2048. Empty input, an
     * uninitialized worker or a failed wrap gives false.
     */
    public boolean sendRawBytes(byte[] data, PrinterService.StatusListener statusListener) {
        if (data == null || data.length <= 0) {
            return false;
        }
        if (!isInitialized()) {
            return false;
        }
        PacketBuffer.PacketChain packetChain = new PacketBuffer.PacketChain();
        if (!packetChain.addData(data)) {
            return false;
        }
        return sendDataRequest(packetChain, statusListener);
    }

    /**
     * Checks the address and queues a connect (4). The chosen address becomes connectedDevice at
     * once, making it the later reconnect target. USB addresses skip the model support check.
     */
    public boolean connectDevice(PrinterService.PrinterAddress printerAddress, PrinterService.StatusListener statusListener) {
        if (!isInitialized()) {
            return false;
        }
        CallbackPayload createConnectRequest = createConnectRequest(printerAddress, statusListener);
        if (createConnectRequest == null) {
            return false;
        }
        PrinterService.PrinterAddress printerAddress2 = (PrinterService.PrinterAddress) createConnectRequest.payload;
        if (printerAddress2 == null) {
            return false;
        }
        if (!PrinterService.PrinterAddress.isUsb(printerAddress2) && !BluetoothUtils.isSupported(printerAddress2.shownName)) {
            return false;
        }
        synchronized (this.lock) {
            // Defaults are loaded when nothing was remembered, or when currentParam describes
            // another device.
            if (this.connectedDevice == null || !printerAddress2.matchesAddress(this.currentParam.deviceAddress)) {
                this.currentParam = PrinterDefaults.applyStatus(printerAddress2);
            }
            this.connectedDevice = printerAddress2;
        }
        // arg1 1 marks an automatic connect made with defaultCallback.
        int auto = statusListener == defaultCallback ? 1 : 0;
        if (LOG.isVerboseEnabled()) {
            LOG.verbose("DzPrinter.connect(" + printerAddress2 + ", " + auto + ")");
        }
        return sendMessageWithObj(4, auto, createConnectRequest);
    }

    static {
        // One of eight branches is picked by the low three bits of uptime.
        switch ((byte) (int) (SystemClock.uptimeMillis() & 7L)) {
            case 0:
                keyA = new byte[]{0, 0, 0, 0};
                keyB = new byte[]{1, 2, 3, 4};
                break;
            case 1:
                keyA = new byte[]{0, 0, 0, 0};
                keyB = new byte[]{1, 2, 3, 4};
                break;
            case 2:
                keyA = new byte[]{0, 0, 0, 0};
                keyB = new byte[]{1, 2, 3, 4};
                break;
            case 3:
                keyA = new byte[]{0, 0, 0, 0};
                keyB = new byte[]{1, 2, 3, 4};
                break;
            case 4:
                keyA = new byte[]{0, 0, 0, 0};
                keyB = new byte[]{1, 2, 3, 4};
                break;
            case 5:
                keyA = new byte[]{0, 0, 0, 0};
                keyB = new byte[]{1, 2, 3, 4};
                break;
            case 6:
                keyA = new byte[]{0, 0, 0, 0};
                keyB = new byte[]{1, 2, 3, 4};
                break;
            case 7:
                keyA = new byte[]{0, 0, 0, 0};
                keyB = new byte[]{1, 2, 3, 4};
                break;
            default:
                break;
        }
        initialized = true;
        // Five tries in all; once reconnectCount reaches the array's length, the wait state
        // schedules no more.
        reconnectDelays = new long[]{2L, 5L, 11L, 23L, 47L};
        defaultCallback = new NoopListener();
    }
}
