/*
 * Draws a radio button as one segment of a segmented control. When no background drawable is set,
 * it fills the segment with a vertical gradient, then draws the label centred horizontally. The
 * fill and text colour follow the checked state. onDraw does not call the superclass, so it
 * replaces the radio button's usual drawing entirely.
 */
package com.cydenia.kvideo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class SegmentedControlButton extends RadioButton {
	private static final float TEXT_SIZE=16f;
	private Paint _textPaint=new Paint();
	/**
	 * Horizontal centre, set in onSizeChanged; it stays 0 until the first layout.
	 */
	private float mX;
	private GradientDrawable _checkedgrad=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
					new int[] { 0xFFDCDCDC, 0xFF111111 });
	private GradientDrawable _uncheckedgrad=new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
					new int[] { 0xFFA5A5A5, 0xFF000000 });
	
	public SegmentedControlButton(Context context) {
		super(context);
	}

	public SegmentedControlButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SegmentedControlButton(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override 
	public void onDraw(Canvas canvas) {
		String text=getText().toString();
		_textPaint.setAntiAlias(true);
		//get his length
		_textPaint.setTextSize(getTextSize());
		final float currentWidth = _textPaint.measureText(text);
		final float currentHeight = _textPaint.measureText("x");
		// With CENTER alignment, the x given to drawText is the text's middle, so mX centres the
		// label.
		_textPaint.setTextAlign(Paint.Align.CENTER);
		float x = canvas.getWidth();
		float textWidth = _textPaint.measureText(text);
		if (isChecked()) {
			// A background set on the view takes precedence; the gradient is painted only when
			// there is none.
			if (getBackground()==null) {
				_checkedgrad.setBounds(0, 0, getWidth(), getHeight());
				_checkedgrad.draw(canvas);
			}
			_textPaint.setColor(Color.WHITE);
		} else {
			if (getBackground()==null) {
				_uncheckedgrad.setBounds(0, 0, getWidth(), getHeight());
				_uncheckedgrad.draw(canvas);
			}
			_textPaint.setColor(Color.LTGRAY);
		}
		final float x2 = (getWidth()/2) - currentWidth;
		// Baseline is half the height plus the measured width of "x". For example, height 40 and
		// an "x" 8 wide give y 28.
		final float y = (getHeight()/2) + currentHeight;
		canvas.drawText(text, mX, y, _textPaint);

	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // For example, a segment 120 pixels wide gives mX 60.
        mX = w * 0.5f;
    }

}
