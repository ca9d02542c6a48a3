/*
 * Builds one scene on the camera and the phone, then opens page 2 and checks how its two lists and
 * the player behave. openVideosPage creates the camera's clips, the phone's old video and the
 * durations the media shadow reports. It then starts the app, waits until the camera is selected
 * and moves the pager to page 2. It stores the page fragment and its camera and phone ListViews in
 * fields that every helper reads, so a test must call it first. Row contents fill in
 * asynchronously, so most tests then wait with waitForCameraRows. touch and swipe build
 * MotionEvents and advance the main looper's clock between events, so holds and flings take
 * effect.
 */
package com.valretor.VicoViewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.VideoView;

import com.cydenia.kvideo.CameraRequestHelper.Video;
import com.cydenia.kvideo.SocialNetworkHelper;
import com.cydenia.kvideo.baseclass.TekFinderApplication;
import com.cydenia.libcar_android.GlobalsLibCarAndroid;
import com.cydenia.libcar_android.SlidingUpPanelLayout;
import com.cydenia.libcar_android.VideoPlaybackFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;

import javax.imageio.ImageIO;

/** Page 2 (VideoPlaybackFragment) against the camera stand-in: list, play, save and delete. */
public class VideoPlaybackTest extends AppTestBase
{
	/**
	 * Seconds; multiplied by 1000 it becomes the files' modification time in milliseconds, and it
	 * also sits in the phone file names that phoneFile builds.
	 */
	private static final long EPOCH = 1400000000L;
	private MainActivity activity;
	private VideoPlaybackFragment page;
	private ListView cameraList;
	private ListView phoneList;

	/**
	 * Each test starts with storage mounted; the failing-save test switches it to removed and
	 * back.
	 */
	@Before
	public void phoneStorage()
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	/** Camera: clip1 (10 s, a thumbnail, clipBytes long) and clipEMG2 (5 s); phone: 100MEDIA/old (7 s). Opens page 2. */
	private void openVideosPage(int clipBytes) throws Exception
	{
		// Camera clip names and lengths in seconds; the EMG in the second name goes with the
		// emergency mark the list test expects.
		startCamera("clip1", 10, "clipEMG2", 5);
		try (RandomAccessFile clip = new RandomAccessFile(new File(cameraFolder, "clip1.mp4"), "rw"))
		{
			// Math.max only ever lengthens the file: clipBytes 0 leaves it as written, 1 << 20
			// makes it 1 MiB and 32 << 20 makes it 32 MiB.
			clip.setLength(Math.max(clip.length(), clipBytes));
		}
		// Only clip1 gets a thumbnail, so clipEMG2's row shows none.
		ImageIO.write(new BufferedImage(32, 18, BufferedImage.TYPE_INT_RGB), "jpg", new File(cameraFolder, "clip1.jpg"));
		// Every camera file gets the same time, so both rows show the same date and time.
		for (File f : cameraFolder.listFiles())
			f.setLastModified(EPOCH * 1000);
		File old = phoneFile(Environment.DIRECTORY_MOVIES, "old", ".mp4");
		old.getParentFile().mkdirs();
		writeMp4(old, 7);
		// the phone's media framework reads the durations
		ShadowMediaMetadataRetriever.addMetadata(old.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "7000");
		// Registered ahead for the path a saved clip1 will have, so after the save test's download
		// the phone list can show 00:00:10 for it.
		ShadowMediaMetadataRetriever.addMetadata(phoneFile(Environment.DIRECTORY_MOVIES, "clip1", ".mp4").getAbsolutePath(),
				MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
		joinCameraWifi();
		activity = startApp();
		final TekFinderApplication app = (TekFinderApplication) activity.getApplication();
		// Page 2 is opened only after a camera is selected at CAMERA_ADDRESS.
		waitFor("camera selected", 30000, () -> CAMERA_ADDRESS.equals(app.mApplicationSelectedCamIPAddress));
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2, false);
		idle();
		// The tag follows FragmentPagerAdapter's "android:switcher:<pager id>:<position>" form,
		// here position 2.
		page = (VideoPlaybackFragment) activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2");
		// Both lists sit in child fragments of the page that share one layout, told apart only by
		// their tags.
		cameraList = (ListView) page.getChildFragmentManager().findFragmentByTag("PLAYBACK_LIST_CAM").getView().findViewById(R.id.videoListView);
		phoneList = (ListView) page.getChildFragmentManager().findFragmentByTag("PLAYBACK_LIST_PHONE").getView().findViewById(R.id.videoListView);
	}

