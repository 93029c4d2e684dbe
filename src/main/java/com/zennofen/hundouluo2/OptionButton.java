package com.zennofen.hundouluo2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * option button item in game view
 */

public class OptionButton extends Rocker.Item {
	private Engine mE;
	private Bitmap bmpOption;
	private Context cont;
	private Rect srcRect;
	private Rect dstRect;
	private Paint paint;
	private boolean mPressed;
    /**
     * Static, so it is shared by every instance. Each new button resets it to true, and each press
     * flips it.
     */
    public static boolean bStart = true;
	
	public OptionButton(Context context) {
		cont = context; 
		bmpOption = BitmapFactory.decodeResource(cont.getResources(), R.drawable.button_option);
		
		bStart = true;
		
		paint = new Paint();
		paint.setAntiAlias(true);
		
		srcRect = new Rect();
		dstRect = new Rect();
		
		srcRect.set(0, 0, bmpOption.getWidth(), bmpOption.getHeight());
		// Uses the same 480 px threshold as GMSurface.initRocker; 117 px matches the option
		// button's slot width in the large layout.
		if(Main.dm.widthPixels >480){
			dstRect.set(0, 0, 117, 80);
		}else{
			dstRect.set(0, 0, 80, 50);
		}
	}
	
    public void setEngine(Engine e) {
    	mE = e;
    }
    
	@Override
	public boolean accept(int id, int x, int y) {
		// Only the pointer that entered is refused; with no active pointer (id < 0), any pointer
		// is accepted.
		if (this.id < 0 || id != this.id) {
			return true;
		} 
		
		return false;
	}

	@Override
	public void enter(int id, int x, int y) {
		this.id = id;
		mPressed = true;
		
        if (!bStart) {
        	bStart = true;
        } else {
        	bStart = false;
        }
		
		// Select is pressed on enter and released on exit.
		mE.updateKeyCode(Engine.KeyState.SNES_SELECT_MASK, false);
	}

	@Override
	public void exit() {
		mPressed = false;
		
		mE.updateKeyCode(Engine.KeyState.SNES_SELECT_MASK, true);
		
		// Resetting id to -1 lets accept() take any pointer again.
		id = -1;
	}

	@Override
	public void over(int id, int x, int y) {
		
	}

	@Override
	public void draw(Canvas canvas) {
		canvas.drawBitmap(bmpOption, srcRect, dstRect, null);
	}
	
}
