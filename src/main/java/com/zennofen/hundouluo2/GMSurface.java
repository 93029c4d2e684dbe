/*
 * Shows the emulator's frames and routes touches to on-screen controls. setEngine must be called
 * before the surface callbacks, since they use the engine. surfaceCreated copies the ROM asset
 * into app storage, selects it and prepares sound. Each surfaceChanged stops the previous render
 * thread, replaces the frame bitmap, starts the engine and a new render thread, and on its first
 * call lays out the controls. The render thread has the engine fill mBitmap, scales it onto the
 * canvas and draws the controls on top, and surfaceDestroyed stops sound, engine and thread before
 * freeing the bitmap.
 */
package com.zennofen.hundouluo2;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * simulator view for displaying and handling user's input
 */

public class GMSurface extends SurfaceView implements SurfaceHolder.Callback {
	private static final String TAG = "GMSurface";
    
    /**
     * Context kept for building the control items in initRocker.
     */
    private Context cont;
    
    /**
     * Set by setEngine; surfaceCreated, surfaceChanged and the render thread dereference it.
     */
    private Engine mEngine;
    /**
     * Current render task, replaced on every surfaceChanged and stopped before replacement.
     */
    private RendererRunnable mRenderer;
    private SoundPlayer mPlayer;
    
    /**
     * Holds the control items; it receives every touch on this view and is drawn over each frame.
     */
    private Rocker mRocker;
    /**
     * Frame buffer at the engine's display size, filled by the engine on the render thread and
     * scaled to the canvas; reallocated on each surfaceChanged.
     */
    private Bitmap mBitmap;
    /**
     * Lets only the first surfaceChanged add controls, so later size changes keep the first layout
     * and items are not added twice.
     */
    private boolean bFirst;
    
    public GMSurface(Context context) {
		this(context, null);
	}
    
    public GMSurface(Context context, AttributeSet attrs) {
        super(context, attrs);
        
        cont = context;
        
        mRocker = null;
        
        init();
    }
    
    public void setEngine(Engine engine) {
    	mEngine = engine;
    	// The sound player exists from the constructor, so this can be called right after
    	// construction.
    	mPlayer.setEngine(engine);
    }
    
    private void init() {
        SurfaceHolder holder = getHolder();
        // Registering this view as the holder callback makes the surface lifecycle drive the
        // engine, sound and render thread.
        holder.addCallback(this);
        
        mPlayer = new SoundPlayer();
        
        mRocker = new Rocker();
        
        bFirst = true;
    }
    