	private static File phoneFile(String dir, String base, String ext)
	{
		// For example base "old", ext ".mp4" gives
		// <Movies>/cameraMovies/100MEDIA/old-1400000000.mp4.
		return new File(Environment.getExternalStoragePublicDirectory(dir), "cameraMovies/100MEDIA/" + base + "-" + EPOCH + ext);
	}

	private void waitForCameraRows(final int count) throws Exception
	{
		// Rows appear before their details, so the last row's date text must also be non-empty;
		// count - 1 is that last row.
		waitFor("camera rows with details", 15000, () -> cameraList.getChildCount() == count && !text(cameraList, count - 1, R.id.list_video_date).isEmpty());
	}

	private static String text(ListView list, int row, int id)
	{
		// row counts visible child views, not adapter positions, so it only works for rows on
		// screen.
		return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
	}

	/** name | duration | date | time, and E when the emergency mark shows. */
	private static String row(ListView list, int i)
	{
		// Gives for example "100MEDIA/clipEMG2 | 00:00:05 | 2014-05-13 | 04:53:20 PM E".
		return text(list, i, R.id.list_video_text) + " | " + text(list, i, R.id.list_video_duration) + " | " + text(list, i, R.id.list_video_date)
				+ " | " + text(list, i, R.id.list_video_time) + (list.getChildAt(i).findViewById(R.id.emergOverlayView).getVisibility() == View.VISIBLE ? " E" : "");
	}

	private static Bitmap thumbnail(ListView list, int row)
	{
		// Fails with a cast or null error if the image view holds no BitmapDrawable.
		return ((BitmapDrawable) ((ImageView) list.getChildAt(row).findViewById(R.id.list_video_image)).getDrawable()).getBitmap();
	}

