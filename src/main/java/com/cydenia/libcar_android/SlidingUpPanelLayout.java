/*
 * Lays out two children, a main content view and a panel, and measures the main view so that it
 * ends where the collapsed panel begins. The panel is placed from mSlideOffset. A drag starts only
 * when the down event lands on the drag view; ViewDragHelper then moves the panel, and
 * DragCallback clamps it between its collapsed and expanded tops and turns its top back into
 * mSlideOffset. expandPane and collapsePane animate through the same helper, driven by
 * computeScroll, or only store the offset before the first layout. Drawing scales the fade over
 * the main view by mSlideOffset and puts the shadow at the panel's current top.
 */
package com.cydenia.libcar_android;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.ViewDragHelper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A layout with two children: the main content (first child) and a panel (second child) that
 * slides up over it. Collapsed, only collapsedHeight of the panel shows at the bottom; expanded,
 * the panel's full height shows. While sliding is enabled the panel is dragged by its drag view
 * (the dragView attribute or setDragView; the whole panel if none). The main content fades to
 * fadeColor as the panel comes up, and a shadow of shadowHeight is drawn above the panel.
 *
 * Attributes (R.styleable.SlidingUpPanelLayout): collapsedHeight (dimension), shadowHeight
 * (dimension), fadeColor (color), flingVelocity (integer, dp per second), dragView (reference).
 */
public class SlidingUpPanelLayout extends ViewGroup
{
	/**
	 * Sizes are in dp and are scaled by the display density in the constructor; the fling velocity
	 * is scaled too before it goes to the drag helper.
	 */
	private static final int DEFAULT_COLLAPSED_HEIGHT_DP = 68;
	private static final int DEFAULT_SHADOW_HEIGHT_DP = 4;
	/**
	 * A colour whose top byte is its alpha; drawChild scales that alpha by the slide offset.
	 */
	private static final int DEFAULT_FADE_COLOR = 0x99000000;
	private static final int DEFAULT_FLING_VELOCITY_DP = 400;

	private int mCollapsedHeight;
	private int mShadowHeight;
	private int mFadeColor;
	private int mFlingVelocity;
	/**
	 * Resource id of the drag view from XML, or View.NO_ID when it is not set. It is resolved in
	 * onFinishInflate, once the children exist.
	 */
	private int mDragViewResId;

	/**
	 * Set from the two children on every measure and null before the first one, which is why
	 * slideTo and draw check mSlideableView.
	 */
	private View mMainView;
	private View mSlideableView;
	private View mDragView;

	private final ViewDragHelper mDragHelper;
	private final GradientDrawable mShadow;
	private final Paint mFadePaint = new Paint();

	private boolean mSlidingEnabled = true;
	/**
	 * Whether the last ACTION_DOWN landed on the drag view. It gates interception, touch handling
	 * and tryCaptureView for the whole gesture.
	 */
	private boolean mDragViewHit = false;
	/**
	 * True until onLayout runs after an attach, so that slideTo stores the offset instead of
	 * animating a panel that has no position yet.
	 */
	private boolean mFirstLayout = true;

	/** 0 = collapsed, 1 = expanded. */
	private float mSlideOffset = 0f;
	/**
	 * Pixels the panel travels from collapsed to expanded: its measured height minus
	 * collapsedHeight, never negative.
	 */
	private int mSlideRange;

	public SlidingUpPanelLayout(Context context)
	{
		this(context, null);
	}

	public SlidingUpPanelLayout(Context context, AttributeSet attrs)
	{
		this(context, attrs, 0);
	}

	public SlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

		float density = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel; for example, 4 dp at density
		// 1.4 is 5.6 px and is stored as 6.
		mCollapsedHeight = (int) (DEFAULT_COLLAPSED_HEIGHT_DP * density + 0.5f);
		mShadowHeight = (int) (DEFAULT_SHADOW_HEIGHT_DP * density + 0.5f);
		mFadeColor = DEFAULT_FADE_COLOR;
		int flingDp = DEFAULT_FLING_VELOCITY_DP;
		mDragViewResId = View.NO_ID;