    // screens wider than 480 get larger controls
    private void initRocker(Rocker rocker, int w, int h){
    	if(w > 480){
    		StartButton startButton = new StartButton(cont);
        	startButton.setEngine(mEngine);
        	// With w = 800 the start button spans x 683..800, y 80..160, and the option button
        	// below it spans y 140..220, overlapping by 20 px.
        	startButton.left = w-117;
        	startButton.top = 80;
        	startButton.right = w;
        	startButton.bottom = 160;
        	rocker.addItem(startButton);

            OptionButton optionButton = new OptionButton(cont);
            optionButton.setEngine(mEngine);
            optionButton.left = w-117;
            optionButton.top = 140;
            optionButton.right = w;
            optionButton.bottom = 220;
            rocker.addItem(optionButton);       

            DirectionPad pad = new DirectionPad(cont);
            pad.setEngine(mEngine);
            // The pad rectangle reaches 50 px past the left and bottom edges: with h = 480 it
            // spans y 230..530.
            pad.left = -50;
            pad.right = 250;
            pad.top = h-250;
            pad.bottom = h+50;
            rocker.addItem(pad);
            // Only the pad is also passed to setUnHandleTouchListener.
            rocker.setUnHandleTouchListener(pad);

        	Abutton aButton = new Abutton(cont);
        	aButton.setEngine(mEngine);
        	// A, B and C are 100 px squares: with w = 800, h = 480, A is x 590..690, B x 700..800,
        	// both y 370..470, and C sits above B at y 260..360.
        	aButton.left = w-210;
        	aButton.right = w-110;
        	aButton.top = h-110;
        	aButton.bottom = h-10;
        	rocker.addItem(aButton);

            Bbutton bButton = new Bbutton(cont);
            bButton.setEngine(mEngine);
            bButton.left = w-100;
            bButton.right = w;
            bButton.top = h-110;
            bButton.bottom = h-10;
            rocker.addItem(bButton);
            
            Cbutton cButton = new Cbutton(cont);
            cButton.setEngine(mEngine);
            cButton.left = w-100;
            cButton.right = w;
            cButton.top = h-220;
            cButton.bottom = h-120;
            rocker.addItem(cButton);
    	}else{    		
    		StartButton startButton = new StartButton(cont);
        	startButton.setEngine(mEngine);
        	// Smaller layout: with w = 480, h = 320 the pad is x 0..160, y 160..320, A is x
        	// 340..400, y 250..310, and B is x 420..480.
        	startButton.left = w-90;
        	startButton.top = 80;
        	startButton.right = w;
        	startButton.bottom = 160;
        	rocker.addItem(startButton);

            OptionButton optionButton = new OptionButton(cont);
            optionButton.setEngine(mEngine);
            optionButton.left = w-90;
            optionButton.top = 120;
            optionButton.right = w;
            optionButton.bottom = 200;
            rocker.addItem(optionButton);       

            DirectionPad pad = new DirectionPad(cont);
            pad.setEngine(mEngine);
            pad.left = 0;
            pad.right = 160;
            pad.top = h-160;
            pad.bottom = h;
            rocker.addItem(pad);
            rocker.setUnHandleTouchListener(pad);

        	Abutton aButton = new Abutton(cont);
        	aButton.setEngine(mEngine);
        	aButton.left = w-140;
        	aButton.right = w-80;
        	aButton.top = h-70;
        	aButton.bottom = h-10;
        	rocker.addItem(aButton);

            Bbutton bButton = new Bbutton(cont);
            bButton.setEngine(mEngine);
            bButton.left = w-60;
            bButton.right = w;
            bButton.top = h-70;
            bButton.bottom = h-10;
            rocker.addItem(bButton);
            
            Cbutton cButton = new Cbutton(cont);
            cButton.setEngine(mEngine);
            cButton.left = w-60;
            cButton.right = w;
            cButton.top = h-140;
            cButton.bottom = h-80;
            rocker.addItem(cButton);
    	}
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The rocker's return value decides whether the touch counts as consumed.
        return mRocker.onTouchEvent(event);
    }
    
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		if (bFirst) {
			initRocker(mRocker, width, height);
			bFirst = false;
		}
		
        // stop() blocks until the old render thread has left its loop, so only one thread ends up
        // drawing to this holder, and none draws from the bitmap recycled below.
        if (mRenderer != null) {
        	mRenderer.stop();
        }
        
		if (mBitmap != null) {
			if (!mBitmap.isRecycled()) {
				mBitmap.recycle();
			}
		}
		
		// The bitmap follows the engine's display size, not the view size; the render loop scales
		// it to the canvas.
		mBitmap = Bitmap.createBitmap(mEngine.getDisplayWidth(), mEngine.getDisplayHeight(), Bitmap.Config.RGB_565);
        
		// The bitmap is allocated before the new render thread starts, so that thread finds it
		// non-null.
		mEngine.setWindowSize(width, height);
        mEngine.start();
        
        mRenderer = new RendererRunnable(holder);
        new Thread(mRenderer, "gmrenderer").start();
        
        mPlayer.start();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Runs on every surface creation and overwrites the copy; on a failed copy no file is
		// selected, but sound is still prepared.
		String file = loadSimulateFile("hundouluo.nes");
		if (file != null) {
			mEngine.selectSimulateFile(file);
		}

		mPlayer.prepare();
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
        // Sound and engine stop first; the bitmap is recycled only after the render thread has
        // been stopped.
        mPlayer.stop();
		mEngine.stop();
		
        if (mRenderer != null) {
        	// isStop skips a second stop call when the thread was already asked to stop.
        	if (!mRenderer.isStop()) {
        		mRenderer.stop();
        	}
        }
        
