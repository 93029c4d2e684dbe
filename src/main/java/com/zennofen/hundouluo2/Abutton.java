/*
 * Provides the on-screen A button as a Rocker.Item: it decodes the button_a bitmap, sizes it to
 * the screen and, while touched, holds the A bit in the Engine's key mask. Rocker checks accept
 * before routing a pointer, then calls enter on first touch, over on each move and exit on
 * release. setEngine must be called before any of those three, since each one uses mE.
 */
package com.zennofen.hundouluo2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Draw the A button for SNES game.
 *
 */
public class Abutton extends Rocker.Item {
    private static final String TAG = "A";
    private Paint paint;
    private Context cont;
    private Bitmap bmp;
    private boolean mPressed;
    private Rect srcRect;
    private Rect dstRect;
    private Engine mE;

    public Abutton(Context context) {
        cont = context;
        paint = new Paint();
        paint.setColor(0x80ff0000);
        paint.setAntiAlias(true);
        srcRect = new Rect();
        dstRect = new Rect();
        bmp = BitmapFactory.decodeResource(cont.getResources(),
                R.drawable.button_a);
        srcRect.set(0, 0, bmp.getWidth(), bmp.getHeight());
        // Screens wider than 480 pixels get a 100x100 square, others get 60x60; the whole bitmap
        // is scaled into it.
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
        // A free button (id below zero) takes any pointer; once tracking, it matches only its own
        // pointer id.
        return ((this.id < 0) || (id == this.id));
    }

    @Override
    public void enter(int id, int x, int y) {
        this.id = id;
        mPressed = true;
        mE.updateKeyCode(Engine.KeyState.SNES_A_MASK, false);
    }

    @Override
    public void exit() {
        mPressed = false;
        mE.updateKeyCode(Engine.KeyState.SNES_A_MASK, true);
        // Setting id back to -1 frees the button for the next pointer.
        id = -1;
    }

    @Override
    public void over(int id, int x, int y) {
        mE.updateKeyCode(Engine.KeyState.SNES_A_MASK, false);
    }
    
    @Override
	public void draw(Canvas c) {
        // The paint's alpha of 0x70 draws the bitmap partly transparent.
        paint.setColor(0x70000000);
        c.drawBitmap(bmp, srcRect, dstRect, paint);
	}

}
