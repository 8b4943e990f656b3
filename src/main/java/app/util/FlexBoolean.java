/*
 * Holds a mutable boolean that can be built from, or compared with, a Boolean, an Integer, a
 * NumberValue, a TextUtil or a String. valueOf maps each input to a new instance: non-zero numbers
 * are true and text goes through parseBoolean. It returns null for null, blank text or any other
 * type. equals uses the same text parsing, and toString gives yes or no.
 */
package app.util;

import android.text.TextUtils;

/** Wraps a boolean value that may be given as a string, number, or boolean. */
public final class FlexBoolean {

	public static FlexBoolean valueOf(Object obj) {
		if (obj == null) {
			return null;
		}

		if (obj instanceof FlexBoolean) {
			FlexBoolean copy = (FlexBoolean) obj;
			return new FlexBoolean(copy.value);
		}

		if (obj instanceof Boolean) {
			return new FlexBoolean(((Boolean) obj).booleanValue());
		}

		if (obj instanceof NumberValue) {
			NumberValue number = (NumberValue) obj;
			return new FlexBoolean(number.value != 0);
		}

		if (obj instanceof Integer) {
			return new FlexBoolean(((Integer) obj).intValue() != 0);
		}

		if (obj instanceof TextUtil) {
			TextUtil text = (TextUtil) obj;
			if (!TextUtils.isEmpty(text.text)) {
				return new FlexBoolean(parseBoolean(text.text, false));
			}
		}

		if (obj instanceof String) {
			String text = ((String) obj).trim();
			if (!TextUtils.isEmpty(text)) {
				return new FlexBoolean(parseBoolean(text, false));
			}
		}

		return null;
	}

	private boolean matchesString(String value) {
		if (TextUtils.isEmpty(value)) {
			return false;
		}
		boolean parsed = parseBoolean(value, false);

		return this.value == parsed;
	}

	public static boolean parseBoolean(String value, boolean defaultValue) {
		if (TextUtils.isEmpty(value)) {
			return defaultValue;
		}
		value = value.trim();
		if (TextUtils.isEmpty(value)) {
			return defaultValue;
		}
		// After trimming, only the first character decides: yes, true, plus and 1 to 9 give true,
		// while no, false, minus and 0 give false. on is true, while off and a lone o are false.
		// Anything else, such as maybe, returns defaultValue.
		char ch = value.charAt(0);
		switch (ch) {
		case '+':
			return true;
		case '-':
		case 'F':
		case 'f':
			return false;
		case 'T':
		case 't':
			return true;
		case 'Y':
		case 'y':
			return true;
		case 'N':
		case 'n':
			return false;
		case 'O':
		case 'o':
			if (value.length() == 1) {
				return false;
			}

			return value.charAt(1) == 'n' || value.charAt(1) == 'N';

		case '0':
			return false;
		case '1':
		case '2':
		case '3':
		case '4':
		case '5':
		case '6':
		case '7':
		case '8':
		case '9':
			return true;

		default:
			return defaultValue;
		}
	}

	public boolean value;

	public FlexBoolean() {
	}

	private FlexBoolean(boolean value) {
		this.value = value;
	}

	@Override
	public final boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}

		if (obj instanceof FlexBoolean) {
			FlexBoolean other = (FlexBoolean) obj;
			return this.value == other.value;
		}

		if (obj instanceof Boolean) {
			return this.value == ((Boolean) obj).booleanValue();
		}

		String text;
		if (obj instanceof TextUtil) {
			text = ((TextUtil) obj).text;
		} else if (obj instanceof String) {
			text = (String) obj;
		} else {
			return super.equals(obj);
		}

		return matchesString(text);
	}

	@Override
	public final int hashCode() {
		// These are the same values Boolean.hashCode uses, so instances that are equal by value
		// hash alike.
		return value ? 1231 : 1237;
	}

	@Override
	public final String toString() {
		return value ? "yes" : "no";
	}
}
