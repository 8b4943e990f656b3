/*
 * Encodes QR codes. The constructor reads error correction, watermark and segment settings from
 * the option map, and createHints adds them to the base options. encode passes those options to
 * QrEncoder, then copies the module matrix into a BitMatrix surrounded by a margin. Encoding
 * errors are caught and reported as a result with no matrix.
 */
package barcode;

import android.text.TextUtils;

import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.QRCode;
import encoder.QrEncoder;
import symbology.BarcodeType;
import symbology.EncodeOption;
import app.util.FlexBoolean;
import app.util.NumberValue;

import java.util.Map;

public final class QrCodeWriter extends BaseWriter
{
    /**
     * Never null after construction; defaults to level L.
     */
    private ErrorCorrectionLevel errorCorrection;
    private boolean encodingSegment;
    /**
     * Defaults to -1; any negative value keeps both watermark options out of createHints.
     */
    private int watermarkMode;
    private int watermarkSeed;

    public QrCodeWriter(Map<String, Object> options)
    {
        this(null, options);
    }

    /**
     * ERROR_CORRECTION may be an ErrorCorrectionLevel or an Integer index into values() in
     * declaration order (0 L, 1 M, 2 Q, 3 H). An index outside 0..3 throws from this constructor,
     * and a value of any other type is ignored.
     */
    private QrCodeWriter(ErrorCorrectionLevel level, Map<String, Object> options)
    {
        super(options);

        if (options != null)
        {
            Object object = options.get("ERROR_CORRECTION");
            if ((object instanceof ErrorCorrectionLevel)) {
                level = (ErrorCorrectionLevel)object;
            } else if ((object instanceof Integer)){
                level = ErrorCorrectionLevel.values()[((Integer)object).intValue()];
            }
        }

        if (level == null) level = ErrorCorrectionLevel.L;

        this.errorCorrection = level;

        // Read from hints, which the base constructor has made non-null, so these lines work even
        // when options is null.
        watermarkMode = NumberValue.toInt(hints.get("DTWATERMARK_MODE"), -1);
        watermarkSeed = NumberValue.toInt(hints.get("DTWATERMARK_SEED"), 0);
        FlexBoolean value = FlexBoolean.valueOf(hints.get("ENCODING_SEGMENT"));
        // If FlexBoolean returns null for the hint, segment encoding stays off.
        encodingSegment = (value != null ? value.value : false);
    }

    @Override
    public final BarcodeResult encode(String sourceContents, int width, int height)
    {
        // Empty input is replaced by a single space before encoding, so a QR code is still
        // produced.
        Request req = new Request(BarcodeType.QR_CODE, sanitizeContents(sourceContents));
        String contents = req.content;
        try {
            QRCode qrCode = QrEncoder.encode(contents, errorCorrection, createHints(contents));

            // A MARGIN hint that is not an Integer throws ClassCastException here, which the catch
            // below turns into an empty result.
            Integer marginValue = (Integer)hints.get("MARGIN");
            int margin = marginValue == null ? 0 : marginValue.intValue();

            ByteMatrix matrix = qrCode.getMatrix();
            int matrixWidth = matrix.getWidth();
            int matrixHeight = matrix.getHeight();

            // The margin is added on both sides; for example, a 21x21 symbol with margin = 4 gives a
            // 29x29 output whose first module is drawn at (4, 4).
            int outputWidth = matrixWidth + margin * 2;
            int outputHeight = matrixHeight + margin * 2;

            // With a numerator of 0 the quotient is 0, so unit is 1 and each module becomes one
            // output cell; the size reported in the result is counted in those cells.
            int unit = Math.max(1, 0 / outputHeight);

            int offsetX = margin * unit;
            int offsetY = margin * unit;
            int pixelX = offsetX;
            int pixelY = offsetY;

            BitMatrix output = new BitMatrix(outputWidth * unit, outputHeight * unit);

            // Each row advances pixelY by one unit and resets pixelX to the left margin; only
            // modules equal to 1 are set, so the margin stays clear.
            for (int r = 0; r < matrixHeight; r++, pixelY += unit, pixelX = offsetX) {
                for (int c = 0; c < matrixWidth; c++, pixelX += unit) {
                    if (matrix.get(c, r) == 1) output.setRegion(pixelX, pixelY, unit, unit);
                }
            }
            return new BarcodeResult(req, 0, 0, outputWidth, outputHeight, output);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new BarcodeResult(req, 0, 0, 0, 0, null);
    }

    @Override
    protected final String sanitizeContents(String contents)
    {
        return TextUtils.isEmpty(contents) ? " " : contents;
    }

    /**
     * Runs the base margin and character-set logic first, then adds QR-only options.
     * ERROR_CORRECTION is always set because the constructor defaults it, and the watermark mode
     * and seed are only ever added together.
     */
    @Override
    protected final Map<EncodeOption, Object> createHints(String contents)
    {
        Map optionMap = super.createHints(contents);
        optionMap.remove("MARGIN");
        Object object = hints.get("QRCODE_VERSION");
        if (object != null) {
            optionMap.put(EncodeOption.QRCODE_VERSION, object);
        }
        ErrorCorrectionLevel level = errorCorrection;
        if (level != null) {
            optionMap.put(EncodeOption.ERROR_CORRECTION, level);
        }
        if (watermarkMode >= 0) {
            optionMap.put(EncodeOption.DT_WATERMARK_MODE, Integer.valueOf(watermarkMode));
            optionMap.put(EncodeOption.DT_WATERMARK_SEED, Integer.valueOf(watermarkSeed));
        }
        if (encodingSegment) {
            optionMap.put(EncodeOption.ENCODING_SEGMENT, Boolean.valueOf(true));
        }
        return optionMap;
    }
}
