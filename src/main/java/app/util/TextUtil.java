/*
 * String helpers: null-safe comparison and equality, splitting and searching by character sets,
 * guarded substring and upper-casing, reading NUL-terminated text and six-byte MAC addresses from
 * byte buffers, and a version comparison that compares numeric parts as numbers. An instance also
 * wraps one nullable text, and its equality treats null and empty alike. The static initializer
 * runs translate over several resource strings read through BaseWriter and creates a logger and
 * four comparators.
 */
package app.util;

import android.text.TextUtils;

import barcode.BaseWriter;

import java.util.Arrays;
import java.util.Locale;

public final class TextUtil {
	public String text = null;
	
	/**
	 * Gives each character of [0-9A-Za-z_$] its index 0 to 63 in that order, so '1' is 1 and 'a'
	 * is 36, and replaces it with the table character at that index. Other characters are copied
	 * unchanged, and null or empty input is returned as is.
	 */
	private static String translate(String text)
	{
		if (isEmpty(text))
			return text;

		StringBuilder result = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {

			char ch = '\0';
			int idx = -1;
			ch = text.charAt(i);

			if (ch >= '0' && ch <= '9')				// [0-9]
				idx = ch - '0';
			else if (ch >= 'A' && ch <= 'Z')		// [A-Z]
				idx = 10 + (ch - 'A');
			else if (ch >= 'a' && ch <= 'z')		// [a-z]
				idx = 36 + (ch - 'a');
			else if (ch == '_')
				idx = 62;
			else if (ch == '$')
				idx = 63;

			if (idx >= 0) {
				ch = "BgZvPNjyXiH0fJGoEAuDkxR5U4bMrhOsa8_2WQznmC1T96KqedFwlSV$I3pL7cYt".charAt(idx);
			}

			result.append(ch);
		}

		return result.toString();
	}

	/**
	 * Masking with 0xFF stops negative bytes from sign-extending: byte -1 prints as FF, not
	 * FFFFFFFF.
	 */
	private static String formatMac(byte octet0, byte octet1, byte octet2, byte octet3, byte octet4, byte octet5) {
		return String.format("%02X:%02X:%02X:%02X:%02X:%02X", octet0 & 0xFF, octet1 & 0xFF, octet2 & 0xFF, octet3 & 0xFF, octet4 & 0xFF,octet5 & 0xFF);
	}

	public static String repeat(char ch, int count) {
        if (count <= 0)
        	return "";
        StringBuilder sb = new StringBuilder(count);
        for (int i = 0; i < count; i++)
        	sb.append(ch);
        return sb.toString();
	}

	public static String nullToEmpty(String s)
	{
		return (s == null) ? "" : s;
	}

	/** The text without its surrounding blanks; null gives "". */
	public static String trimRest(String s)
	{
		return nullToEmpty(s).trim();
	}

	public TextUtil()
	{
		this.text = null;
	}

	/**
	 * Left-pads with '0' to four characters. For example, "7" gives "0007", null gives "0000", and
	 * text of four or more characters is returned unchanged.
	 */
	private static String padLeft(String text, int size, char fill) {
		StringBuilder sb;
		if ((text = nullToEmpty(text)).length() < 4) {
			sb = new StringBuilder();
			sb.append(TextUtil.repeat('0', 4 - text.length()));
			sb.append(text);
			text = sb.toString();
		}
		return text;
	}

	/**
	 * A negative or too-large endIndex means the rest of the string: ("abcdef", 2, -1) gives
	 * "cdef". A start past the end gives "", and null or empty input comes back as is.
	 */
	public static String safeSubstring(String value, int startIndex, int endIndex)
	{
		if (TextUtil.isEmpty(value)) {
			return value;
		} else  if (startIndex >= value.length()) {
			return "";
		} else if (endIndex < 0 || endIndex >= value.length()) {
			return value.substring(startIndex);
		} else {
			return value.substring(startIndex, endIndex);
		}
	}

	public static String readString(byte[] buffer)
	{
		return readCString(buffer, new NumberValue(0), buffer.length, null);
	}

	public static String readStringAt(byte[] buffer, int offset, int length)
	{
		return readCString(buffer, new NumberValue(offset), length, null);
	}

