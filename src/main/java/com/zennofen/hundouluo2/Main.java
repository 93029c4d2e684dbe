/*
 * Hosts the emulator view, creates the Engine and hands it to that view, and puts an ad layout at
 * the top. Display metrics go into the static dm after setup(); controls read dm when the view's
 * surface first changes. A wake lock is held between onResume and onPause. The menu toggles mute,
 * saves or loads progress, and closing it (or releasing Menu) posts handler messages that toggle
 * the music volume and tap Start.
 */
package com.zennofen.hundouluo2;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Process;
import android.os.StatFs;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.adview.AdViewInterface;
import com.adview.AdViewLayout;

/**
 * platform for simulator player view and operation interface
 */
public class Main extends Activity implements AdViewInterface{

	private AdViewLayout adViewLayout;
	private Engine mEngine;
	private AudioManager mAudioManager;
	/**
	 * Flipped by item 2; onPrepareOptionsMenu uses it to choose that item's label.
	 */
	private boolean bMute;
	/**
	 * Flipped by every message 1, so successive menu closes alternate between silencing and
	 * restoring the music stream.
	 */
	private boolean bQuiet;
	/**
	 * Music volume saved when silencing, restored on the next toggle.
	 */
	private int current;
	/**
	 * Static so control items can size themselves from the screen width.
	 */
	public static DisplayMetrics dm;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setup();
        
    	dm = new DisplayMetrics();
    	getWindowManager().getDefaultDisplay().getMetrics(dm);
        
        mAudioManager = (AudioManager)getSystemService(AUDIO_SERVICE);
    }
    
    private void setup() {
    	setContentView(R.layout.main);
    	
    	adViewLayout = new AdViewLayout(this,"");
    	adViewLayout.setAdViewInterface(this);
    	FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
    			  FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
    	lp.gravity = Gravity.TOP;
    	addContentView(adViewLayout, lp);
    	
        GMSurface simulatorview = findViewById(R.id.gmsurface);
        mEngine = new Engine();
        simulatorview.setEngine(mEngine);
    }
    
    @Override
    protected void onDestroy() {
    	// Ends the whole process, native core included, when the activity is destroyed.
    	System.gc();
    	Process.killProcess(Process.myPid());
    	
    	super.onDestroy();
    }
    
    @Override
	protected void onPause() {
		// Releases the lock created in onResume; each resume creates and acquires a new one.
		mPMW.release();
    	  	
		super.onPause();
	}
	
    private PowerManager.WakeLock mPMW;
    
	@Override
	protected void onResume() {
		PowerManager pmm = (PowerManager)this.getSystemService(Context.POWER_SERVICE);
		// FULL_WAKE_LOCK keeps the screen on while playing; ON_AFTER_RELEASE keeps it lit briefly
		// after release.
		mPMW = pmm.newWakeLock(
			PowerManager.ON_AFTER_RELEASE
			| PowerManager.FULL_WAKE_LOCK, "simulator");
              
		mPMW.acquire();
		
		super.onResume();
	}

@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, 2, 1, "声音关").setIcon(android.R.drawable.ic_menu_delete);
        menu.add(0, 3, 2, "保存进度").setIcon(android.R.drawable.ic_menu_edit);
        menu.add(0, 4, 3, "载入进度").setIcon(android.R.drawable.ic_menu_edit);
        menu.add(0, 5, 4, "帮助").setIcon(android.R.drawable.ic_menu_help);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public void onOptionsMenuClosed(Menu menu) {
        // When the menu closes, message 1 is posted after 300 ms; it presses Start and posts
        // message 2 to release it 300 ms later.
        handler.sendEmptyMessageDelayed(1, 300);
        
        super.onOptionsMenuClosed(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {    	
    	// Ids 2 to 5 match the items added in onCreateOptionsMenu.
    	switch (item.getItemId()) {
    	case 2:
    		bMute = !bMute;
    		if(bMute) {
		    	mEngine.muteAudio(bMute);
		    	Toast.makeText(this, "声音关",
			        Toast.LENGTH_SHORT).show();
			}else {
		    	mEngine.muteAudio(bMute);
		    	Toast.makeText(this, "声音开",
			        Toast.LENGTH_SHORT).show();
			}
    		break;
    	case 3:
    		// Saves only with more than 60000 bytes free; a failed query returns -1, so the save
    		// is skipped without a message.
    		if (getAvailableStorage() > 60000) {
	    		mEngine.saveGame();
	    		
	    		Toast.makeText(this, "已保存进度",
	    			    Toast.LENGTH_SHORT).show();
	    	}
    		break;
    	case 4:
    		// Loads with no storage check and always shows the toast.
    		mEngine.loadGame();
    		
    		Toast.makeText(this, "已载入进度",
    			    Toast.LENGTH_SHORT).show();
    		break;
    	 case 5:
    		 Toast.makeText(this, "非常感谢您的关注和支持！",
     			    Toast.LENGTH_SHORT).show();
    		 break;	                   
         default:
             break;
        }
    	
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
    	// Item 2 is rebuilt each time the menu opens so its label matches bMute.
    	menu.removeItem(2);
    	if (bMute) {
    		menu.add(0, 2, 1, "声音开").setIcon(android.R.drawable.ic_menu_delete);
        } else {
        	menu.add(0, 2, 1, "声音关").setIcon(android.R.drawable.ic_menu_delete);
        }
    	
    	return super.onPrepareOptionsMenu(menu);
    }
    
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            
            switch (msg.what) {
            case 1:
                bQuiet = !bQuiet;
                if (bQuiet) {
                    current = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
                } else {
                    mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, current, 0);
                }
                // false presses Start; message 2 releases it 300 ms later.
                mEngine.updateKeyCode(Engine.KeyState.SNES_START_MASK, false);
                handler.sendEmptyMessageDelayed(2, 300);
                break;
            case 2:
                mEngine.updateKeyCode(Engine.KeyState.SNES_START_MASK, true);
                break;

            default:
                break;
            }
        }
    };

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
    	if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Same Start tap and volume toggle as a menu close, posted after 100 ms instead of
            // 300.
            handler.sendEmptyMessageDelayed(1, 100);
        }
        
        return super.onKeyUp(keyCode, event);
    }
    
    /**
     * Returns free bytes in the files directory, or -1 if the query throws.
     */
    private long getAvailableStorage() {
    	try {
    		String storageDirectory = getFilesDir().getAbsolutePath();
    		StatFs stat = new StatFs(storageDirectory);
    		// The product is taken as long: 1,000,000 blocks of 4096 bytes is 4,096,000,000, which
    		// overflows int.
    		return (long) stat.getAvailableBlocks() * stat.getBlockSize();
    	} catch (Exception e) {
    		return -1;
    	}
    }

	/**
	 * Ad callbacks take no action.
	 */
	@Override
	public void onClickAd() {
		
	}

	@Override
	public void onDisplayAd() {
		
	}
}
