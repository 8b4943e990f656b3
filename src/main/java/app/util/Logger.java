/*
 * Named loggers that gate android.util.Log output by a per-logger level. get looks a name up in a
 * registry without regard to case and creates a logger only when none is found. The constructor
 * registers each new logger under its upper-cased tag and pushes it onto a linked list that starts
 * at head. A message is written when the logger's level is at or below the Log priority of the
 * call, so raising the level silences the lower priorities, e.g. a level of Log.INFO keeps info,
 * warn and error but drops debug and verbose.
 */
package app.util;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public final class Logger {

    /**
     * 1 is below Log.VERBOSE, so new loggers start with every priority enabled.
     */
    private static int defaultLevel = 1;
    private static Logger head = null;
    private static Map<String, Logger> registry = new HashMap<String, Logger>();
    private Logger next ;
    private int level;
    public final String tag;

    private Logger(String tag, int level) {
        this.tag = tag;
        this.level = level;
        this.next = head;
        head = this;
        registry.put(tag.toUpperCase(), this);
    }

    public static Logger get(String name) {
        final int level = defaultLevel;
        final Logger log;
        // Upper-casing the key makes "app" and "APP" return the same logger, which keeps the tag
        // spelling it was first created with.
        final String key = name.toUpperCase();

        if (registry.containsKey(key)) {
            log = registry.get(key);
        } else {
            log = new Logger(name, level);
        }
        return log;
    }

    private boolean isWarnEnabled() {
        return level <= Log.WARN;
    }

    public final void warn(String message) {
        if (isWarnEnabled()) {
            Log.w(tag, message);
        }
    }

    public final void warnFormat(String fmt, Object... args) {
        // Formatting runs only when the level is enabled, so disabled calls skip String.format.
        if (isWarnEnabled()) {
            Log.w(tag, String.format(fmt, args));
        }
    }

    public final boolean isInfoEnabled() {
        return level <= Log.INFO;
    }

    public final void info(String message) {
        if (isInfoEnabled()) {
            Log.i(tag, message);
        }
    }

    public final void infoFormat(String fmt, Object... args) {
        if (isInfoEnabled()) {
            Log.i(tag, String.format(fmt, args));
        }
    }

    public final boolean isDebugEnabled() {
        return level <= Log.DEBUG;
    }

    public final void debug(String message) {
        if (isDebugEnabled()) {
            Log.d(tag, message);
        }
    }

    public final void verbose(String message) {
        if (isVerboseEnabled()) {
            Log.v(tag, message);
        }
    }

    public final boolean isVerboseEnabled() {
        return level <= Log.VERBOSE;
    }

    public final void verboseFormat(String fmt, Object... args) {
        if (isVerboseEnabled()) {
            Log.v(tag, String.format(fmt, args));
        }
    }

    public final boolean isErrorEnabled() {
        return level <= Log.ERROR;
    }

    public final void error(String message) {
        if (isErrorEnabled()) {
            Log.e(tag, message);
        }
    }

    public final void errorFormat(String fmt, Object... args) {
        if (isErrorEnabled()) {
            Log.e(tag, String.format(fmt, args));
        }
    }

}