	/** A finger on the row: down at xs[0], held holdMs, moved through xs, up at the last. */
	private static void touch(View row, long holdMs, float... xs)
	{
		// Down and the following events share t as their down time, so the view treats them as one
		// gesture.
		long t = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, xs[0], 10, 0));
		// Advancing the looper clock by holdMs lets a pending long-press callback fire while the
		// finger is still down; 0 gives a plain tap.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs));
		for (int i = 1; i < xs.length; i++)
			row.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMs + 20 * i, i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, xs[i], 10, 0));
		idle();
	}

	/**
	 * A finger's swipe across the row through xs, sent to the window as the screen sends it. The window is drawn
	 * as frames pass, first until what slides has settled, then between the events.
	 */
	private void swipe(View row, float... xs)
	{
		// Events go to the decor view, so the pager and the sliding panel above the row see them
		// first, as on a screen.
		View window = activity.getWindow().getDecorView();
		Canvas frame = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
		// Sixty 16 ms frames, about 960 ms of looper time, each drawn so animations started by
		// expandPane run to their end.
		for (int i = 0; i < 60; i++)
		{
			window.draw(frame);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
		}
		int[] at = new int[2];
		// The row's offset in the window turns xs, which are row coordinates, into window
		// coordinates.
		row.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < xs.length; i++)
		{
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// swipe(row, 10, 30, 60, 120, 180) sends down at 10, moves at 30, 60 and 120, and up
			// at 180, 20 ms apart.
			window.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, at[0] + xs[i], at[1] + 10, 0));
			// A frame is drawn after each event so that scrolling and sliding in reaction to it
			// take place before the next event.
			window.draw(frame);
		}
		idle();
	}

	private VideoView player()
	{
		// Read again on each call because the page's view can be rebuilt.
		return (VideoView) page.getView().findViewById(R.id.surface_view);
	}

	private MenuItem saveItem()
	{
		// The save item is looked up on the activity's options menu as Robolectric holds it, so
		// its visibility shows whether saving is offered.
		return shadowOf(activity).getOptionsMenu().findItem(GlobalsLibCarAndroid.MENU_ITEM_SAVE_ID);
	}

	private void waitForToast(String what) throws Exception
	{
		// Reset first so a toast left from an earlier step does not end the wait at once.
		ShadowToast.reset();
		waitFor(what, 15000, () -> ShadowToast.getTextOfLatestToast() != null);
	}

	@Test
	public void listsTheCameraAndThePhoneVideosWithThumbnailDetailsAndEmergencyMark() throws Exception
	{
		// 0 keeps clip1 at the size startCamera wrote.
		openVideosPage(0);
		waitForCameraRows(2);
		// Date and time come from the modification time set from EPOCH, and the name keeps its
		// 100MEDIA folder.
		assertEquals("100MEDIA/clip1 | 00:00:10 | 2014-05-13 | 04:53:20 PM", row(cameraList, 0));
		assertEquals("100MEDIA/clipEMG2 | 00:00:05 | 2014-05-13 | 04:53:20 PM E", row(cameraList, 1));
		assertNotNull(thumbnail(cameraList, 0));
		// clipEMG2 has no .jpg beside it, so its row's drawable carries no bitmap.
		assertNull(thumbnail(cameraList, 1));
		assertEquals(1, phoneList.getChildCount());
		assertEquals("100MEDIA/old | 00:00:07 | 2014-05-13 | 04:53:20 PM", row(phoneList, 0));
	}

	@Test
	public void tappingARowPlaysTheCameraVideoFromItsUrlAndThePhoneVideoFromItsFile() throws Exception
	{
		openVideosPage(0);
		waitForCameraRows(2);
		touch(cameraList.getChildAt(0), 0, 10, 10);
		// A camera video plays over HTTP from the camera's /videos/ path; the phone's video plays
		// from its file path, checked below.
		assertEquals("http://127.0.0.2/videos/100MEDIA/clip1.mp4", shadowOf(player()).getVideoPath());
		assertTrue(player().isPlaying());
		assertEquals(View.VISIBLE, page.getView().findViewById(R.id.pbtop).getVisibility());
		assertEquals("  100MEDIA/clip1", ((TextView) page.getView().findViewById(R.id.modeCamFile)).getText().toString());
		assertEquals(View.INVISIBLE, page.getView().findViewById(R.id.shareYoutube).getVisibility());
		assertTrue(saveItem().isVisible());
		// the phone's player gets ready: the spinner goes and the controls come
		shadowOf(player()).getOnPreparedListener().onPrepared(null);
		// The onPrepared call stands for the player getting ready, and it must hide the download
		// spinner.
		assertEquals(View.INVISIBLE, page.getView().findViewById(R.id.videoDownloadProgress).getVisibility());

		touch(phoneList.getChildAt(0), 0, 10, 10);
		assertEquals(phoneFile(Environment.DIRECTORY_MOVIES, "old", ".mp4").getAbsolutePath(), shadowOf(player()).getVideoPath());
		assertEquals("  100MEDIA/old", ((TextView) page.getView().findViewById(R.id.modePhoneFile)).getText().toString());
		assertEquals(View.VISIBLE, page.getView().findViewById(R.id.shareYoutube).getVisibility());
		// The save item is offered only for camera videos; a phone video is already on the phone.
		assertFalse(saveItem().isVisible());
	}

	@Test
	public void saveDownloadsTheVideoAndItsThumbnailWithProgressAndThePhoneListThenShowsIt() throws Exception
	{
		// 1 MiB makes the save copy real data, compared byte for byte below.
		openVideosPage(1 << 20);
		waitForCameraRows(2);
		touch(cameraList.getChildAt(0), 0, 10, 10);
		shadowOf(activity).clickMenuItem(GlobalsLibCarAndroid.MENU_ITEM_SAVE_ID);
		// Taken right after the click, while the save's progress dialog is the latest dialog.
		final TextView progress = (TextView) ShadowDialog.getLatestDialog().findViewById(R.id.sharingDoneText);
		waitForToast("save result");
		assertEquals(activity.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
		// The text must end as "<saving> - N%", so at least one progress value was shown.
		assertTrue(progress.getText().toString().matches(activity.getString(R.string.saving) + " - \\d+%"));
		assertArrayEquals(Files.readAllBytes(new File(cameraFolder, "clip1.mp4").toPath()),
				Files.readAllBytes(phoneFile(Environment.DIRECTORY_MOVIES, "clip1", ".mp4").toPath()));
		assertTrue(phoneFile(Environment.DIRECTORY_PICTURES, "clip1", ".jpeg").length() > 0);
		assertFalse(saveItem().isVisible());
		// the player takes the screen's top; the phone list holds the saved video under the panel
		waitFor("saved video in the phone list", 10000, () -> phoneList.getAdapter().getCount() == 2);
		// The adapter's order is not assumed: whichever item ends with clip1 is taken.
		Video saved = (Video) phoneList.getAdapter().getItem(((Video) phoneList.getAdapter().getItem(0)).name.endsWith("clip1") ? 0 : 1);
		assertEquals("100MEDIA/clip1 00:00:10 " + EPOCH, saved.name + " " + saved.details.duration + " " + saved.details.epoch);
	}

	@Test
	public void aSaveCancelledWithoutStorageOnFullStorageOrWithTheCameraGoneFailsAndLeavesNoFile() throws Exception
	{
		// 32 MiB makes clip1 far larger than in the successful save test.
		openVideosPage(32 << 20);
		waitForCameraRows(2);
		touch(cameraList.getChildAt(0), 0, 10, 10);
		File saved = phoneFile(Environment.DIRECTORY_MOVIES, "clip1", ".mp4");

		shadowOf(activity).clickMenuItem(GlobalsLibCarAndroid.MENU_ITEM_SAVE_ID);
		// Cancel is pressed straight after the click, on the dialog that the click opened.
		ShadowDialog.getLatestDialog().findViewById(R.id.cancelButton).performClick();
		waitForToast("cancelled save");
		assertEquals(activity.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(saved.exists() || phoneFile(Environment.DIRECTORY_PICTURES, "clip1", ".jpeg").exists());
		assertTrue(saveItem().isVisible());

		// Without mounted storage the save must stop with an alert and a failure toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		shadowOf(activity).clickMenuItem(GlobalsLibCarAndroid.MENU_ITEM_SAVE_ID);
		waitForToast("save without storage");
		assertEquals(activity.getString(R.string.no_external_storage), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(activity.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast());

		// the phone's storage is full: writing the video fails
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Writes through this link go to /dev/full, which refuses them with no space left.
		// exists() follows the link to /dev/full, so the check below holds only once the link
		// itself is removed.
		Files.createSymbolicLink(saved.toPath(), new File("/dev/full").toPath());
		shadowOf(activity).clickMenuItem(GlobalsLibCarAndroid.MENU_ITEM_SAVE_ID);
		waitForToast("save onto full storage");
		assertEquals(activity.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(saved.exists() || phoneFile(Environment.DIRECTORY_PICTURES, "clip1", ".jpeg").exists());
		assertTrue(saveItem().isVisible());

		// With the camera stopped, the download itself fails, and no file may be left.
		camera.stop();
		shadowOf(activity).clickMenuItem(GlobalsLibCarAndroid.MENU_ITEM_SAVE_ID);
		waitForToast("save with the camera gone");
		assertEquals(activity.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast());
		assertFalse(saved.exists());
		assertTrue(saveItem().isVisible());
	}

	@Test
	public void aShareResultAfterThePageViewIsBuiltAgainIsShownOnce() throws Exception
	{
		openVideosPage(0);
		// the pager lets the page's view go and builds it again, as for a page out of its reach
		FragmentManager pages = activity.getSupportFragmentManager();
		// Detaching and attaching again destroys the page's view and creates it anew while the
		// fragment stays.
		pages.beginTransaction().detach(page).commit();
		pages.executePendingTransactions();
		pages.beginTransaction().attach(page).commit();
		pages.executePendingTransactions();
		SocialNetworkHelper.SocialNetworkObject shared = new SocialNetworkHelper.SocialNetworkObject();
		shared.name = "100MEDIA/old";
		// The share result arrives as a local broadcast; a receiver still registered from the
		// first view would show a second dialog.
		LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("SocialNetworkShareFinished").putExtra("success", true).putExtra("object", shared));
		idle();
		// Counts every shown alert with the shared message, not only the latest one, so a
		// duplicate is caught.
		int shown = 0;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && activity.getString(R.string.shared_to_youtube).equals(shadowOf((AlertDialog) d).getMessage()))
				shown++;
		assertEquals(1, shown);
	}

	@Test
	public void longPressDeletesOnTheCameraAndSwipeDeletesThePhoneFilesAfterConfirming() throws Exception
	{
		openVideosPage(0);
		waitForCameraRows(2);
		File thumb = phoneFile(Environment.DIRECTORY_PICTURES, "old", ".jpeg");
		thumb.getParentFile().mkdirs();
		ImageIO.write(new BufferedImage(32, 18, BufferedImage.TYPE_INT_RGB), "jpg", thumb);

		// A 1000 ms hold is a long press, which asks to confirm a delete on the camera.
		touch(cameraList.getChildAt(0), 1000, 10, 10);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.confirm_delete), shadowOf(confirm).getMessage());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The row goes only after the camera has deleted the file, so the list shrinks to one.
		waitFor("camera row removed", 10000, () -> cameraList.getChildCount() == 1);
		assertFalse(new File(cameraFolder, "clip1.mp4").exists());
		assertTrue(row(cameraList, 0).startsWith("100MEDIA/clipEMG2"));

		// the phone's videos slid up, as a drag on their header does; the pager above leaves a sideways swipe to the row
		((SlidingUpPanelLayout) page.getView().findViewById(R.id.sliding_layout)).expandPane();
		// Moves right by 170 px in 80 ms, a sideways swipe on the first phone row.
		swipe(phoneList.getChildAt(0), 10, 30, 60, 120, 180);
		// The pager stays on page 2, so the swipe went to the row and not to the pager.
		assertEquals(2, ((ViewPager) activity.findViewById(R.id.pager)).getCurrentItem());
		confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(confirm.isShowing());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, phoneList.getChildCount());
		assertFalse(phoneFile(Environment.DIRECTORY_MOVIES, "old", ".mp4").exists() || thumb.exists());
	}

	@Test
	public void aDeleteTheCameraRefusesShowsDeleteFailedAndKeepsTheRow() throws Exception
	{
		openVideosPage(0);
		waitForCameraRows(2);
		// Row 1 is clipEMG2.
		touch(cameraList.getChildAt(1), 1000, 10, 10);
		// the video is gone from the camera's card before the user confirms: the camera answers 404
		assertTrue(new File(cameraFolder, "clipEMG2.mp4").delete());
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirm dialog stays the latest until a new alert replaces it; that new alert must
		// be the failure.
		waitFor("delete failed", 10000, () -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
		assertEquals(activity.getString(R.string.delete_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(2, cameraList.getChildCount());
	}

	@Test
	public void aListThatFailsShowsNoRowsAndStopsTheSpinner() throws Exception
	{
		openVideosPage(0);
		waitForCameraRows(2);
		camera.stop();
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(1);
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
		// The camera list's loading spinner, in the same child fragment as cameraList.
		final View spinner = page.getChildFragmentManager().findFragmentByTag("PLAYBACK_LIST_CAM").getView().findViewById(R.id.loadingVideosProgress);
		waitFor("spinner stopped", 10000, () -> spinner.getVisibility() == View.INVISIBLE && cameraList.getChildCount() == 0);
		// Waits a little longer and checks again, so rows that arrive late would still fail the
		// test.
		Thread.sleep(500);
		idle();
		assertEquals(0, cameraList.getChildCount());
		assertEquals(1, phoneList.getChildCount());
	}
}
