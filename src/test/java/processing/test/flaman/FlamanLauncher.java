/*
 * Starts Flaman under Robolectric as Android would, with the paired devices named in -Ddevices, lets
 * a second of frames run, prints the device list and writes the screen to target/flaman.png:
 *   mvn -q test -Dtest=FlamanLauncher -Ddevices="Wagon,HC-05"
 * Its name keeps it out of the default test run.
 */
package processing.test.flaman;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h780dp-mdpi")
public class FlamanLauncher {
	@Test
	public void start() throws IOException {
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
		pair(System.getProperty("devices", "").split(","));
		Activity sketch = Robolectric.buildActivity(Flaman.class).setup().get();
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
		System.out.println("Device list: " + Arrays.toString(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()));
		try (FileOutputStream out = new FileOutputStream("target/flaman.png")) {
			screen(sketch).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Gives the phone's adapter bonded devices of these names. */
	static BluetoothDevice[] pair(String... names) {
		Set<BluetoothDevice> devices = new LinkedHashSet<>();
		for (String name : names)
			if (!name.isEmpty()) {
				BluetoothDevice device = ShadowBluetoothDevice.newInstance(String.format("00:11:22:33:44:%02X", devices.size()));
				shadowOf(device).setName(name);
				devices.add(device);
			}
		shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(devices);
		return devices.toArray(new BluetoothDevice[0]);
	}

	static Bitmap screen(Activity sketch) {
		View view = sketch.findViewById(android.R.id.content);
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap;
	}
}
