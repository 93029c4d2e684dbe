package com.zennofen.hundouluo2;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

/**
 * The start: plays the window system's part for the app under Robolectric, which gives a
 * SurfaceView no screen. It builds Main, gives the device a display of -Dscreen=WxH (800x480 by
 * default), hands the GMSurface a ScreenHolder of that size, lets the game run three seconds, writes
 * the last posted screen to target/screen-WxH.png, then destroys the surface and finishes Main.
 * Not one of the tests: run it alone, as the README says.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {
	@Test
	public void start() throws Exception {
		String size = System.getProperty("screen", "800x480");
		int width = Integer.parseInt(size.split("x")[0]);
		int height = Integer.parseInt(size.split("x")[1]);
		RuntimeEnvironment.setQualifiers("w" + width + "dp-h" + height + "dp");

		Main main = Robolectric.buildActivity(Main.class).setup().get();
		GMSurface surface = main.findViewById(R.id.gmsurface);
		ScreenHolder screen = new ScreenHolder(width, height);
		surface.surfaceCreated(screen);
		surface.surfaceChanged(screen, PixelFormat.RGB_565, width, height);
		for (int i = 0; i < 30; i++) {
			Thread.sleep(100);
			shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
		}

		File png = new File("target/screen-" + size + ".png");
		try (OutputStream out = new FileOutputStream(png)) {
			screen.posted().compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screen: " + png.getAbsolutePath());
		surface.surfaceDestroyed(screen);
		main.finish();
	}
}
