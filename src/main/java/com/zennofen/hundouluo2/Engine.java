/*
 * Wraps the GameEntry singleton: most methods forward straight to it, and start launches two
 * threads. The engine thread runs the game loop; it needs the window size and game path set first,
 * and it repeats while a reload is pending. The key thread runs a Looper whose handler turns the
 * shared volatile key mask into the key state sent to GameEntry. Touch controls call updateKeyCode
 * to edit the mask and wake that handler. stop quits the key thread's looper, stops the entry and
 * lets start run again.
 */
package com.zennofen.hundouluo2;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.nio.Buffer;

/**
 * Wrap the GameEngine services.
 * 
 */
public final class Engine extends android.os.Handler {
    private static final String TAG = "Engine";
    
    private boolean mMute = false;
    /**
     * Set by loadGame to make the engine loop run again after GameEntry.loop returns, and cleared
     * by stop so the loop ends.
     */
    private boolean mReload = false;
    private String mCurrentGameName;
    private GameEntry mEntry = GameEntry.instance();
    private Handler mHandler;
    private static final int MSG_KEYSTATE_UPDATE = 0x00070007;
    private static final int MSG_UPDATE_DELAY = 150;
    
    public static final int GAME_WIDTH = 256;
    public static final int GAME_HEIGHT = 224;
    
    /**
     * -1 means unset; the engine thread refuses to start while either value is zero or less.
     */
    private int mWindowHeight = -1;
    private int mWindowWidth = -1;

    // SNES button bit mask
    public static class KeyState {
        /**
         * Bit flags combined with OR into the key mask; SNES_DIRECTION_MASK covers the four
         * direction bits 0x10 to 0x80.
         */
        public static final int SNES_B_MASK = 0x01;
        public static final int SNES_A_MASK = 0x02;
        public static final int SNES_SELECT_MASK = 0x04;
        public static final int SNES_START_MASK = 0x08;
        public static final int SNES_UP_MASK = 0x10;
        public static final int SNES_DOWN_MASK = 0x20;
        public static final int SNES_LEFT_MASK = 0x40;
        public static final int SNES_RIGHT_MASK = 0x80;
        public static final int SNES_DIRECTION_MASK = 0xf0;
    }
    
    private static final int INIT_KEY_STATE = 0;
    
    private boolean mStarted = false; 

    /**
     * Passes the code straight to GameEntry, without changing vKeyMask or vKeyState.
     */
    public void clear(int nKeyCode) {
    	mEntry.setKeyCode(nKeyCode);
    }    

    public void updateKeyCode(int keyMask, boolean clear) {
        // When none of the given bits are set yet, pending updates are dropped, so a new press is
        // sent at once rather than after up to 150 ms. Before start has created the handler, only
        // the mask changes.
        if ((vKeyMask & keyMask) == 0 && (mHandler != null)) {
            mHandler.removeMessages(MSG_KEYSTATE_UPDATE);
        }
        if (clear) {
            vKeyMask &= ~keyMask;
        } else {

            vKeyMask |= keyMask;
        }
        if (mHandler != null) {
            mHandler.sendEmptyMessage(MSG_KEYSTATE_UPDATE);
        }
    }

    /* Held buttons toggle on every update; direction bits follow the mask. */
    private void updateKeyState() {
        // With A held (mask 0x02), successive updates send 0x02, 0x00, 0x02 and so on; with Up
        // held (0x10), every update sends 0x10; once the mask is 0, the state becomes 0.
        vKeyState = (((~vKeyState) & vKeyMask) | (vKeyMask & KeyState.SNES_DIRECTION_MASK));
        mEntry.setKeyCode(vKeyState);
    }

    /**
     * Written from the touch-control callers and read on the key thread, hence volatile.
     */
    private volatile int vKeyMask = 0;

    private volatile int vKeyState = INIT_KEY_STATE;

    private class KeyDispatcher extends Thread {
        private Looper mLooper;

        public KeyDispatcher() {
        }

        public void run() {
            // Sets up this thread's Looper and publishes it under the lock, waking any getLooper
            // caller.
            Looper.prepare();
            synchronized (this) {
                mLooper = Looper.myLooper();
                notifyAll();
            }
            Process.setThreadPriority(Process.THREAD_PRIORITY_DEFAULT);
            Looper.loop();
        }

        public Looper getLooper() {
            synchronized (this) {
                // Blocks the caller until run has created the looper; interrupts are ignored and
                // the wait goes on.
                while (mLooper == null) {
                    try {
                        wait();
                    } catch (InterruptedException ex) {
                    }
                }
            }
            return mLooper;
        }
    }
        
    public void setWindowSize(int w, int h) {
        mWindowWidth = w;
        mWindowHeight = h;
        mEntry.setWindowSize(w, h);
    }
    
