/*
 * Draws a four-cornered outline with a blurred handle at each corner and lets touches drag the
 * corners. Each corner is held both as an integer percentage of the view size (xNpc/yNpc) and as a
 * pixel position (xN/yN). onSizeChanged turns the percentages into pixels, drags edit only the
 * pixels, and convertPositionToPercents must be called to copy them back. A pointer that goes down
 * within TOUCH_ALLOW of a corner is bound to that corner's number in pointIds. Its moves then
 * update that corner, but only if the corner stays on its side of the others, and lifting the
 * pointer unbinds it.
 */
package com.cydenia.kvideo;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;

public class TrapezoidView extends View {
	
	private static final String TAG = "TrapezoidView";
	/**
	 * Gates the size and draw logging.
	 */
	private static boolean DEBUG = false;
	public float x1;
	public float x2;
	public float x3;
	public float x4;
	public float y1;
	public float y2;
	public float y3;
	public float y4;
		
	/**
	 * Half-width in pixels of the square hit box around each corner.
	 */
	private static final int TOUCH_ALLOW = 30;
	
	/**
	 * The defaults place the corners 10% in from each edge; on a 1000x500 view, corner 1 lands at
	 * (100, 50).
	 */
	public int x1pc = 10;
	public int y1pc = 10;
	public int x2pc = 90;
	public int y2pc = 10;
	public int x3pc = 90;
	public int y3pc = 90;
	public int x4pc = 10;
	public int y4pc = 90;
	
	HashMap<Integer,PointF> touchPoints = new HashMap<Integer,PointF>();
	/**
	 * Maps a pointer id to the corner number it drags (1 to 4). The move checks keep 1 top-left, 2
	 * top-right, 3 bottom-right and 4 bottom-left.
	 */
	HashMap<Integer,Integer> pointIds = new HashMap<Integer,Integer>();

	private Paint mShadowPaint;
	private Paint mLinePaint;

	public TrapezoidView(Context context) {
		super(context);
		mShadowPaint = new Paint(0);
		mShadowPaint.setColor(Color.WHITE);
		// Blur radius 8 softens the edge of the handle circles.
		mShadowPaint.setMaskFilter(new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL));

