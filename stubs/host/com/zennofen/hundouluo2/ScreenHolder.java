package com.zennofen.hundouluo2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.Surface;
import android.view.SurfaceHolder;

/**
 * Stand-in for the screen that the window system gives a SurfaceView; Robolectric's holder hands
 * out no canvas. lockCanvas() gives a Canvas over a bitmap of the surface's size, about 60 times a
 * second like a display, and unlockCanvasAndPost() keeps a copy of the posted picture.
 */
public class ScreenHolder implements SurfaceHolder {
	private static final long FRAME_NANOS = 1_000_000_000L / 60;

	private final Bitmap screen;
	private final Rect frame;
	private volatile Bitmap posted;
	private volatile boolean lost;
	private long nextFrame;

	public ScreenHolder(int width, int height) {
		screen = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		frame = new Rect(0, 0, width, height);
	}

	/** The last posted picture, or null before the first post. */
	public Bitmap posted() {
		return posted;
	}

	/** From now on lockCanvas() gives null, as when the surface is gone. */
	public void lose() {
		lost = true;
	}

	@Override
	public Canvas lockCanvas() {
		if (lost) {
			return null;
		}
		long wait = nextFrame - System.nanoTime();
		if (wait > 0) {
			try {
				Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		nextFrame = System.nanoTime() + FRAME_NANOS;
		return new Canvas(screen);
	}

	@Override
	public Canvas lockCanvas(Rect dirty) {
		return lockCanvas();
	}

	@Override
	public void unlockCanvasAndPost(Canvas canvas) {
		posted = screen.copy(Bitmap.Config.ARGB_8888, false);
	}

	@Override
	public Rect getSurfaceFrame() {
		return frame;
	}

	@Override
	public Surface getSurface() {
		return null;
	}

	@Override
	public boolean isCreating() {
		return false;
	}

	@Override
	public void addCallback(Callback callback) {
	}

	@Override
	public void removeCallback(Callback callback) {
	}

	@Override
	public void setType(int type) {
	}

	@Override
	public void setFixedSize(int width, int height) {
	}

	@Override
	public void setSizeFromLayout() {
	}

	@Override
	public void setFormat(int format) {
	}

	@Override
	public void setKeepScreenOn(boolean screenOn) {
	}
}
