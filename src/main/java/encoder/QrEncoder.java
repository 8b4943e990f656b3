/*
 * Bridges the SDK's option map to ZXing's QR encoder. Each option that names a ZXing hint is
 * copied into an EnumMap keyed by that hint, and the rest are dropped. ZXing's QRCode for the
 * contents is returned at the given error-correction level.
 */
package encoder;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.Encoder;
import com.google.zxing.qrcode.encoder.QRCode;

import java.util.EnumMap;
import java.util.Map;

import symbology.EncodeOption;

public final class QrEncoder {

    /** Options without a ZXing counterpart are not passed on. */
    public static QRCode encode(String contents, ErrorCorrectionLevel level, Map<EncodeOption, Object> options)
            throws WriterException {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // options must not be null, since entrySet is called on it directly.
        for (Map.Entry<EncodeOption, Object> entry : options.entrySet()) {
            if (entry.getKey().hint != null) {
                hints.put(entry.getKey().hint, entry.getValue());
            }
        }
        // ZXing throws WriterException when the contents cannot be encoded, and it is passed on to
        // the caller.
        return Encoder.encode(contents, level, hints);
    }
}
