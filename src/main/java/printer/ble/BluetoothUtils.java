/*
 * Classifies Bluetooth device names into printer connection kinds and wraps Android adapter calls
 * for lookup, pairing, discovery and sockets. A name must first pass the global DeviceNameFilter
 * built from configuration. parseModelCode then reads the text after the last '-' as a model code,
 * checks it with a weighted check character and maps a two-digit group to a ResultCode, handing
 * anything it cannot validate to ModelLookup. The exempt-name set and the +/- prefix rule map are
 * parsed from configuration into shared static fields on first use. Most adapter helpers catch any
 * Throwable and return null, false, "" or BOND_NONE instead.
 */
package printer.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.text.TextUtils;

import barcode.BaseWriter;
import f1.SpeedTable;
import app.util.InsertionSortList;
import app.util.Logger;
import app.util.TextUtil;
import app.printer2.BluetoothPrinter;
import app.printer2.PrinterConfig.ConfigDefaults;
import app.printer2.PrinterService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * Bluetooth discovery, device-name classification and adapter helpers for printers.
 */
public class BluetoothUtils {
    private static Logger LOG = Logger.get("DzPrinter.BluetoothUtils");
    /**
     * Standard Bluetooth Serial Port Profile service UUID, for opening RFCOMM sockets to classic
     * printers.
     */
    public static final UUID SPP_UUID;
    /**
     * Global name filter used by every classification; built with level 1, so "-D" model names
     * pass it directly but "-O" names still go through its deny and allow lists.
     */
    private static DeviceNameFilter nameFilter;
    /**
     * Uppercased exempt device names, built on the first isExempt call; the Boolean value is only
     * a presence marker.
     */
    private static HashMap<String, Boolean> exemptNames;
    /**
     * Uppercased prefix rule to allow (TRUE) or deny (FALSE), built on the first matchesRules
     * call.
     */
    private static HashMap<String, Boolean> nameRules;
    /**
     * True once any allow entry (plain or '+') was parsed; unlisted prefixes are then refused by
     * matchesRules.
     */
    private static boolean hasAllowRules;

    static {
        SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        nameFilter = new DeviceNameFilter(BaseWriter.stringOrDefault(ConfigDefaults.NAME_FILTER_KEY, null),
                1);
        exemptNames = null;
        nameRules = null;
        hasAllowRules = false;
    }

    public static boolean isSupported(String s) {
        // Supported means the classification is anything but UNSUPPORTED, including EXEMPT and
        // codes resolved by ModelLookup.
        return parseModelCode(s, true, null) != ResultCode.UNSUPPORTED;
    }

    private static PrinterService.ConnectionType getDeviceType(String s) {
        // EXEMPT and TYPE_A both map to SPP; any other code, including one from ModelLookup,
        // yields null.
        switch (parseModelCode(s, true, null)) {
            case ResultCode.EXEMPT:
            case ResultCode.TYPE_A:
                return PrinterService.ConnectionType.SPP;
            case ResultCode.TYPE_B:
                return PrinterService.ConnectionType.BLE;
            case ResultCode.TYPE_C:
                return PrinterService.ConnectionType.DUAL;
            default:
                return null;
        }
    }

    private static boolean isExempt(String s) {
        if (BluetoothUtils.exemptNames == null) {
            synchronized (BluetoothUtils.class) {
                final HashMap<String, Boolean> exemptNames = new HashMap<String, Boolean>();
                // Entries are trimmed and uppercased so the lookup below matches names regardless
                // of case or surrounding spaces; blank entries are skipped.
                final String[] splitSeparators = TextUtil.splitSeparators(BaseWriter.stringOrDefault(ConfigDefaults.EXEMPT_NAMES_KEY, null));
                if (splitSeparators != null) {
                    for (int length = splitSeparators.length, i = 0; i < length; ++i) {
                        final String trim = TextUtil.nullToEmpty(splitSeparators[i]).trim();
                        if (!TextUtils.isEmpty(trim)) {
                            exemptNames.put(TextUtil.toUpperLocale(trim), Boolean.TRUE);
                        }
                    }
                }
                // The map is filled completely before it is published, so other threads never see
                // a partial set.
                BluetoothUtils.exemptNames = exemptNames;
            }
        }
        return BluetoothUtils.exemptNames.containsKey(TextUtil.toUpperLocale(s));
    }

