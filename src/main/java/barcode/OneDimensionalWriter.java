/*
 * Encodes one-dimensional barcodes. The format chosen at construction picks an encoder, which
 * first prepares the content into a Request and then turns that content into an array of bars. If
 * that encoder fails, Code 128 is tried instead. The bars are laid into a one-row BitMatrix, one
 * cell per bar.
 */
package barcode;

import android.text.TextUtils;

import java.util.Map;

import com.google.zxing.common.BitMatrix;
import linear.CodabarEncoder;
import linear.Code128Encoder;
import linear.Code39Encoder;
import linear.Ean13Encoder;
import linear.Ean8Encoder;
import linear.ItfEncoder;
import linear.LinearEncoder;
import linear.UpcAEncoder;
import linear.UpcEncoder;
import symbology.BarcodeType;

public final class OneDimensionalWriter extends BaseWriter {
  private BarcodeType format;

  /**
   * An explicit format wins over the FORMAT hint, which must be a BarcodeType or the cast throws;
   * with neither, Code 128 is used.
   */
  public OneDimensionalWriter(BarcodeType barcodeFormat, Map<String, Object> hints) {
    super(hints);

    if (barcodeFormat == null && hints != null) {
      barcodeFormat = (BarcodeType) hints.get("FORMAT");
    }

    format = barcodeFormat == null ? BarcodeType.CODE_128 : barcodeFormat;
  }

  /**
   * Each call builds a new encoder; formats without a case here, including any two-dimensional
   * type, get Code 128.
   */
  private LinearEncoder createEncoder() {
    switch (format) {
      case CODE_39: {
        return new Code39Encoder();
      }
      case ITF: {
        return new ItfEncoder();
      }
      case EAN_13: {
        return new Ean13Encoder();
      }
      case EAN_8: {
        return new Ean8Encoder();
      }
      case UPC_A: {
        return new UpcAEncoder();
      }
      case UPC_E: {
        return new UpcEncoder.UpcEEncoder();
      }
      case ISBN: {
        return new Ean13Encoder.IsbnEncoder();
      }
      case CODABAR: {
        return new CodabarEncoder();
      }
      case CODE_93: {
        return new Code39Encoder.Code93Encoder();
      }
      case ECODE_39: {
        return new Code39Encoder.ECode39Encoder();
      }
      case ITF_14: {
        return new ItfEncoder.Itf14Encoder();
      }
      case CHINA_POST: {
        return new ItfEncoder.ChinaPostEncoder();
      }
      case MATRIX_25: {
        return new ItfEncoder.Matrix25Encoder();
      }
      case INDUSTRIAL_25: {
        return new ItfEncoder.Industrial25Encoder();
      }
      default: {
        return new Code128Encoder();
      }
    }
  }

  @Override
  public final BarcodeResult encode(String sourceContents, int width, int height) {
    // The prepared Request, not the raw input, supplies the content; it is also the request
    // returned even when the Code 128 fallback produced the bars.
    Request req = createEncoder().prepare(sanitizeContents(sourceContents));
    String contents = req.content;

    boolean[] code = null;
    try {
      code = createEncoder().encode(contents);
    } catch (Throwable t) {
      // fall back to Code 128 when the selected format rejects the contents
      try {
        code = new Code128Encoder().encode(contents);
      } catch (Throwable t2) {
        t2.printStackTrace();
      }
    }

    // Reached when both encoders failed, so the result carries no matrix and zero size.
    if (code == null) return new BarcodeResult(req, 0, 0, 0, 0, null);
    try {
      int len = code.length;
      BitMatrix matrix = new BitMatrix(len, 1);
      // Bars map to columns one to one: {true, false, true} gives a 3x1 matrix with columns 0 and
      // 2 set.
      for (int idx = 0, x = 0; idx < len; idx++, x++) if (code[idx]) matrix.setRegion(x, 0, 1, 1);

      return new BarcodeResult(req, 0, 0, len, 1, matrix);
    } catch (Exception e) {
      e.printStackTrace();
      return new BarcodeResult(req, 0, 0, 0, 0, null);
    }
  }

  @Override
  protected final String sanitizeContents(String contents) {
    return TextUtils.isEmpty(contents) ? "" : contents;
  }
}
