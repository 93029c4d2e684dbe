/*
 * Drives the real Main activity and GMSurface under Robolectric, with ScreenHolder standing in for
 * the window's screen and ShadowGameEntry for the emulator core. Each test launches Main, usually
 * hands the surface a screen through the create-then-change callbacks, then feeds touches, key
 * events or menu clicks. It checks the outcome by polling the shadow's volatile keys, x and frames
 * fields, the posted picture, the audio track's writes, toasts and thread names. Threads named
 * "monkey" and "gmrenderer" are started by the shown surface callbacks, and every test that starts
 * a surface must see them end.
 */
package com.zennofen.hundouluo2;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.os.PowerManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.adview.AdViewLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class MainTest {
	private ActivityController<Main> controller;
	private Main main;
	private GMSurface surface;
	private ScreenHolder screen;
	/**
	 * The shadow of the single GameEntry instance; its keys, x and frames fields are written by
	 * the core's threads and only read here.
	 */
	private ShadowGameEntry core;

	private void launch() {
		// setup() runs the activity through create, start and resume, so the wake lock is already
		// held when this returns.
		controller = Robolectric.buildActivity(Main.class).setup();
		main = controller.get();
		surface = main.findViewById(R.id.gmsurface);
		core = Shadow.extract(GameEntry.instance());
	}

	/** What the window system does once the surface is there. */
	private void start(int width, int height) {
		launch();
		screen = new ScreenHolder(width, height);
		// Created must come before changed, in the order the window system uses; changed is where
		// the surface learns its size.
		surface.surfaceCreated(screen);
		surface.surfaceChanged(screen, PixelFormat.RGB_565, width, height);
	}

	@After
	public void stopSurface() throws InterruptedException {
		// Tests that destroy the surface themselves set screen to null, so it is not destroyed a
		// second time here.
		if (screen != null) {
			surface.surfaceDestroyed(screen);
			// Waiting for the engine thread to end keeps it from running on into the next test's
			// shadow.
			await(() -> !alive("monkey"));
		}
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// Polls every 5 ms and fails the test after 5 seconds, so a state that never comes gives
		// "timed out" rather than a hang.
		long end = System.currentTimeMillis() + 5000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	private void awaitKeys(int keys) throws InterruptedException {
		// Needs an exact match: extra bits still set also keep it waiting.
		await(() -> core.keys == keys);
	}

	private static boolean alive(String threadName) {
		// getAllStackTraces lists only live threads, so a finished thread no longer matches its
		// name.
		return Thread.getAllStackTraces().keySet().stream()
				.anyMatch(t -> t.getName().equals(threadName));
	}

	private static boolean blocked(String threadName) {
		return Thread.getAllStackTraces().keySet().stream()
				.anyMatch(t -> t.getName().equals(threadName) && t.getState() == Thread.State.BLOCKED);
	}

	/** Starts a surface callback on another thread, so that a callback that never returns fails. */
	private static Thread call(Runnable callback) {
		Thread thread = new Thread(callback);
		thread.start();
		return thread;
	}

	private static void idle(int millis) {
		// Advances the main looper's clock and runs the delayed messages that fall due, which
		// drives the button repeat and menu-key timings.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** A touch with pointer i at (xy[2i], xy[2i+1]). */
	private void touch(int action, int... xy) {
		touchFrom(0, action, xy);
	}

	/** A touch whose pointer ids start at firstId, as after earlier fingers were lifted. */
	private void touchFrom(int firstId, int action, int... xy) {
		// For example three pairs of coordinates give three pointers with ids firstId, firstId+1
		// and firstId+2.
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = firstId + i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = xy[2 * i];
			coords[i].y = xy[2 * i + 1];
		}
		surface.dispatchTouchEvent(
				MotionEvent.obtain(0, 0, action, n, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
	}

	private void press(int x, int y, int keys) throws InterruptedException {
		touch(MotionEvent.ACTION_DOWN, x, y);
		awaitKeys(keys);
	}

	private void release() throws InterruptedException {
		// Pointer 0 lifts; the tests treat its position as irrelevant, and all keys must then
		// clear.
		touch(MotionEvent.ACTION_UP, 0, 0);
		awaitKeys(0);
	}

	private void menu(int item) {
		shadowOf(main).clickMenuItem(item);
	}

	private CharSequence soundItemTitle() {
		// Invalidating and idling the looper rebuilds the menu, so the title read from item 2 is
		// the current one.
		main.invalidateOptionsMenu();
		shadowOf(getMainLooper()).idle();
		return shadowOf(main).getOptionsMenu().findItem(2).getTitle();
	}

	@Test
	public void launchShowsSurfaceUnderAdAndHoldsWakeLockWhileResumed() {
		launch();
		ViewGroup content = main.findViewById(android.R.id.content);
		assertTrue(content.getChildAt(1) instanceof AdViewLayout);
		assertNotNull(surface);
		PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
		assertTrue(lock.isHeld());
		controller.pause();
		assertFalse(lock.isHeld());
	}

	@Test
	public void surfaceStartsTheGameAndPostsTheCorePicture() throws InterruptedException {
		start(800, 480);
		assertTrue(new File(main.getFilesDir(), "hundouluo.nes").length() > 0);
		int frames = core.frames;
		await(() -> core.frames > frames + 3);
		await(() -> screen.posted() != null);
		// a point of the picture's background, between the key squares and the marker's band
		assertEquals(ShadowGameEntry.BACKGROUND, screen.posted().getPixel(400, 47));
	}

	/**
	 * The audio track's listener adds to this from the audio thread while the test thread reads
	 * it, hence a copy-on-write list.
	 */
	private final List<byte[]> written = new CopyOnWriteArrayList<>();

	private boolean lastWriteHasTone() {
		byte[] last = written.get(written.size() - 1);
		for (byte sample : last) {
			// 0x80 is the core shadow's silence sample; the tone uses 0xc0 and 0x40.
			if (sample != (byte) 0x80) {
				return true;
			}
		}
		return false;
	}

	private void awaitTone(boolean tone) throws InterruptedException {
		written.clear();
		// Asking for at least three writes after clearing keeps one stale buffer from deciding the
		// result.
		await(() -> written.size() > 2 && lastWriteHasTone() == tone);
	}

	@Test
	public void holdingAPlaysTheCoreSoundOnTheAudioTrack() throws InterruptedException {
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.add(data));
		start(800, 480);
		awaitTone(false);
		press(640, 420, Engine.KeyState.SNES_A_MASK);
		awaitTone(true);
	}

	@Test
	public void soundMenuItemMutesAndUnmutesTheCore() throws InterruptedException {
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.add(data));
		start(800, 480);
		press(640, 420, Engine.KeyState.SNES_A_MASK);
		awaitTone(true);
		menu(2);
		// Item 2 mutes the core; the toast reports the new state and the item title then offers
		// the opposite.
		assertEquals("声音关", ShadowToast.getTextOfLatestToast());
		assertEquals("声音开", soundItemTitle());
		awaitTone(false);
		int frames = core.frames;
		await(() -> core.frames > frames + 5);
		// Five more frames after silence show the mute holds rather than a gap between buffers.
		assertFalse(lastWriteHasTone());
		menu(2);
		assertEquals("声音开", ShadowToast.getTextOfLatestToast());
		assertEquals("声音关", soundItemTitle());
		awaitTone(true);
		main.onOptionsMenuClosed(shadowOf(main).getOptionsMenu()); // choosing an item closes the menu
		idle(300);
		// Closing the menu after choosing an item leaves the sound setting as chosen.
		assertEquals("声音关", soundItemTitle());
	}

	@Test
	public void saveNeedsFreeStorageAndLoadRestoresTheMarker() throws InterruptedException {
		start(800, 480);
		File save = new File(main.getFilesDir(), "hundouluo.nes.sav");
		// 10 of 100 blocks available is treated as too little: no file and no toast.
		ShadowStatFs.registerStats(main.getFilesDir(), 100, 10, 10);
		menu(3);
		assertFalse(save.exists());
		assertNull(ShadowToast.getLatestToast());

		ShadowStatFs.registerStats(main.getFilesDir(), 100, 100, 100);
		menu(3);
		assertTrue(save.exists());
		assertEquals("已保存进度", ShadowToast.getTextOfLatestToast());
		int savedX = core.x;
		press(140, 380, Engine.KeyState.SNES_RIGHT_MASK);
		await(() -> core.x != savedX);
		release();

		menu(4);
		assertEquals("已载入进度", ShadowToast.getTextOfLatestToast());
		// Loading puts the marker back where it was saved, and frames keep coming afterwards.
		await(() -> core.x == savedX);
		int frames = core.frames;
		await(() -> core.frames > frames + 3);
	}

	@Test
	public void loadWithoutASaveEndsTheEngineLoop() throws InterruptedException {
		start(800, 480);
		await(() -> alive("monkey"));
		menu(4);
		// The shadow's loadGame gives -1 when no save file exists, and the engine thread then
		// ends.
		await(() -> !alive("monkey"));
	}

	@Test
	public void surfaceDestroyedEndsTheThreadsAndRecyclesTheBitmap() throws InterruptedException {
		start(800, 480);
		await(() -> alive("monkey") && alive("gmrenderer"));
		// Read before destroying, since the test checks the very bitmap the surface held.
		Bitmap bitmap = ReflectionHelpers.getField(surface, "mBitmap");
		surface.surfaceDestroyed(screen);
		screen = null;
		await(() -> !alive("monkey") && !alive("gmrenderer"));
		assertTrue(bitmap.isRecycled());
	}

	@Test
	public void surfaceChangedAgainStopsTheOldRendererBeforeRecyclingItsBitmap()
			throws InterruptedException {
		start(800, 480);
		Thread changed;
		// The shadow's fillFrame and frame are synchronized, so holding the core's monitor stalls
		// the renderer and engine at their next call into it.
		synchronized (core) {
			// the renderer waits inside the core's fillFrame, past its check of the bitmap
			await(() -> blocked("gmrenderer"));
			changed = call(() -> surface.surfaceChanged(screen, PixelFormat.RGB_565, 800, 480));
			// While the lock is held the second surfaceChanged must wait, not finish and recycle
			// the bitmap under the stalled renderer.
			await(() -> changed.getState() == Thread.State.WAITING
					|| changed.getState() == Thread.State.BLOCKED);
		}
		// Once the lock is released it must finish, and frames resume on the new renderer.
		await(() -> !changed.isAlive());
		int frames = core.frames;
		await(() -> core.frames > frames + 3);
	}

	@Test
	public void rendererEndsWhenStoppedWhileTheScreenGivesNoCanvas() throws InterruptedException {
		launch();
		ScreenHolder lost = new ScreenHolder(800, 480);
		// A lost holder gives a null canvas from lockCanvas, so the renderer never draws.
		lost.lose();
		surface.surfaceCreated(lost);
		surface.surfaceChanged(lost, PixelFormat.RGB_565, 800, 480);
		// Run on another thread so a destroy that waits forever fails on the time-out rather than
		// hanging.
		Thread destroyed = call(() -> surface.surfaceDestroyed(lost));
		await(() -> !destroyed.isAlive() && !alive("gmrenderer"));
	}

	@Test
	public void padSendsDirectionsAndMovesToATouchOnTheEmptyLeftHalf() throws InterruptedException {
		start(800, 480);
		// the pad's centre is at (100, 380)
		int x = core.x;
		press(140, 380, Engine.KeyState.SNES_RIGHT_MASK);
		await(() -> core.x != x);
		// (70, 410) is 30 left of and 30 below the centre, giving down and left together.
		touch(MotionEvent.ACTION_MOVE, 70, 410);
		awaitKeys(Engine.KeyState.SNES_DOWN_MASK | Engine.KeyState.SNES_LEFT_MASK);
		touch(MotionEvent.ACTION_MOVE, 100, 340);
		awaitKeys(Engine.KeyState.SNES_UP_MASK);
		release();

		// the pad centres itself on (300, 200) and takes the pointer
		press(300, 200, 0);
		touch(MotionEvent.ACTION_MOVE, 340, 200);
		awaitKeys(Engine.KeyState.SNES_RIGHT_MASK);
		release();
	}

	@Test
	public void padSectorEdgesAndCentre() throws InterruptedException {
		start(800, 480);
		// From the centre (100, 380), dy 41 over dx 100 is 22.3 degrees and still right; dy 42 is
		// 22.8 degrees and past the 22.5-degree edge into down-right.
		press(200, 421, Engine.KeyState.SNES_RIGHT_MASK); // 22.3 degrees
		release();
		press(200, 422, Engine.KeyState.SNES_DOWN_MASK | Engine.KeyState.SNES_RIGHT_MASK);
		release();
		press(0, 421, Engine.KeyState.SNES_LEFT_MASK); // 157.7 degrees
		release();
		press(0, 422, Engine.KeyState.SNES_DOWN_MASK | Engine.KeyState.SNES_LEFT_MASK);
		touch(MotionEvent.ACTION_MOVE, 100, 380);
		// Back on the centre no direction is sent.
		awaitKeys(0);
		release();
	}

	@Test
	public void abcButtonsToggleWhileHeld() throws InterruptedException {
		start(800, 480);
		int a = Engine.KeyState.SNES_A_MASK;
		int ab = Engine.KeyState.SNES_A_MASK | Engine.KeyState.SNES_B_MASK;
		press(640, 420, a);
		idle(150);
		// Holding A toggles it off after 150 ms and on again after another 150 ms.
		awaitKeys(0);
		idle(150);
		awaitKeys(a);
		release();
		press(750, 420, Engine.KeyState.SNES_B_MASK);
		release();
		press(750, 310, ab);
		idle(150);
		awaitKeys(0);
		idle(150);
		awaitKeys(ab);
		release();
		press(640, 420, a);
		// Sliding between buttons hands the pointer to the new one, so A is dropped and B taken.
		touch(MotionEvent.ACTION_MOVE, 750, 420); // the finger slides from A onto B
		awaitKeys(Engine.KeyState.SNES_B_MASK);
		release();
	}

	@Test
	public void startAndSelectButtons() throws InterruptedException {
		start(800, 480);
		press(740, 100, Engine.KeyState.SNES_START_MASK);
		release();
		press(740, 200, Engine.KeyState.SNES_SELECT_MASK);
		release();
	}

	@Test
	public void menuKeyAndMenuClosePressStartAndToggleMusicVolume() throws InterruptedException {
		start(800, 480);
		AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		idle(100);
		// A menu key release sends START after 100 ms and mutes the music stream; START is
		// released 300 ms later.
		awaitKeys(Engine.KeyState.SNES_START_MASK);
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		idle(300);
		awaitKeys(0);

		main.onOptionsMenuClosed(shadowOf(main).getOptionsMenu());
		idle(300);
		awaitKeys(Engine.KeyState.SNES_START_MASK);
		// Closing the menu sends START again and restores the music volume it saved, 7 here.
		assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		idle(300);
		awaitKeys(0);
	}

	@Test
	public void helpShowsItsToast() {
		launch();
		menu(5);
		assertEquals("非常感谢您的关注和支持！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void secondPointerTakesAnotherItemAndItsUpReleasesOnlyThat() throws InterruptedException {
		start(800, 480);
		press(140, 380, Engine.KeyState.SNES_RIGHT_MASK);
		// The action's pointer index field selects pointer 1 as the one going down.
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				140, 380, 640, 420);
		awaitKeys(Engine.KeyState.SNES_RIGHT_MASK | Engine.KeyState.SNES_A_MASK);
		touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				140, 380, 640, 420);
		awaitKeys(Engine.KeyState.SNES_RIGHT_MASK);
		release();

		// fingers 0, 1 and 2 on A, B and the pad; 0 lifts, so 2 is at index 1 when it lifts
		int right = Engine.KeyState.SNES_RIGHT_MASK;
		press(640, 420, Engine.KeyState.SNES_A_MASK);
		touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				640, 420, 750, 420);
		touch(MotionEvent.ACTION_POINTER_DOWN | (2 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				640, 420, 750, 420, 140, 380);
		await(() -> (core.keys & right) != 0);
		// No index shift means index 0, so pointer id 0 lifts.
		touch(MotionEvent.ACTION_POINTER_UP, 640, 420, 750, 420, 140, 380);
		// Ids now start at 1, so index 1 is id 2, the finger on the pad.
		touchFrom(1, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
				750, 420, 140, 380);
		await(() -> (core.keys & right) == 0);
		release();
	}

	@Test
	@Config(qualifiers = "w480dp-h320dp-land")
	public void screenOf480OrLessGetsTheSmallLayout() throws InterruptedException {
		start(480, 320);
		// At 480 wide the smaller layout places A where the larger one has B.
		press(390, 255, Engine.KeyState.SNES_A_MASK); // B in the large layout
		release();
		press(120, 240, Engine.KeyState.SNES_RIGHT_MASK); // down-right in the large layout
		release();
	}
}
