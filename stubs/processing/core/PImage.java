/* Stand-in for Processing for Android's PImage, not the real library: an image as an Android Bitmap. */
package processing.core;

import android.graphics.Bitmap;

public class PImage {
	final Bitmap bitmap;

	public PImage(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
