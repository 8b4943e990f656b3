/*
 * Holds two unrelated helpers. Static routines render bytes as hex text or copy ranges between
 * byte arrays. An instance list of Android Handlers receives each dispatched message. dispatch
 * wraps what and obj in a Message, and sendToHandlers gives each registered handler its own copy;
 * adding, removing and sending synchronize on the instance.
 */
package app.util;

import android.os.Handler;
import android.os.Message;

import barcode.BaseWriter;

import java.util.ArrayList;

/** Converts byte arrays to readable hex strings and forwards messages to registered handlers. */
public class HexDispatcher {

	public static final class HexStyle {
		public static final int COMPACT = 1; // no separator
		public static final int SPACED = 2; // separated by a space
		public static final int C_ARRAY = 3; // "0x" prefixed, separated by ", 0x"

		private static final int[] VALUES = { COMPACT, SPACED, C_ARRAY };

		public static int[] getValues() {
			// Returns a clone so callers cannot change the shared array.
			return VALUES.clone();
		}

		protected HexStyle() {
		}
	}

	public static String toHexString(byte[] data) {
		if (data == null) {
			return null;
		}

		return formatHex(data, 0, data.length, HexStyle.C_ARRAY);
	}

	public static String toHexString(byte[] data, int style) {
		if (data == null) {
			return null;
		}

		return formatHex(data, 0, data.length, style);
	}

	public static String toHexStringUpTo(byte[] data, int unused, int maxLength) {
		if (data == null) {
			return null;
		}

		return formatHex(data, 0, maxLength, HexStyle.C_ARRAY);
	}

	/**
	 * length acts as an exclusive end index, not a count. A negative value means the end of the
	 * array, and an offset at or past the end yields an empty string. For two bytes in C_ARRAY
	 * style the result is 0x, then byte 0, then a comma, a space and 0x, then byte 1. SPACED puts
	 * one space between bytes and COMPACT puts nothing.
	 */
	public static String formatHex(byte[] data, int offset, int length, int style) {
		if (data == null) {
			return null;
		}
		if (length < 0) {
			length = data.length;
		}

		String sep = "";
		if (offset >= length) {
			return sep;
		}

		StringBuilder sb = new StringBuilder();

		if (style == HexStyle.C_ARRAY) {
			sep = "0x";
		}

		for (sb.append(sep).append(NumberValue.formatByte(data[offset])); ++offset < length;) {
			sep = sb.toString();
			sb = new StringBuilder(sep);
			switch (style) {
			case HexStyle.COMPACT:
				break;

			case HexStyle.SPACED:
				sep = sb.append(" ").toString();
				break;

			default:
				sep = sb.append(", ").append("0x").toString();
				break;
			}

			sb = new StringBuilder(sep);
			sb.append(NumberValue.formatByte(data[offset]));
		}

		return sb.toString();
	}

	public static void copyInto(byte[] dest, int start, byte[] src) {
		if ((src != null) && (src.length > 0))
			copyRange(dest, start, src, 0, src.length);
	}

	public static void copyRange(byte[] dest, int destStart, byte[] src, int srcStart,
			int srcEnd) {
		// When both arrays are the same and the target lies after the source, copying runs from
		// the end so overlapping bytes are read before they are overwritten. Moving the range 0 to
		// 3 to position 1 writes index 3 from 2, then 2 from 1, then 1 from 0. srcEnd is
		// exclusive.
		if (dest == src)
			if (destStart == srcStart)
				return;
		else if (destStart > srcStart) {
			// overlapping copy towards the end: copy backwards
			int i = destStart + (srcEnd - srcStart - 1);
			int k = srcEnd - 1;
			while (k >= srcStart) {
				dest[i--] = src[k--];
			}
			return;
		}

		int n = srcStart;
		int m = destStart;
		while (n < srcEnd) {
			dest[m++] = src[n++];
		}
		return;
	}

	private ArrayList<Handler> handlers = new ArrayList<Handler>();

	public HexDispatcher() {
	}

	public synchronized void addHandler(Handler handler) {
		if ((handler != null) && (!(this.handlers.contains(handler))))
			handlers.add(handler);
		return;
	}

	public boolean dispatch(int what, Object obj) {
		Message message = Message.obtain(null, what, 0, 0, obj);
		return sendToHandlers(message);
	}

	public synchronized boolean sendToHandlers(Message message) {
		if (handlers.size() <= 0) {
			return false;
		}

		for (Handler handler : handlers) {
			// Each handler gets a separate copy because a single Message instance can be queued
			// only once.
			handler.sendMessage(BaseWriter.Request.copyMessage(message));
		}
		return true;
	}

	public synchronized void removeHandler(Handler handler) {
		if (handler != null) {
			handlers.remove(handler);
		}
	}

	@Override
	public String toString() {
		return "ProcessIntent [mHandlers=" + handlers + "]";
	}
}
