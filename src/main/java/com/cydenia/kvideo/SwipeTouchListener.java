/*
 * Turns raw touch events on a view into swipe, tap, long-press and down callbacks that a subclass
 * implements. onTouch records where each touch starts and claims sideways drags from the parent.
 * It passes every event to a GestureDetector whose listener classifies flings by distance and
 * speed. onTouch always returns true, so the view consumes the whole gesture.
 */
package com.cydenia.kvideo;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

public abstract class SwipeTouchListener implements View.OnTouchListener {

	private final GestureDetector gdt = new GestureDetector(new GestureListener());
	/**
	 * Start point of the current touch, set on each ACTION_DOWN and read by the moves that follow.
	 */
	private float downX, downY;
    @Override
    public boolean onTouch(View view, MotionEvent event) {
    	
    	// A move that goes sideways past the touch slop is this view's swipe: its parents (a pager)
    	// leave it alone. Vertical moves stay with them, so a list still scrolls.
    	if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
    		downX = event.getX();
    		downY = event.getY();
    	} else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
    		float dx = Math.abs(event.getX() - downX);
    		// For example, with slop 16, down at (100,100) and a move to (130,110), dx is 30,
    		// which exceeds both 16 and the vertical 10, so the parent is told not to intercept.
    		if (dx > ViewConfiguration.get(view.getContext()).getScaledTouchSlop() && dx > Math.abs(event.getY() - downY))
    			view.getParent().requestDisallowInterceptTouchEvent(true);
    	}
    	gdt.onTouchEvent(event);
    	
        // Returning true for the down event is what keeps the later move and up events coming to
        // this listener.
        return true;
    }

    private final class GestureListener extends GestureDetector.SimpleOnGestureListener {

        /**
         * Distance is in pixels; the velocity threshold is in pixels per second.
         */
        private static final int SWIPE_MIN_DISTANCE = 40;
        private static final int SWIPE_THRESHOLD_VELOCITY = 100;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean result = false;
            if (e1 == null || e2 == null) {
            	// need more than one motion event for a swipe
            	return false;
            }
            // Horizontal checks come first, so a diagonal fling that passes both tests counts as
            // horizontal. For example, moving from x 200 to 120 with velocityX -500 gives 80 > 40
            // and 500 > 100, so onRightToLeft fires.
            if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                onRightToLeft();
                result = true;
            } else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
                    onLeftToRight();
                    result = true;
            }
            else if (e1.getY() - e2.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                onBottomToTop();
                result = true;
            } else if (e2.getY() - e1.getY() > SWIPE_MIN_DISTANCE && Math.abs(velocityY) > SWIPE_THRESHOLD_VELOCITY) {
                onTopToBottom();
                result = true;
            }

            return result;
        }
    
        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
        	onTapUp();
            return true;
        }
        
        @Override
        public void onLongPress(MotionEvent e)
        {
        	longPress();
        }
        
        @Override
        public boolean onDown(MotionEvent e)
        {
        	downPress();
        	// onTouch ignores the detector's result, so returning false here does not stop fling,
        	// tap or long-press detection.
        	return false;
        }
        
    }
    
	public abstract void onRightToLeft();
    public abstract void onLeftToRight();
    public abstract void onBottomToTop();
    public abstract void onTopToBottom();
    public abstract void onTapUp();
    public abstract void longPress();
    public abstract void downPress();
}
