/*
 * Tests of live viewing. They cover MainActivity's page 0 with its stream and camera settings,
 * AVGridLayout's paging, long press and measuring, and the end of ViewFinderFragment's recording
 * timer. streamIn finds the StreamView among the direct children of the viewfinder layout. urlOf
 * reads that view's private "_url" field by reflection. The page-0 test drives the inherited
 * activity controller through configuration changes, pause and resume, and stops and restarts the
 * camera. The grid tests build AVGridLayout alone in a plain Activity and feed it hand-made
 * MotionEvents.
 */
package com.valretor.VicoViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.cydenia.kvideo.AVGridLayout;
import com.cydenia.kvideo.CameraRequestHelper;
import com.cydenia.kvideo.StreamView;
import com.cydenia.kvideo.StreamViewListener;
import com.cydenia.kvideo.ViewFinderFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;

public class LiveViewTest extends AppTestBase
{
	/** The stand-in StreamView in the view finder under root, or null. */
	static StreamView streamIn(View root)
	{
		// Only direct children of relativeLayout1 are searched, and the first StreamView wins. A
		// missing layout or no StreamView both give null.
		ViewGroup layout = (ViewGroup) root.findViewById(R.id.relativeLayout1);
		for (int i = 0; layout != null && i < layout.getChildCount(); i++)
			if (layout.getChildAt(i) instanceof StreamView)
				return (StreamView) layout.getChildAt(i);
		return null;
	}

	static String urlOf(StreamView sv) throws Exception
	{
		// getDeclaredField sees only fields declared on StreamView itself and throws
		// NoSuchFieldException if "_url" is renamed.
		Field f = StreamView.class.getDeclaredField("_url");
		f.setAccessible(true);
		return (String) f.get(sv);
	}

	@Test
	public void pageZeroShowsTheStreamAndCameraSettingsAndFollowsTheCamera() throws Exception
	{
		startCamera();
		final MainActivity activity = startConnected();
		// The ViewPager follows the action bar's navigation selection, and page 0 is reachable
		// here because the camera is connected.
		activity.getActionBar().setSelectedNavigationItem(0);
		idle();
		assertEquals(0, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
		final View top = activity.findViewById(R.id.viewfinder_top);
		waitFor("stream", 15000, () -> streamIn(top) != null);
		assertEquals("rtsp://127.0.0.2/stream2", urlOf(streamIn(top)));
		assertEquals(View.INVISIBLE, top.findViewById(R.id.searchingLayout).getVisibility());

		// camera settings below the stream: a switch is posted to the camera
		final ListView list = (ListView) activity.findViewById(R.id.viewfinder_bottom).findViewById(R.id.settingsListView);
		waitFor("settings", 10000, () -> list.getCount() == 6);
		// Only visible rows have child views, so the list is scrolled to row 5, and the row's
		// child index is its position minus getFirstVisiblePosition. For example, with rows 2 to 5
		// visible, row 5 is child 3.
		list.setSelection(5);
		idle();
		((ToggleButton) list.getChildAt(5 - list.getFirstVisiblePosition()).findViewById(R.id.toggleButton)).performClick();
		// The toggle's click is posted to the camera, which then reports "Audio_Recording" as "0".
		waitFor("Audio_Recording=0", 10000, () -> "0".equals(camera.getSetting("camera", "Audio_Recording")));

		// landscape hides the settings, portrait shows them again
		Configuration config = new Configuration(activity.getResources().getConfiguration());
		config.orientation = Configuration.ORIENTATION_LANDSCAPE;
		controller.configurationChange(config);
		assertEquals(View.GONE, activity.findViewById(R.id.vfBottom).getVisibility());
		config.orientation = Configuration.ORIENTATION_PORTRAIT;
		controller.configurationChange(config);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.vfBottom).getVisibility());

		// pause removes the stream, resume adds it again
		controller.pause();
		idle();
		// Checked after idle, so removals posted by onPause have already run.
		assertNull(streamIn(top));
		controller.resume();
		waitFor("stream after resume", 15000, () -> streamIn(top) != null);

