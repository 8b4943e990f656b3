/*
 * Pins the lenient parsers: NumberValue for integer text, FlexBoolean for yes/no text, and the
 * TextUtil string helpers. Each test feeds edge inputs such as blanks, nulls, prefixes without
 * digits and wrong boxed types. The asserts show whether a parse yields a value, null or the
 * caller's default.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValueParsingTest {

    @Test
    public void numberParsesDecimalHexAndBinary() {
        assertEquals(42, NumberValue.parse(" 42 ").value);
        assertEquals(-7, NumberValue.parse("-7").value);
        assertEquals(255, NumberValue.parse("0XfF").value);
        // Hex wider than the int range wraps instead of failing, so 0xFFFFFFFF reads as -1.
        assertEquals(-1, NumberValue.parse("0xFFFFFFFF").value);
        assertEquals(5, NumberValue.parse("0b101").value);
    }

    @Test
    public void numberJunkGivesNullOrDefault() {
        for (String s : new String[]{null, "", "  ", "0x", "0xZZ", "4a"}) assertNull(s, NumberValue.parse(s));
        assertEquals(16, NumberValue.toInt("0x10", 9));
        assertEquals(3, NumberValue.toInt(new NumberValue(3), 9));
        assertEquals(9, NumberValue.toInt("abc", 9));
        // A Long is not accepted, so the default 9 comes back even though 3 would fit.
        assertEquals(9, NumberValue.toInt(3L, 9));
    }

    @Test
    public void booleanFirstCharacterDecides() {
        for (String s : new String[]{"yes", " True", "+", "42", "on"}) assertTrue(s, FlexBoolean.parseBoolean(s, false));
        // A lone o is false while on is true, so after a leading o the next character decides.
        for (String s : new String[]{"no", "false", "-5", "0", "off", "o"}) assertFalse(s, FlexBoolean.parseBoolean(s, true));
        assertTrue(FlexBoolean.parseBoolean(" ", true));
        // A blank or unrecognised character falls back to the default.
        assertTrue(FlexBoolean.parseBoolean("?", true));
        assertFalse(FlexBoolean.parseBoolean(null, false));
    }

    @Test
    public void booleanValueOfDefaultsTextToFalse() {
        assertTrue(FlexBoolean.valueOf(" yes ").value);
        // Unlike parseBoolean, valueOf gives a non-null false for unrecognised text, but null for
        // blank text or a Long.
        assertFalse(FlexBoolean.valueOf("maybe").value);
        assertTrue(FlexBoolean.valueOf(2).value);
        assertNull(FlexBoolean.valueOf("  "));
        assertNull(FlexBoolean.valueOf(1L));
    }

    @Test
    public void readStringStopsAtNul() {
        assertEquals("ab", TextUtil.readString(new byte[]{'a', 'b', 0, 'c'}));
        assertEquals("abc", TextUtil.readString(new byte[]{'a', 'b', 'c'}));
    }

    @Test
    public void versionsSplitAtHyphensNotPipes() {
        assertTrue(TextUtil.compareVersions("2.1-9", "2.1-10") < 0);
        // Hyphen parts compare as numbers, so 9 < 10. The pipe pair compares greater, as if by
        // text, since '9' sorts after '1', yet splitSeparators does split a pipe.
        assertTrue(TextUtil.compareVersions("2|9", "2|10") > 0);
        assertEquals(2, TextUtil.splitSeparators("a|b").length);
    }

    @Test
    public void safeSubstringClampsBounds() {
        assertEquals("el", TextUtil.safeSubstring("hello", 1, 3));
        assertEquals("ello", TextUtil.safeSubstring("hello", 1, -1));
        assertEquals("ello", TextUtil.safeSubstring("hello", 1, 99));
        assertEquals("", TextUtil.safeSubstring("hello", 5, 9));
        assertNull(TextUtil.safeSubstring(null, 1, 3));
    }
}
