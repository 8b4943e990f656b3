/*
 * Holds one speed per residue 0-4; since all five entries match, any digit yields 203.
 */
package f1;

/**
 * Speeds (DPI) for model codes of 9 or more characters, indexed by the digit at index 4 modulo 5.
 * The model values are not known; every entry is 203, the fallback for codes without a prefix.
 */
public final class SpeedTable {
    public static final int[] speeds = {203, 203, 203, 203, 203};
}
