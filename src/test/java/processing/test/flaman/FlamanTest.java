/*
 * Drives the Flaman sketch under Robolectric. Each test builds the activity, advances the main
 * looper in 16 ms steps to run frames, then checks the sketch's public fields or the pixels of its
 * screen. Bluetooth goes through Robolectric's shadow sockets: connect() pairs two devices and
 * picks one from the list dialog, receive() feeds bytes into the socket and waits for the line to
 * be parsed, and sent() drains what the sketch wrote back. connect() has to come first, since
 * receive() and sent() use the socket it fetches.
 */
package processing.test.flaman;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.view.MotionEvent;

import java.io.InputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class FlamanTest {
	/**
	 * A whole line as the car sends it, distance then speed, each with its unit; the closing
	 * newline is what lets the reader take it.
	 */
	static final String FRAME = "D   1234mm,    -56mm/s\n";
	Flaman sketch;
	BluetoothDevice[] devices;
	BluetoothSocket socket;

	void start() {
		sketch = Robolectric.buildActivity(Flaman.class).setup().get();
		// setup() runs only on the first frame drawn, so one frame runs before any test looks at
		// the sketch.
		frames(1);
	}

	void frames(int n) {
		// Frames are posted every 1000/60 = 16 ms, so n frames take 16n ms of looper time.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(16L * n));
	}

	void touch(int action, float x, float y) {
		sketch.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	void tap(float x, float y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		// The finger stays down for three frames and one more frame runs after it lifts, so draw()
		// sees both the press and the release.
		frames(3);
		touch(MotionEvent.ACTION_UP, x, y);
		frames(1);
	}

	/**
	 * Polls up to 300 times 10 ms, about three seconds, because the link is read on its own
	 * thread, which posts data to the main looper; idle() runs those posts. A timeout returns
	 * quietly and leaves the assertions to fail.
	 */
	void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(getMainLooper()).idle();
		}
	}

	/** Pairs two devices, starts the app and picks the second in the list. */
	void connect() throws Exception {
		devices = FlamanLauncher.pair("Wagon", "HC-05");
		start();
		// Item 1 is HC-05, the second name in the dialog.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		socket = devices[1].createRfcommSocketToServiceRecord(null);
	}

	void receive(String text) throws Exception {
		shadowOf(socket).getInputStreamFeeder().write(text.getBytes());
		// trame holds the last whole line trimmed, so its matching the trimmed text means the line
		// has been parsed.
		await(() -> sketch.trame.equals(text.trim()));
	}

	String sent() throws Exception {
		InputStream sink = shadowOf(socket).getOutputStreamSink();
		// available() counts only bytes already written, so this returns what was sent so far
		// without blocking, or an empty string; bytes read here are consumed, so a later call sees
		// only new ones.
		return new String(sink.readNBytes(sink.available()));
	}

	@Test
	public void startAsksToTurnBluetoothOnAndTakesTheAnswer() {
		start();
		IntentForResult request = shadowOf(sketch).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
		shadowOf(sketch).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
		assertEquals("Bluetooth turned on", ShadowLog.getLogsForTag("KetaiBluetooth").get(0).msg);
		assertEquals(3, sketch.interrupteurs.size());
	}

	@Test
	public void listShowsPairedDevicesAndChoosingOneConnectsToIt() throws Exception {
		connect();
		assertArrayEquals(new String[] {"Wagon", "HC-05"}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
		receive(FRAME);
		assertEquals(devices[1].getAddress(), sketch.Dev_Add);
	}

	@Test
	public void frameFromTheCarSetsTheReadings() throws Exception {
		connect();
		receive(FRAME);
		assertEquals(1234, sketch.distance);
		assertEquals("mm", sketch.Ud);
		assertEquals(-56, sketch.vitesse);
		assertEquals("mm/s", sketch.Uv);
		assertEquals(FRAME.trim(), sketch.trame);
	}

	@Test
	public void frameReaderTakesEveryWholeLineAndNothingWhileConfiguring() {
		// No frame has run yet, so the sketch is still before its setup, and data arriving now
		// must leave the readings at zero.
		sketch = Robolectric.buildActivity(Flaman.class).setup().get();
		sketch.onBluetoothDataEvent("car", FRAME.getBytes());
		assertEquals(0, sketch.distance);
		frames(1);
		sketch.onBluetoothDataEvent("car", "hello\n".getBytes());
		assertEquals("hello", sketch.trame);
		assertEquals(0, sketch.distance);
		// A line cut across two chunks is held until its newline arrives; the next chunk ends it
		// and adds a second whole line, and the readings come from the last one, 22 and 6.
		sketch.onBluetoothDataEvent("car", "D   1234mm,".getBytes());
		assertEquals("hello", sketch.trame);
		sketch.onBluetoothDataEvent("car", ("    -56mm/s\nD     22mm,      6mm/s\n").getBytes());
		assertEquals(22, sketch.distance);
		assertEquals(6, sketch.vitesse);
	}

	@Test
	public void dashboardNeedleIsBlueInReverseAndBlackForward() {
		start();
		sketch.Amax = (float) Math.PI;
		// The pixel checked lies straight above the dial centre (X0, Y0), WinLarg/5.94 pixels up.
		int x = sketch.X0, y = (int) (sketch.Y0 - sketch.WinLarg / 5.94f);
		sketch.vitesse = -100;
		frames(1);
		// Masking each channel with 0xC0 keeps its top two bits, so small shade differences still
		// match: 0xFF1A4FD3 & 0xFFC0C0C0 gives 0xFF0040C0.
		assertEquals(0xFF0040C0, FlamanLauncher.screen(sketch).getPixel(x, y) & 0xFFC0C0C0);
		sketch.vitesse = 100;
		frames(1);
		assertEquals(0xFF000000, FlamanLauncher.screen(sketch).getPixel(x, y) & 0xFFC0C0C0);
	}

	@Test
	public void razSwitchSendsROnceToTheDeviceThatSentDataLast() throws Exception {
		connect();
		receive(FRAME);
		// The switch row lies 930/725 of WinLarg down, the same height used for both switches.
		tap(sketch.WinLarg / 2, 930 * sketch.WinLarg / 725);
		assertEquals("r", sent());
	}

	@Test
	public void toggleSendsAThenEAndNothingGoesBeforeData() throws Exception {
		connect();
		float x = sketch.WinLarg * 3 / 4, y = 930 * sketch.WinLarg / 725;
		tap(sketch.WinLarg / 2, y);
		receive(FRAME);
		// The tap on the reset switch came before any data, when there was no device to send to,
		// so nothing went out.
		assertEquals("", sent());
		tap(x, y);
		tap(x, y);
		tap(x, y);
		// Three taps on the toggle send a, e and a in turn.
		assertEquals("aea", sent());
	}

	@Test
	public void touchInTheUpperHalfSimulatesReadings() {
		start();
		touch(MotionEvent.ACTION_DOWN, 240, 100);
		frames(1);
		assertEquals(100, sketch.vitesse);
		assertEquals(6875, sketch.distance);
	}

	@Test
	public void holdingThePeakRectangleLowersAmaxFivePercentAFrame() {
		start();
		sketch.Amax = 1;
		touch(MotionEvent.ACTION_DOWN, (sketch.X1 + sketch.X2) / 2, (sketch.Y1 + sketch.Y2) / 2);
		frames(1);
		// Each held frame multiplies Amax by 0.95: 1 gives 0.95, then 0.9025.
		assertEquals(0.95f, sketch.Amax, 1e-5);
		frames(1);
		assertEquals(0.9025f, sketch.Amax, 1e-5);
	}

	@Test
	public void peakNeedleRisesWithTheSpeedAndStays() {
		start();
		sketch.vitesse = 100;
		frames(1);
		assertEquals(Math.PI / 2, sketch.Amax, 1e-5);
		sketch.vitesse = 50;
		frames(1);
		// The lower speed leaves the peak at PI/2, since it only rises.
		assertEquals(Math.PI / 2, sketch.Amax, 1e-5);
	}
}
