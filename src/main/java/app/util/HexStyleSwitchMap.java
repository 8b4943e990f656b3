package app.util;

// Maps a hex style to the prefix case used by NumberValue.formatIntFull.
final class HexStyleSwitchMap {
    /**
     * Indexed by style minus one: style 1 maps to 3 (no prefix), 2 maps to 1 (a space), and 3 maps
     * to 2 ("0x").
     */
    static final int[] switchMap = new int[HexDispatcher.HexStyle.getValues().length];

    static {
        switchMap[1] = 1;
        switchMap[2] = 2;
        switchMap[0] = 3;
    }
}