		if (attrs != null)
		{
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingUpPanelLayout);
			mCollapsedHeight = a.getDimensionPixelSize(R.styleable.SlidingUpPanelLayout_collapsedHeight, mCollapsedHeight);
			mShadowHeight = a.getDimensionPixelSize(R.styleable.SlidingUpPanelLayout_shadowHeight, mShadowHeight);
			mFadeColor = a.getColor(R.styleable.SlidingUpPanelLayout_fadeColor, mFadeColor);
			// Read as a plain integer in dp, unlike the dimension attributes, and scaled after
			// this block so that XML and default values are treated alike.
			flingDp = a.getInt(R.styleable.SlidingUpPanelLayout_flingVelocity, flingDp);
			mDragViewResId = a.getResourceId(R.styleable.SlidingUpPanelLayout_dragView, View.NO_ID);
			a.recycle();
		}
		// Truncated, not rounded; 400 dp at density 1.5 gives 600 px per second.
		mFlingVelocity = (int) (flingDp * density);

		// Goes from bottom to top, so it is darkest at the panel's edge and transparent above it;
		// draw sets its bounds on every frame.
		mShadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { 0x55000000, 0x00000000 });

		mDragHelper = ViewDragHelper.create(this, 1.0f, new DragCallback());
		// The helper reports release velocities below this minimum as zero, so a slow drag settles
		// by the half-way rule in onViewReleased.
		mDragHelper.setMinVelocity(mFlingVelocity);

		// A ViewGroup skips draw by default, and the shadow is painted in draw.
		setWillNotDraw(false);
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		if (mDragViewResId != View.NO_ID)
		{
			// Searched among the descendants; if the id is not found, mDragView stays null and the
			// whole panel serves as the drag area.
			mDragView = findViewById(mDragViewResId);
		}
	}

	/** The view that has to be touched to drag the panel; null means the whole panel. */
	public void setDragView(View dragView)
	{
		mDragView = dragView;
	}

	/** Turns dragging on or off. A slide already under way (expandPane/collapsePane) still ends. */
	public void setSlidingEnabled(boolean enabled)
	{
		mSlidingEnabled = enabled;
	}

	public void expandPane()
	{
		slideTo(1f);
	}

	public void collapsePane()
	{
		slideTo(0f);
	}

	private void slideTo(float offset)
	{
		// Before layout, the heights and mSlideRange are unknown, so the target offset is stored
		// and onLayout places the panel from it.
		if (mFirstLayout || mSlideableView == null)
		{
			// Not laid out yet: the first layout places the panel there.
			mSlideOffset = offset;
			requestLayout();
			return;
		}
		// Returns true while there is distance left to cover; the invalidation starts the
		// computeScroll loop, and mSlideOffset follows through onViewPositionChanged.
		if (mDragHelper.smoothSlideViewTo(mSlideableView, mSlideableView.getLeft(), topForOffset(offset)))
		{
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	private int collapsedTop()
	{
		// Panel top when collapsed: collapsedHeight above the bottom padding edge.
		return getHeight() - getPaddingBottom() - mCollapsedHeight;
	}

	private int topForOffset(float offset)
	{
		// Offset 0 gives collapsedTop and offset 1 gives collapsedTop minus mSlideRange. For
		// example, with height 800, no padding, collapsed height 100 and range 400, offset 0.5
		// gives 700 - 200 = 500.
		return collapsedTop() - (int) (offset * mSlideRange);
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		// After a re-attach, the next slideTo waits for layout again.
		mFirstLayout = true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Checked on every measure because both children are taken by index.
		if (getChildCount() != 2)
		{
			throw new IllegalStateException("SlidingUpPanelLayout needs exactly two children");
		}
		mMainView = getChildAt(0);
		mSlideableView = getChildAt(1);

		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// Clamped at 0 so that a very small size does not give negative specs.
		int innerWidth = Math.max(0, width - getPaddingLeft() - getPaddingRight());
		int innerHeight = Math.max(0, height - getPaddingTop() - getPaddingBottom());

		int childWidthSpec = MeasureSpec.makeMeasureSpec(innerWidth, MeasureSpec.EXACTLY);

		// The main content ends where the collapsed panel begins.
		mMainView.measure(childWidthSpec, MeasureSpec.makeMeasureSpec(Math.max(0, innerHeight - mCollapsedHeight), MeasureSpec.EXACTLY));

		int panelHeightSpec;
		// The panel's height follows its layout params and is capped at the inner height.
		// MATCH_PARENT fills that height, WRAP_CONTENT gets at most that height, and a fixed size
		// is clamped to it.
		int lpHeight = mSlideableView.getLayoutParams().height;
		if (lpHeight == LayoutParams.MATCH_PARENT)
		{
			panelHeightSpec = MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.EXACTLY);
		}
		else if (lpHeight == LayoutParams.WRAP_CONTENT)
		{
			panelHeightSpec = MeasureSpec.makeMeasureSpec(innerHeight, MeasureSpec.AT_MOST);
		}
		else
		{
			panelHeightSpec = MeasureSpec.makeMeasureSpec(Math.min(lpHeight, innerHeight), MeasureSpec.EXACTLY);
		}
		mSlideableView.measure(childWidthSpec, panelHeightSpec);

		// A panel no taller than collapsedHeight gets range 0 and cannot slide;
		// onViewPositionChanged then keeps the offset at 0.
		mSlideRange = Math.max(0, mSlideableView.getMeasuredHeight() - mCollapsedHeight);

		// Uses the spec sizes whatever their mode, so wrap_content on this layout takes all the
		// space it is offered.
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int left = getPaddingLeft();
		int top = getPaddingTop();

		mMainView.layout(left, top, left + mMainView.getMeasuredWidth(), top + mMainView.getMeasuredHeight());

		// Placing the panel from mSlideOffset rather than from its last top keeps it in place
		// across re-layouts and applies any offset stored by slideTo.
		int panelTop = topForOffset(mSlideOffset);
		mSlideableView.layout(left, panelTop, left + mSlideableView.getMeasuredWidth(), panelTop + mSlideableView.getMeasuredHeight());

		mFirstLayout = false;
	}

	private boolean isDragViewHit(int x, int y)
	{
		// Falls back to the whole panel when there is no drag view; a drag view that is not
		// VISIBLE turns dragging off.
		View v = (mDragView != null) ? mDragView : mSlideableView;
		if (v == null || v.getVisibility() != View.VISIBLE)
		{
			return false;
		}
		int[] viewLocation = new int[2];
		int[] myLocation = new int[2];
		// Compared in screen coordinates because the drag view may sit deep inside the panel,
		// whose local coordinates differ from this layout's.
		v.getLocationOnScreen(viewLocation);
		getLocationOnScreen(myLocation);
		int screenX = myLocation[0] + x;
		int screenY = myLocation[1] + y;
		return screenX >= viewLocation[0] && screenX < viewLocation[0] + v.getWidth()
				&& screenY >= viewLocation[1] && screenY < viewLocation[1] + v.getHeight();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		if (!mSlidingEnabled)
		{
			return false;
		}
		// The hit is decided on the down event and kept for the rest of the gesture, so a drag
		// that wanders off the drag view carries on.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
		{
			mDragViewHit = isDragViewHit((int) ev.getX(), (int) ev.getY());
		}
		// Children keep getting the touch until the helper sees a drag past its slop that began on
		// the drag view.
		return mDragViewHit && mDragHelper.shouldInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (!mSlidingEnabled)
		{
			return super.onTouchEvent(ev);
		}
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
		{
			mDragViewHit = isDragViewHit((int) ev.getX(), (int) ev.getY());
		}
		if (!mDragViewHit)
		{
			// Returning false on a missed down event lets the gesture go to the views below.
			return false;
		}
		mDragHelper.processTouchEvent(ev);
		// Claiming every event while the drag view is hit keeps the rest of the gesture here.
		return true;
	}

	@Override
	public void computeScroll()
	{
		// Each frame the helper moves the panel one step of its settle; invalidating again keeps
		// this method called until the settle stops.
		if (mDragHelper.continueSettling(true))
		{
			ViewCompat.postInvalidateOnAnimation(this);
		}
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime)
	{
		boolean result = super.drawChild(canvas, child, drawingTime);
		// Fades only the main view, and only while the panel is raised and the fade colour is not
		// fully transparent.
		if (child == mMainView && mSlideOffset > 0f && (mFadeColor >>> 24) != 0)
		{
			// Scales the colour's own alpha by the offset; for example, alpha 200 at offset 0.5
			// becomes 100.
			int alpha = (int) ((mFadeColor >>> 24) * mSlideOffset);
			mFadePaint.setColor((alpha << 24) | (mFadeColor & 0x00ffffff));
			// The fade stops at the panel's top so that the panel itself is never dimmed.
			int bottom = Math.min(child.getBottom(), mSlideableView.getTop());
			canvas.drawRect(child.getLeft(), child.getTop(), child.getRight(), bottom, mFadePaint);
		}
		return result;
	}

	@Override
	public void draw(Canvas canvas)
	{
		// Drawn after the children, so the shadow lies over the main content just above the panel.
		super.draw(canvas);
		if (mShadowHeight > 0 && mSlideableView != null)
		{
			int top = mSlideableView.getTop();
			mShadow.setBounds(mSlideableView.getLeft(), top - mShadowHeight, mSlideableView.getRight(), top);
			mShadow.draw(canvas);
		}
	}

	private class DragCallback extends ViewDragHelper.Callback
	{
		@Override
		public boolean tryCaptureView(View child, int pointerId)
		{
			// Captures only the panel, and only when the gesture began on the drag view.
			return mSlidingEnabled && mDragViewHit && child == mSlideableView;
		}

		@Override
		public int getViewVerticalDragRange(View child)
		{
			// A non-zero range makes the helper count vertical movement when it checks for a drag.
			return mSlideRange;
		}

		@Override
		public int clampViewPositionVertical(View child, int top, int dy)
		{
			int collapsed = collapsedTop();
			// Keeps the top between the expanded position (collapsed minus range) and the
			// collapsed one; with collapsed 700 and range 400, a top of 250 becomes 300.
			return Math.max(collapsed - mSlideRange, Math.min(top, collapsed));
		}

		@Override
		public void onViewPositionChanged(View changedView, int left, int top, int dx, int dy)
		{
			// The inverse of topForOffset: top 500 with collapsed 700 and range 400 gives 0.5.
			// invalidate then redraws the fade and the shadow.
			mSlideOffset = (mSlideRange > 0) ? (float) (collapsedTop() - top) / mSlideRange : 0f;
			invalidate();
		}

		@Override
		public void onViewReleased(View releasedChild, float xvel, float yvel)
		{
			float target;
			// An upward fling (negative y velocity) expands and a downward one collapses; with no
			// fling, a panel past half-way expands.
			if (yvel < 0)
			{
				target = 1f;
			}
			else if (yvel > 0)
			{
				target = 0f;
			}
			else
			{
				target = (mSlideOffset > 0.5f) ? 1f : 0f;
			}
			// Starts the settle, which computeScroll then drives frame by frame.
			mDragHelper.settleCapturedViewAt(releasedChild.getLeft(), topForOffset(target));
			invalidate();
		}
	}
}