	/**
	 * Reads from offset.value up to the first NUL before endOffset, or up to endOffset if there is
	 * none, and moves offset.value past that NUL so the next call continues after this string. For
	 * example, {'h','i',0,'x'} read from 0 to 4 gives "hi" with the offset now 3. Bad ranges
	 * return null with the offset untouched. A decoding failure is printed and also returns null.
	 */
	public static String readCString(byte[] buffer, NumberValue offset, int endOffset, String charsetName)
	{
		String text = null;

		if (buffer == null || offset.value < 0 || offset.value > endOffset || endOffset > buffer.length) {

			// do allow null/empty string

		} else {
			try {
				int startOffset = offset.value;

				offset.value = endOffset;
				for (int at = startOffset; at < endOffset; at++) {
					if (buffer[at] == 0) {
						endOffset = at;
						offset.value = endOffset + 1;
						break;
					}
				}

				// A null or empty charset name falls back to the application's charset.
				if (charsetName == null || charsetName.length() == 0) {
					charsetName = BaseApplication.getCharsetName();
				}

				text = new String(buffer, startOffset, endOffset - startOffset, charsetName);

			} catch (Throwable t) {
				t.printStackTrace();
			}
		}

		return text;
	}

	public static String macAt(byte[] buffer, int offset)
	{
		String macText = null;

		// Six bytes must fit from offset within the buffer; otherwise the result is null.
		if (buffer != null && offset >= 0 && offset + 6 <= buffer.length) {
			macText = formatMac(buffer[offset], buffer[offset + 1], buffer[offset + 2], buffer[offset + 3], buffer[offset + 4],
					buffer[offset + 5]);
		}

		return macText;
	}

	/**
	 * True for null or zero length, per TextUtils.isEmpty.
	 */
	public static boolean isEmpty(CharSequence value) {
		return TextUtils.isEmpty(value) || value.length() < 0;
	}

    /**
     * Relies on equals, so a String and a StringBuilder holding the same characters compare as
     * unequal.
     */
    public static boolean contentEquals(CharSequence a, CharSequence b) {
        if (a == null)
			return (b == null);
        return (a == b) || a.equals(b);
    }

	/**
	 * Two nulls are equal, and null never equals a non-null string.
	 */
	public static boolean equalsIgnoreCaseNullSafe(String textA, String textB) {
		return !(textA == null) ? (textB == null ? false : (textA == textB) || textA.equalsIgnoreCase(textB)) : (textB == null);
	}

	public static String[] splitBy(String value, char separator) {
		// The separator sits in a regex character class, and String.split drops trailing empty
		// parts.
		return (value == null) ? null : value.split("[" + separator + "]");
	}

	private static String[] splitByAny(String value, CharSequence separators) {
		// Null yields null, and an empty separator set yields the whole value as one part.
		if (value == null)
			return null;

		if (isEmpty(separators))
			return new String[] { value };

		// Each separator is escaped, so that '-' or '|' stands for itself in the character class.
		String array = "";
		for (int i = 0; i < separators.length(); ++i)
			array = array + "\\" + separators.charAt(i);

		return value.split("[" + array + "]");
	}

	/**
	 * Null sorts before every string.
	 */
	public static int compareNullSafe(String textA, String textB) {
		if (textA == null) {
			if (textB == null)
				return 0;
			else
				return -1;
		} else if (textB == null) {
			return 1;
		} else {
			return textA.compareTo(textB);
		}
	}

	/**
	 * The result follows the device's default locale.
	 */
	public static String toUpperLocale(String value) {
		if (!TextUtil.isEmpty(value))
            value = value.toUpperCase(Locale.getDefault());
		return value;
	}

	public static String formatMacBytes(byte[] bytes) {
		String result = null;

		// Only the first six bytes are used; null or shorter arrays give null.
		if (bytes != null && bytes.length >= 6) {
			result = formatMac(bytes[0], bytes[1], bytes[2], bytes[3], bytes[4], bytes[5]);
		}

		return result;
	}

	public static int compareIgnoreCaseNullSafe(String textA, String textB) {
		if (textA == null) {
			if (textB == null)
				return 0;
			else
				return -1;
		} else if (textB == null) {
			return 1;
		} else {
			return textA.compareToIgnoreCase(textB);
		}
	}

	public static String upperOrEmpty(String value) {
		return TextUtil.isEmpty(value) ? "" : TextUtil.toUpperLocale(value);
	}

	/**
	 * Returns the earliest position of any separator character. For example, "a,b;c" with ";,"
	 * gives 1, and empty input gives -1.
	 */
	public static int indexOfAnyChar(String text, String separators) {
		if (isEmpty(text) || isEmpty(separators)) {
			return -1;
		}

		int result = -1;
		int charCount = separators.length();
		for (int i = 0; i < charCount; ++i) {
			int pos = text.indexOf(separators.charAt(i), 0);
			if (pos >= 0 && (result < 0 || result > pos)) {
				result = pos;
			}
		}

		return result;
	}

	public static boolean isValidMac(String macText) {
		// Empty text and the all-zero address, in any letter case, are invalid.
		return isEmpty(macText) ? false : (macText.equalsIgnoreCase("00:00:00:00:00:00") ? false : true);
	}

