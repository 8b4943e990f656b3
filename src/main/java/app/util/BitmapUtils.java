/*
 * Makes new bitmaps by mirroring, by rotating about the center and by redrawing into another pixel
 * config, and computes a gray level for one pixel. rotateAndConvert chains the private rotate and
 * copyWithConfig steps. It then recycles the rotated bitmap when that bitmap is neither the input
 * nor the result. Each transform returns null on null input or when bitmap creation throws.
 */
package app.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;

/** Bitmap helpers for rotating, mirroring, and converting bitmap configs. */
public abstract class BitmapUtils {

	static {
		Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
	}

	public enum Rotation {
		Normal(0), Right90(90), Rotate180(180), Left90(270);

		public static Rotation fromDegrees(int degrees) {
			// Any angle is first folded into 0..359, so -90 becomes 270 and 450 becomes 90, while
			// -360 gives 360 and falls to Normal. The extra cases 1, 2 and 3 accept quarter-turn
			// counts as well as degrees.
			degrees = degrees < 0 ? 360 - (-degrees) % 360 : degrees % 360;
			switch (degrees) {
			case 90:
			case 1:
				return Right90;
			case 180:
			case 2:
				return Rotate180;
			case 270:
			case 3:
				return Left90;
			case 0:
			default:
				return Normal;
			}
		}

		private final int degrees;

		private Rotation(int degrees) {
			this.degrees = degrees;
		}

		public final int getDegrees() {
			return degrees;
		}

	}

	public static final Bitmap mirrorHorizontally(Bitmap srcBitmap, int extra) {
		if (srcBitmap == null) {
			return null;
		}

		Matrix matrix = new Matrix();
		matrix.postScale(-1.0F, 1.0F);

		Bitmap mirroredBitmap = null;
		try {
			mirroredBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix,
					true);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return mirroredBitmap;
	}

	public static final Bitmap rotateAndConvert(Bitmap srcBitmap, Rotation rotation, Bitmap.Config config) {
		Bitmap rotatedBitmap = rotate(srcBitmap, rotation);
		Bitmap convertedBitmap = copyWithConfig(rotatedBitmap, config);
		// The rotated bitmap is only an intermediate when it differs from both the caller's bitmap
		// and the returned one. Recycling it in any other case would free a bitmap that is still
		// in use.
		if (rotatedBitmap != null && rotatedBitmap != srcBitmap && rotatedBitmap != convertedBitmap) {
			rotatedBitmap.recycle();
		}

		return convertedBitmap;
	}

	public static int getGrayLevel(int pixel) {
		// Fully transparent pixels count as white, the same as the maximum gray level.
		if (Color.alpha(pixel) == 0) {
			return 255;
		}

		int grayLevel = 0;
		// The weights are 16-bit fixed-point fractions that sum to 65536, so pure white gives
		// 255*65536 >> 16 = 255 and pure black gives 0.
		grayLevel += 19661 * Color.red(pixel);
		grayLevel += 38666 * Color.green(pixel);
		grayLevel += 7209 * Color.blue(pixel);
		grayLevel >>= 16;
		grayLevel &= 255;

		return grayLevel;
	}

	private static Bitmap rotate(Bitmap srcBitmap, Rotation rotation) {
		if (srcBitmap == null) {
			return null;
		}

		Matrix matrix = new Matrix();
		matrix.setRotate(rotation.getDegrees(), (float) srcBitmap.getWidth() / 2.0F, (float) srcBitmap.getHeight()
				/ 2.0F);

		Bitmap rotatedBitmap = null;
		try {
			rotatedBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(), srcBitmap.getHeight(), matrix,
					true);
			return rotatedBitmap;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	private static Bitmap copyWithConfig(Bitmap srcBitmap, Bitmap.Config config) {
		if (srcBitmap == null) {
			return null;
		}
		Bitmap.Config currentConfig = srcBitmap.getConfig();
		// When the config already matches, no copy is made and the input itself is returned, which
		// rotateAndConvert relies on when it decides what to recycle.
		if (currentConfig == config) {
			return srcBitmap;
		}

		Bitmap newBitmap = null;
		try {
			newBitmap = Bitmap.createBitmap(srcBitmap.getWidth(), srcBitmap.getHeight(), config);
			Paint paint = new Paint();
			paint.setColor(Color.WHITE);
			paint.setAntiAlias(true);
			paint.setFilterBitmap(false);
			paint.setSubpixelText(true);
			paint.setDither(true);
			Canvas canvas = new Canvas(newBitmap);
			// The white fill shows through any transparent areas of the source, because the source
			// is drawn over it.
			canvas.drawColor(Color.WHITE);
			canvas.drawBitmap(srcBitmap, 0.0F, 0.0F, paint);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		return newBitmap;
	}

}
