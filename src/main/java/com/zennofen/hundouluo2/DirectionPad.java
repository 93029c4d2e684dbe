/*
 * Turns a touch into SNES direction keys. The touch point is clamped to a circle around a fixed
 * centre, and the knob bitmap is drawn there over the pad bitmap. The angle from the centre
 * selects one of eight 45-degree sectors, and the matching UP/DOWN/LEFT/RIGHT bits are set in the
 * Engine's key mask. onUnHandleTouchEvent lets the pad claim a stray touch on the left half of the
 * screen and re-centre its bounds there. Rocker then drives it through enter, over and exit like
 * the buttons, and setEngine must be called before any of these.
 */
package com.zennofen.hundouluo2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Touch pad as direction pad.
 *
 */
public class DirectionPad extends Rocker.Item implements Rocker.UnHandleTouchListener {
    private static final String TAG = "Pad";
    private static final boolean DBG = false;
    /**
     * Radius of the circle the knob centre is clamped to, and half the knob's drawn size.
     */
    public static int RockerCircleR = 50;
    public static int SmallRockerCircleR = 30;
    private Paint paint;
    private Context cont;
    private Bitmap bmpPad,bmpDirection;
    private boolean mPressed;
    private Engine mE;
    private int RockerCircleX = 150;
    private int RockerCircleY = 150;
    private float SmallRockerCircleX = 150;
    private float SmallRockerCircleY = 150;
    private Rect srcRect;
    private Rect dstRect;
    private Rect srcRectSmall;
    private Rect dstRectSmall;

    public DirectionPad(Context context) {
        cont = context;
        paint = new Paint();
        paint.setAntiAlias(true);
        srcRect = new Rect();
        dstRect = new Rect();
        srcRectSmall = new Rect();
        dstRectSmall = new Rect();
        bmpPad = BitmapFactory.decodeResource(cont.getResources(),
                R.drawable.pad);
        bmpDirection = BitmapFactory.decodeResource(cont.getResources(),
                R.drawable.direction);
        
        // The rocker centre and the knob's resting point are (150,150) on screens wider than 480
        // pixels and (80,80) otherwise.
        if (Main.dm.widthPixels > 480) {
            RockerCircleX = 150;
            RockerCircleY = 150;

            SmallRockerCircleX = 150;
            SmallRockerCircleY = 150;
        } else {
            RockerCircleX = 80;
            RockerCircleY = 80;

            SmallRockerCircleX = 80;
            SmallRockerCircleY = 80;
        }        

        srcRect.set(0, 0,bmpPad.getWidth(), bmpPad.getHeight());
        if (Main.dm.widthPixels > 480) {
        	dstRect.set(100, 100, 200, 200);
        } else {
        	dstRect.set(40, 40, 120, 120);
        }    
        
        srcRectSmall.set(0, 0,bmpDirection.getWidth(), bmpDirection.getHeight());
        dstRectSmall.set(((int) SmallRockerCircleX - SmallRockerCircleR),
                ((int) SmallRockerCircleY - SmallRockerCircleR),
                (int) (SmallRockerCircleX + SmallRockerCircleR),
                (int) (SmallRockerCircleY + SmallRockerCircleR));
    }
    
    public void setEngine(Engine e) {
        mE = e;
    }

    @Override
    public boolean accept(int id, int x, int y) {
        return ((this.id < 0) || (id == this.id));
    }

    @Override
    public void enter(int id, int x, int y) {
        this.id = id;
        mPressed = true;

        // Distance from the touch to the rocker centre decides whether the knob can sit under the
        // finger or must be pinned to the circle edge.
        double len = Math
                .sqrt(Math.pow((RockerCircleX - x), 2)
                        + Math.pow((RockerCircleY - y),2));
        if (len >= RockerCircleR) {
            double tempRad = getRad(RockerCircleX, RockerCircleY, x, y);
            getXY(RockerCircleX, RockerCircleY, RockerCircleR, tempRad);

        } else {
            SmallRockerCircleX = x;
            SmallRockerCircleY = y;
        }
        // update then recomputes the knob and sends the direction keys.
        update(x, y);
    }

    @Override
    public void exit() {
        mPressed = false;
        // On release the knob returns to its resting point and all four direction bits are cleared
        // before the pointer is freed.
        if (Main.dm.widthPixels > 480) {
            SmallRockerCircleX = 150;
            SmallRockerCircleY = 150;
        } else {
            SmallRockerCircleX = 80;
            SmallRockerCircleY = 80;
        }
        dstRectSmall.set(((int) SmallRockerCircleX - SmallRockerCircleR), ((int) SmallRockerCircleY - SmallRockerCircleR), (int) (SmallRockerCircleX + SmallRockerCircleR), (int) (SmallRockerCircleY + SmallRockerCircleR));
        
        mE.updateKeyCode(Engine.KeyState.SNES_UP_MASK, true);
        mE.updateKeyCode(Engine.KeyState.SNES_DOWN_MASK, true);
        mE.updateKeyCode(Engine.KeyState.SNES_LEFT_MASK, true);
        mE.updateKeyCode(Engine.KeyState.SNES_RIGHT_MASK, true);
        id = -1;
    }

    @Override
    public void over(int id, int x, int y) {
    	
        update(x, y);
    }
    
