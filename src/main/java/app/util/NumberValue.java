/*
 * Mutable int wrapper with lenient parsing and hex formatting helpers. parse and toInt accept an
 * Integer, a NumberValue, TextUtil text or a String, and strings may be decimal or carry a 0x or
 * 0b prefix. Where parse returns null, toInt returns the caller's default instead. equals and
 * hashCode both use value, and strings are compared against its decimal form.
 */
package app.util;

import android.text.TextUtils;

public final class NumberValue {

    public int value;

    public String toString() {
        return Integer.toString(value);
    }

    public int hashCode() {
        return value;
    }

    public NumberValue() {
        value = 0;
    }

    /**
     * Keeps only the low 32 bits, so parsing 0xFFFFFFFF gives -1.
     */
    private NumberValue(long value) {
        this.value = (int) value;
    }

    public NumberValue(int value) {
        this.value = value;
    }

    /**
     * Strings go through parse. Unparseable or unsupported input yields defValue, e.g.
     * toInt("abc", 7) returns 7.
     */
    public static final int toInt(Object obj, int defValue) {
        int r;

        if (obj == null) {
            r = defValue;
        } else if (obj instanceof Integer) {
            r = (Integer) obj;
        } else if (obj instanceof NumberValue) {
            r = ((NumberValue) obj).value;
        } else if (obj instanceof TextUtil) {
            r = parseIntOr(((TextUtil) obj).text, defValue);
        } else if (obj instanceof String) {
            r = parseIntOr((String) obj, defValue);
        } else {
            r = defValue;
        }
        return r;
    }

    private static final int parseIntOr(String s, int defValue) {
        final NumberValue n = parse(s);

        return n == null ? defValue : n.value;
    }

    public static NumberValue parse(Object obj) {
        if (obj == null) {
            return null;
        }
        if (obj instanceof Integer) {
            return new NumberValue(((Integer) obj).intValue());
        }
        if (obj instanceof NumberValue) {
            return new NumberValue(((NumberValue) obj).value);
        }
        if (obj instanceof TextUtil) {
            obj = ((TextUtil) obj).text;
        }
        if (obj instanceof String) {
            // The text is trimmed first, so " 42 " parses as 42. Empty or blank input returns
            // null.
            final String s = ((String) obj).trim();
            final String h;

            if (!TextUtils.isEmpty(s)) {
                try {
                    // The length check sends a bare "0x" to Integer.parseInt, which fails, so the
                    // result is null. "0x1F" gives 31 and "0b101" gives 5.
                    if (s.length() > 2) {
                        h = s.substring(0, 2);
                        if (h.compareToIgnoreCase("0x") == 0) {
                            return new NumberValue(Long.parseLong(s.substring(2), 16));
                        }
                        if (h.compareToIgnoreCase("0b") == 0) {
                            return new NumberValue(Long.parseLong(s.substring(2), 2));
                        }
                    }
                    // Decimal values outside int range throw here and end as null. Prefixed forms
                    // are instead parsed as long and then truncated.
                    return new NumberValue(Integer.parseInt(s));
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            }
        }
        return null;
    }

    public static final int toUnsignedShort(byte vl, byte vh) {
        int low = vl & 255;
        int high = vh & 255;

        // Bytes combine little-endian: vl 0x34 and vh 0x12 give 0x1234 (4660). The masking keeps a
        // negative byte from sign-extending.
        return low | (high << 8);
    }

    public static final String formatByte(byte b) {
        return formatByteFull(b, false,
                HexDispatcher.HexStyle.COMPACT);
    }

    // Always formats in upper case; the flag is not used.
    public static final String formatByteCase(byte b, boolean ucase) {
        return formatByteFull(b, true,
                HexDispatcher.HexStyle.COMPACT);
    }

    public static final String formatByteFull(byte b, boolean ucase, int style) {
        // Masking turns byte -1 into 255, so a byte always formats as two digits.
        return formatIntFull(b & 255, ucase, style);
    }

    public static final String formatInt(int number) {
        return formatIntFull(number, false,
                HexDispatcher.HexStyle.COMPACT);
    }

    public static final String formatIntFull(int number, boolean ucase, int style) {
        String fmt = "";

        // The style selects a prefix: a space, "0x" or none.
        switch (HexStyleSwitchMap.switchMap[style - 1]) {
            case 1:
                fmt += " ";
                break;
            case 2:
                fmt += "0x";
                break;
            default:
                break;
        }

        final int p = 8;

        // Width follows magnitude: 0x2A gives two digits, 300 gives "012c", and negatives such as
        // -1 take eight digits as "ffffffff".
        if (number >= 65536 || number < 0) {
            fmt += "%0" + p + (ucase ? "X" : "x");
        } else if (number >= 256) {
            fmt += "%04" + (ucase ? "X" : "x");
        } else {
            fmt += "%02" + (ucase ? "X" : "x");
        }
        return String.format(fmt, number);
    }

    private boolean equalsString(String s) {
        // Compares against the decimal text only, so "16" equals a value of 16 but "0x10" does
        // not.
        return TextUtils.isEmpty(s) ? false : toString().equals(s);
    }

    public static final byte highByte(int number) {
        // Returns bits 8 to 15, e.g. 0x1234 gives 0x12.
        return (byte) (number >>> 8);
    }

    public final boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof Integer) {
            return this.value == (Integer) obj;
        }
        if (obj instanceof NumberValue) {
            return this.value == ((NumberValue) obj).value;
        }

        String s;
        if (obj instanceof TextUtil) {
            s = ((TextUtil) obj).text;
        } else if (obj instanceof String) {
            s = (String) obj;
        } else {
            return super.equals(obj);
        }
        return equalsString(s);
    }
}
