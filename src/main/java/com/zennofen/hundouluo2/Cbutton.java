/*
 * Provides an on-screen button that holds the A and B bits of the Engine's key mask together while
 * touched. Rocker drives it through accept, enter, over and exit in the same way as the single
 * buttons. setEngine must come first, because each of those calls uses mE. The button_c bitmap is
 * scaled to 100x100 on screens wider than 480 pixels and to 60x60 otherwise.
 */
package com.zennofen.hundouluo2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Draw the C button for SNES game; it presses A and B together.
 *
 */
public class Cbutton extends Rocker.Item {
    private static final String TAG = "B";
    private Paint paint;
    private Context cont;
    private Bitmap bmp;
    private boolean mPressed;
    private Rect srcRect;
    private Rect dstRect;
    private Engine mE;

    public Cbutton(Context context) {
        cont = context;
        paint = new Paint();
        paint.setColor(0x800000ff);
        paint.setAntiAlias(true);
        srcRect = new Rect();
        dstRect = new Rect();
        bmp = BitmapFactory.decodeResource(cont.getResources(),
                R.drawable.button_c);
        srcRect.set(0, 0, bmp.getWidth(), bmp.getHeight());
        if (Main.dm.widthPixels > 480) {
            dstRect.set(0, 0, 100, 100);
        } else {
            dstRect.set(0, 0, 60, 60);
        }
        mPressed = false;
    }
    
    public void setEngine(Engine e) {
        mE = e;
    }

    @Override
    public boolean accept(int id, int x, int y) {
        // Free (id below zero) means any pointer is taken; otherwise only the pointer already
        // being tracked is taken.
        return ((this.id < 0) || (id == this.id));
    }

    @Override
    public void enter(int id, int x, int y) {
        this.id = id;
        mPressed = true;
        // A and B are set by one call, so the key thread never sends one of them alone.
        mE.updateKeyCode(Engine.KeyState.SNES_A_MASK | Engine.KeyState.SNES_B_MASK, false);
    }

    @Override
    public void exit() {
        mPressed = false;
        // Release clears A and B in two separate calls, and each call queues its own key update on
        // the Engine.
        mE.updateKeyCode(Engine.KeyState.SNES_A_MASK, true);
        mE.updateKeyCode(Engine.KeyState.SNES_B_MASK, true);
        id = -1;
    }

    @Override
    public void over(int id, int x, int y) {
        // Moves re-set both bits. This leaves the mask unchanged once they are held, but each call
        // still queues another update.
        mE.updateKeyCode(Engine.KeyState.SNES_A_MASK, false);
        mE.updateKeyCode(Engine.KeyState.SNES_B_MASK, false);
    }
    
    @Override
	public void draw(Canvas c) {
        paint.setColor(0x70000000);
        c.drawBitmap(bmp, srcRect, dstRect, paint);
	}

}
