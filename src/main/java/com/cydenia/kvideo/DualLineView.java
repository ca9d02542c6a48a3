/*
 * Draws two draggable horizontal lines, a green one at y1 and a red one at y2, each with a blurred
 * white circle at both ends, and lets the user move them vertically with one or more fingers.
 * Positions are kept both in pixels and as whole percentages of the band from miny to maxy.
 * onSizeChanged turns the percents into pixels, and each accepted drag turns pixels back into
 * percents. Touch handling maps each pointer id to the line it grabbed until that pointer lifts.
 */
package com.cydenia.kvideo;

import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.util.HashMap;

public class DualLineView extends View 
{
	private static final String TAG = "TrapezoidView";
	private static boolean DEBUG = false;

	public float x1;
	public float y1;
	public float x2;
	public float y2;

	/**
	 * Start positions as percents of the miny..maxy band. They survive resizes because
	 * onSizeChanged rebuilds the pixel positions from them.
	 */
	public int y1pc = 10;
	public int y2pc = 90;

	/**
	 * miny and maxy bound where the lines may be dragged and scale the percentages. Both start at
	 * 0, so both lines sit at miny until a caller sets maxy above miny.
	 */
	public float miny;

	/**
	 * Half-height in pixels of the grab band around each line: a touch at y counts for line y1
	 * when y1 - 30 <= y < y1 + 30.
	 */
	private static final int TOUCH_ALLOW = 30;
	public float maxy;

	/**
	 * Maps a pointer id to the line it grabbed: 12 means the y1 line and 34 the y2 line. Entries
	 * are added on down and removed on up.
	 */
	HashMap<Integer, Integer> pointIds = new HashMap<Integer, Integer>();

	private Paint mShadowPaint = new Paint(0);
	private Paint mLinePaint;

	public DualLineView(Context context) 
	{
		super(context);
		miny = 0;
		maxy = 0;

		mShadowPaint.setColor(Color.WHITE);
		mShadowPaint.setMaskFilter(new BlurMaskFilter(8, BlurMaskFilter.Blur.NORMAL));

		mLinePaint = new Paint(0);
		mLinePaint.setColor(Color.GREEN);
		mLinePaint.setStrokeWidth(5.0f);
	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		if(DEBUG)Log.i(TAG, "onSizeChanged to " + String.format("%dx%x from %dx%d", w, h, oldw, oldh));
		convertPercentsToPosition();
	}

	@Override
	public void onDraw(Canvas canvas)
	{
		if(DEBUG)Log.i(TAG, "onDraw");

		// One paint is recolored before each line, so the order of the setColor and drawLine calls
		// decides which line is green and which is red.
		mLinePaint.setColor(Color.GREEN);
		canvas.drawLine(x1, y1, x2, y1, mLinePaint);

		mLinePaint.setColor(Color.RED);
		canvas.drawLine(x1, y2, x2, y2, mLinePaint);

		// Radius 20 matches the 20-pixel inset of x1 and x2, so the left and right end circles
		// just reach the view's edges.
		canvas.drawCircle(x1, y1, 20, mShadowPaint);
		canvas.drawCircle(x2, y1, 20, mShadowPaint);

		canvas.drawCircle(x1, y2, 20, mShadowPaint);
		canvas.drawCircle(x2, y2, 20, mShadowPaint);

		super.onDraw(canvas);
	}

	/**
	 * Example: miny 100, maxy 600, y1pc 10 and y2pc 90 give height_mul 5, y1 = 50 + 100 = 150 and
	 * y2 = 450 + 100 = 550. x2 uses getWidth(), so the line ends are only right once the view has
	 * a size.
	 */
	public void convertPercentsToPosition()
	{
		float height_mul = (maxy - miny) / 100.0f;

		x1 = 20;
		x2 = this.getWidth() - 20;

		y1 = y1pc * height_mul;
		y2 = y2pc * height_mul;

		y1 += miny; 
		y2 += miny;
	}

	/**
	 * Inverse of convertPercentsToPosition, truncating to int: with miny 100 and maxy 600, y1 at
	 * 152 gives (52 / 500) * 100 = 10.4, stored as 10, so small drags can leave the stored percent
	 * unchanged.
	 */
	public void convertPositionToPercents()
	{
		y1pc = (int)(((this.y1 - miny) / (maxy - miny)) * 100.0f);
		y2pc = (int)(((this.y2 - miny) / (maxy - miny)) * 100.0f);
	}


	/**
	 * 	The basic gist here is to allow the touches to specify which points are being used,
	 * 	which allows multi-finger control of points.
	 */

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		final int action = ev.getActionMasked();
		switch(action)
		{
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_POINTER_DOWN:
		{
			captureDown(ev);
			break;
		}

		case MotionEvent.ACTION_MOVE:
		{
			capturePointerMoves(ev);
			break;
		}

		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
		{
			captureUp(ev);
			break;
		}
		}
		invalidate();
		return true;
	}

	private void captureDown(MotionEvent ev)
	{
		// getActionIndex picks the pointer whose down caused this event. A second finger arrives
		// as ACTION_POINTER_DOWN with its own index.
		final int pointerIndex = ev.getActionIndex();
		final int pointerId = ev.getPointerId(pointerIndex);

		//grab the location
		final float x = ev.getX(pointerIndex);
		final float y = ev.getY(pointerIndex);

		checkPoint(pointerId, x, y);
	}

	private void captureUp(MotionEvent ev)
	{
		final int pointerIndex = ev.getActionIndex();
		final int pointerId = ev.getPointerId(pointerIndex);

		uncheckPoint(pointerId);
	}

	private void capturePointerMoves(MotionEvent ev)
	{
		// ACTION_MOVE carries every active pointer, so each one is looked up in pointIds. Pointers
		// that grabbed no line are ignored.
		final int length = ev.getPointerCount();

		for(int i = 0; i < length; i++)
		{
			int id = ev.getPointerId(i);

			try
			{
				if(pointIds.containsKey(id))
				{
					boolean changed = false;
					Integer point = pointIds.get(id);

					float x = ev.getX(i);
					float y = ev.getY(i);

					if(point.intValue() == 12)
					{
						// A move that would put y1 at or below y2, or above miny, is dropped
						// rather than clamped, so a fast drag can stop short of the limit. The y2
						// branch mirrors this against y1 and maxy.
						if(y < y2 && y >= miny)
						{
							changed = true;
							this.y1 = y;
						}
					}
					else if(point.intValue() == 34)
					{
						if(y > y1 && y <= maxy)
						{
							changed = true;
							this.y2 = y;
						}
					}

					if(changed)
						convertPositionToPercents();
				}
			}
			catch(IndexOutOfBoundsException ex)
			{
				//possible if there are less pointers then expected
			}
		}
	}

	private void checkPoint(int pointerId, float x, float y)
	{

		// The y1 band is tested first, so when the lines are less than 60 pixels apart and a touch
		// falls in both bands, it grabs y1. A touch outside both bands leaves the pointer
		// unmapped.
		if(y >= y1 - TOUCH_ALLOW && y < y1 + TOUCH_ALLOW)
			pointIds.put(pointerId, 12);
		else if(y >= y2 - TOUCH_ALLOW && y < y2 + TOUCH_ALLOW)
			pointIds.put(pointerId, 34);
	}

	private void uncheckPoint(int pointerId)
	{
		// Pointers that grabbed no line have no entry, so lifting them changes nothing.
		if(pointIds.containsKey(pointerId))
			pointIds.remove((Integer)pointerId);
	}
}