	/**
	 * Compares two version strings part by part; parts made of digits only are compared as numbers.
	 */
	public static int compareVersions(String textA, String textB) {
		// An empty version sorts before any non-empty one.
		if (isEmpty(textA))
			return isEmpty(textB) ? 0 : -1;
		if (isEmpty(textB))
			return 1;

		if (textA.compareToIgnoreCase(textB) == 0)
			return 0;

		try {
			// Parts are split on any of these characters and then trimmed.
			String separators = ".,-#*";
			String[] a = splitByAny(textA, separators);
			for (int i = a.length - 1; i >= 0; --i)
				a[i] = nullToEmpty(a[i]).trim();

			String[] b = splitByAny(textB, separators);
			for (int i = b.length - 1; i >= 0; --i)
				b[i] = nullToEmpty(b[i]).trim();

			// A two-part version with a four-character first part is fused into one number, with
			// the second part padded to four digits. Example: "2020.5" against "2020.12" becomes
			// 20200005 against 20200012, giving -7.
			switch (a.length) {
			case 2:
				if (a[0].length() == 4) {
					if (a[1].length() < 4)
						a[1] = padLeft(a[1], 4, '0');
					a[0] = a[0] + a[1];
					a[1] = "";
				}
				// fall through
			case 1:
				// When this side has at most two parts, the other side's first two parts are
				// dropped so the fused parts line up.
				if (b.length > 2) {
					b = Arrays.copyOfRange(b, 2, b.length);
				}
				break;
			case 4:
				if (a[2].length() == 4) {
					if (a[3].length() < 4)
						a[3] = padLeft(a[3], 4, '0');
					a[2] = a[2] + a[3];
					a[3] = "";
				}
				break;
			}

			switch (b.length) {
			case 2:
				if (b[0].length() == 4) {
					if (b[1].length() < 4)
						b[1] = padLeft(b[1], 4, '0');
					b[0] = b[0] + b[1];
					b[1] = "";
				}
				// fall through
			case 1:
				if (a.length > 2) {
					a = Arrays.copyOfRange(a, 2, a.length);
				}
				break;
			case 4:
				if (b[2].length() == 4) {
					if (b[3].length() < 4)
						b[3] = padLeft(b[3], 4, '0');
					b[2] = b[2] + b[3];
					b[3] = "";
				}
				break;
			}

			int size = Math.min(a.length, b.length);
			for (int i = 0; i < size; i++) {
				int value = 0;
				// Digit-only parts are subtracted as ints; other parts are compared ignoring case.
				if (TextUtils.isDigitsOnly(a[i]) && TextUtils.isDigitsOnly(b[i])) {
					value = Integer.parseInt(a[i]) - Integer.parseInt(b[i]);
				} else {
					value = a[i].compareToIgnoreCase(b[i]);
				}
				if (value != 0)
					return value;
			}

			return a.length - b.length;

		} catch (Exception e) {
			// Any exception, such as a part too large for an int, falls back to a case-insensitive
			// compare of the whole strings.
			return textA.compareToIgnoreCase(textB);
		}
	}

	public static String[] splitSeparators(String value) {
		// Splits on '|', ';', ',' and '、'.
		return (value == null) ? null : splitByAny(value, "|;,、");
	}

	@Override
	public final boolean equals(Object o) { 
		if (o == null) {
			return isEmpty(text);
		} else if (o instanceof TextUtil) {
			TextUtil util = (TextUtil)o;
			if (isEmpty(text)) {
				return isEmpty(util.text);
			} else if (isEmpty(util.text)) {
				return false;
			} else {
				return text.equals(util.text);
			}
		} else if (o instanceof String) {
			String s = (String)o;
			if (isEmpty(s)) {
				return isEmpty(text);
			} else if (isEmpty(text)) {
				return false;
			} else {
				return text.equals(s);
			}
		} else {
			return super.equals(o);
		}
	}
	
	@Override
	public final int hashCode() {
		// Null text hashes to 0, the same as "".hashCode().
		return (text == null) ? 0 : text.hashCode();
	}

	@Override
	public final String toString() {
		return nullToEmpty(text);
	}

	// tokens for translate
	static {
		translate(BaseWriter.stringOrDefault(ResourceIds.resId0, ""));
		translate(BaseWriter.stringOrDefault(ResourceIds.resId16, ""));
		translate(BaseWriter.stringOrDefault(ResourceIds.resId21, ""));
		translate(BaseWriter.stringOrDefault(ResourceIds.resId18, ""));
		translate(BaseWriter.stringOrDefault(ResourceIds.resId17, ""));
		translate(BaseWriter.stringOrDefault(ResourceIds.resId19, ""));
		translate(BaseWriter.stringOrDefault(ResourceIds.resId20, ""));
		Logger.get("DzCommon");
		new AscendingComparator();
		new OrderComparator();
		new DescendingComparator();
		new ReverseStringComparator();
	}

}
