/*
 * Base class for the barcode writers. It keeps the caller's option map and turns it into the
 * encoder option map in createHints. Subclasses supply encode and the content clean-up, and
 * createHints calls back into that clean-up through sanitizeContents. Static helpers read typed
 * settings from ConfigValues with fallbacks, call registerReceiver and unregisterReceiver on a
 * Context by reflection, and paint a BitMatrix into a black-and-white Bitmap. The nested Request
 * class carries the symbology, content and rendering flags that writers hand back inside each
 * BarcodeResult.
 */
package barcode;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;

import com.google.zxing.common.BitMatrix;
import config.ConfigValues;
import symbology.BarcodeType;
import symbology.EncodeOption;
import app.util.FlexBoolean;
import app.util.NumberValue;
import app.util.ReflectUtils;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public abstract class BaseWriter
{
  /**
   * The caller's map is kept as given, not copied, so later changes by the caller show up in later
   * encode calls; it is never null after construction.
   */
  protected final Map<String, Object> hints;

  protected BaseWriter(Map<String, Object> options)
  {
    if (options == null) {
      options = new HashMap();
    }
    hints = options;
  }

  /**
   * Falls back to defaultValue when the setting is null or empty and when NumberValue.parse
   * returns null; otherwise the parsed value wins.
   */
  public static int formatCodeOrDefault(int key, int defaultValue)
  {
    String setting = ConfigValues.get(key);
    if (!TextUtils.isEmpty(setting))
    {
      NumberValue number = NumberValue.parse(setting);
      if (number != null) {
        defaultValue = number.value;
      }
    }
    return defaultValue;
  }

  public static Intent registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
    Object target;
    if ((context != null) && (receiver != null))
    {
      // The lookup uses the runtime class of context with the two-argument signature; if no such
      // method is found the call returns null without invoking anything.
      target = ReflectUtils.findMethod(context.getClass(), "registerReceiver", new Class[] { BroadcastReceiver.class, IntentFilter.class });
      if (target == null) {
        return null;
      }
      target = ReflectUtils.invokeMethod((Method)target, context, new Object[] { receiver, filter });
      // Any result that is not an Intent, including null, is reported as null.
      if ((target instanceof Intent)) {
        return (Intent)target;
      }
    }
    return null;
  }

  /**
   * Fills row by row: module (x, y) goes to index y * width + x, so in a 3x2 grid the module at
   * (2, 1) lands at index 5; set modules become black and clear ones white.
   */
  public static Bitmap toBitmap(BitMatrix grid)
  {
    int width = grid.getWidth();
    int height = grid.getHeight();
    int[] pixels = new int[width * height];

    for (int y = 0; y < height; y++)
    {
      int offset = y * width;
      for (int x = 0; x < width; x++) {
        pixels[(offset + x)] = (grid.get(x, y) ? Color.BLACK : Color.WHITE);
      }
    }
    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    return bitmap;
  }

  /**
   * Unlike formatCodeOrDefault, only a null setting falls back; an empty string is returned as is.
   */
  public static String stringOrDefault(int key, String defaultValue) {
    String setting = ConfigValues.get(key);
    if (setting == null) {
      setting = defaultValue;
    }
    return setting;
  }

  /**
   * Mirrors registerReceiver: does nothing when either argument is null or the method is not found
   * on the context's runtime class.
   */
  public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
    if ((context != null) && (receiver != null))
    {
      Method method = ReflectUtils.findMethod(context.getClass(), "unregisterReceiver", new Class[] { BroadcastReceiver.class });
      if (method == null) {
        return;
      }
      ReflectUtils.invokeMethod(method, context, new Object[] { receiver });
    }
  }

  public static boolean booleanOrDefault(int key, boolean defaultValue) {
    return FlexBoolean.parseBoolean(ConfigValues.get(key), defaultValue);
  }

  public abstract BarcodeResult encode(String contents, int width, int height);

  /**
   * Maps raw input to the text that is actually encoded; createHints also calls it, so
   * character-set detection sees the same text the encoder does.
   */
  protected abstract String sanitizeContents(String contents);

  /**
   * Builds a new EncodeOption map on every call. Caller-supplied MARGIN and CHARACTER_SET values
   * pass through unchanged; otherwise the margin defaults to 0 and the character set is chosen
   * from the sanitized contents.
   */
  protected Map<EncodeOption, Object> createHints(String contents)
  {
    HashMap optionMap = new HashMap();

    Object hintValue = hints.get("MARGIN");
    EncodeOption option;
    Object value;
    if (hintValue != null)
    {
      optionMap.put(EncodeOption.MARGIN, hintValue);
    }
    else
    {
      option = EncodeOption.MARGIN;
      value = Integer.valueOf(0);
      optionMap.put(option, value);
    }

    hintValue = hints.get("CHARACTER_SET");
    if (hintValue != null)
    {
      optionMap.put(EncodeOption.CHARACTER_SET, hintValue);
    } else {
      hintValue = sanitizeContents(contents);
      boolean hasContents = !TextUtils.isEmpty((CharSequence)hintValue);
      // Example: "café" stays ISO-8859-1, while "Ωx" contains U+03A9 and switches to UTF-8;
      // surrogate pairs also fall in the matched range, so any supplementary character selects
      // UTF-8.
      value = "ISO-8859-1";
      // characters outside Latin-1 need UTF-8
      if ((hasContents) && (Pattern.compile("[\u0100-\uffff]").matcher((CharSequence)hintValue).find()))
      {
        value = "UTF-8";
      }
      optionMap.put(EncodeOption.CHARACTER_SET, value);
    }
    return optionMap;
  }

  /**
   * Describes one encode job. Each copy constructor takes a source request, replaces one part of
   * it and keeps the source's alignment.
   */
  public static class Request
  {
    private BarcodeType format;
    public final boolean leftAligned;
    public final boolean rightAligned;
    private boolean checksumEnabled;
    public final String content;
    private boolean textEnabled;

    /**
     * Copies format, checksum setting and alignment from source, takes the new content and turns
     * text on.
     */
    public Request(Request source, String content, boolean flag)
    {
      this(source.format, content, source.checksumEnabled, true, source.leftAligned, source.rightAligned);
    }

    /**
     * Copies format and alignment, takes the new content and checksum setting, and turns text off.
     */
    public Request(Request source, String content, boolean checksumEnabled, boolean flag)
    {
      this(source.format, content, checksumEnabled, false, source.leftAligned, source.rightAligned);
    }

    /**
     * Same request with only the symbology replaced.
     */
    public Request(Request source, BarcodeType newFormat)
    {
      this(newFormat, source.content, source.checksumEnabled, source.textEnabled, source.leftAligned, source.rightAligned);
    }

    /**
     * Same request with text turned on.
     */
    public Request(Request source, boolean flag)
    {
      this(source.format, source.content, source.checksumEnabled, true, source.leftAligned, source.rightAligned);
    }

    public Request(BarcodeType format, String content)
    {
      this(format, content, false, false, false, false);
    }

    /**
     * Checksum and text both start off here; only format, content and alignment are taken from the
     * arguments.
     */
    public Request(BarcodeType format, String content, boolean flag, boolean leftAligned, boolean rightAligned)
    {
      this(format, content, false, false, leftAligned, rightAligned);
    }

    public Request(BarcodeType format, String content, boolean checksumEnabled, boolean textEnabled, boolean leftAligned, boolean rightAligned)
    {
      this.format = format;
      this.content = content;
      this.checksumEnabled = checksumEnabled;
      this.textEnabled = textEnabled;
      this.leftAligned = leftAligned;
      this.rightAligned = rightAligned;
    }

    /**
     * Sets bit 0x1000 when enabled and clears it otherwise, leaving all other bits as they are:
     * 0x0005 becomes 0x1005, and 0x1005 becomes 0x0005.
     */
    public static int applyFlagBit(int flags, int extra, boolean enabled)
    {
      int result;
      if (enabled) {
        result = flags | 0x1000;
      } else {
        result = flags & 0xFFFFEFFF;
      }
      return result;
    }

    /**
     * Returns null for a null message. The original gets its bundle back right after
     * Message.obtain, so the caller's message ends up unchanged and both messages refer to the
     * same Bundle.
     */
    public static Message copyMessage(Message message) {
      if (message == null) {
        return null;
      }
      // detach the bundle so the copy shares it instead of cloning it
      Bundle data = message.peekData();
      message.setData(null);
      Message copy = Message.obtain(message);
      message.setData(data);
      if (copy == null) {
        return null;
      }
      copy.setData(data);
      return copy;
    }
  }
}
