/*
 * Routes multi-touch events to rectangular on-screen items and draws those items. Items added with
 * addItem are hit-tested against their left/top/right/bottom bounds, and each pointer id can claim
 * one item through a 16-slot array indexed by that id. onTouchEvent sends down, move, pointer-up
 * and up/cancel events to handlers that call an item's accept, then enter once a slot is claimed,
 * over while a held item stays under a pointer, and exit when the item is released. Coordinates
 * given to items are relative to the item's top-left corner. When a down event hits no item, a
 * listener may supply one.
 */
package com.zennofen.hundouluo2;

import android.graphics.Canvas;
import android.view.MotionEvent;

import java.util.ArrayList;

public class Rocker {
	private static final String TAG = "Roocker";
	private static final boolean DBG_TOUCH = false;
	private UnHandleTouchListener mUnHandleTouchListener; 
	
	public static interface DragTarget {
		boolean accept(int id, int x, int y);
		void enter(int id, int x, int y);
		void over(int id, int x, int y);
		void exit();
	}

	public static interface UnHandleTouchListener {
		/**
		 *  Called when a touch-down event hits no item, so the caller can supply an item
		 *  to handle it. Returns that item, or null to leave the event unhandled.
		 *  (x, y) is the event's position.
		 */
		Item onUnHandleTouchEvent(int id, int x, int y);
	}

	/**
	 * Items in add order: draw paints them in this order and findTarget searches from the end, so
	 * the last added item is both drawn on top and hit first.
	 */
	private ArrayList<Item> mTargets = new ArrayList<Item>();
	/**
	 * Slot i holds the item claimed by pointer id i, or null; pointer ids of 16 or more never
	 * claim an item.
	 */
	private Item[] mActionItemArray = new Item[16];

	/**
	 * Base for touch targets whose bounds share the touch events' coordinates; id starts at -1 and
	 * Rocker never reads it, so subclasses can use it to track the pointer that holds them.
	 */
	public static abstract class Item implements DragTarget {
		int left;
		int top;
		int right;
		int bottom;
		int id = -1;

		public abstract void draw(Canvas c);
		public int width(){
			return right - left;
		}
		
		public int height(){
			return bottom - top;
		}
	}

	public void setUnHandleTouchListener(UnHandleTouchListener l) {
		mUnHandleTouchListener = l;
	}

	public void addItem(Item item) {
		mTargets.add(item);
	}

	/**
	 * Also clears every slot that holds the item, without calling exit, so no later event reaches
	 * a removed item.
	 */
	public void removeItem(Item item) {
		mTargets.remove(item);

		Item[] array = mActionItemArray;
		int N = array.length;
		for (int i = 0; i < N; i++) {
			if (array[i] == item)
				array[i] = null;
		}
	}

