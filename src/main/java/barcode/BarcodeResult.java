/*
 * Pairs an encoded request with its drawn bit grid; writers return it with a null grid on failure.
 */
package barcode;

import com.google.zxing.common.BitMatrix;

public final class BarcodeResult
{
  public final BitMatrix matrix;
  public final BaseWriter.Request request;

  public BarcodeResult(BaseWriter.Request request, int left, int top, int width, int height, BitMatrix matrix)
  {
    this.request = request;
    this.matrix = matrix;
  }
}