    private static boolean matchesRules(final String s) {
        if (BluetoothUtils.nameRules == null) {
            // Parsed once; later calls reuse the map even if the configuration changes.
            parseRules(BaseWriter.stringOrDefault(ConfigDefaults.RULES_KEY, null));
        }
        // With no rules configured every prefix passes, including the empty one.
        if (BluetoothUtils.nameRules.isEmpty()) {
            return true;
        }
        // With rules present an empty prefix fails, so the EXEMPT path in parseModelCode, which
        // passes "", only applies when no rules exist.
        if (TextUtils.isEmpty(s)) {
            return false;
        }
        // The one-letter prefixes D and O always pass when rules exist, whatever the rule map
        // says.
        if ("D".equals(s) || "O".equals(s)) {
            return true;
        }
        if (BluetoothUtils.nameRules.containsKey(s)) {
            return BluetoothUtils.nameRules.get(s);
        }
        // An unlisted prefix passes only when the rules contain no allow entry, so a list made
        // only of '-' entries acts as a deny list.
        return !BluetoothUtils.hasAllowRules;
    }

    /**
     * Rebuilds the rule map from a list of entries: "+X" or a bare "X" allows X, "-X" denies X; a
     * sign with nothing after it is ignored.
     */
    private static synchronized void parseRules(final String s) {
        final HashMap<String, Boolean> nameRules = new HashMap<String, Boolean>();
        BluetoothUtils.hasAllowRules = false;
        final String[] splitSeparators = TextUtil.splitSeparators(s);
        if (splitSeparators != null) {
            for (final String entry : splitSeparators) {
                final String upperLocale = TextUtil.toUpperLocale(TextUtil.nullToEmpty(entry).trim());
                if (!TextUtils.isEmpty(upperLocale)) {
                    final char first = upperLocale.charAt(0);
                    // The labelled block lets a plain entry or a non-empty '+' entry fall through
                    // to set hasAllowRules, while '-' entries and empty '+' entries skip it with
                    // continue.
                    addAllowRule:
                    {
                        if (first == '+') {
                            final String allowed;
                            if (!TextUtils.isEmpty(allowed = upperLocale.substring(1).trim())) {
                                nameRules.put(allowed, Boolean.TRUE);
                                break addAllowRule;
                            }
                            continue;
                        } else if (first == '-') {
                            final String denied;
                            if (!TextUtils.isEmpty(denied = upperLocale.substring(1).trim())) {
                                nameRules.put(denied, Boolean.FALSE);
                            }
                            continue;
                        } else {
                            nameRules.put(upperLocale, Boolean.TRUE);
                        }
                    }
                    BluetoothUtils.hasAllowRules = true;
                }
            }
        }
        // The map is assigned only after parsing finishes, so readers never see it half filled.
        BluetoothUtils.nameRules = nameRules;
    }

    private static int classifyDevice(final BluetoothDevice bluetoothDevice, final ConnectOptions connectOptions) {
        if (bluetoothDevice == null) {
            return ResultCode.UNSUPPORTED;
        }
        return parseModelCode(bluetoothDevice.getName(), true, null);
    }

    public static int classifyName(final String s, final ConnectOptions connectOptions) {
        return parseModelCode(s, true, connectOptions);
    }

