package com.zennofen.hundouluo2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Stand-in for the native emulator core (library "nes") behind GameEntry's native methods, as a
 * Robolectric shadow registered in robolectric.properties. It emulates no console: it reads the
 * selected ROM, runs about 60 frames a second, moves a marker with the direction keys, shows the
 * eight key bits as squares, plays a square-wave tone while A or B is held, and saves and loads its
 * state in a file beside the ROM.
 */
@Implements(GameEntry.class)
public class ShadowGameEntry {
	static final int BACKGROUND = 0xff424142; // dark grey, exact in RGB_565
	private static final int MARKER_COLOR = 0xffffff00;
	private static final int KEY_OFF = 0xff000000;
	private static final int KEY_ON = 0xffffffff;
	private static final int MARKER = 8;
	private static final int KEY_ROW = 24;
	private static final int SAMPLE_RATE = 44100;
	private static final int FRAME_RATE = 60;
	private static final int HALF_PERIOD = SAMPLE_RATE / 440 / 2;

	private final Paint paint = new Paint();
	private volatile boolean stopRequested;
	private String file;
	private byte[] rom;
	private int windowWidth;
	private int windowHeight;
	private float[] soundLevels;
	private boolean muted;
	private GameEntry.SoundWriter writer;
	private ByteBuffer soundBuffer;
	private int phase;
	volatile int keys;
	volatile int x;
	volatile int y;
	volatile int frames;

	@Implementation
	protected static void __staticInitializer__() {
		// no native library to load: this shadow is the core
	}

	@Implementation
	protected synchronized int initial() {
		x = (Engine.GAME_WIDTH - MARKER) / 2;
		y = (Engine.GAME_HEIGHT - MARKER) / 2;
		frames = 0;
		return 0;
	}

	@Implementation
	protected synchronized void selectSimulateFile(String path) {
		file = path;
	}

	@Implementation
	protected void prepare() {
		stopRequested = false;
		try {
			rom = Files.readAllBytes(Paths.get(file));
		} catch (IOException e) {
			rom = null;
		}
	}

	/** Runs frames until stop() is called. */
	@Implementation
	protected void loop() {
		while (!stopRequested) {
			frame();
			try {
				Thread.sleep(1000 / FRAME_RATE);
			} catch (InterruptedException e) {
				break;
			}
		}
		stopRequested = false;
	}

	@Implementation
	protected void stop() {
		stopRequested = true;
	}

	@Implementation
	protected synchronized void deinit() {
		rom = null;
	}

	@Implementation
	protected void resume() {
		// this core never pauses by itself, so there is nothing to resume
	}

	private synchronized void frame() {
		int dx = ((keys & Engine.KeyState.SNES_RIGHT_MASK) != 0 ? 2 : 0)
				- ((keys & Engine.KeyState.SNES_LEFT_MASK) != 0 ? 2 : 0);
		int dy = ((keys & Engine.KeyState.SNES_DOWN_MASK) != 0 ? 2 : 0)
				- ((keys & Engine.KeyState.SNES_UP_MASK) != 0 ? 2 : 0);
		// the marker wraps around the picture, below the row of key squares
		x = Math.floorMod(x + dx, Engine.GAME_WIDTH);
		y = KEY_ROW + Math.floorMod(y - KEY_ROW + dy, Engine.GAME_HEIGHT - KEY_ROW);
		frames++;
		if (writer != null && soundBuffer != null) {
			writer.write(fillSamples(soundBuffer));
		}
	}

	private int fillSamples(ByteBuffer buffer) {
		boolean tone = !muted
				&& (keys & (Engine.KeyState.SNES_A_MASK | Engine.KeyState.SNES_B_MASK)) != 0;
		int n = buffer.capacity();
		for (int i = 0; i < n; i++, phase++) {
			buffer.put(i, (byte) (!tone ? 0x80 : (phase / HALF_PERIOD) % 2 == 0 ? 0xc0 : 0x40));
		}
		return n;
	}

	@Implementation
	protected synchronized void fillFrame(Bitmap bitmap, boolean reset) {
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(BACKGROUND);
		paint.setColor(MARKER_COLOR);
		canvas.drawRect(x, y, x + MARKER, y + MARKER, paint);
		for (int bit = 0; bit < 8; bit++) {
			paint.setColor((keys & (1 << bit)) != 0 ? KEY_ON : KEY_OFF);
			canvas.drawRect(bit * 32 + 4, 4, bit * 32 + 28, KEY_ROW - 4, paint);
		}
	}

	@Implementation
	protected synchronized void setSoundWriter(GameEntry.SoundWriter soundWriter) {
		writer = soundWriter;
	}

	@Implementation
	protected synchronized int fillSound(BufObj bufobj, boolean reset) {
		if (reset) {
			phase = 0;
		}
		return fillSamples(bufobj.dbuffer);
	}

	@Implementation
	protected int getSoundBufferSize() {
		return SAMPLE_RATE / FRAME_RATE;
	}

	@Implementation
	protected synchronized void setSoundBuffer(Buffer buffer) {
		soundBuffer = (ByteBuffer) buffer;
	}

	@Implementation
	protected synchronized void setWindowSize(int width, int height) {
		windowWidth = width;
		windowHeight = height;
	}

	@Implementation
	protected int getDisplayWidth() {
		return Engine.GAME_WIDTH;
	}

	@Implementation
	protected int getDisplayHeight() {
		return Engine.GAME_HEIGHT;
	}

	@Implementation
	protected void setKeyCode(int code) {
		keys = code;
	}

	@Implementation
	protected synchronized void setSoundLevel(float l1, float l2, float l3, float l4, float l5) {
		soundLevels = new float[] {l1, l2, l3, l4, l5};
	}

	@Implementation
	protected synchronized void muteAudio(int aud) {
		muted = aud != 0;
	}

	/** Writes the marker position and frame count beside the ROM; 0 when saved, -1 when not. */
	@Implementation
	protected synchronized int saveGame() {
		if (file == null) {
			return -1;
		}
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file + ".sav"))) {
			out.writeInt(x);
			out.writeInt(y);
			out.writeInt(frames);
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	/** Reads back what saveGame() wrote; -1 when there is no save or it cannot be read. */
	@Implementation
	protected synchronized int loadGame() {
		if (file == null) {
			return -1;
		}
		try (DataInputStream in = new DataInputStream(new FileInputStream(file + ".sav"))) {
			int savedX = in.readInt();
			int savedY = in.readInt();
			frames = in.readInt();
			x = savedX;
			y = savedY;
			return 0;
		} catch (IOException e) {
			return -1;
		}
	}

	@Implementation
	protected int getSampleRateInHz() {
		return SAMPLE_RATE;
	}
}