		mLinePaint = new Paint(0);
		mLinePaint.setColor(Color.WHITE);
		mLinePaint.setStrokeWidth(5);
	}


	@Override 
	public void onSizeChanged (int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (DEBUG) Log.i(TAG,"onSizeChanged to "+String.format("%dx%d from %dx%d", w, h, oldw, oldh));
		// Pixels are rebuilt from the percentages, so any drags not yet copied back with
		// convertPositionToPercents are lost on resize.
		convertPercentsToPosition();
		
	}
	
	
	@Override
    public void onDraw(Canvas canvas) {
		
		if (DEBUG) Log.i(TAG,"onDraw");
		
		canvas.drawLine(x1, y1, x2, y2,mLinePaint);
		canvas.drawLine(x2, y2, x3, y3, mLinePaint);
		canvas.drawLine(x3, y3, x4, y4, mLinePaint);
		canvas.drawLine(x4, y4, x1, y1, mLinePaint);
		
		// Drawn after the lines, so the radius-20 handles sit on top of the edges.
		canvas.drawCircle(x1, y1, 20, mShadowPaint);
		canvas.drawCircle(x2, y2, 20, mShadowPaint);
		canvas.drawCircle(x3, y3, 20, mShadowPaint);
		canvas.drawCircle(x4, y4, 20, mShadowPaint);

	    super.onDraw(canvas);
	}
	
	void convertPercentsToPosition() {
		// Pixels per percent; a width of 800 gives 8.0, so x2pc 90 becomes x2 720.
		float width_mul = (float)getWidth() / 100.0f;
		float height_mul = (float)getHeight() / 100.0f;
		
		x1 = (float)x1pc * width_mul;
		x2 = (float)x2pc * width_mul;
		x3 = (float)x3pc * width_mul;
		x4 = (float)x4pc * width_mul;
		
		y1 = (float)y1pc * height_mul;
		y2 = (float)y2pc * height_mul;
		y3 = (float)y3pc * height_mul;
		y4 = (float)y4pc * height_mul;
	}
	
	public void convertPositionToPercents() {
		// The cast truncates: x1 of 123.9 on width 1000 gives 12.39, stored as 12.
		x1pc = (int)((x1 / (float)getWidth()) * 100.0f);
		x2pc = (int)((x2 / (float)getWidth()) * 100.0f);
		x3pc = (int)((x3 / (float)getWidth()) * 100.0f);
		x4pc = (int)((x4 / (float)getWidth()) * 100.0f);
		
		y1pc = (int)((y1 / (float)getHeight()) * 100.0f);
		y2pc = (int)((y2 / (float)getHeight()) * 100.0f);
		y3pc = (int)((y3 / (float)getHeight()) * 100.0f);
		y4pc = (int)((y4 / (float)getHeight()) * 100.0f);
	}
	
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Masking removes the pointer index bits, so the second and later fingers match
		// ACTION_POINTER_DOWN and ACTION_POINTER_UP.
		int action = event.getActionMasked();
	    
	    switch (action) {
	    case MotionEvent.ACTION_DOWN:
	    case MotionEvent.ACTION_POINTER_DOWN:
	    	captureDown(event);
	    	break;
	    case MotionEvent.ACTION_UP:
	    case MotionEvent.ACTION_POINTER_UP:
	    	captureUp(event);
	    	break;
	    case MotionEvent.ACTION_MOVE:
	    	capturePointerMoves(event);
	        break;
	    }
	    		    
	    // Redraws after every event. Returning true keeps this view receiving the rest of the
	    // gesture.
	    invalidate();
	    return true;
	}
	
	private void captureDown(MotionEvent event) {
		// The action index identifies the single pointer that went down; its stable id is what
		// pointIds stores.
		int index = event.getActionIndex();
    	int id = event.getPointerId(index);
    	float x = event.getX(index);
        float y = event.getY(index);
        checkPoint(id,x,y);
	}
	
	private void captureUp(MotionEvent event) {
		int index = event.getActionIndex();
    	int id = event.getPointerId(index);
        uncheckPoint(id);
	}
	
	private void capturePointerMoves(MotionEvent event) {
		int length = event.getPointerCount();
		// A move event carries every pointer still down, so each bound pointer updates its own
		// corner in one pass.
		for (int i=0; i<length; i++) {
			int id = event.getPointerId(i);
			try {
				if (pointIds.containsKey(id)) {
					Integer point = pointIds.get(id);
					
					float x = event.getX(i);
					float y = event.getY(i);
					
					if (point == 1) {
							//Check against other points so that they don't cross
							if (x < x2 && y < y3 && y < y4 && x < x3) {
								x1 = x;
								y1 = y;
							}
					} else if (point == 2) {
						if (x > x1 && y < y3 && y < y4 && x > x4) {
							x2 = x;
							y2 = y;
						}
					} else if (point == 3) {
						if (y > y1 && y > y2 && x > x4 && x > x1) {
							x3 = x;
							y3 = y;
						}
					} else if (point == 4) {
						if (y > y1 && y > y2 && x < x3 && x < x2) {
							x4 = x;
							y4 = y;
						}
					}
				}
			} catch (IndexOutOfBoundsException e) {
				//Just don't do anything if point value is not available
			}
		}
	}
	
	private void checkPoint(int id, float x, float y) {
		// Each hit box is half-open, from x1 - 30 up to but not including x1 + 30. Corners are
		// tried in order 1 to 4, so the lower number wins where boxes overlap. A touch outside
		// every box binds nothing, and its moves are ignored.
		if (x >= x1 - TOUCH_ALLOW && x < x1 + TOUCH_ALLOW && y >= y1 - TOUCH_ALLOW && y < y1 + TOUCH_ALLOW) {
			pointIds.put(id,1);
		} else if (x >= x2 - TOUCH_ALLOW && x < x2 + TOUCH_ALLOW && y >= y2 - TOUCH_ALLOW && y < y2 + TOUCH_ALLOW) {
			pointIds.put(id,2);
		} else if (x >= x3 - TOUCH_ALLOW && x < x3 + TOUCH_ALLOW && y >= y3 - TOUCH_ALLOW && y < y3 + TOUCH_ALLOW) {
			pointIds.put(id,3);
		} else if (x >= x4 - TOUCH_ALLOW && x < x4 + TOUCH_ALLOW && y >= y4 - TOUCH_ALLOW && y < y4 + TOUCH_ALLOW) {
			pointIds.put(id,4);
		} 
	}
	
	private void uncheckPoint(int id) {
		// An id that was never bound is left alone.
		if (pointIds.containsKey(id)) {
			pointIds.remove(id);
		}
	}
	

}