    /**
     * Returns a ResultCode. Example: "P-12345678" has no prefix, and its check character '4' is
     * compared with the table character at index 233 % 10 = 3 (sum traced below), so it only
     * classifies when they match; the group is "23" / 20 = 1, which gives TYPE_A. The boolean
     * parameter is not read.
     */
    private static int parseModelCode(final String s, final boolean b, final ConnectOptions connectOptions) {
        // The filter rejects null and empty names, so s is non-null from here on.
        if (!BluetoothUtils.nameFilter.isAllowed(s)) {
            return ResultCode.UNSUPPORTED;
        }
        // Exempt names skip code parsing, but only while auto-reconnect is on and no prefix rules
        // are configured (matchesRules("") is then true).
        if (BluetoothPrinter.isAutoReconnect() && isExempt(s) && matchesRules("")) {
            return ResultCode.EXEMPT;
        }
        // 45 is '-'. At least eight characters must follow the dash, and the dash may not be the
        // first character, or the whole name goes to ModelLookup.
        final int last = s.lastIndexOf(45);
        if (last > 0 && last + 8 < s.length()) {
            final String code = s.substring(last + 1);
            // Up to two letters, four or five digits, two to five digits or capitals, then two
            // digits; any other suffix is resolved by ModelLookup.
            if (!Pattern.matches("^[A-Z]{0,2}[0-9]{4,5}[0-9A-Z]{2,5}[0-9]{2}$", code)) {
                return ModelLookup.lookup(code, connectOptions);
            }
            String prefix = "";
            String body;
            int sum;
            // An optional one- or two-letter prefix is split off and weighted into the check sum
            if (!Character.isDigit(code.charAt(1))) {
                prefix = code.substring(0, 2);
                body = code.substring(2);
                sum = prefix.charAt(0) * 11 + prefix.charAt(1) * 13;
            } else if (!Character.isDigit(code.charAt(0))) {
                prefix = code.substring(0, 1);
                body = code.substring(1);
                sum = prefix.charAt(0) * 17;
            } else {
                body = code;
                sum = 0;
            }
            final boolean digitsOnly = TextUtils.isDigitsOnly(body);
            // A prefix refused by the configured rules sends the code to ModelLookup, even when
            // its checksum would be valid.
            if (body.length() < 8 || !matchesRules(prefix)) {
                return ModelLookup.lookup(body, connectOptions);
            }
            // Short all-digit codes with '0' as fourth character carry no check digit
            if (!digitsOnly || body.length() >= 9 || body.charAt(3) != '0') {
                if (digitsOnly) {
                    // Weights: positions 0, 1 and 2 count 2, 3 and 5; from position 4 on, odd
                    // positions count 9 and even ones 7. For "12345678": 2+6+15 = 23, then
                    // 5·7+6·9+7·7+8·9 = 210, so the sum is 233.
                    sum += (body.charAt(0) - '0' << 1) + (body.charAt(1) - '0') * 3 + (body.charAt(2) - '0') * 5;
                    for (int i = 4; i < body.length(); ++i) {
                        sum += (body.charAt(i) - '0') * (((i & 0x1) != 0x0) ? 9 : 7);
                    }
                } else {
                    // Bodies with letters weight the raw char codes instead of digit values, using
                    // the same position weights.
                    sum += (body.charAt(0) << 1) + body.charAt(1) * 3 + body.charAt(2) * 5;
                    for (int i = 4; i < body.length(); ++i) {
                        sum += body.charAt(i) * (((i & 0x1) != 0x0) ? 9 : 7);
                    }
                }
                // The last decimal digit of the sum, prefix weights included, indexes the table,
                // and the character found there must equal the check character.
                if ("5682904137".charAt(sum % 10) != body.charAt(3)) {
                    return ModelLookup.lookup(body, connectOptions);
                }
            }
            // The pattern makes body positions 1 and 2 digits, so this parse cannot fail. 00–19
            // gives TYPE_C, 20–39 TYPE_A, 40–59 TYPE_B, and 60–99 goes to ModelLookup.
            final int group = Integer.parseInt(body.substring(1, 3)) / 20;
            int result;
            if (group != 0) {
                if (group != 1) {
                    if (group != 2) {
                        return ModelLookup.lookup(body, connectOptions);
                    }
                    result = ResultCode.TYPE_B;
                } else {
                    result = ResultCode.TYPE_A;
                }
            } else {
                result = ResultCode.TYPE_C;
            }
            // Options are filled only on a successful parse; a caller passing null just gets the
            // code.
            if (connectOptions != null) {
                int speed;
                // Body digit 4 encodes the speed: digits 5–9 set bit 4096 and reuse the table
                // slots of 0–4, so 7 gives speeds[2] with the bit set. SpeedTable.speeds must hold
                // at least five entries.
                if (body.length() >= 9 && Character.isDigit(body.charAt(4))) {
                    final int digit = body.charAt(4) - '0';
                    connectOptions.flags = BaseWriter.Request.applyFlagBit(connectOptions.flags, 4096, digit >= 5);
                    speed = SpeedTable.speeds[digit % 5];
                } else {
                    // Without that digit, bit 4096 (0x1000) is cleared, and speed falls back to
                    // 203, or 300 when the code had a letter prefix.
                    connectOptions.flags &= 0xFFFFEFFF;
                    speed = (TextUtils.isEmpty(prefix) ? 203 : 300);
                }
                connectOptions.speed = speed;
            }
            return result;
        } else {
            return ModelLookup.lookup(s, connectOptions);
        }
    }

