/*
 * Maps the SDK's encoder options onto ZXing hints. QrEncoder forwards only the options whose hint
 * is non-null, so the watermark and segment options are dropped on that path.
 */
package symbology;

import com.google.zxing.EncodeHintType;

/** Encoder options; hint is ZXing's counterpart, or null where ZXing has none. */
public enum EncodeOption {
    MARGIN(EncodeHintType.MARGIN),
    CHARACTER_SET(EncodeHintType.CHARACTER_SET),
    ERROR_CORRECTION(EncodeHintType.ERROR_CORRECTION),
    QRCODE_VERSION(EncodeHintType.QR_VERSION),
    DT_WATERMARK_MODE(null),
    DT_WATERMARK_SEED(null),
    ENCODING_SEGMENT(null);

    public final EncodeHintType hint;

    EncodeOption(EncodeHintType hint) {
        this.hint = hint;
    }
}