	/**
	 * A pointer claims the item under it only if the item accepts, no pointer holds it yet and the
	 * pointer's slot is free; enter runs only in that case. The listener is asked only when no
	 * item at all was hit.
	 */
	private void handleDown(MotionEvent event) {
		boolean bAhandle = false;
		int pcCount = event.getPointerCount();
		for (int i=0; i<pcCount; i++) {
			int ii = event.getActionIndex();
			int id = event.getPointerId(ii);
			int x = (int) event.getX(ii);
			int y = (int) event.getY(ii);
			Item item = findTarget(x, y);
			if (item != null) {
				bAhandle = true;
				// Offsets relative to the item: a touch at (130, 210) on an item with left 100 and
				// top 200 gives (30, 10).
				int dx = x - item.left;
				int dy = y - item.top;
				if (item.accept(id, dx, dy)
						&& !inActionArray(item)
						&& setActionItem(id, item))
					item.enter(id, dx, dy);
			}
		}
		
		if (!bAhandle && mUnHandleTouchListener != null) {
			// The pointer index packed into the action bits is passed to the listener and used as
			// the slot key.
			int ii = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK)
				>> MotionEvent.ACTION_POINTER_ID_SHIFT;
			int x = (int) event.getX(ii);
			int y = (int) event.getY(ii);
			Item item = mUnHandleTouchListener.onUnHandleTouchEvent(ii, x, y);
			if (item != null) {
				int dx = x - item.left;
				int dy = y - item.top;
				if (setActionItem(ii, item))
					item.enter(ii, dx, dy);
			}
		}
	}

	/**
	 * For each pointer, an item that some pointer already holds gets over. Otherwise the pointer
	 * releases the item it held, calling its exit, and tries to claim the new item, so dragging
	 * from one item to another hands the pointer over. A pointer over no item, or over an item
	 * that refuses, keeps its current item.
	 */
	private void handleMove(MotionEvent event) {
		int pcCount = event.getPointerCount();
		for (int i=0; i<pcCount; i++) {
			int id = event.getPointerId(i);
			int x = (int) event.getX(i);
			int y = (int) event.getY(i);
			Item item = findTarget(x, y);
			if (item != null) {
				int dx = x - item.left;
				int dy = y - item.top;
				if (item.accept(id, dx, dy)) {
					if (inActionArray(item))
						item.over(id, dx, dy);
					else {
						Item preitem = findActionItem(id);
						if (preitem != null && preitem != item) {
							preitem.exit();
							mActionItemArray[id] = null;
						}
						if (setActionItem(id, item))
							item.enter(id, dx, dy);
					}
				}
			}
		}
	}

	private void handlePointerUp(MotionEvent event) {
		Item[] iarray = mActionItemArray;
		int id = event.getPointerId((event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK)
			>> MotionEvent.ACTION_POINTER_ID_SHIFT);
		// Only the slot for the id of the pointer whose index is in the action bits is released;
		// ids outside the array are ignored.
		if (id >= 0 && id < iarray.length) {
			Item item = iarray[id];
			if (item != null) {
				item.exit();
				iarray[id] = null;
			}
		}
	}

	/**
	 * A final up, cancel or outside event ends every touch, so each held item gets exit once and
	 * all slots are cleared.
	 */
	private void handleUp(MotionEvent event) {
		Item[] iarray = mActionItemArray;
		int N = iarray.length;
		for (int i = 0; i < N; i++) {
			Item item = iarray[i];
			if (item != null) {
				item.exit();
				iarray[i] = null;
			}
		}
	}

	/**
	 * Fails for ids outside 0..15 or when the slot is taken, leaving the earlier item in place;
	 * callers call enter only on success.
	 */
	private boolean setActionItem(int id, Item item) {
		if (id < 0 || id >= mActionItemArray.length)
			return false;
		if (mActionItemArray[id] != null)
			return false;
		mActionItemArray[id] = item;
		return true;
	}

	private Item findActionItem(int id) {
		if (id < 0 || id >= mActionItemArray.length)
			return null;
		return mActionItemArray[id];
	}

	/**
	 * Scans all 16 slots and returns true if any pointer holds the item.
	 */
	private boolean inActionArray(Item item) {
		int N = mActionItemArray.length;
		for (int i = 0; i < N; i++)
			if (mActionItemArray[i] == item)
				return true;
		return false;
	}

	/**
	 * Bounds are inclusive on all four edges, so a point on the right or bottom edge still hits;
	 * where items overlap, the one added last wins.
	 */
	private Item findTarget(int x, int y) {
		ArrayList<Item> targets = mTargets;
		for (int i = targets.size() - 1; i >= 0; --i) {
			Item item = targets.get(i);
			if (x >= item.left && x <= item.right && y >= item.top
					&& y <= item.bottom)
				return item;
		}
		return null;
	}

	/**
	 * Always returns true, consuming every event, including action types not handled here.
	 */
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
			handleDown(event);
			break;
		case MotionEvent.ACTION_MOVE:
			handleMove(event);
			break;
		case MotionEvent.ACTION_POINTER_UP:
			handlePointerUp(event);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_OUTSIDE:
		case MotionEvent.ACTION_CANCEL:
			handleUp(event);
			break;
		}
		return true;
	}

	/**
	 * Each item draws in its own coordinates, with the origin at its top-left, clipped to its
	 * width and height; save and restore keep that translation and clip from carrying over to the
	 * next item.
	 */
	public void draw(Canvas canvas) {

		ArrayList<Item> list = mTargets;
		int N = list.size();
		for (int i = 0; i < N; i++) {
			Item item = list.get(i);
			canvas.save();
			canvas.translate(item.left, item.top);
			canvas.clipRect(0, 0, item.right-item.left, item.bottom-item.top);
			item.draw(canvas);
			canvas.restore();
		}
	}

	private void printAction(MotionEvent event) {
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		int n = event.getPointerCount();
		int bg = (event.getAction() & MotionEvent.ACTION_POINTER_ID_MASK)
				>> MotionEvent.ACTION_POINTER_ID_SHIFT;
		for (int i = bg; i < bg + n; i++) {
			int ii = event.getActionIndex();
			event.getPointerId(ii);
			int x = (int) event.getX(ii);
			int y = (int) event.getY(ii);
		}
	}
}
