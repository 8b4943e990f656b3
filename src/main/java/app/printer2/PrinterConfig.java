/*
 * Collects the SDK's setting keys as int constants in one nested holder; nothing is computed here,
 * and the values must stay distinct, since two settings sharing a key would read the same stored
 * setting.
 */
package app.printer2;

/**
 * Keys of the SDK's settings. BaseWriter's *OrDefault readers look each key up as an application
 * string resource; where the application holds none, the caller's default applies.
 */
public final class PrinterConfig {

    /**
     * These are compile-time constants, so code that reads them inlines the values, and a changed
     * value only takes effect once that code is rebuilt.
     */
    public static final class ConfigDefaults {
        public static final int defaultFormatCode = 1;
        public static final int fallbackFormatCode = 2;
        public static final int SPEED_KEY = 3;
        public static final int BUFFER_KEY = 4;
        public static final int featureDefault = 5;
        public static final int AUTO_RECONNECT = 6;
        public static final int RECONNECT_INTERVAL = 7;
        public static final int USE_BLE_SCAN = 8;
        public static final int USB_FOREGROUND_ONLY = 9;
        public static final int NAME_FILTER_KEY = 10;
        public static final int EXEMPT_NAMES_KEY = 11;
        public static final int RULES_KEY = 12;
    }
}
