/* Stand-in for Processing for Android's PFont, not the real library: an Android Typeface and its size. */
package processing.core;

import android.graphics.Typeface;

public class PFont {
	final Typeface typeface;
	final float size;

	public PFont(Typeface typeface, float size) {
		this.typeface = typeface;
		this.size = size;
	}
}
