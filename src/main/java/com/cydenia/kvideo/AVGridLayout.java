package com.cydenia.kvideo;

import android.content.Context;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Scroller;

/**
 * Children sit in cells of _columns per row and _rows per block. Measured width is one parent
 * width per page, and the view scrolls only horizontally through _viewPortX.
 */
public class AVGridLayout extends ViewGroup implements GestureDetector.OnGestureListener {
	private static final String TAG="AVGridLayout";
	private static boolean DEBUG = false;

	private int _rows = 1;
	private int _columns = 1;

	// view offsets
	private int _viewPortX;
	private int _viewPortY;

	// maximum X scroll offset
	private int _maxX;

	// maximum Y scroll offset
	private int _maxY = 0;

	private Scroller _scroller = null;
	private GestureDetector _gestureScanner;

	/**
	 * rows and columns must be at least 1; both are used as divisors in measure and layout.
	 */
	public AVGridLayout( Context context, int rows, int columns ) {
		super( context, null, 0 );

		_rows = rows;
		_columns = columns;

		// set up the gesture detector and scroller
		_gestureScanner = new GestureDetector(context, this);

		_scroller = new Scroller(context);
	}

	@Override
	protected void onMeasure( int widthMeasureSpec, int heightMeasureSpec ) {

		int totalWidth = View.MeasureSpec.getSize(widthMeasureSpec);
		int totalHeight = View.MeasureSpec.getSize(heightMeasureSpec);

		// One page is the width the parent offers; its own measured width is not set yet while it
		// measures its children.
		int pw = totalWidth;

		// Given the total number of views and the number of our layout
		// columns determine the total horizontal width.

		int count = getChildCount();
		// Ceiling division: 7 children in 2 columns gives 4 rows, and 4 rows at 2 rows per page
		// gives 2 pages.
		int numrows = (count/_columns)+((count%_columns==0)?0:1);
		int numpages = (numrows/_rows)+((numrows%_rows==0)?0:1);

		if( DEBUG ) Log.i( TAG, String.format( "onMeasure,  %d, %d", totalWidth, totalHeight));
		// With no children, numpages is 0 and the measured width is 0.
		int mwidth = pw*(numpages);

		// _maxX is the left edge of the last page: 2 pages of width 480 give 480.
		if( numpages > 0 )
			_maxX = (numpages-1)*pw;
		else
			_maxX = 0;

		// Each child is measured to the cell onLayout gives it.
		int cellw = View.MeasureSpec.makeMeasureSpec((count > 1) ? pw/_columns : pw, View.MeasureSpec.EXACTLY);
		int cellh = View.MeasureSpec.makeMeasureSpec((count > 1) ? totalHeight/_rows : totalHeight, View.MeasureSpec.EXACTLY);
		for( int i = 0; i < count; i++ )
			getChildAt( i ).measure( cellw, cellh );

		setMeasuredDimension(mwidth, totalHeight );
	}

	public void scrollNow( float x, float y ) {
		_viewPortX = (int) x;
		_viewPortY = (int) y;
		requestLayout();
	}


