// Stand-in for StreamView, the live-stream view of the camera (RTSP client, H.264 decoder and
// OpenGL YUV renderer, none of which exist in this tree). It opens no connection and decodes
// nothing: it keeps the stream URL, draws a plain dark frame with that URL in it, and reports the
// same StreamViewListener events a real stream would (started once laid out, resized, stopped on
// close, touches when input events are enabled).
package com.cydenia.kvideo;

import java.io.Closeable;
import java.io.IOException;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;

public class StreamView extends FrameLayout implements Closeable
{
	/** Where the picture is drawn, in this view's coordinates. Set once the view is laid out. */
	public Rect videoSize = null;

	private final StreamViewListener _listener;
	// Kept for the renderer the real view has; this stand-in draws no GL.
	private final KGLSetup _glsetup;
	// Callbacks are delivered later from the main looper, as a real stream thread would deliver
	// them, never from inside open() or close().
	private final Handler _handler = new Handler(Looper.getMainLooper());

	private final ImageButton _deleteButton;
	private final Paint _textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private String _url = null;
	private boolean _started = false;
	private boolean _paused = false;
	private boolean _inputEvents = true;
	private boolean _fullScreen = false;
	private Point _touchOrigin = null;

	public StreamView(Context context, StreamViewListener listener, KGLSetup glsetup)
	{
		super(context);
		_listener = listener;
		_glsetup = glsetup;

		setWillNotDraw(false);
		setBackgroundColor(Color.rgb(16, 16, 16));

		float density = getResources().getDisplayMetrics().density;
		_textPaint.setColor(Color.LTGRAY);
		_textPaint.setTextSize(14 * density);
		_textPaint.setTextAlign(Paint.Align.CENTER);

		_deleteButton = new ImageButton(context);
		_deleteButton.setImageResource(R.drawable.close);
		_deleteButton.setBackgroundColor(Color.TRANSPARENT);
		_deleteButton.setVisibility(View.GONE);
		_deleteButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Deleting a view closes its stream (the listener gets StreamViewStopped) and takes
				// it out of its grid.
				try
				{
					close();
				}
				catch (IOException e)
				{
				}
				ViewGroup parent = (ViewGroup) getParent();
				if (parent != null)
				{
					parent.removeView(StreamView.this);
				}
			}
		});
		int size = (int) (40 * density);
		addView(_deleteButton, new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.RIGHT));
	}

	/** With input events enabled, touches are reported to the listener and consumed. */
	public void enableInputEvents(boolean enable)
	{
		_inputEvents = enable;
	}

	/**
	 * Fill the whole view instead of keeping the stream's aspect. Without a decoded picture there
	 * is no aspect to keep, so the frame always fills the view.
	 */
	public void setFullScreen(boolean fullScreen)
	{
		_fullScreen = fullScreen;
	}

	public void toggleDeleteButton()
	{
		_deleteButton.setVisibility(_deleteButton.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
		_deleteButton.bringToFront();
	}

	/** Starts the stream at url. StreamViewStarted follows once the view has a size. */
	public void open(String url)
	{
		_url = url;
		_started = false;
		invalidate();
		if (getWidth() > 0 && getHeight() > 0)
		{
			reportStarted();
		}
	}

	@Override
	public void close() throws IOException
	{
		if (_url == null)
		{
			return;
		}
		_url = null;
		_started = false;
		invalidate();
		_handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				_listener.StreamViewStopped(StreamView.this);
			}
		});
	}

	public void onResume()
	{
		_paused = false;
		invalidate();
	}

	public void onPause()
	{
		_paused = true;
		invalidate();
	}

	/**
	 * The delete button sits in the top right corner. It is placed here, measured or not, because a
	 * grid may lay this view out without measuring it.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		int size = ((FrameLayout.LayoutParams) _deleteButton.getLayoutParams()).width;
		_deleteButton.measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY));
		_deleteButton.layout(right - left - size, 0, right - left, size);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		if (_url == null || w <= 0 || h <= 0)
		{
			return;
		}
		if (!_started)
		{
			reportStarted();
		}
		else
		{
			videoSize = new Rect(0, 0, w, h);
			final Rect rect = new Rect(videoSize);
			_handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					if (_url != null)
					{
						_listener.StreamViewResized(StreamView.this, rect);
					}
				}
			});
		}
	}

	private void reportStarted()
	{
		_started = true;
		videoSize = new Rect(0, 0, getWidth(), getHeight());
		final String url = _url;
		_handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Only if this open is still the current one.
				if (url == _url)
				{
					_listener.StreamViewStarted(StreamView.this);
				}
			}
		});
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);
		String text = (_url != null) ? _url : "no stream";
		if (_paused)
		{
			text += " (paused)";
		}
		canvas.drawText(text, getWidth() / 2f, getHeight() / 2f - (_textPaint.ascent() + _textPaint.descent()) / 2f, _textPaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!_inputEvents || videoSize == null)
		{
			return super.onTouchEvent(event);
		}
		Point p = new Point((int) event.getX() - videoSize.left, (int) event.getY() - videoSize.top);
		Rect rect = new Rect(videoSize);
		Byte count = Byte.valueOf((byte) event.getPointerCount());
		switch (event.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			_touchOrigin = p;
			_listener.StreamViewGotTouch(this, p, rect, count);
			break;
		case MotionEvent.ACTION_MOVE:
			_listener.StreamViewGotTouchMove(this, _touchOrigin != null ? _touchOrigin : p, p, rect, count);
			break;
		case MotionEvent.ACTION_UP:
			_touchOrigin = null;
			_listener.StreamViewGotTouchRelease(this, p, rect, count);
			break;
		case MotionEvent.ACTION_CANCEL:
			_touchOrigin = null;
			_listener.StreamViewGotTouchCancel(this, p, rect, count);
			break;
		default:
			break;
		}
		return true;
	}
}
