package com.cydenia.kvideo;

import android.graphics.Point;
import android.graphics.Rect;

/**
 * Callbacks of a StreamView. They may arrive off the UI thread, so implementers post their view
 * work to it.
 */
public interface StreamViewListener
{
	/** The rectangle the picture is drawn in (StreamView.videoSize) has changed. */
	public void StreamViewResized(StreamView sv, Rect rect);

	/** The stream is running and videoSize is set. */
	public void StreamViewStarted(StreamView sv);

	/** The stream has ended. */
	public void StreamViewStopped(StreamView sv);

	/** The stream could not be opened or broke off. */
	public void StreamViewFailed(StreamView sv);

	/** A finger went down at coords (relative to the video rectangle). */
	public void StreamViewGotTouch(StreamView sv, Point coords, Rect relativeSize, Byte pointerCount);

	/** A finger moved from originCoords to relativeCoords. */
	public void StreamViewGotTouchMove(StreamView sv, Point originCoords, Point relativeCoords, Rect relativeSize, Byte pointerCount);

	/** The last finger went up at coords. */
	public void StreamViewGotTouchRelease(StreamView sv, Point coords, Rect relativeSize, Byte pointerCount);

	/** The touch gesture was cancelled. */
	public void StreamViewGotTouchCancel(StreamView sv, Point coords, Rect relativeSize, Byte pointerCount);
}