    private void update(int x, int y) {
        // Clamps the knob to the circle, moves its draw rectangle, and replaces the direction
        // bits. For example, with centre (150,150) and a touch at (150,250), the distance is 100,
        // which is at least 50, so the knob is pinned at (150,200).
        double tempRad = getRad(RockerCircleX, RockerCircleY, x, y);
        double len = Math
                .sqrt(Math.pow((RockerCircleX - x), 2)
                        + Math.pow((RockerCircleY - y),2));
        if (len >= RockerCircleR) {
            getXY(RockerCircleX, RockerCircleY, RockerCircleR, tempRad);

        } else {
            SmallRockerCircleX = x;
            SmallRockerCircleY = y;
        }
        dstRectSmall.set(((int) SmallRockerCircleX - SmallRockerCircleR),((int) SmallRockerCircleY - SmallRockerCircleR),(int) (SmallRockerCircleX + SmallRockerCircleR),(int) (SmallRockerCircleY + SmallRockerCircleR));
        
        // Angle in degrees, screen coordinates: positive angles point downwards
        tempRad = 180 * tempRad / Math.PI;
        // All four direction bits are cleared first, so the sector below is the only direction
        // left set.
        mE.updateKeyCode(Engine.KeyState.SNES_DIRECTION_MASK, true);
        // Worked examples with centre (150,150): touch (150,200) gives 90 degrees (Down), and
        // touch (200,100) gives -45 degrees (Right-Up). A touch exactly on the centre makes the
        // angle NaN, every comparison fails, and no direction is set.
        if (tempRad > -22.5 && tempRad <= 22.5) {
            // Right
            mE.updateKeyCode(Engine.KeyState.SNES_RIGHT_MASK, false);
        } else if (tempRad > 22.5 && tempRad <= 67.5) {
            // Right-Down
            mE.updateKeyCode(Engine.KeyState.SNES_DOWN_MASK | Engine.KeyState.SNES_RIGHT_MASK,false);
        } else if (tempRad > 67.5 && tempRad <= 112.5) {
            // Down
            mE.updateKeyCode(Engine.KeyState.SNES_DOWN_MASK, false);
        } else if (tempRad > 112.5 && tempRad <= 157.5) {
            // Left-Down
            mE.updateKeyCode(Engine.KeyState.SNES_DOWN_MASK | Engine.KeyState.SNES_LEFT_MASK,false);
        } else if (Math.abs(tempRad) > 157.5) {
            // Left
            mE.updateKeyCode(Engine.KeyState.SNES_LEFT_MASK, false);
        } else if (tempRad > -157.5 && tempRad <= -112.5) {
            // Left-Up
            mE.updateKeyCode(Engine.KeyState.SNES_UP_MASK | Engine.KeyState.SNES_LEFT_MASK, false);
        } else if (tempRad > -112.5 && tempRad <= -67.5) {
            // Up
            mE.updateKeyCode(Engine.KeyState.SNES_UP_MASK, false);
        } else if (tempRad > -67.5 && tempRad <= -22.5) {
            // Right-Up
            mE.updateKeyCode(Engine.KeyState.SNES_UP_MASK | Engine.KeyState.SNES_RIGHT_MASK, false);
        }
    }

    /**
     * Returns the angle from (px1,py1) to (px2,py2) in radians, in the range -pi to pi. acos of
     * dx/len gives 0 to pi, and the sign is flipped when the second point lies above the first, so
     * angles grow downward as screen y does.
     */
    public double getRad(float px1, float py1, float px2, float py2) {
        float x = px2 - px1;
        float y = py1 - py2;
        float len = (float) Math.sqrt(Math.pow(x, 2) + Math.pow(y, 2));
        float cosAngle = x / len;
        float rad = (float) Math.acos(cosAngle);
        if (py2 < py1) {
            rad = -rad;
        }
        return rad;
    }

    //给定圆心坐标，半径，角度，计算圆上的点的坐标（这里计算的是当前点的坐标）
    private void getXY(float centerX, float centerY, float R, double rad) {
        // Uses cos and sin of the same screen-oriented angle, so a negative angle places the point
        // above the centre.
        SmallRockerCircleX = (float) (R * Math.cos(rad)) + centerX;
        SmallRockerCircleY = (float) (R * Math.sin(rad)) + centerY;
    }

    
    @Override
	public Rocker.Item onUnHandleTouchEvent(int id, int x, int y) {
    	// Claims the touch only when no pointer is being tracked and the touch lies in the left
    	// half of the screen; returning null lets other items have it.
    	if ((this.id < 0) && (x <= Main.dm.widthPixels/2)) {
            if (Main.dm.widthPixels > 480) {
		        if (x < 100) {
		        	x = 150;
		        }
		        
		        if (y < 100) {
		        	y = 150;
		        }
		        
		        if (y > Main.dm.heightPixels - 150) {
		        	y = Main.dm.heightPixels - 150;
		        }
            } else {
		        if (x < 80) {
		        	x = 80;
		        }
		        
		        if (y < 80) {
		        	y = 80;
		        }
		        
		        // For example, on a 480x320 screen a touch at (30,300) becomes (80,240).
		        if (y > Main.dm.heightPixels - 80) {
		        	y = Main.dm.heightPixels - 80;
		        }            	
            }
	                
	        // Half the current width and height are kept, so the bounds keep their size and are
	        // re-centred on the clamped point.
	        int hw = (right-left)/2;
	        int hh = (bottom-top)/2;
	        
	        left = x - hw;
	        right = x + hw;
	        top = y - hh;
	        bottom = y + hh;
			
			return this;
		}
		
		return null;
	}

	@Override
	public void draw(Canvas c) {
        paint.setColor(0xffff0000);
        c.drawBitmap(bmpPad, srcRect, dstRect, paint);
        // The knob is drawn after the pad so it lies on top, with alpha 0x70.
        paint.setColor(0x70000000);
        c.drawBitmap(bmpDirection, srcRectSmall, dstRectSmall, paint);
	}
}