		// a lost camera: searching, then the retry button; the stream returns with the camera
		camera.stop();
		final View retry = top.findViewById(R.id.retryButton);
		// This is the longest wait in the test: the retry button appears only after the searching
		// phase gives up.
		waitFor("retry", 75000, () -> retry.getVisibility() == View.VISIBLE);
		assertNull(streamIn(top));
		assertEquals(View.VISIBLE, top.findViewById(R.id.searchingLayout).getVisibility());
		TextView text = (TextView) top.findViewById(R.id.searchingText);
		assertEquals("Please connect to the camera's Wi-Fi network.", text.getText().toString());
		retry.performClick();
		// The retry click shows the progress indicator and the searching text again at once,
		// before any wait.
		assertEquals(View.VISIBLE, top.findViewById(R.id.searchingProgress).getVisibility());
		assertEquals("Searching for camera…", text.getText().toString());
		camera.start();
		waitFor("stream back", 30000, () -> streamIn(top) != null);
		assertEquals("rtsp://127.0.0.2/stream2", urlOf(streamIn(top)));
	}

	@Test
	public void gridPagesItsStreamViewsAndLongPressShowsTheirDeleteButtons() throws Exception
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout frame = new FrameLayout(activity);
		activity.setContentView(frame);
		AVGridLayout grid = new AVGridLayout(activity, 1, 2);
		frame.addView(grid);
		// A dynamic proxy gives a StreamViewListener whose every method returns null. That is only
		// valid while the methods called return void or an object, because a primitive return
		// would throw.
		StreamViewListener listener = (StreamViewListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { StreamViewListener.class }, (p, m, a) -> null);
		for (int i = 0; i < 3; i++)
		{
			StreamView sv = new StreamView(activity, listener, null);
			sv.enableInputEvents(false);
			grid.addView(sv);
			sv.open("rtsp://127.0.0.2/stream2");
		}
		idle();
		// The frame's laid-out width is one page; the asserts expect the grid to be two pages
		// wide, with the third view starting the second page.
		int page = frame.getWidth();
		assertEquals(2 * page, grid.getWidth());
		assertEquals(page, grid.getChildAt(2).getLeft());

		long t = SystemClock.uptimeMillis();
		// The press starts 10 px left of the page edge and is dragged past the left edge, more
		// than a page in all. The release comes seconds later at the same spot.
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, page - 10, 100, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, page / 2, 100, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, -page, 100, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 5000, MotionEvent.ACTION_UP, -page, 100, 0));
		idle();
		// After the drag the second page is in view, which shows as the third view's left edge
		// moving to 0.
		assertEquals(0, grid.getChildAt(2).getLeft());

		t = SystemClock.uptimeMillis();
		grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 100, 0));
		// Advancing the main looper by one second while the finger is down lets the long-press
		// timeout fire before the release.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		grid.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 10, 100, 0));
		// The delete button is the StreamView's first child.
		View delete = ((StreamView) grid.getChildAt(2)).getChildAt(0);
		assertEquals(View.VISIBLE, delete.getVisibility());
		// Its right edge sits at half a page, at the right of that view's half-page cell.
		assertEquals(page / 2, delete.getRight());
		delete.performClick();
		idle();
		// The delete click removes its StreamView from the grid, leaving the other two.
		assertEquals(2, grid.getChildCount());
	}

	@Test
	public void gridMeasuresItsPagesAndCellsInOnePassAndKeepsEachPagesRowsOnIt()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout frame = new FrameLayout(activity);
		AVGridLayout grid = new AVGridLayout(activity, 2, 1);
		frame.addView(grid);
		for (int i = 0; i < 4; i++)
			grid.addView(new View(activity));
		// the parent's first pass, before it has a measured width of its own
		frame.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		// Laid out at the same 480 by 800 it was measured with, so the children's positions can be
		// checked.
		frame.layout(0, 0, 480, 800);
		// two pages wide; the last child measured to its cell, on the second page's second row
		View last = grid.getChildAt(3);
		// The values are joined into one string so a failure shows them all. 960 is two 480 px
		// pages. Each cell is 480x400, the full width and half the 800 height. With two cells per
		// page, children 2 and 3 are on page 2, so child 3 sits at 480,400.
		assertEquals("960 480x400 480,400", grid.getMeasuredWidth() + " " + last.getMeasuredWidth() + "x" + last.getMeasuredHeight()
				+ " " + last.getLeft() + "," + last.getTop());
	}

	@Test
	public void recordingTimerStartedByAStatusWhileStoppedEndsWithTheViewFinder() throws Exception
	{
		ActivityController<FragmentActivity> host = Robolectric.buildActivity(FragmentActivity.class).setup();
		ViewFinderFragment finder = new ViewFinderFragment();
		Bundle args = new Bundle();
		args.putString("recording", "yes");
		finder.setArguments(args);
		host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, finder).commit();
		host.get().getSupportFragmentManager().executePendingTransactions();
		// The host is paused and stopped before the status arrives, which is the "while stopped"
		// case of the test.
		host.pause().stop();
		CameraRequestHelper.CameraStatus status = new CameraRequestHelper.CameraStatus(null, null, null, null, null, null, null, null, null, false, "1");
		// sendBroadcastSync runs the matching receivers on this thread before returning, so the
		// fragment has handled the status before the host is destroyed.
		LocalBroadcastManager.getInstance(host.get()).sendBroadcastSync(new Intent("localPingBroadcastConstant").putExtra("connected", true).putExtra("status", status));
		host.destroy();
		// recordingTimer is private, so it is read by reflection; null after destroy means the
		// timer started by the status was ended.
		Field timer = ViewFinderFragment.class.getDeclaredField("recordingTimer");
		timer.setAccessible(true);
		assertNull(timer.get(finder));
	}
}
