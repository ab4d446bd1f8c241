/*
 * Stand-in for Ketai's KetaiBluetooth (ketai.net.bluetooth), not the real library: a small working
 * replacement written from the sketch's calls, on Android's own Bluetooth classes. It turns the
 * adapter on, lists the bonded devices, opens serial (RFCOMM, SPP) links and hands what they read
 * to the sketch's onBluetoothDataEvent on the main thread.
 */
package ketai.net.bluetooth;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import processing.core.PApplet;

public class KetaiBluetooth {
	private static final String TAG = "KetaiBluetooth";
	private static final int REQUEST_ENABLE_BT = 0x4b42;
	private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final PApplet sketch;
	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	private final Map<String, OutputStream> links = new ConcurrentHashMap<>();

	public KetaiBluetooth(PApplet sketch) {
		this.sketch = sketch;
	}

	/** Asks the user to turn Bluetooth on when it is off. */
	public void start() {
		if (!adapter.isEnabled())
			sketch.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQUEST_ENABLE_BT);
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_ENABLE_BT)
			Log.i(TAG, resultCode == Activity.RESULT_OK ? "Bluetooth turned on" : "Bluetooth left off by the user");
	}

	public ArrayList<String> getPairedDeviceNames() {
		ArrayList<String> names = new ArrayList<>();
		for (BluetoothDevice device : adapter.getBondedDevices())
			names.add(device.getName());
		return names;
	}

	public void connectToDeviceByName(String name) {
		for (BluetoothDevice device : adapter.getBondedDevices())
			if (name.equals(device.getName())) {
				new Thread(() -> serve(device)).start();
				return;
			}
		Log.w(TAG, "no paired device named " + name);
	}

	/** Connects off the main thread, then reads the link until it closes. */
	private void serve(BluetoothDevice device) {
		String address = device.getAddress();
		try {
			BluetoothSocket socket = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
			socket.connect();
			links.put(address, socket.getOutputStream());
			InputStream in = socket.getInputStream();
			byte[] buffer = new byte[1024];
			for (int n; (n = in.read(buffer)) > 0; ) {
				byte[] data = Arrays.copyOf(buffer, n);
				sketch.runOnUiThread(() -> onData(address, data));
			}
		} catch (IOException e) {
			Log.w(TAG, "link to " + address + " failed", e);
		}
		links.remove(address);
	}

	private void onData(String address, byte[] data) {
		try {
			sketch.getClass().getMethod("onBluetoothDataEvent", String.class, byte[].class).invoke(sketch, address, data);
		} catch (ReflectiveOperationException e) {
			Log.e(TAG, "onBluetoothDataEvent failed", e);
		}
	}

	public void write(String address, byte[] data) {
		OutputStream out = links.get(address);
		if (out == null) {
			Log.w(TAG, "no link to '" + address + "', nothing sent");
			return;
		}
		try {
			out.write(data);
		} catch (IOException e) {
			Log.w(TAG, "write to " + address + " failed", e);
		}
	}
}