    public void setSoundWriter(GameEntry.SoundWriter writer) {
        mEntry.setSoundWriter(writer);
    }
    
    public void setSoundBuffer(Buffer buf) {
        mEntry.setSoundBuffer(buf);
    }

    public void setSoundLevel(float pulseVol1, float pulseVol2,
            float triangleVol, float noiseVol, float dpcmVol) {
        mEntry.setSoundLevel(pulseVol1, pulseVol2, triangleVol, noiseVol, dpcmVol);
    }
    
    public void selectSimulateFile(String path) {
    	mCurrentGameName = path;
        mEntry.selectSimulateFile(path);
    }
           
    public void render(Bitmap bmp, boolean block) {
        mEntry.fillFrame(bmp, block);
    }
    
    public void muteAudio(boolean bMute) {
        mMute = bMute;
        mEntry.muteAudio(bMute ? 1 : 0);
    }

    public boolean getMuteState() {
        return mMute;
    }
    
    /**
     * Applies one level to all five channels.
     */
    public void setVolume(float vol) {
        mEntry.setSoundLevel(vol, vol, vol, vol, vol);
    }
    
    public int getSampleRateInHz() {
        return mEntry.getSampleRateInHz();
    }
    
    public int getSoundBufferSize() {
        return mEntry.getSoundBufferSize();
    }
    
    public int getDisplayWidth() {
        return mEntry.getDisplayWidth();
    }
        
    public int getDisplayHeight() {
        return mEntry.getDisplayHeight();
    }
    
    public void stop() {
    	// Clearing mReload before stopping the entry makes the engine thread's do-while exit
    	// instead of reloading.
    	mReload = false; // force wait exit
    	if (mHandler != null) {
    		// Dropping queued key updates before quitting keeps the handler from firing on a dead
    		// looper; nulling mHandler makes updateKeyCode skip messaging afterwards.
    		mHandler.removeCallbacksAndMessages(null);
    		Looper looper = mHandler.getLooper();
    		if (looper != null) {
    			looper.quit();
    		}
    		mHandler = null;
    	}
        mEntry.stop();
        mStarted = false;
    }
    
    public int saveGame() {
    	return mEntry.saveGame();
    }
    
    public void loadGame() {
    	// Stopping the entry with mReload set makes GameEntry.loop return, and the engine thread
    	// then calls loadGame and loops again.
    	mReload = true;
    	mEntry.stop();
    }
    
    public void resume() {
    	mEntry.resume();
    }
    
    public void start() {
        // A second call while running only logs a warning; stop resets the flag.
        if (mStarted) {
            Log.w(TAG, "engine has started!");
            return;
        }

        mStarted = true;
        
        // Launch engine thread
        Thread engineThread = new EngineThread("monkey");
        engineThread.start();
        
        // Launch handler thread
        KeyDispatcher dispatcher = new KeyDispatcher();
        dispatcher.start();
        // mHandler is assigned only after getLooper returns, which waits until the key thread's
        // looper exists.
        mHandler = new EventHandler(dispatcher.getLooper());
    }
        
    private class EngineThread extends Thread {
        public EngineThread(String name) {
            super(name);
        }
        
        @Override
        public void run() {
            // A negative value runs this thread above the default priority.
            Process.setThreadPriority(-16);
            // The window size and a non-empty game path must be set before start, or the thread
            // returns without preparing or deinitialising the entry.
            if (mWindowWidth <= 0 || mWindowHeight <= 0 
            		|| mCurrentGameName == null
                    || mCurrentGameName.length() <= 0)
            {
                return;
            }
            
            Log.i(TAG, "simulator started");
            mEntry.prepare();
            // Runs once normally; each pending reload first calls loadGame, and a result of -1
            // leaves the loop and goes straight to deinit.
            do {
	            if (mReload) {
	            	Log.d(TAG, "reload game process...");
	            	if (mEntry.loadGame() == -1) {
	            		Log.e(TAG, "load game process failed!");
	            		break;
	            	}
	            }
	            mEntry.loop();
	        } while (mReload);
            mEntry.deinit();
        }
    }
    
    private class EventHandler extends Handler {

        public EventHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
        	final int msgId = msg.what;
            
            switch (msgId) {
                case MSG_KEYSTATE_UPDATE:    
                {
                    updateKeyState();
                    // Rescheduling every 150 ms continues while a bit is held or the last state
                    // sent was nonzero; after release, one more update sends 0 and the cycle
                    // stops.
                    if (vKeyMask != 0 || vKeyState != 0) {
                        sendEmptyMessageDelayed(msgId, MSG_UPDATE_DELAY);
                    }
                    break;
                }
            }
        }
    }
}
