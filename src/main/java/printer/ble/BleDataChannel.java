/*
 * Drives a printer's Bluetooth LE link as a state machine: connectGatt(), then service discovery,
 * an optional Device Information model read, notification setup and MTU negotiation, and after
 * that chunked writes and parsing of incoming packets. GattCallback receives Android callbacks,
 * drops any whose gatt is no longer the current one, and posts the rest as tasks. Each task checks
 * the gatt again and calls dispatchEventFull() on the handler thread, where onStateEvent() routes
 * the event by the current state. Client calls (onData, onConfirm, onReaderEvent) are refused
 * until handleDataMessage() has created the parser on entering STATE_CONNECTED. The connection,
 * discovery and descriptor-write steps each arm a timer that falls back to STATE_DISCONNECTED, and
 * entering that state closes the gatt through onReset().
 */
package printer.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;

import app.util.BaseApplication;
import app.util.Logger;
import app.util.NumberValue;
import app.util.StateMachine;
import app.util.HexDispatcher;
import app.util.TextUtil;

import app.printer.PacketReader;
import app.printer.PrinterListener;
import app.printer2.PrinterDefs;
import app.printer2.PrinterService.ConnectionState;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public abstract class BleDataChannel extends StateMachine implements PrinterListener,
        PrinterListener.StateCallback, PrinterListener.ProgressCallback {

	public static final Logger LOG = Logger.get("Printer.DataChannelBLE");

	/**
	 * Standard Client Characteristic Configuration descriptor (0x2902); writeNextDescriptor()
	 * writes it before the notify characteristic's other descriptors.
	 */
	private static UUID CCC_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805F9B34FB");

	/**
	 * Parallel tables read by negotiateMtu(). defaultMtus[i] is the MTU requested on attempt i, and
	 * defaultWriteDelays at the same index becomes writeDelay when negotiation ends.
	 */
	private static int[] defaultMtus = { 183, 153, 123, 63, 23 };
	private static int[] defaultWriteDelays = { 15, 15, 15, 15, 5 };

	/**
	 * The application context is used when the constructor gets null; it is passed to
	 * connectGatt().
	 */
	private Context context;
	/**
	 * Tables chosen on entering STATE_NEGOTIATE_MTU (the defaults or a per-model set) and nulled
	 * on its exit; the index flags walks both together.
	 */
	private int[] mtus;
	private int[] writeDelays;

	/**
	 * Descriptors of the notify characteristic still to be written, CCCD first; they are taken
	 * from the head, one write at a time.
	 */
	private List<BluetoothGattDescriptor> descriptorQueue;

	protected BluetoothDevice device;
	protected BluetoothGatt gatt;
	/**
	 * ATT MTU last requested by negotiateMtu(); 23 is the BLE minimum, and ConnectTask restores
	 * this and the next two defaults for each new link.
	 */
	protected int mtu = 23;
	/**
	 * Bytes per characteristic write: the MTU minus 3, so 20 at the default 23; MtuChangedTask
	 * recomputes it from the granted MTU.
	 */
	protected int chunkSize = 20;
	/**
	 * Milliseconds to wait after a write callback with status 0 before the next chunk; picked by
	 * index from writeDelays when MTU negotiation ends.
	 */
	protected int writeDelay = 5;

	/**
	 * Found by findCharacteristics() and cleared under the lock by onReset().
	 */
	private BluetoothGattCharacteristic writeCharacteristic;
	/**
	 * The first characteristic found that notifies without indicating; notifications are enabled
	 * on it in STATE_POST_PROCESSING.
	 */
	private BluetoothGattCharacteristic notifyCharacteristic;
	/**
	 * Non-null only between entering and leaving STATE_CONNECTED; isReady() reads it under the
	 * lock to gate client calls.
	 */
	private PacketReader parser;

	/**
	 * Payload being written now; queuedData holds at most one more payload submitted in the
	 * meantime, and onData() refuses a third.
	 */
	private byte[] pendingData;
	private byte[] queuedData;

	/**
	 * Bytes still to send from pendingData and the index of the next one; writeChunk() advances
	 * both by each chunk it writes.
	 */
	private int remainingLength;
	private int writeOffset;

	/**
	 * Start and length the queued payload gets when writeChunk() promotes it to pendingData.
	 */
	private int pendingOffset;
	private int pendingLength;

	/**
	 * Starting in STATE_DISCONNECTED runs that state's entry, whose onReset() does nothing while
	 * gatt is null.
	 */
	public BleDataChannel(Context ctx) {
		super("DzPrinter.DataChannelBLE");
		if (ctx == null)
			ctx = BaseApplication.getContext();
		context = ctx;
		transitionTo(STATE_DISCONNECTED);
	}

	/**
	 * Returns true once the connection attempt has started, not when it completes; later progress
	 * is reported through onStatus(). Returns false for a null device, for missing BLE support, or
	 * for any exception while starting.
	 */
	public final boolean connect(BluetoothDevice dev) {
		if (dev == null)
			return false;

		if (!(BaseApplication.hasBluetoothLe()))
			return false;

		BluetoothGatt gat = null;
		try {
			ensureHandler();
			// Closes any earlier link before the new one is started.
			onReset();
			transitionTo(STATE_BLE_WAITING_GATT_CONNECTION);

			// From Android O, connectGatt() also takes a PHY preference; both branches open a
			// direct (autoConnect false) connection over the LE transport.
			if  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				gat = dev.connectGatt(context, false, new GattCallback(), BluetoothDevice.TRANSPORT_LE,
						BluetoothDevice.PHY_LE_1M_MASK);
			}
			else {
				gat = dev.connectGatt(context, false, new GattCallback(), BluetoothDevice.TRANSPORT_LE);
			}
			// gat becomes the current gatt only when ConnectTask runs on the handler thread, and
			// until then isCurrentGatt() rejects its callbacks; a null gat is also handled there.
			postRunnable(new ConnectTask(this, gat, dev));

			return true;
		} catch (Throwable e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Every GATT callback and every posted task passes through this test, so anything from a
	 * closed or replaced gatt is dropped.
	 */
	protected final boolean isCurrentGatt(BluetoothGatt callbackGatt) {
		synchronized(this) {
			return (callbackGatt == gatt);
		}
	}

	private boolean isReady() {
		synchronized(this) {
			return parser != null;
		}
	}

	@Override
	public final void onReset() {
		// Fields are cleared under the lock before close(), so callbacks from the closing gatt no
		// longer match isCurrentGatt(). Without a gatt nothing is posted. device stays, so the
		// Disconnected report from DisconnectTask still names the link (getName()).
		BluetoothGatt gat = gatt;
		if (gat != null) {
			synchronized(this) {
				gatt = null;
				writeCharacteristic = null;
				notifyCharacteristic = null;
			}

			try {
				gat.close();
			} catch (Throwable ignore) {
				ignore.printStackTrace();
			}

			postRunnable(new DisconnectTask(this));
		}
	}

	@Override
	public final String getName() {
		synchronized(this) {
			return BluetoothUtils.getDeviceAddress(device);
		}
	}

	/**
	 * Only params whose attributeFlags have bit 0 set are supported on this channel.
	 */
	@Override
	public final boolean isSupported(PrinterDefs.PrinterParam param) {
		return (param.attributeFlags & 1) != 0;
	}

	/**
	 * Returns whether the current state handled the confirm. In STATE_READY_FOR_SEND_DATA a true
	 * value starts RSSI polling; in STATE_READ_RSSI a false value returns to STATE_IDLE.
	 */
	@Override
	public final boolean onConfirm(boolean success) {
		// must initialized
		if (!(isReady()))
			return false;

		return (dispatchEventFull(EVENT_CLIENT_CONFIRM, success ? 1 : 0, null) != 0) ? true : false;
	}

	/**
	 * Returns true when the payload started sending or was queued behind the active one. A length
	 * from 1 to payload.length is required, and when pendingData and queuedData are both set the
	 * call returns false.
	 */
	@Override
	public final boolean onData(byte[] payload, int offset, int length) {
		if (payload == null || length <= 0 || length > payload.length)
			return false;

		// must initialized
		if (!(isReady()))
			return false;

		// A write is already in progress: this payload waits for writeChunk() to start it when the
		// active one completes.
		if (pendingData != null) {
			if (queuedData != null)
				return false;

			queuedData = payload;
			pendingOffset = 0;
			pendingLength = length;

			if (LOG.isInfoEnabled())
				LOG.info("DataChannelBLE.write(" + length + ") is pending successfully");

			return true;
		}

		pendingData = payload;
		writeOffset = 0;
		remainingLength = length;
		// Only STATE_READY_FOR_SEND_DATA's case handles EVENT_CLIENT_SEND_DATA; if the event goes
		// unhandled, pendingData is cleared so a later call can start again.
		if (dispatchEventFull(EVENT_CLIENT_SEND_DATA, 0, null) == 0) {
			pendingData = null;
			return false;
		}

		if (LOG.isInfoEnabled())
			LOG.info("DataChannelBLE.write(" + length + ") is submitted successfully");
		return true;
	}

	/**
	 * Ignored until the parser exists; otherwise the listener is set on the current parser.
	 */
	@Override
	public final void onReaderEvent(PacketReader.Listener listener) {
		if (!(isReady()))
			return;
		parser.setListener(listener);
	}

	/**
	 * Routes each event by the current state; 1 marks it handled and 0 not handled, and
	 * ConnectionStateTask relies on a 0 to drop a lost link.
	 */
	@Override
	public final int onStateEvent(int state, int what, int arg, Object obj) {
		switch (state) {
		case STATE_DISCONNECTED:
			switch (what) {
			default:break;
			case EVENT_STATE_ENTER:
				// reset internal states on disconnected
				onReset();
				break;
			}
			return 0;
		case STATE_CONNECTING:
			switch (what) {
			default:break;
			case EVENT_STATE_ENTER:
				onStatus(ConnectionState.Connecting);
				// 10 s limit for the connection phase, handled below as EVENT_STATE_TIMEOUT.
				sendEnterDelayed(10000);
				break;
			case EVENT_STATE_EXIT:
				cancelExitTimer();
				break;
			case EVENT_STATE_TIMEOUT:
				transitionTo(STATE_DISCONNECTED);
				return 1;
			}

			return 0;
		case STATE_BLE_WAITING_GATT_CONNECTION:
			return handleConnected(what, arg);
		case STATE_BLE_DISCOVERY_SERVICES:
			return findCharacteristics(what, arg);
		case STATE_BLE_WAITING_FOR_READY:
			switch (what) {
			default:break;
			case EVENT_STATE_ENTER:
				// Requests the model number (0x2A24) from the Device Information service (0x180A);
				// negotiateMtu() later reads the cached value to pick MTU tables. Without that
				// service or characteristic, setup moves straight on.
				do {
					BluetoothGattService service = gatt.getService(UUID.fromString(toFullUuid("180A")));
					if (service == null) {
						transitionTo(STATE_POST_PROCESSING);
						return 1;
					}

					BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(toFullUuid("2A24")));
					if (characteristic == null) {
						transitionTo(STATE_POST_PROCESSING);
						return 1;
					}

					gatt.readCharacteristic(characteristic);
				} while (false);
				// 1 second to asynchronously read the model number from GATT server.
				sendDefaultDelayed(1000);
				break;
			case EVENT_STATE_EXIT:
				cancelDefault();
				break;
			case EVENT_SERVICE_TIMEOUT:
			// The read's status is not checked: success, failure or the 1 s timeout all continue
			// to notification setup.
			case EVENT_CHARACTERISTIC_READ:
				transitionTo(STATE_POST_PROCESSING);
				return 1;
			}
			return 0;
		case STATE_POST_PROCESSING:
			return writeNextDescriptor(what);
		case STATE_NEGOTIATE_MTU:
			return negotiateMtu(what, arg);
		case STATE_CONNECTED:
			return handleDataMessage(what, obj);
		case STATE_READY_FOR_SEND_DATA:
			// Entering the window-filled state starts the first chunk write.
			if (what == EVENT_CLIENT_SEND_DATA) {
				transitionTo(STATE_WRITE_DATA_WINDOW_FILLED);
				return 1;
			}
			// A true confirm starts RSSI polling; a false one is still reported as handled.
			if (what == EVENT_CLIENT_CONFIRM) {
				if (arg != 0)
					transitionTo(STATE_READ_RSSI);
				return 1;
			}
			return 0;
		case STATE_READ_RSSI:
			return handleRssi(what, arg, obj);
		case STATE_WRITE_DATA:
			switch (what) {
			default:break;
			// A non-zero write status fails the whole payload.
			case EVENT_CHARACTERISTIC_WRITE:
				if (pendingData != null && arg != 0)
					writeFinished(false);
				return 1;
			case EVENT_STATE_ENTER:
				do {
					if (LOG.isDebugEnabled())
						LOG.debug("mBluetoothGatt.writeCharacteristic() start " + remainingLength + (remainingLength < 2 ? "" : (", command "+ NumberValue.formatByte(pendingData[writeOffset + 1]))));
					// Deadline for the whole payload: 3 s plus 3 ms per remaining byte, so 1000
					// bytes give 6000 ms; expiry fails the write.
					sendEnterDelayed(3000 + 1 * 3 * remainingLength);
				} while (false);
				break;
			case EVENT_STATE_EXIT:
				do {
					if (LOG.isDebugEnabled())
						LOG.debug("mBluetoothGatt.writeCharacteristic() finished.");
					// Leaving the write states drops both the active and the queued payload.
					queuedData = null;
					pendingData = null;
					cancelExitTimer();
				} while (false);
				break;
			case EVENT_STATE_TIMEOUT:
				writeFinished(false);
				return 1;
			}
			return 0;
		case STATE_WRITE_DATA_WINDOW_FILLED:
			return writeChunk(what);
		case STATE_WRITE_DATA_WINDOW_WAITING_CALLBACK:
			switch (what) {
			default:break;
			// Status 0 shortens the wait to writeDelay ms before the next chunk; other statuses
			// return 0 and are not handled here.
			case EVENT_CHARACTERISTIC_WRITE:
				if (pendingData != null && arg == 0)
					sendDefaultDelayed(writeDelay);
				return 0;
			case EVENT_STATE_ENTER:
				// Fallback when no write callback arrives: 2 s plus 3 ms per chunk byte, e.g. 2060
				// ms at chunkSize 20. Whichever timer fires first sends the next chunk.
				sendDefaultDelayed(chunkSize * 3 + 2000);
				break;
			case EVENT_STATE_EXIT:
				cancelDefault();
				break;
			case EVENT_SERVICE_TIMEOUT:
				transitionTo(STATE_WRITE_DATA_WINDOW_FILLED);
				return 1;
			}
			return 0;
		default:break;
		}

		return 0;
	}

	/**
	 * Expands a 16-bit id onto the Bluetooth base UUID, e.g. "180A" becomes
	 * "0000180A-0000-1000-8000-00805F9B34FB"; empty input and other lengths come back unchanged.
	 */
	private static String toFullUuid(String sUuid) {
		if (TextUtil.isEmpty(sUuid))
			return sUuid;

		return (sUuid.length() == 4) ? ("0000" + sUuid + "-0000-1000-8000-00805F9B34FB") : sUuid;
	}

	/**
	 * Inverse of toFullUuid() after upper-casing: "0000ffe0-0000-1000-8000-00805f9b34fb" becomes
	 * "FFE0". Any other UUID comes back whole in upper case, so callers test the length to tell
	 * the two forms apart.
	 */
	private static String toShortUuid(String fullUuid) {
		if (TextUtil.isEmpty(fullUuid))
			return fullUuid;

		fullUuid = TextUtil.toUpperLocale(fullUuid);
		return (fullUuid.startsWith("0000") && fullUuid.endsWith("-0000-1000-8000-00805F9B34FB")) ? TextUtil.safeSubstring(fullUuid, 4, 8) : fullUuid;
	}

	/**
	 * State codes nest by hex digits: STATE_IDLE 0x20100100 lies under STATE_READY_FOR_SEND_DATA
	 * 0x20100000, which lies under STATE_CONNECTED 0x20000000. This one is package-private so
	 * ConnectTask and DisconnectTask can move here.
	 */
	static final int STATE_DISCONNECTED						= 0x01000000;
	private static final int STATE_CONNECTING				= 0x10000000;

	private static final int STATE_BLE_WAITING_GATT_CONNECTION= 0x10100000;
	private static final int STATE_BLE_DISCOVERY_SERVICES	= 0x10200000;
	private static final int STATE_BLE_WAITING_FOR_READY	= 0x10210000;

	// enables the notifications of the notify characteristic
	private static final int STATE_POST_PROCESSING			= 0x10300000;
	private static final int STATE_NEGOTIATE_MTU			= 0x10400000;

	private static final int STATE_CONNECTED				= 0x20000000;
	private static final int STATE_READY_FOR_SEND_DATA		= 0x20100000;
	private static final int STATE_IDLE						= 0x20100100;
	// `mBluetoothGatt.readRemoteRssi()` completed, and wait delayed callback: `onReadRemoteRssi()`.
	private static final int STATE_READ_RSSI				= 0x20100400;
	private static final int STATE_WRITE_DATA				= 0x20200000;
	private static final int STATE_WRITE_DATA_WINDOW_FILLED	= 0x20200100;
	// `mBluetoothGatt.writeCharacteristic()` completed, and wait delayed callback: `onCharacteristicWrite()`.
	private static final int STATE_WRITE_DATA_WINDOW_WAITING_CALLBACK = 0x20200200;

	// GATT callback events
	private static final int EVENT_CONNECTION_STATE_CHANGE	= 1;
	private static final int EVENT_SERVICES_DISCOVERED		= 2;
	private static final int EVENT_DESCRIPTOR_WRITE			= 3;
	private static final int EVENT_MTU_CHANGED				= 4;
	private static final int EVENT_READ_REMOTE_RSSI			= 5;
	private static final int EVENT_CHARACTERISTIC_READ		= 6;
	private static final int EVENT_CHARACTERISTIC_WRITE		= 257;
	// both characteristic event
	private static final int EVENT_RECEIVE_DATA				= 258;

	// client requests
	private static final int EVENT_CLIENT_SEND_DATA			= 513;
	private static final int EVENT_CLIENT_CONFIRM			= 514;

	// state machine events
	private static final int EVENT_STATE_ENTER				= 0x7F0000F1;
	private static final int EVENT_STATE_EXIT				= 0x7F0000F2;
	/**
	 * As the handlers here pair them, sendDefaultDelayed() ends as EVENT_SERVICE_TIMEOUT,
	 * sendEnterDelayed() as EVENT_STATE_TIMEOUT and sendDelayedEnter() as EVENT_DELAYED_ACTION.
	 */
	private static final int EVENT_SERVICE_TIMEOUT			= 0x7F0000F3;
	private static final int EVENT_DELAYED_ACTION			= 0x7F0000F4;
	private static final int EVENT_STATE_TIMEOUT			= 0x7F0000F6;

	/**
	 * Owns the parser for STATE_CONNECTED: each entry creates a fresh DataReceiver and exit
	 * discards it, so bytes from an earlier link never reach the new parser. Each notification's
	 * bytes are fed to it one by one, in arrival order.
	 */
	private int handleDataMessage(int what, Object obj) {
		switch (what) {
		default:break;
		case EVENT_STATE_ENTER:
			synchronized(this) {
				parser = new DataReceiver(this);
			}

			onStatus(ConnectionState.Connected);
			break;
		case EVENT_STATE_EXIT:
			synchronized(this) {
				parser = null;
			}
			break;
		case EVENT_RECEIVE_DATA:
			// feed incoming data to the parser
			do {
				final PacketReader reader = parser;
				final byte[] buffer = (byte[])obj;
				if (buffer != null && buffer.length > 0)
					for (final byte chunk : buffer)
						reader.onByteReceived(chunk);
			} while (false);
			// successful processed
			return 1;
		}

		return 0;
	}

	/**
	 * Passes pendingData and the outcome to WriteFinishedTask, which runs on a later handler turn.
	 * A failure also moves to STATE_IDLE; after a success, writeChunk() decides whether to go on
	 * with queued data.
	 */
	private void writeFinished(boolean success) {
		final byte[] data = pendingData;
		pendingData = null;

		if (success)
			LOG.info("DataChannelBLE.writeFinished() success.");
		else
			LOG.warn("DataChannelBLE.writeFinished() failed.");

		postRunnable(new WriteFinishedTask(this, data, success));

		if (!(success)) {
			transitionTo(STATE_IDLE);
		}
	}

	/**
	 * Sends one chunk per pass. Entry schedules an immediate pass, and each pass writes
	 * min(remainingLength, chunkSize) bytes, then waits in
	 * STATE_WRITE_DATA_WINDOW_WAITING_CALLBACK, which returns here. For 50 bytes at chunkSize 20
	 * the passes write 20, 20 and 10; a fourth pass finds nothing left and reports success.
	 */
	private int writeChunk(int what) {
		switch (what) {
		default:break;
		case EVENT_STATE_ENTER:
			sendDefaultDelayed(0);
			break;
		case EVENT_STATE_EXIT:
			cancelDefault();
			break;
		case EVENT_SERVICE_TIMEOUT:
			// everything written: continue with the queued data, if any
			if (remainingLength <= 0) {
				writeFinished(true);

				// Promotes the queued payload and stays in this state for another immediate pass.
				if (queuedData != null) {
					pendingData = queuedData;
					writeOffset = pendingOffset;
					remainingLength = pendingLength;
					queuedData = null;

					if (LOG.isInfoEnabled())
						LOG.info("DataChannelBLE.write(" + remainingLength + ") for pending data");

					sendDefaultDelayed(0);
				} else {
					transitionTo(STATE_IDLE);
				}

				return 1;
			}

			try {
				final int count = Math.min(remainingLength, chunkSize);
				byte[] chunk = null;
				final byte[] data = pendingData;
				final int left = writeOffset;
				int right = left + count;

				// The copy is clamped to the end of the array, while writeOffset and
				// remainingLength still advance by count.
				if (data != null && left >= 0 && right >= 0 && left < right && left < data.length) {
					if (right > data.length)
						right = data.length;
					chunk = new byte[right - left];
					HexDispatcher.copyRange(chunk, 0, data, left, right);
				}

				if (LOG.isDebugEnabled())
					LOG.debug("mBluetoothGatt.writeCharacteristic() count = " + count);

				// Each chunk goes as a write without response; pacing comes from the write
				// callback plus writeDelay.
				writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);

				if (writeCharacteristic.setValue(chunk) && gatt.writeCharacteristic(writeCharacteristic)) {
					writeOffset += count;
					remainingLength -= count;
					transitionTo(STATE_WRITE_DATA_WINDOW_WAITING_CALLBACK);
					return 1;
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}

			// A refused write or any exception fails the whole payload.
			writeFinished(false);
			return 1;
		}

		return 0;
	}

	/**
	 * Scans the discovered services once; status is the discovery status. The first characteristic
	 * with a write property becomes writeCharacteristic, and the first that notifies without
	 * indicating becomes notifyCharacteristic. Both are needed to continue; otherwise the link is
	 * dropped.
	 */
	private int findCharacteristics(int what, int status) {
		boolean done = false;

		switch (what) {
		default:break;
		case EVENT_SERVICES_DISCOVERED:
			if (status == BluetoothGatt.GATT_SUCCESS) {
				try {
					do {
						List<BluetoothGattService> gattServices = gatt.getServices();
						if (gattServices == null || gattServices.size() <= 0 || gatt == null)
							break;

						for (BluetoothGattService gattService: gattServices) {
							if (writeCharacteristic != null && notifyCharacteristic != null) {
								done = true;
								break;
							}

							final String uuid = toShortUuid(gattService.getUuid().toString());

							List<BluetoothGattCharacteristic> gattCharacteristics = null;

							// Short ids are 4-digit upper-case hex, so string order matches
							// numeric order: "180A" is skipped and "FFE0" is scanned, while FFC0
							// is skipped as well.
							if (uuid.length() <= 4) {
								// disallow from 0x1800~0x2AFF
								if ((uuid.compareTo("1800") < 0 || uuid.compareTo("2AFF") > 0) && !("FFC0".equals(uuid)))
									gattCharacteristics = gattService.getCharacteristics();
							} else {
								// Among full 128-bit UUIDs only this one service is skipped.
								if (!("E7810A71-73AE-499D-8C15-FAA9AEF0C3F2".equalsIgnoreCase(uuid)))
									gattCharacteristics = gattService.getCharacteristics();
							}

							if (gattCharacteristics != null && gattCharacteristics.size() > 0) {
								for (BluetoothGattCharacteristic characteristic : gattCharacteristics) {
									if (writeCharacteristic == null &&
											(
											(characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0 ||
											(characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_WRITE) != 0)
											) {
										// on an FFE0 service only the FFE1 characteristic is used for writing
										if (!("FFE0".equalsIgnoreCase(toShortUuid(gattService.getUuid().toString())))
												|| "FFE1".equalsIgnoreCase(toShortUuid(characteristic.getUuid().toString()))) {
											writeCharacteristic = characteristic;
										}
									}

									if (notifyCharacteristic == null &&
											(characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_INDICATE) == 0 &&
											(characteristic.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0)
												notifyCharacteristic = characteristic;
								}
							}
						}

						// Also covers the case where the services ran out before the in-loop check
						// saw both characteristics.
						done = (writeCharacteristic != null && notifyCharacteristic != null);
					} while (false);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}

			if (done) {
				transitionTo(STATE_BLE_WAITING_FOR_READY);
				return 1;
			}

			transitionTo(STATE_DISCONNECTED);
			return 1;
		case EVENT_STATE_ENTER:
			// 10 s limit for the discovery callback.
			onStatus(ConnectionState.Connected2);
			sendDefaultDelayed(10000);
			break;
		case EVENT_STATE_EXIT:
			cancelDefault();
			break;
		case EVENT_SERVICE_TIMEOUT:
			transitionTo(STATE_DISCONNECTED);
			return 1;
		}

		return 0;
	}

	/**
	 * status carries the new connection state (ConnectionStateTask passes newState), not the GATT
	 * status. Every state report here returns 1, so a disconnect during this step is left to the
	 * 10 s timer rather than to ConnectionStateTask.
	 */
	private int handleConnected(int what, int status) {
		switch (what) {
		default:break;
		case EVENT_STATE_ENTER:
			// 10 seconds timeout for the GATT connection
			sendDefaultDelayed(10000);
			break;
		case EVENT_CONNECTION_STATE_CHANGE:
			if (status == BluetoothProfile.STATE_CONNECTED) {
				try {
					// A failed priority request is ignored, and discovery still proceeds.
					gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);
				} catch (Throwable e) {
					e.printStackTrace();
				}

				try {
					// discover services to find writeCharacteristic and notifyCharacteristic
					if (gatt.discoverServices()) {
						transitionTo(STATE_BLE_DISCOVERY_SERVICES);
						return 1;
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}

				// discover services failed
				transitionTo(STATE_DISCONNECTED);
			}
			return 1;
		case EVENT_STATE_EXIT:
			cancelDefault();
			break;
		case EVENT_SERVICE_TIMEOUT:
			transitionTo(STATE_DISCONNECTED);
			return 1;
		}

		return 0;
	}

	/**
	 * Requests MTUs from mtus starting at index flags, allowing 3 s per attempt. Success ends
	 * negotiation, and a refused or unanswered request moves to the next smaller entry. After the
	 * last entry the link goes idle anyway.
	 */
	private int negotiateMtu(int what, int status) {
		switch (what) {
		default:break;
		case EVENT_MTU_CHANGED:
		// With the default tables: if 183 is refused, flags becomes 1 and 153 is requested; if
		// every entry is refused, flags reaches 5 and negotiation stops.
		case EVENT_SERVICE_TIMEOUT:
			// done once an MTU was accepted, else try the next smaller one
			if ((what == EVENT_MTU_CHANGED && status == BluetoothGatt.GATT_SUCCESS) || ++flags >= mtus.length) {
				transitionTo(STATE_IDLE);
			} else {
				sendDelayedEnter(1);
			}
			return 1;
		case EVENT_DELAYED_ACTION:
			try {
				// mtu records the requested size even if it is later refused; only the MTU granted
				// through MtuChangedTask changes chunkSize.
				if (gatt.requestMtu(mtu = this.mtus[flags])) {
					sendDefaultDelayed(3000);
					return 1;
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}

			// If the request cannot be sent, the current chunkSize stays.
			transitionTo(STATE_IDLE);
			return 1;
		case EVENT_STATE_EXIT:
			final int idx = flags;
			// For example, the DF2 tables with 123 accepted at index 0 give writeDelay 6; past the
			// end of the table (every request refused) it falls back to 5.
			writeDelay = (idx < writeDelays.length) ? writeDelays[idx] : 5;
			mtus = null;
			writeDelays = null;

			cancelDefault();
			cancelEnterMessage();
			break;
		case EVENT_STATE_ENTER:
			mtus = defaultMtus;
			writeDelays = defaultWriteDelays;

			// On LeMobile devices the model is not read and requests start at index 3 of the
			// defaults, so 63 and then 23.
			boolean leMobile = TextUtil.equalsIgnoreCaseNullSafe(Build.MANUFACTURER, "LeMobile");
			int start = 3;

			if (!leMobile) {
				String deviceModel = null;
				BluetoothGatt gat = gatt;

				if (gat != null && !TextUtil.isEmpty("180A") && !TextUtil.isEmpty("2A24")) {
					BluetoothGattService service = gat.getService(UUID.fromString(toFullUuid("180A")));

					if (service != null) {
						BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(toFullUuid("2A24")));
						if (characteristic != null) {
							// Uses the value cached by the model-number read started in
							// STATE_BLE_WAITING_FOR_READY; an empty result keeps the default
							// tables.
							deviceModel = characteristic.getStringValue(0);
						}
					}
				}

				if (!TextUtil.isEmpty(deviceModel)) {
					do {
						// Only the text after the last separator is compared with the model names
						// below.
						int i = deviceModel.lastIndexOf(0x2D);
						if (i >= 0)
							deviceModel = deviceModel.substring(i + 1);
					} while (false);

					// matched models:
					if ("MT_DF1".equalsIgnoreCase(deviceModel)) {
						mtus = (new int[] { 123, 63, 23 });
						writeDelays = (new int[] { 10, 7, 4 });
					}
					else if ("DF1".equalsIgnoreCase(deviceModel)) {
						mtus = (new int[] { 183, 63, 23 });
						writeDelays = (new int[] { 10, 7, 4 });
					}
					else if ("DF2".equalsIgnoreCase(deviceModel)) {
						mtus = (new int[] { 123, 63, 23 });
						writeDelays = (new int[] { 6, 4, 0 });
					}
					else if ("DF4".equalsIgnoreCase(deviceModel)) {
						mtus = (new int[] { 183, 63, 23 });
						writeDelays = (new int[] { 0, 0, 0 });
					}
				}

				start = 0;
			}

			// initialize state
			flags = start;

			// request the first MTU shortly
			sendDelayedEnter(1);
			break;
		}

		return 0;
	}

	/**
	 * Enables notifications locally, then writes ENABLE_NOTIFICATION_VALUE to every descriptor of
	 * the notify characteristic, one at a time because an Android GATT client handles one request
	 * at a time. Each descriptor-write callback, whatever its status, starts the next write, and a
	 * refused write skips to the next after 10 ms. An empty queue moves on to MTU negotiation.
	 */
	private int writeNextDescriptor(int what) {
		switch (what) {
		default:break;
		case EVENT_STATE_ENTER:
			gatt.setCharacteristicNotification(notifyCharacteristic, true);
			// queue the descriptors, the CCCD descriptor first
			do {
				List<BluetoothGattDescriptor> list = new ArrayList<>();
				descriptorQueue = new ArrayList<>();

				List<BluetoothGattDescriptor> descriptors = notifyCharacteristic.getDescriptors();
				BluetoothGattDescriptor cccdDescriptor = notifyCharacteristic.getDescriptor(CCC_DESCRIPTOR_UUID);

				if (cccdDescriptor != null) {
					descriptorQueue.add(cccdDescriptor);

					list.addAll(descriptors);
					list.remove(cccdDescriptor);
				} else {
					list.addAll(descriptors);
				}

				descriptorQueue.addAll(list);
			} while (false);
			// 3 s limit per descriptor write, re-armed after each one; expiry drops the link. The
			// first write starts after 10 ms.
			sendDefaultDelayed(3000);
			sendDelayedEnter(10);
			break;
		case EVENT_DESCRIPTOR_WRITE:
		case EVENT_DELAYED_ACTION:
			do {
				BluetoothGattDescriptor descriptor = null;

				if (descriptorQueue == null || descriptorQueue.isEmpty()) {
					transitionTo(STATE_NEGOTIATE_MTU);
					return 1;
				} else {
					descriptor = descriptorQueue.get(0);
					descriptorQueue.remove(0);
				}

				try {
					if (!(descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
							&& gatt.writeDescriptor(descriptor))) {
						break;
					}
				} catch (Throwable e) {
					e.printStackTrace();
					break;
				}

				sendDefaultDelayed(3000);
				return 1;
			} while (false);

			sendDelayedEnter(10);
			return 1;
		case EVENT_STATE_EXIT:
			descriptorQueue = null;
			cancelDefault();
			cancelEnterMessage();
			break;
		case EVENT_SERVICE_TIMEOUT:
			transitionTo(STATE_DISCONNECTED);
			return 1;
		}

		return 0;
	}

	/**
	 * Polls RSSI. A result re-arms the poll after 300 ms; a refused request retries after 3 s.
	 * Only negative readings reach onProgress(). A confirm with 0 ends polling.
	 */
	private int handleRssi(int what, int status, Object obj) {
		long delay;

		switch (what) {
		case EVENT_READ_REMOTE_RSSI:
			do {
				if (status != BluetoothGatt.GATT_SUCCESS || !(obj instanceof Integer))
					break;

				int rssi = (Integer)obj;
				// A reading of 0 or more is not reported.
				if (rssi >= 0)
					break;

				onProgress(rssi);
			} while (false);
			// OK. next ping
			delay = 300;
			break;
		case EVENT_CLIENT_CONFIRM:
			if (status == 0)
				transitionTo(STATE_IDLE);
			return 0;
		case EVENT_STATE_ENTER:
			// First poll after 10 ms.
			sendDefaultDelayed(10);
			return 0;
		case EVENT_STATE_EXIT:
			cancelDefault();
			return 0;
		case EVENT_SERVICE_TIMEOUT:
			do {
				// Once a request is sent no timer is re-armed; polling resumes from the
				// EVENT_READ_REMOTE_RSSI result.
				try {
					// check RSSI like sniff pings
					if (gatt.readRemoteRssi()) {
						return 1;
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			} while (false);
			delay = 3000;
			break;
		default:
			return 0;
		}

		sendDefaultDelayed(delay);
		return 1;
	}

	/**
	 * Passes each Android callback through isCurrentGatt() and posts it as a task, so all handling
	 * runs on the state machine's handler thread instead of binder threads.
	 */
	public final class GattCallback extends BluetoothGattCallback {

		protected GattCallback() {}

		@Override
		public final void onCharacteristicChanged(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic) {
			super.onCharacteristicChanged(gatt, characteristic);
			if (isCurrentGatt(gatt)) {
				// Empty notifications are dropped here and never reach the parser.
				final byte[] data = characteristic.getValue();
				if (data == null || data.length <= 0)
					return;
				if (LOG.isVerboseEnabled())
					LOG.verbose("MyBluetoothGattCallback.onCharacteristicChanged(" + gatt.getDevice() + ", " + data.length + ")");
				postRunnable(new CharacteristicChangedTask(this, gatt, data));
			}
		}

		@Override
		public final void onCharacteristicRead(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
			super.onCharacteristicRead(gatt, characteristic, status);
			if (isCurrentGatt(gatt)) {
				if (LOG.isDebugEnabled())
					LOG.debug("MyBluetoothGattCallback.onCharacteristicRead(" + gatt.getDevice() + ", " + status + ")");
				postRunnable(new CharacteristicReadTask(this, gatt, status));
			}
		}

		@Override
		public final void onCharacteristicWrite(final BluetoothGatt gatt, final BluetoothGattCharacteristic characteristic, final int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);
			if (isCurrentGatt(gatt)) {
				if (LOG.isVerboseEnabled()) {
					LOG.verbose("MyBluetoothGattCallback.onCharacteristicWrite(" + gatt.getDevice() + ", " + status + ")");
				}
				postRunnable(new CharacteristicWriteTask(this, gatt, status));
			}
		}

		@Override
		public final void onConnectionStateChange(final BluetoothGatt gatt, final int status, final int newState) {
			super.onConnectionStateChange(gatt, status, newState);
			if (isCurrentGatt(gatt)) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("MyBluetoothGattCallback.onConnectionStateChange(" + gatt.getDevice() + ", " + status + ", " + newState + ")");
				}
				postRunnable(new ConnectionStateTask(this, gatt, status, newState));
			}
		}

		@Override
		public final void onDescriptorWrite(final BluetoothGatt gatt, final BluetoothGattDescriptor descriptor, final int status) {
			super.onDescriptorWrite(gatt, descriptor, status);
			if (isCurrentGatt(gatt)) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("MyBluetoothGattCallback.onDescriptorWrite(" + gatt.getDevice() + ", " + status + ")");
				}
				postRunnable(new DescriptorWriteTask(this, gatt, status));
			}
		}

		@Override
		public final void onMtuChanged(final BluetoothGatt gatt, final int mtu, final int status) {
			super.onMtuChanged(gatt, mtu, status);
			if (isCurrentGatt(gatt)) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("MyBluetoothGattCallback.onMtuChanged(" + gatt.getDevice() + ", " + mtu + ", " + status + ")");
				}
				postRunnable(new MtuChangedTask(this, gatt, status, mtu));
			}
		}

		@Override
		public final void onReadRemoteRssi(final BluetoothGatt gatt, final int rssi, final int status) {
			super.onReadRemoteRssi(gatt, rssi, status);
			if (isCurrentGatt(gatt)) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("MyBluetoothGattCallback.onReadRemoteRssi(" + gatt.getDevice() + ", " + rssi + ", " + status + ")");
				}
				postRunnable(new RssiReadTask(this, gatt, status, rssi));
			}
		}

		@Override
		public final void onServicesDiscovered(final BluetoothGatt gatt, final int status) {
			super.onServicesDiscovered(gatt, status);
			if (isCurrentGatt(gatt)) {
				if (LOG.isDebugEnabled()) {
					LOG.debug("MyBluetoothGattCallback.onServicesDiscovered(" + gatt.getDevice() + ", " + status + ")");
					LOG.debug("MyBluetoothGattCallback.onServicesDiscovered(" + gatt.getServices() + ", " + status + ")");
				}
				postRunnable(new ServicesDiscoveredTask(this, gatt, status));
			}
		}

		/**
		 * Runs on the handler thread and hands one callback to the state machine as (what, arg,
		 * obj), unless its gatt was replaced or closed after it was posted.
		 */
		private class GattTask implements Runnable {
			final BluetoothGatt gatt;
			final int what;
			final int arg;
			final Object obj;

			GattTask(BluetoothGatt gatt, int what, int arg, Object obj) {
				this.gatt = gatt;
				this.what = what;
				this.arg = arg;
				this.obj = obj;
			}

			@Override
			public void run() {
				if (isCurrentGatt(gatt))
					dispatchEventFull(what, arg, obj);
			}
		}

		private final class CharacteristicChangedTask extends GattTask {
			CharacteristicChangedTask(GattCallback cb, BluetoothGatt gatt, byte[] data) {
				super(gatt, EVENT_RECEIVE_DATA, 0, data);
			}
		}

		private final class CharacteristicReadTask extends GattTask {
			CharacteristicReadTask(GattCallback cb, BluetoothGatt gatt, int status) {
				super(gatt, EVENT_CHARACTERISTIC_READ, status, null);
			}
		}

		private final class CharacteristicWriteTask extends GattTask {
			CharacteristicWriteTask(GattCallback cb, BluetoothGatt gatt, int status) {
				super(gatt, EVENT_CHARACTERISTIC_WRITE, status, null);
			}
		}

		private final class ConnectionStateTask extends GattTask {
			ConnectionStateTask(GattCallback cb, BluetoothGatt gatt, int status, int newState) {
				// arg carries newState; the GATT status is not forwarded.
				super(gatt, EVENT_CONNECTION_STATE_CHANGE, newState, null);
			}

			@Override
			public void run() {
				// Only the GATT connection step handles this event; a link lost in any other state
				// drops the channel.
				if (isCurrentGatt(gatt) && dispatchEventFull(what, arg, obj) == 0 && arg == BluetoothProfile.STATE_DISCONNECTED)
					transitionTo(STATE_DISCONNECTED);
			}
		}

		private final class DescriptorWriteTask extends GattTask {
			DescriptorWriteTask(GattCallback cb, BluetoothGatt gatt, int status) {
				super(gatt, EVENT_DESCRIPTOR_WRITE, status, null);
			}
		}

		private final class MtuChangedTask extends GattTask {
			private final int mtu;

			MtuChangedTask(GattCallback cb, BluetoothGatt gatt, int status, int mtu) {
				super(gatt, EVENT_MTU_CHANGED, status, null);
				this.mtu = mtu;
			}

			/**
			 * chunkSize is updated before super.run() dispatches EVENT_MTU_CHANGED; for example, a
			 * granted 123 gives 120-byte chunks.
			 */
			@Override
			public void run() {
				// A granted MTU sizes the chunks, less the 3-byte write header; otherwise 20 stays.
				if (isCurrentGatt(gatt) && arg == BluetoothGatt.GATT_SUCCESS)
					chunkSize = mtu - 3;
				super.run();
			}
		}

		private final class RssiReadTask extends GattTask {
			RssiReadTask(GattCallback cb, BluetoothGatt gatt, int status, int rssi) {
				// The reading travels boxed in obj because arg already holds the status.
				super(gatt, EVENT_READ_REMOTE_RSSI, status, Integer.valueOf(rssi));
			}
		}

		private final class ServicesDiscoveredTask extends GattTask {
			ServicesDiscoveredTask(GattCallback cb, BluetoothGatt gatt, int status) {
				super(gatt, EVENT_SERVICES_DISCOVERED, status, null);
			}
		}
	}
}