    /**
     * Returns null for a missing adapter, an empty address, an adapter that cannot be enabled, or
     * any thrown error, such as an address that getRemoteDevice rejects.
     */
    public static BluetoothDevice getRemoteDevice(final BluetoothAdapter bluetoothAdapter, final String address) {
        try {
            if (bluetoothAdapter == null || TextUtils.isEmpty(address)) {
                return null;
            }
            if (bluetoothAdapter.isEnabled()) {
                return bluetoothAdapter.getRemoteDevice(address);
            }
            // Enabling is requested only when the adapter is off; the device is looked up as soon
            // as enable() reports the request was accepted.
            if (bluetoothAdapter.enable()) {
                return bluetoothAdapter.getRemoteDevice(address);
            }
            return null;
        } catch (final Throwable t) {
            BluetoothUtils.LOG.errorFormat("BluetoothUtils.getRemoteDevice(.., %s) failed for %s", address,
                    t.toString());
            return null;
        }
    }

    public static BluetoothDevice getDefaultRemoteDevice(final String address) {
        try {
            final BluetoothAdapter defaultAdapter;
            if ((defaultAdapter = BluetoothAdapter.getDefaultAdapter()) != null && !TextUtils.isEmpty(address)) {
                return getRemoteDevice(defaultAdapter, address);
            }
            return null;
        } catch (final Throwable t) {
            BluetoothUtils.LOG.errorFormat("BluetoothUtils.getRemoteDevice(%s) failed for %s", address,
                    t.toString());
            return null;
        }
    }

