/*
 * Checks encoders from the linear package by their output: ISBN text prepared into EAN-13 form,
 * ITF-14 check digits, and the module counts of three 2-of-5 variants.
 */
package barcode;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import linear.Ean13Encoder;
import linear.ItfEncoder;

public class LinearEncoderTest {

    @Test
    public void isbnBecomesEan13() {
        String contents = new Ean13Encoder.IsbnEncoder().prepare("0306406152").content;
        // 978 goes in front of the first nine ISBN digits, and the ISBN check digit 2 is dropped.
        assertEquals("978030640615", contents);
        assertEquals(95, new Ean13Encoder.IsbnEncoder().encode(contents).length);
    }

    @Test
    public void itf14AddsCheckDigit() {
        boolean[] code = new ItfEncoder.Itf14Encoder().encode("1234567890123");
        // The mod-10 check of 1234567890123, weighting digits 3, 1, 3 and so on from the right,
        // sums to 109, which gives the check digit 1.
        assertArrayEquals(new ItfEncoder().encode("12345678901231"), code);
        assertEquals(135, code.length);
    }

    @Test
    public void twoOfFiveWidths() {
        assertEquals(67, new ItfEncoder.Matrix25Encoder().encode("12345").length);
        assertEquals(89, new ItfEncoder.Industrial25Encoder().encode("12345").length);
        assertEquals(109, new ItfEncoder.ChinaPostEncoder().encode("1234567890").length);
    }
}
