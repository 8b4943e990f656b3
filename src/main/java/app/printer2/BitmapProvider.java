/*
 * Supplies a list of Android Bitmap images through one getter.
 */
package app.printer2;

import android.graphics.Bitmap;

import java.util.List;

public interface BitmapProvider {
	public List<Bitmap> getBitmaps();
}