	@Override
	protected void onLayout( boolean changed, int l, int t, int r, int b ) {

		int count = getChildCount();

		// Cells divide one page (the parent's width, which onMeasure was offered), not the width of
		// all pages.
		int pw = ((View) this.getParent()).getMeasuredWidth();
		int ph = this.getMeasuredHeight();

		int width = pw;
		int height = ph;

		// Set the camera players iteratively across the desired number of allowed rows and colums

		// total area of the layout
		int gridwidth = width;
		int gridheight = height;

		// If the count of views > 1 then set each one to calculated width
		if( count > 1 ) {
			gridwidth = width/_columns;
			gridheight = height/_rows;

		}

		int cnum = 1;
		int rnum = 1;
		int xpos = 0;
		int ypos = 0;

		for( int i = 0; i < count; i++ ) {
			View v = getChildAt( i );

			// Only the X viewport offset moves children; _viewPortY does not affect placement.
			v.layout( xpos-_viewPortX, 
					ypos, 
					gridwidth+xpos-_viewPortX, 
					gridheight+ypos);


			// First set out the columns up to the max allowed then advance
			// to the next row offset and reset the column counter.
			if( cnum == _columns ) {
				if( rnum == _rows ) {
					cnum = 1;
					rnum = 1;
					xpos+=gridwidth;
					ypos=0;
				} else {
					// new row: move xpos back to this page's first column and bump the next row
					// start offset.
					ypos+=gridheight;
					xpos-=(_columns-1)*gridwidth;
					cnum=1;
					rnum++;
				}
			} else {
				// new column . allow the loop to step next to the next image
				cnum++;
				xpos+=gridwidth;
			}
		}

		// A fling advances through repeated layout passes. Each pass applies the scroller's next
		// position and posts another layout request, until computeScrollOffset reports the fling
		// has ended.
		if( _scroller.computeScrollOffset() ) {
			scrollNow( _scroller.getCurrX(), _scroller.getCurrY() );
			post( new Runnable()
				{
					public void run() {
						AVGridLayout.this.requestLayout(); 
					}
				});
		} 

	}


	// touch and gesture functions
	@Override
	public boolean onTouchEvent( MotionEvent me ) {

		if( DEBUG ) Log.i( TAG, "onTouchEvent" );

		boolean ret = _gestureScanner.onTouchEvent(me);
		if( DEBUG ) Log.i( TAG, ret ? "ontouch true":"ontouch false" );
		return ret;
	}


	public boolean onFling( MotionEvent e1, MotionEvent e2, float velocityX, float velocityY ) {

		// Velocities are negated because dragging right must lower the viewport X. Bounds keep the
		// fling within 0.._maxX.
		_scroller.fling(_viewPortX, _viewPortY, (int) -velocityX, (int) -velocityY, 0, _maxX, 0, _maxY);
		if( DEBUG ) Log.i( TAG, String.format( "onFling %f, %f", velocityX, velocityY ));
		requestLayout();
		return true;
	}


	public boolean onScroll( MotionEvent e1, MotionEvent e2, float distanceX, float distanceY ) {

		if( DEBUG ) Log.i( TAG, "onScroll" );

		// distanceX is the previous minus the current finger position, so dragging left moves the
		// viewport right.
		int scrollToX = _viewPortX + (int) distanceX;
		scrollToX = Math.max( Math.min(scrollToX, _maxX), 0 );
		// _maxY is never raised above 0, so Y always clamps to 0.
		int scrollToY = _viewPortY + (int) distanceY;
		scrollToY = Math.max( Math.min(scrollToY, _maxY), 0 );

		if( DEBUG ) Log.i( TAG, String.format( "Scroll to %d, %d", scrollToX, scrollToY ));

		scrollNow( scrollToX, scrollToY );
		return true;
	}


	/**
	 * Must return true, or the detector drops the gesture and no scroll or fling follows.
	 */
	public boolean onDown( MotionEvent e ) {
		if( DEBUG ) Log.i( TAG, "onDown" );

		return true;

	}


	public void onLongPress( MotionEvent e ) {
		if( DEBUG ) Log.i( TAG, "onLongPress" );

		// toggle all of the delete X's for all of the stream views 
		for( int i = 0; i < getChildCount(); i++ ) {
			View v = getChildAt( i );
			// Exact class match: subclasses of StreamView are not toggled.
			if( v.getClass() == StreamView.class ) {
				((StreamView)v).toggleDeleteButton();
			}
		}


	}


	@Override
	public void onShowPress( MotionEvent e ) {
		if( DEBUG ) Log.i( TAG, "onShowPress" );		
	}

	@Override
	public boolean onSingleTapUp( MotionEvent e ) {
		if( DEBUG ) Log.i( TAG, "onSingleTapUp" );
		return false;
	}

}
