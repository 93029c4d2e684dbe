/*
 * Singleton bridge to the native emulator core, loaded from the library "nes" when the class
 * initializes. The first instance() call builds the object, which calls initial() once; all
 * emulation, frame, sound, key and save operations then go through the native methods.
 */
package com.zennofen.hundouluo2;

import android.graphics.Bitmap;

import java.nio.Buffer;

/**
 * native method entry to simulator core
 * 
 * keep this class exactly matching with the Java_com_zennofen_hundouluo2_GameEntry_ interface in jni
 */
 
public final class GameEntry {
	/**
	 * Created once by instance() and kept for the process lifetime.
	 */
	private static GameEntry sGameEntry;
	
	private GameEntry() {
		initial();
	}
	
	/**
	 * The synchronized method already serializes callers, so the first call creates the instance
	 * and every later call returns it.
	 */
	public static synchronized GameEntry instance() {
		if (sGameEntry == null) {
			synchronized(GameEntry.class) {
				if (sGameEntry == null) {
					sGameEntry = new GameEntry();
				}
			}
		}
		
		return sGameEntry;
	}
	
	/**
	 * The constructor ignores this return value.
	 */
	public native int initial();
	public native void prepare();
	public native void loop();
	public native void deinit();
	public native void resume();
	public native void stop();
	public native void selectSimulateFile(String file);
	public native void fillFrame(Bitmap bitmap, boolean reset);
    public native void setSoundWriter(SoundWriter writer);
    public native int fillSound(BufObj bufobj, boolean reset);
    public native int getSoundBufferSize();
    public native void setSoundBuffer(Buffer buffer);
	public native void setWindowSize(int width, int height);
	public native int getDisplayWidth();
	public native int getDisplayHeight();
	public native void setKeyCode(int code);
	public native void setSoundLevel(float l1, float l2, float l3, float l4, float l5);
	public native void muteAudio(int aud);
	public native int loadGame();
	public native int saveGame();
	public native int getSampleRateInHz();
	
	/**
	 * Callback interface with a size argument, registered through setSoundWriter.
	 */
	public interface SoundWriter {
		public void write(int size);
	}
	
	static {
		// Runs before any native method can be called on this class.
		System.loadLibrary("nes");
	}
}
