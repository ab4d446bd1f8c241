/*
 * Stand-in for Ketai's KetaiList (ketai.ui), not the real library: a list dialog of names over the
 * sketch; a tap keeps the name and calls the sketch's onKetaiListSelection on the main thread.
 */
package ketai.ui;

import android.app.AlertDialog;
import android.util.Log;

import java.util.ArrayList;

import processing.core.PApplet;

public class KetaiList {
	private String selection;

	public KetaiList(PApplet sketch, ArrayList<String> names) {
		String[] items = names.toArray(new String[0]);
		new AlertDialog.Builder(sketch).setItems(items, (dialog, which) -> {
			selection = items[which];
			try {
				sketch.getClass().getMethod("onKetaiListSelection", KetaiList.class).invoke(sketch, this);
			} catch (ReflectiveOperationException e) {
				Log.e("KetaiList", "onKetaiListSelection failed", e);
			}
		}).show();
	}

	public String getSelection() {
		return selection;
	}
}