    public static String getDeviceAddress(final BluetoothDevice bluetoothDevice) {
        if (bluetoothDevice == null) {
            return null;
        }
        try {
            // Addresses are uppercased so they compare equal to configured or stored addresses
            // written in either case.
            return TextUtil.toUpperLocale(bluetoothDevice.getAddress());
        } catch (final Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    /**
     * Bonded devices are first reduced to those the global classification supports, then to those
     * the per-call filter and level allow. Each result carries its name, uppercased address and
     * the type taken from the name, sorted by shown name. Returns an empty list when nothing
     * qualifies.
     */
    public static List<PrinterService.PrinterAddress> findPairedDevices(final String filter, final int level) {
        final InsertionSortList<PrinterService.PrinterAddress> insertionSortList = new InsertionSortList<PrinterService.PrinterAddress>();
        final Set<BluetoothDevice> bondedDevices = getBondedDevices();
        // Collecting into a HashSet drops duplicate devices before the second filter runs.
        final HashSet<BluetoothDevice> set = new HashSet<BluetoothDevice>();
        if (bondedDevices != null) {
            for (final BluetoothDevice bluetoothDevice : bondedDevices) {
                if (isSupportedDevice(bluetoothDevice)) {
                    set.add(bluetoothDevice);
                }
            }
        }
        if (set.isEmpty()) {
            return insertionSortList;
        }
        final DeviceNameFilter deviceNameFilter = new DeviceNameFilter(filter, level);
        for (final BluetoothDevice bluetoothDevice : set) {
            final String name = bluetoothDevice.getName();
            if (deviceNameFilter.isAllowed(name)) {
                insertionSortList.add(new PrinterService.PrinterAddress(name, getDeviceAddress(bluetoothDevice), getDeviceType(name)));
            }
        }
        insertionSortList.sort(new DeviceNameComparator());
        return insertionSortList;
    }

    public static void cancelDiscovery() {
        try {
            final BluetoothAdapter defaultAdapter;
            if ((defaultAdapter = BluetoothAdapter.getDefaultAdapter()) != null && defaultAdapter.isDiscovering()) {
                defaultAdapter.cancelDiscovery();
            }
        } catch (final Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Each close has its own try, so a failure on one stream still lets the other stream and the
     * socket close; all errors are ignored.
     */
    public static void closeSocket(final BluetoothSocket bluetoothSocket) {
        if (bluetoothSocket != null) {
            try {
                bluetoothSocket.getInputStream().close();
            } catch (final Throwable t) {
            }
            try {
                bluetoothSocket.getOutputStream().close();
            } catch (final Throwable t) {
            }
            try {
                bluetoothSocket.close();
            } catch (final Throwable t) {
            }
        }
    }

    private static boolean invokeSetPin(final BluetoothDevice bluetoothDevice, final byte[] pin) {
        try {
            // setPin is looked up by reflection; any failure, including a missing method or a null
            // device, yields false.
            return (boolean) bluetoothDevice.getClass().getMethod("setPin", byte[].class).invoke(bluetoothDevice,
                    new Object[]{pin});
        } catch (final Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    public static boolean matchesPattern(final String s, final String filter) {
        // The name must classify as supported under the global filter and also pass the given
        // filter at level 2, where "-D" and "-O" model names are allowed directly.
        return parseModelCode(s, true, null) != ResultCode.UNSUPPORTED && new DeviceNameFilter(filter).isAllowed(s);
    }

    private static String getDeviceName(final BluetoothAdapter bluetoothAdapter, final String address) {
        try {
            final BluetoothDevice remoteDevice;
            if ((remoteDevice = getRemoteDevice(bluetoothAdapter, address)) == null) {
                // "" signals that no device could be obtained; getName itself may still return
                // null.
                return "";
            }
            return remoteDevice.getName();
        } catch (final Throwable t) {
            return "";
        }
    }

    public static String getNameForAddress(final String address) {
        return getDeviceName(BluetoothAdapter.getDefaultAdapter(), address);
    }

    private static Set<BluetoothDevice> getBondedDevices() {
        try {
            final BluetoothAdapter defaultAdapter;
            if ((defaultAdapter = BluetoothAdapter.getDefaultAdapter()) != null) {
                return defaultAdapter.getBondedDevices();
            }
        } catch (final Throwable t) {
            BluetoothUtils.LOG.errorFormat("BluetoothUtils.getBondedDevices() failed for %s", t.toString());
        }
        // A missing adapter or an error yields an empty set, never null.
        return new HashSet<BluetoothDevice>();
    }

    public static PrinterService.ConnectionType getTypeOfDevice(final BluetoothDevice bluetoothDevice) {
        if (bluetoothDevice == null) {
            return null;
        }
        // Classic and unknown device types both fall back to SPP.
        switch (bluetoothDevice.getType()) {
            case BluetoothDevice.DEVICE_TYPE_LE:
                return PrinterService.ConnectionType.BLE;
            case BluetoothDevice.DEVICE_TYPE_DUAL:
                return PrinterService.ConnectionType.DUAL;
            default:
                return PrinterService.ConnectionType.SPP;
        }
    }

    public static boolean setPin(final BluetoothDevice bluetoothDevice, final String pin) {
        try {
            // The PIN is sent as UTF-8 bytes; a null PIN throws here and yields false.
            return invokeSetPin(bluetoothDevice, pin.getBytes("UTF-8"));
        } catch (final Throwable t) {
            return false;
        }
    }

    private static BluetoothDevice findBondedDevice(final BluetoothAdapter bluetoothAdapter, final String address) {
        try {
            final Set<BluetoothDevice> bondedDevices;
            if ((bondedDevices = bluetoothAdapter.getBondedDevices()) != null && bondedDevices.size() > 0) {
                for (final BluetoothDevice bluetoothDevice : bondedDevices) {
                    // Addresses are compared ignoring case; a null adapter or address throws
                    // inside the try and yields null.
                    if (bluetoothDevice != null && address.equalsIgnoreCase(bluetoothDevice.getAddress())) {
                        return bluetoothDevice;
                    }
                }
            }
        } catch (final Throwable t) {
            t.printStackTrace();
        }
        return null;
    }

    public static BluetoothDevice getBondedDevice(final String address) {
        return findBondedDevice(BluetoothAdapter.getDefaultAdapter(), address);
    }

    private static int getBondState(final BluetoothAdapter bluetoothAdapter, final String address) {
        try {
            final BluetoothDevice remoteDevice;
            // A device that cannot be obtained, or an error, is reported as BOND_NONE rather than
            // as a separate failure.
            if ((remoteDevice = getRemoteDevice(bluetoothAdapter, address)) == null) {
                return BluetoothDevice.BOND_NONE;
            }
            return remoteDevice.getBondState();
        } catch (final Throwable t) {
            return BluetoothDevice.BOND_NONE;
        }
    }

    public static int getDefaultBondState(final String address) {
        return getBondState(BluetoothAdapter.getDefaultAdapter(), address);
    }

    public static boolean createBond(final BluetoothDevice bluetoothDevice) {
        try {
            // Invoked by reflection; false covers both a refused request and any lookup or
            // invocation error.
            return (boolean) bluetoothDevice.getClass().getMethod("createBond").invoke(bluetoothDevice);
        } catch (final Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    /**
     * Drops everything from the last '-' on, so "ABC-123" becomes "ABC". A name whose only dash is
     * at index 0, such as "-X", is returned unchanged, as are null and "".
     */
    public static String stripSuffix(final String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        final int last = s.lastIndexOf(45);
        if (last > 0) {
            return s.substring(0, last);
        }
        return s;
    }

    public static boolean removeBond(final BluetoothDevice bluetoothDevice) {
        try {
            return (boolean) bluetoothDevice.getClass().getMethod("removeBond").invoke(bluetoothDevice);
        } catch (final Throwable t) {
            t.printStackTrace();
            return false;
        }
    }

    public static int getModel(final String s) {
        return parseModelCode(s, true, null);
    }

    public static boolean isSupportedDevice(final BluetoothDevice bluetoothDevice) {
        return modelOf(bluetoothDevice) != ResultCode.UNSUPPORTED;
    }

    private static int modelOf(final BluetoothDevice bluetoothDevice) {
        if (bluetoothDevice == null) {
            return ResultCode.UNSUPPORTED;
        }
        return classifyDevice(bluetoothDevice, null);
    }

    /**
     * Connection settings that parseModelCode fills in (flags bit 4096 and speed); the defaults
     * come from configuration, with fallbacks of speed 203 and buffer 384.
     */
    public static final class ConnectOptions implements Cloneable {
        private ConnectOptions cloneOptions() {
            try {
                // Object.clone copies the fields, so the copy shares the same pin String.
                return (ConnectOptions) super.clone();
            } catch (final CloneNotSupportedException ex) {
                ex.printStackTrace();
                return null;
            }
        }

        @Override
        public final Object clone() {
            return this.cloneOptions();
        }

        public short productModel = 9999;
        public short productVariant = 0;
        public String pin = "0000";
        public int flags = 0;
        public int speed = BaseWriter.formatCodeOrDefault(ConfigDefaults.SPEED_KEY, 203);
        public int bufferSize = BaseWriter.formatCodeOrDefault(ConfigDefaults.BUFFER_KEY, 384);
    }

    public static final class ResultCode {
        public final static int UNSUPPORTED = 1;
        public final static int EXEMPT = 2;
        public final static int TYPE_A = 3;
        public final static int TYPE_B = 4;
        public final static int TYPE_C = 5;
        /**
         * Kept private; values() hands out a copy so callers cannot change it.
         */
        private final static int[] VALUES = new int[]{UNSUPPORTED, EXEMPT, TYPE_A, TYPE_B, TYPE_C};

        public static int[] values() {
            return VALUES.clone();
        }

        protected ResultCode() {
        }
    }

    /**
     * Filter built from ';'-separated entries: a '+' or unsigned entry allows and a '-' entry
     * denies. An entry containing any regex character is compiled as a case-sensitive pattern;
     * otherwise it matches the whole name, or the name without its "-suffix", ignoring case.
     */
    static final class DeviceNameFilter {
        /**
         * Names ending in "-D" plus a model code; used to admit such names before any list is
         * checked.
         */
        private static Pattern dualPattern = Pattern.compile(".*-D[0-9]{4,5}[0-9A-Z]{2,5}[0-9]{2}$");
        private static Pattern oPattern;
        private List<String> allowNames;
        private List<String> denyNames;
        private List<Pattern> allowPatterns;
        private List<Pattern> denyPatterns;
        /**
         * 0 checks only the lists; 1 or more also admits "-D" model names; 2 or more also admits
         * "-O" model names.
         */
        private int level;

        DeviceNameFilter(final String s) {
            // Level 2 is the default, so both model-name shortcuts are on.
            this(s, 2);
        }

        DeviceNameFilter(final String s, final int level) {
            this.allowNames = new ArrayList<String>();
            this.denyNames = new ArrayList<String>();
            this.allowPatterns = new ArrayList<Pattern>();
            this.denyPatterns = new ArrayList<Pattern>();
            this.level = level;
            final String[] entries = TextUtil.splitBy(s, ';');
            if (entries != null && entries.length > 0) {
                for (final String entry : entries) {
                    String rule;
                    final String trimmed = rule = TextUtil.nullToEmpty(entry).trim();
                    if (TextUtils.isEmpty(trimmed)) {
                        continue;
                    }
                    boolean allow = true;
                    final char first;
                    if ((first = trimmed.charAt(0)) == '+') {
                        rule = trimmed.substring(1).trim();
                        if (rule.isEmpty()) {
                            continue;
                        }
                    } else if (first == '-') {
                        rule = trimmed.substring(1).trim();
                        if (rule.isEmpty()) {
                            continue;
                        }
                        allow = false;
                    }
                    // Rules containing regex characters are compiled as patterns
                    if (TextUtil.indexOfAnyChar(rule, "()[]{},^$\\/*?") >= 0) {
                        // An invalid regex is logged and dropped, so that entry has no effect on
                        // matching.
                        try {
                            (allow ? this.allowPatterns : this.denyPatterns).add(Pattern.compile(rule));
                        } catch (Throwable t) {
                            t.printStackTrace();
                        }
                    } else {
                        if (allow) {
                            this.allowNames.add(rule);
                        } else {
                            this.denyNames.add(rule);
                        }
                    }
                }
            }
        }

        final boolean isAllowed(final String s) {
            if (TextUtils.isEmpty(s)) {
                return false;
            }
            // These shortcuts run before the deny lists, so a matching "-D" or "-O" model name
            // cannot be denied by this filter.
            if (this.level > 0 && s.indexOf("-D") > 0 && DeviceNameFilter.dualPattern.matcher(s).matches()) {
                return true;
            }
            if (this.level >= 2 && s.indexOf("-O") > 0 && DeviceNameFilter.oPattern.matcher(s).matches()) {
                return true;
            }
            // Both the full name and its base before the last '-' are tested, so "-LABEL" would
            // deny "LABEL-1234" as well as "LABEL".
            final String stripSuffix = BluetoothUtils.stripSuffix(s);
            final Iterator<String> denyNameIterator = this.denyNames.iterator();
            while (denyNameIterator.hasNext()) {
                final String name = denyNameIterator.next();
                if (TextUtil.equalsIgnoreCaseNullSafe(name, stripSuffix) || TextUtil.equalsIgnoreCaseNullSafe(name, s)) {
                    return false;
                }
            }
            final Iterator<Pattern> denyPatternIterator = this.denyPatterns.iterator();
            while (denyPatternIterator.hasNext()) {
                final Pattern pattern = denyPatternIterator.next();
                if (pattern.matcher(stripSuffix).matches() || pattern.matcher(s).matches()) {
                    return false;
                }
            }
            final Iterator<String> allowNameIterator = this.allowNames.iterator();
            while (allowNameIterator.hasNext()) {
                final String name = allowNameIterator.next();
                if (TextUtil.equalsIgnoreCaseNullSafe(name, stripSuffix) || TextUtil.equalsIgnoreCaseNullSafe(name, s)) {
                    return true;
                }
            }
            final Iterator<Pattern> allowPatternIterator = this.allowPatterns.iterator();
            while (allowPatternIterator.hasNext()) {
                final Pattern pattern = allowPatternIterator.next();
                if (pattern.matcher(stripSuffix).matches() || pattern.matcher(s).matches()) {
                    return true;
                }
            }
            // Deny rules win over allow rules. With no allow rules every name that was not denied
            // passes; with any allow rule, only matched names pass.
            return this.allowNames.isEmpty() && this.allowPatterns.isEmpty();
        }

        static {
            // Names ending in "-O" plus a model code; admitted only at level 2 or above.
            DeviceNameFilter.oPattern = Pattern.compile(".*-O[0-9]{4,5}[0-9A-Z]{2,5}[0-9]{2}$");
        }
    }
}
