/*
 * Stand-in for Processing for Android's core (processing.core.PApplet), not the real library: a
 * plain host that runs the sketch as an Activity and draws its calls on an android.graphics.Canvas.
 * It holds only the members that the sketch and the Ketai stand-ins call.
 */
package processing.core;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

public class PApplet extends Activity {
	public static final String P3D = "processing.opengl.PGraphics3D";
	public static final int PORTRAIT = 1;
	public static final int CORNER = 0;
	public static final int CENTER = 3;
	public static final int LEFT = 37;
	public static final int RIGHT = 39;
	public static final float PI = (float) Math.PI;

	public int displayWidth;
	public int displayHeight;
	public int width;
	public int height;
	public int mouseX;
	public int mouseY;
	public boolean mousePressed;
	public float frameRate = 60;

	private Bitmap frame;
	private Canvas canvas;
	private View view;
	private final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
	private int imageMode = CORNER;
	private int frameCount;
	private long lastFrame;
	private boolean running;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable loop = new Runnable() {
		public void run() {
			if (!running) return;
			handler.postDelayed(this, 1000 / 60);
			nextFrame();
		}
	};

	public void settings() {}
	public void setup() {}
	public void draw() {}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		displayWidth = metrics.widthPixels;
		displayHeight = metrics.heightPixels;
		fill.setColor(Color.WHITE);
		settings();
	}

	@Override
	protected void onResume() {
		super.onResume();
		running = true;
		handler.post(loop);
	}

	@Override
	protected void onPause() {
		running = false;
		handler.removeCallbacks(loop);
		super.onPause();
	}

	/** Frames are drawn into a bitmap kept between frames; the view shows it and reports touches. */
	public void size(int w, int h, String renderer) {
		width = w;
		height = h;
		// The renderer argument is ignored, so P3D draws on the same Canvas as any other, unlike
		// Processing, where it selects an OpenGL renderer.
		frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		canvas = new Canvas(frame);
		view = new View(this) {
			@Override
			protected void onDraw(Canvas screen) {
				screen.drawBitmap(frame, 0, 0, null);
			}

			@Override
			public boolean onTouchEvent(MotionEvent event) {
				int action = event.getActionMasked();
				mouseX = (int) event.getX();
				mouseY = (int) event.getY();
				mousePressed = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
				return true;
			}
		};
		setContentView(view);
	}

	private void nextFrame() {
		long now = SystemClock.uptimeMillis();
		if (frameCount > 0 && now > lastFrame) frameRate = 0.9f * frameRate + 100f / (now - lastFrame);
		lastFrame = now;
		canvas.save();
		if (frameCount++ == 0) setup();
		else draw();
		canvas.restore();
		view.invalidate();
	}

	/**
	 * The argument is ignored and portrait is always requested, unlike Processing, where
	 * orientation(LANDSCAPE) turns the screen to landscape.
	 */
	public void orientation(int which) {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	public void background(int r, int g, int b) {
		canvas.drawColor(Color.rgb(r, g, b));
	}

	public void fill(int gray) {
		fill(gray, gray, gray);
	}

	public void fill(int r, int g, int b) {
		fill.setColor(Color.rgb(r, g, b));
	}

	public void rect(float x, float y, float w, float h) {
		// No outline is drawn, unlike Processing, whose shapes get a black stroke of one pixel by
		// default.
		canvas.drawRect(x, y, x + w, y + h, fill);
	}

	public void imageMode(int mode) {
		imageMode = mode;
	}

	public void image(PImage img, float x, float y, float w, float h) {
		if (imageMode == CENTER) {
			x -= w / 2;
			y -= h / 2;
		}
		canvas.drawBitmap(img.bitmap, null, new RectF(x, y, x + w, y + h), fill);
	}

	public void translate(float x, float y) {
		canvas.translate(x, y);
	}

	public void rotate(float angle) {
		canvas.rotate((float) Math.toDegrees(angle));
	}

	public void pushMatrix() {
		canvas.save();
	}

	public void popMatrix() {
		canvas.restore();
	}

	public void textFont(PFont font) {
		fill.setTypeface(font.typeface);
		fill.setTextSize(font.size);
	}

	public void textSize(float size) {
		fill.setTextSize(size);
	}

	public void textAlign(int align) {
		fill.setTextAlign(align == RIGHT ? Paint.Align.RIGHT : align == CENTER ? Paint.Align.CENTER : Paint.Align.LEFT);
	}

	public void text(String s, float x, float y) {
		canvas.drawText(s, x, y, fill);
	}

	public void text(int n, float x, float y) {
		text(String.valueOf(n), x, y);
	}

	public PImage loadImage(String name) {
		try (InputStream in = getAssets().open(name)) {
			return new PImage(BitmapFactory.decodeStream(in));
		} catch (IOException e) {
			throw new RuntimeException("no image " + name, e);
		}
	}

	/** A .ttf or .otf name is a font file in the assets; any other name is a system family. */
	public PFont createFont(String name, float size) {
		boolean file = name.endsWith(".ttf") || name.endsWith(".otf");
		return new PFont(file ? Typeface.createFromAsset(getAssets(), name) : Typeface.create(name, Typeface.NORMAL), size);
	}

	public static float map(float value, float start1, float stop1, float start2, float stop2) {
		return start2 + (stop2 - start2) * ((value - start1) / (stop1 - start1));
	}

	public static float radians(float degrees) {
		return degrees * PI / 180;
	}

	public static int abs(int n) {
		return Math.abs(n);
	}

	public static String trim(String s) {
		return s.replace('\u00A0', ' ').trim();
	}

	public static void println(Object what) {
		System.out.println(what);
	}

	public static int minute() {
		return Calendar.getInstance().get(Calendar.MINUTE);
	}

	public static int second() {
		return Calendar.getInstance().get(Calendar.SECOND);
	}
}
