/*
 * A touchable Start button that presses the engine's Start key while a pointer holds it and
 * releases the key on exit, toggling the shared static bStart flag on each press.
 */
package com.zennofen.hundouluo2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

public class StartButton extends Rocker.Item {
	private boolean mPressed;
	private Engine mE;
	private Rect srcRect,dstRect;
	private Paint paint;
	private Bitmap bmpStart,bmpPause;
	private Context cont;
	
	public 	static  boolean bStart = true ;
	
	public StartButton(Context c) {
		cont=c;
		bStart = true;
		paint = new Paint();
        paint.setAntiAlias(true);
        
        srcRect = new Rect();
        dstRect = new Rect();
        
        bmpStart = BitmapFactory.decodeResource(cont.getResources(), R.drawable.button_start);
        bmpPause = BitmapFactory.decodeResource(cont.getResources(), R.drawable.button_option);
        
        srcRect.set(  0,  0, bmpStart.getWidth(), bmpStart.getHeight());
        // Screens wider than 480 pixels get a 117x80 destination and others get 80x50; the whole
        // bitmap is scaled into it at the item's origin.
        if(Main.dm.widthPixels>480){
		       dstRect.set(  0,  0, 117, 80);    
		}else{
		       dstRect.set(  0,  0, 80, 50);
		   	}
	    
	}
	
	public  void setEngine(Engine e) {
		mE = e;
	}
	
	@Override
	public boolean accept(int id, int x, int y) {
		// Refuses only the pointer that already holds the button; any pointer is accepted while id
		// is -1.
		return this.id < 0 || this.id != id;
	}

	@Override
	public void enter(int id, int x, int y) {
		this.id = id;
		mPressed = true;
		// Flips bStart: starting from true, the first press sets it to false and the second sets
		// it back to true.
		if(!bStart)  
		{
			bStart = true ;
		}
		else 
			bStart = false;
		
		// Start is pressed here and released in exit.
		mE.updateKeyCode(Engine.KeyState.SNES_START_MASK, false);
	}

	@Override
	public void over(int id, int x, int y) {
		
	}

	@Override
	public void exit() {
		mPressed = false;
		mE.updateKeyCode(Engine.KeyState.SNES_START_MASK, true);
		id = -1;
	}
	
	@Override
	public void draw(Canvas c) {
		 c.drawBitmap(bmpStart,srcRect,dstRect,null);
	}

}