        if (mBitmap != null) {
        	if (!mBitmap.isRecycled()) {
        		mBitmap.recycle();
        		mBitmap = null;
        	}
        }
    }
    
	// copies the ROM from the assets into the files dir and returns its path, or null on failure
	private String loadSimulateFile(String filename) {
        Context context = getContext();
        // FileOutputStream replaces any earlier copy at this path.
        String file = context.getFilesDir().getAbsolutePath() + File.separator + filename;
		AssetManager am = context.getAssets();
		
		InputStream fileIn = null;
		OutputStream fileOut = null;
		
		try {
			fileIn = am.open(filename);
			
			fileOut = new FileOutputStream(file);
		
			byte[] data = new byte[1024];
			// Copies in chunks of up to 1024 bytes, writing exactly the count each read returned,
			// while the asset stream reports bytes available.
			while (fileIn.available() > 0) {
				int nRtn;				
				nRtn = fileIn.read(data);
				fileOut.write(data, 0, nRtn);
			}
		} catch (IOException e) {
			// A null result tells surfaceCreated not to select a file.
			file = null;
			
			Log.e(TAG, "error when load simulate file: " + filename);
		} finally {
			// Each stream is closed on its own, and close errors are ignored, so they never change
			// the returned path.
			if (fileIn != null) {
				try {
					fileIn.close();
				} catch (IOException e) {
				
				}
			}
			if (fileOut != null) {
				try {
					fileOut.close();
				} catch (IOException e) {
				
				}
			}
		}
		
		return file;
	}
	
    
	/**
	 * Render loop for one surface; stop() and run() hand over through the stop and terminate flags
	 * and this object's monitor.
	 */
	private class RendererRunnable implements Runnable {
		private Object lock;
		/**
		 * Volatile so the render thread sees a stop request on its next loop check.
		 */
		private volatile boolean stop;
		/**
		 * Set by the render thread once it leaves its loop; stop() reads it under this object's
		 * monitor.
		 */
		private volatile boolean terminate;
		private SurfaceHolder holder;
		private Rect srcRect;
		private Rect dstRect;
        
		//test for performance
		private long start;
		/**
		 * Frames since start; start is reset after 21 frames.
		 */
		private int count;
		
		public RendererRunnable(SurfaceHolder h) {
			holder = h;
			lock = new Object();
			stop = false;
			terminate = false;
			
			srcRect = new Rect();
			dstRect = new Rect();
			
			if (Debug.DEBUG_PERFORMACE) {
				start = SystemClock.elapsedRealtime();
				count = 0;
			}
		}
		
		/**
		 * Sets the flag, notifies lock, then blocks until run() sets terminate and notifies.
		 * Because run() notifies while holding this monitor, a caller that saw terminate false is
		 * already waiting and cannot miss it; an interrupt ends the wait early without error.
		 */
		public void stop() {
			stop = true;
			render();
			
			synchronized(this) {
				if (!terminate) {
					try {
						wait();
					} catch (InterruptedException e) {
					
					}
				}
			}
		}
		
		public boolean isStop() {
			return stop;
		}
		
		public void render() {
			synchronized(lock) {
				lock.notify();
			}
		}
		
		@Override
		public void run() {
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_DISPLAY);
			
			while(!stop) {
				if (Debug.DEBUG_PERFORMACE) {
					if (count > 20) {
						long current = SystemClock.elapsedRealtime();
						
						start = current;
						count = 0;
					}
					
					count++;
				}
				
				// lockCanvas gives null while the surface cannot be drawn; the inner loop retries
				// until it gets a canvas or a stop is requested.
				Canvas c = holder.lockCanvas();
				while (c == null) {
					if (stop) {
						break;
					}
					
					c = holder.lockCanvas();
				}
				
				if (c != null) {
					// With no usable bitmap the frame is skipped, but the controls are still drawn
					// and posted.
					if (mBitmap != null) {
						if (!mBitmap.isRecycled()) {
							if (Debug.DEBUG_PERFORMACE) {
								long current = SystemClock.elapsedRealtime();
								long elapsed = current - start;
								// Caps the frame rate near 20 fps: 30 ms since the last frame
								// gives a 20 ms sleep.
								if (elapsed < 50) {
									try {
										Thread.sleep(50-elapsed);
									} catch (InterruptedException e) {
										e.printStackTrace();
									}
								}															
								
								start = current;
							}
	
							mEngine.render(mBitmap, false);
						
							// The whole frame is stretched to the whole canvas without keeping
							// aspect: 256x240 onto 800x480 scales x by 3.125 and y by 2.
							srcRect.set(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
							dstRect.set(0, 0, c.getWidth(), c.getHeight());
						
							c.drawBitmap(mBitmap, srcRect, dstRect, null);
						}
					}
					
		            // Drawn after the frame so the controls stay on top.
		            mRocker.draw(c);
					
					holder.unlockCanvasAndPost(c);
				}
			}
			
			// Set before notifying, so a stop() caller that checks after this point does not wait
			// at all.
			terminate = true;
			
			synchronized (this) {
				notify();
			}
			
			Log.i(TAG, "render thread terminate");
		}
	}
}
