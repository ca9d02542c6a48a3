/*
 * Runs the app under Robolectric against the test camera from startCamera. The tests host
 * VideosListFragment and VideosListFragmentNew in the started activity with the arguments they
 * read, and drive them by clicks and direct listener calls. Helpers create phone files with a
 * readable length and open VideoPlayerActivity from the Intent that a list starts. Several tests
 * run their own com.sun HttpServer to stall, hold or count requests, and use latches to order the
 * server's threads against the app's background work. waitFor waits on a condition while that work
 * finishes.
 */
package com.cydenia.kvideo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.valretor.VicoViewer.AppTestBase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

/** The library's other video screens, started the way their code starts them, and its HTTP helpers. */
public class VideoScreensTest extends AppTestBase
{
	/**
	 * API root of the test camera; the last test swaps its host address to reach no camera.
	 */
	private static final String BASE_URL = "http://" + CAMERA_ADDRESS + "/cgi-bin";
	/**
	 * Activity of the running app, set by showList or directly; openPlayer and the broadcast steps
	 * use it.
	 */
	private FragmentActivity host;

	@Before
	public void phoneStorage() throws Exception
	{
		// Every test starts with storage mounted; one test removes it to make saving fail.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The camera serves two clips; clipEMG2's 5 comes back as the 00:00:05 duration in the
		// details test.
		startCamera("clip1", 10, "clipEMG2", 5);
		// Only clip1 gets a thumbnail image, and cameraClip1 waits for that thumbnail.
		ImageIO.write(new BufferedImage(32, 18, BufferedImage.TYPE_INT_RGB), "jpg", new File(cameraFolder, "clip1.jpg"));
	}

	/** Hosts a video list fragment, with the arguments VideoPlaybackFragment gives it, in the running app. */
	private <T extends Fragment> T showList(T list, boolean camVid)
	{
		// Sets the keys the fragments read: address, baseURL and camVid.
		Bundle args = new Bundle();
		args.putString("address", CAMERA_ADDRESS);
		args.putString("baseURL", BASE_URL);
		args.putBoolean("camVid", camVid);
		list.setArguments(args);
		host = startApp();
		// executePendingTransactions runs the add at once, so the fragment's view exists when this
		// method returns.
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, list, "list").commit();
		host.getSupportFragmentManager().executePendingTransactions();
		return list;
	}

	/** The camera list's clip1 once its details and thumbnail are in. */
	private CameraRequestHelper.Video cameraClip1() throws Exception
	{
		final VideosListFragmentNew list = showList(new VideosListFragmentNew(), true);
		final ListView rows = (ListView) list.getView().findViewById(R.id.videoListView);
		// Two rows, one per camera clip; the wait lasts until the details and thumbnail requests
		// have both filled in clip1.
		waitFor("clip1 with details and thumbnail", 15000, () -> rows.getCount() == 2
				&& ((CameraRequestHelper.Video) rows.getItemAtPosition(0)).details != null && ((CameraRequestHelper.Video) rows.getItemAtPosition(0)).thumbnail != null);
		return (CameraRequestHelper.Video) rows.getItemAtPosition(0);
	}

	/** VideosListFragmentNew.openPlayer's Intent, started. */
	private ActivityController<VideoPlayerActivity> openPlayer(CameraRequestHelper.Video v)
	{
		((VideosListFragmentNew) host.getSupportFragmentManager().findFragmentByTag("list")).openPlayer(v);
		// The list starts the player for a result; that Intent is taken, checked to name
		// VideoPlayerActivity, and run through setup.
		Intent intent = shadowOf(host).getNextStartedActivityForResult().intent;
		assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
	}

	private static File phoneFile(String dir, String name)
	{
		// Saved files go under cameraMovies/ in the public folder and keep the camera's 100MEDIA/
		// path in their name.
		return new File(Environment.getExternalStoragePublicDirectory(dir), "cameraMovies/" + name);
	}

	/** A video saved on the phone, whose length the phone reads. */
	private static File phoneVideo(String name, int seconds) throws Exception
	{
		File phone = phoneFile(Environment.DIRECTORY_MOVIES, name);
		phone.getParentFile().mkdirs();
		writeMp4(phone, seconds);
		// Robolectric reads no real media, so the duration in milliseconds is registered for the
		// file's path.
		ShadowMediaMetadataRetriever.addMetadata(phone.getAbsolutePath(), android.media.MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(seconds * 1000));
		return phone;
	}

	private void save(VideoPlayerActivity player) throws Exception
	{
		// Cleared so that the wait sees only the toast from this save.
		ShadowToast.reset();
		player.findViewById(R.id.saveButton).performClick();
		waitFor("save result", 20000, () -> ShadowToast.getTextOfLatestToast() != null);
	}

	@Test
	public void videoDetailsAreAskedOnceUntilTheyArrive() throws Exception
	{
		VideosListFragmentNew list = showList(new VideosListFragmentNew(), true);
		final CameraRequestHelper.Video v = new CameraRequestHelper.Video("100MEDIA/clipEMG2");
		// Called the way the adapter calls it when a row needs details.
		list.OnVideoListAdapterRequestDetails(v);
		// the adapter asks no more while getting_details is set; the thumbnail's flag stays free
		assertTrue(v.getting_details);
		// Only getting_details is set; downloading belongs to the thumbnail.
		assertFalse(v.downloading);
		// getting_details is cleared when the answer arrives, so the two conditions together mark
		// completion.
		waitFor("details", 30000, () -> v.details != null && !v.getting_details);
		assertEquals("00:00:05", v.details.duration);
	}

	@Test
	public void videoPlayerFromTheListsIntentPlaysAndSavesTheCameraVideo() throws Exception
	{
		CameraRequestHelper.Video clip = cameraClip1();
		final List<String> playStates = new ArrayList<String>();
		LocalBroadcastManager.getInstance(host).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				// Collects each play status the video view broadcasts; after the activity's pause
				// and resume the list must hold only play then pause, so resuming sends no second
				// play.
				playStates.add(intent.getStringExtra("status"));
			}
		}, new IntentFilter(CustomVideoView.CUSTOM_VIDEOVIEW_PLAY_BCAST));
		ActivityController<VideoPlayerActivity> controller = openPlayer(clip);
		VideoPlayerActivity player = controller.get();
		idle();
		CustomVideoView view = (CustomVideoView) player.findViewById(R.id.surface_view);
		// The player plays the URL from the video's details, not the list's API address.
		assertEquals("http://127.0.0.2/videos/100MEDIA/clip1.mp4", shadowOf(view).getVideoPath());
		assertTrue(view.isPlaying());
		assertEquals("100MEDIA/clip1", ((TextView) player.findViewById(R.id.titleText)).getText().toString());
		// the "play" broadcast takes the thumbnail placeholder away
		assertEquals(android.view.View.INVISIBLE, player.findViewById(R.id.placeholder).getVisibility());
		controller.pause().resume();
		idle();
		assertEquals("[play, pause]", playStates.toString());

		save(player);
		assertEquals(player.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
		// The saved name is the video name plus the epoch from its details. The video goes under
		// Movies and the thumbnail, as a JPEG, under Pictures.
		String saved = "100MEDIA/clip1-" + clip.details.epoch;
		assertArrayEquals(Files.readAllBytes(new File(cameraFolder, "clip1.mp4").toPath()), Files.readAllBytes(phoneFile(Environment.DIRECTORY_MOVIES, saved + ".mp4").toPath()));
		assertTrue(phoneFile(Environment.DIRECTORY_PICTURES, saved + ".jpeg").length() > 0);
		// The save button hides once the video is saved.
		assertEquals(android.view.View.INVISIBLE, player.findViewById(R.id.saveButton).getVisibility());
		controller.pause().stop().destroy();
	}

	@Test
	public void videoPlayerResumesADownloadCutOffMidwayAndFailsWithoutStorage() throws Exception
	{
		CameraRequestHelper.Video clip = cameraClip1();
		final byte[] data = Files.readAllBytes(new File(cameraFolder, "clip1.mp4").toPath());
		final List<String> ranges = new ArrayList<String>();
		// A link to the camera's file that stalls halfway through the first answer, then serves ranges
		HttpServer link = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		ExecutorService linkThreads = Executors.newCachedThreadPool();
		link.setExecutor(linkThreads);
		// A request without Range is answered as if for the whole file, but only the first half is
		// written and the connection is held for 15 seconds. A request with Range gets the rest
		// from its start, as 206.
		link.createContext("/clip1.mp4", ex ->
		{
			String range = ex.getRequestHeaders().getFirst("Range");
			ranges.add(String.valueOf(range));
			// Keeps only the digits, so "bytes=N-" gives N; this holds only for open-ended ranges.
			int from = range == null ? 0 : Integer.parseInt(range.replaceAll("[^0-9]", ""));
			// The declared length is the full remainder, so the half-written first answer ends
			// short and the download sees a break.
			ex.sendResponseHeaders(from == 0 ? 200 : 206, data.length - from);
			OutputStream out = ex.getResponseBody();
			out.write(data, from, from == 0 ? data.length / 2 : data.length - from);
			out.flush();
			if (from == 0)
				try { Thread.sleep(15000); } catch (InterruptedException e) { }
			ex.close();
		});
		link.start();
		// Points the player's download at this link instead of at the camera.
		clip.details.url = "http://127.0.0.1:" + link.getAddress().getPort() + "/clip1.mp4";
		VideoPlayerActivity player = openPlayer(clip).get();

		// Without storage, the save must fail with the dialog and the failure toast.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		save(player);
		assertEquals(player.getString(R.string.no_external_storage), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals(player.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast());

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// The second save must take the stalled first answer and then ask again from where it
		// broke off.
		save(player);
		link.stop(0);
		linkThreads.shutdownNow();
		assertEquals(player.getString(R.string.save_success), ShadowToast.getTextOfLatestToast());
		// Exactly one request without Range and one starting at half the length; a file of 1000
		// bytes would give [null, bytes=500-].
		assertEquals("[null, bytes=" + data.length / 2 + "-]", ranges.toString());
		// The two joined halves must equal the camera's file byte for byte.
		assertArrayEquals(data, Files.readAllBytes(phoneFile(Environment.DIRECTORY_MOVIES, "100MEDIA/clip1-" + clip.details.epoch + ".mp4").toPath()));
	}

	@Test
	public void oldVideoListSwitchesBetweenCameraAndPhoneVideos() throws Exception
	{
		// Named with an epoch suffix; the phone list shows it without the suffix, as 100MEDIA/old.
		phoneVideo("100MEDIA/old-1400000000.mp4", 7);
		VideosListFragment list = showList(new VideosListFragment(), true);
		final ListView rows = (ListView) list.getView().findViewById(R.id.videoListView);
		SegmentedControlButton cameraVideos = (SegmentedControlButton) list.getView().findViewById(R.id.cameraVideos);
		assertTrue(cameraVideos.isChecked());
		// The camera tab starts checked and lists both camera clips.
		waitFor("camera videos", 30000, () -> rows.getCount() == 2);
		assertEquals("100MEDIA/clipEMG2", ((CameraRequestHelper.Video) rows.getItemAtPosition(1)).name);

		// Switching tabs reloads the list from phone storage.
		list.getView().findViewById(R.id.localVideos).performClick();
		assertFalse(cameraVideos.isChecked());
		waitFor("phone videos", 30000, () -> rows.getCount() == 1);
		assertEquals("100MEDIA/old", ((CameraRequestHelper.Video) rows.getItemAtPosition(0)).name);
		cameraVideos.performClick();
		waitFor("camera videos again", 30000, () -> rows.getCount() == 2);

		// the camera lost, then the list's view made again: the camera tab stays off
		LocalBroadcastManager.getInstance(host).sendBroadcastSync(new Intent("localPingBroadcastConstant").putExtra("connected", false));
		// Detaching and attaching rebuilds the fragment's view while the fragment object stays;
		// after the lost camera, the camera tab must come back unchecked and disabled.
		host.getSupportFragmentManager().beginTransaction().detach(list).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		host.getSupportFragmentManager().beginTransaction().attach(list).commit();
		host.getSupportFragmentManager().executePendingTransactions();
		// The old view is gone, so the button is looked up again.
		cameraVideos = (SegmentedControlButton) list.getView().findViewById(R.id.cameraVideos);
		assertFalse(cameraVideos.isChecked());
		assertFalse(cameraVideos.isEnabled());
	}

	@Test
	public void resultsThatArriveAfterAListLeftItsActivityAreDropped() throws Exception
	{
		// a camera whose deletes are answered only once the lists are gone
		final CountDownLatch deletesAsked = new CountDownLatch(2), listsGone = new CountDownLatch(1);
		HttpServer held = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		ExecutorService heldThreads = Executors.newCachedThreadPool();
		held.setExecutor(heldThreads);
		// A DELETE counts down deletesAsked and then hangs until the lists are removed; any other
		// request gets 404 at once.
		held.createContext("/", ex ->
		{
			if (ex.getRequestMethod().equals("DELETE"))
			{
				deletesAsked.countDown();
				try { listsGone.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
			}
			ex.sendResponseHeaders(ex.getRequestMethod().equals("DELETE") ? 200 : 404, -1);
			ex.close();
		});
		held.start();
		// Exceptions thrown on background threads reach the default handler, which collects them
		// here.
		final List<Throwable> crashes = Collections.synchronizedList(new ArrayList<Throwable>());
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// Replaced for this test and restored in finally.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
		try
		{
			Bundle args = new Bundle();
			args.putString("address", CAMERA_ADDRESS);
			args.putString("baseURL", "http://127.0.0.1:" + held.getAddress().getPort());
			args.putBoolean("camVid", true);
			Fragment[] lists = { new VideosListFragmentNew(), new VideosListFragment() };
			host = startApp();
			// Each list asks to delete clip1 through a long click and the dialog's confirm button;
			// both DELETEs then wait on the server.
			for (Fragment list : lists)
			{
				list.setArguments(args);
				host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, list).commit();
				host.getSupportFragmentManager().executePendingTransactions();
				((VideoListAdapter.OnVideoListAdapterListener) list).OnVideoListAdapterLongClick(new CameraRequestHelper.Video("100MEDIA/clip1"), 0);
				ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
				idle();
			}
			// Both DELETEs must reach the server before the lists are removed.
			assertTrue(deletesAsked.await(10, TimeUnit.SECONDS));
			host.getSupportFragmentManager().beginTransaction().remove(lists[0]).remove(lists[1]).commit();
			host.getSupportFragmentManager().executePendingTransactions();
			final CameraRequestHelper.Video v = new CameraRequestHelper.Video("100MEDIA/clip1");
			// Calls each listener method directly on the removed fragments, as a late answer
			// would; none of them may throw.
			for (Fragment list : lists)
			{
				final CameraRequestHelper.OnCameraRequestListener l = (CameraRequestHelper.OnCameraRequestListener) list;
				Runnable[] results = { () -> l.OnCameraRequestGotVideoList(false, null), () -> l.OnCameraRequestGotVideoThumbnail(true, v),
						() -> l.OnCameraRequestGotVideoDetails(true, v) };
				for (Runnable result : results)
					try { result.run(); } catch (RuntimeException e) { crashes.add(e); }
			}
			// Releases the held DELETEs; the sleep and idle give their answers time to reach the
			// removed fragments.
			listsGone.countDown();
			Thread.sleep(1000);
			idle();
			// An exception from the direct calls or from any background thread fails the test.
			assertEquals("[]", crashes.toString());
		}
		finally
		{
			Thread.setDefaultUncaughtExceptionHandler(before);
			held.stop(0);
			heldThreads.shutdownNow();
		}
	}

	@Test
	public void thePhonesVideoListIsReadOffTheMainThread() throws Exception
	{
		File phone = phoneVideo("100MEDIA/old-1400000000.mp4", 7);
		// one whose length cannot be read, as a video whose saving was cut off
		Files.write(new File(phone.getParentFile(), "cut-1400000001.mp4").toPath(), new byte[16]);
		// Filled from the helper's thread, hence the synchronized list.
		final List<String> delivered = Collections.synchronizedList(new ArrayList<String>());
		final CountDownLatch done = new CountDownLatch(1);
		// The main looper is not run while waiting, so the list must be delivered from another
		// thread.
		new CameraRequestHelper(RuntimeEnvironment.getApplication(), new CameraRequestHelper.OnCameraRequestListener()
		{
			public void OnCameraRequestGotVideoList(boolean success, ArrayList<CameraRequestHelper.Video> videolist)
			{
				for (CameraRequestHelper.Video v : videolist)
					delivered.add(v.name + " " + v.details.duration);
				done.countDown();
			}
			public void OnCameraRequestGotVideoThumbnail(boolean success, CameraRequestHelper.Video video) { }
			public void OnCameraRequestGotVideoDetails(boolean success, CameraRequestHelper.Video video) { }
		}).requestVideoList(BASE_URL, "local");
		// the main looper does not run meanwhile
		assertTrue(done.await(10, TimeUnit.SECONDS));
		// Sorted because the order of delivery is not fixed; the cut file comes back with an empty
		// duration.
		Collections.sort(delivered);
		assertEquals("[100MEDIA/cut , 100MEDIA/old 00:00:07]", delivered.toString());
	}

	@Test
	public void aVideoListRequestSupersededByANewerOneIsNotDelivered() throws Exception
	{
		// The latches fix the order: the older request reaches the server, the newer list is
		// delivered, and only then is the older answer sent.
		final CountDownLatch olderAsked = new CountDownLatch(1), newerDelivered = new CountDownLatch(1), olderAnswered = new CountDownLatch(1);
		// the older request's camera answers only once the newer list is in
		HttpServer slow = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		slow.createContext("/", ex ->
		{
			olderAsked.countDown();
			try { newerDelivered.await(10, TimeUnit.SECONDS); } catch (InterruptedException e) { }
			// The older request gets the real camera's list as its answer, so a wrongly delivered
			// older result would look the same; only the number of deliveries tells them apart.
			byte[] body = new URL(BASE_URL + "/api/video/names").openStream().readAllBytes();
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
			olderAnswered.countDown();
		});
		slow.start();
		final List<Integer> delivered = Collections.synchronizedList(new ArrayList<Integer>());
		CameraRequestHelper helper = new CameraRequestHelper(RuntimeEnvironment.getApplication(), new CameraRequestHelper.OnCameraRequestListener()
		{
			public void OnCameraRequestGotVideoList(boolean success, ArrayList<CameraRequestHelper.Video> videolist)
			{
				delivered.add(videolist.size());
				newerDelivered.countDown();
			}
			public void OnCameraRequestGotVideoThumbnail(boolean success, CameraRequestHelper.Video video) { }
			public void OnCameraRequestGotVideoDetails(boolean success, CameraRequestHelper.Video video) { }
		});
		try
		{
			// as VideosListFragment.requestVideoList supersedes its last task
			FutureTask<Integer> older = helper.requestVideoList("http://127.0.0.1:" + slow.getAddress().getPort(), "camera");
			assertTrue(olderAsked.await(10, TimeUnit.SECONDS));
			// Cancelling the future and then all of the helper's requests is how a list supersedes
			// its last task.
			older.cancel(true);
			helper.cancelAllRequests();
			helper.requestVideoList(BASE_URL, "camera");
			// Waiting until the older answer is sent, plus one second, gives it time to be
			// delivered if it were going to be.
			assertTrue(olderAnswered.await(20, TimeUnit.SECONDS));
			Thread.sleep(1000);
			// One delivery only, holding the camera's two videos.
			assertEquals("[2]", delivered.toString());
		}
		finally
		{
			slow.stop(0);
		}
	}

	@Test
	public void httpHelpersDoTheirRequests() throws Exception
	{
		final List<String> seen = new ArrayList<String>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex ->
		{
			InputStream in = ex.getRequestBody();
			int n = 0;
			// Counts the body bytes so that each request's method, path and body length are
			// recorded.
			while (in.read() >= 0)
				n++;
			seen.add(ex.getRequestMethod() + " " + ex.getRequestURI() + " " + n);
			byte[] body = ("answer to " + ex.getRequestMethod()).getBytes("UTF-8");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		String url = "http://127.0.0.1:" + server.getAddress().getPort();
		try
		{
			// HttpGetAsyncTask gives 0 on success and -1 when the host cannot be reached, as the
			// last check shows.
			assertEquals(0L, (long) new HttpGetAsyncTask().execute(url + "/get", "get").get(10, TimeUnit.SECONDS));
			HttpGetResult result = new HttpGetAsyncTaskWithResult().execute(url + "/result", "result").get(10, TimeUnit.SECONDS);
			// The result carries both the body and the HTTP status.
			assertEquals("answer to GET 200", result.data + " " + result.status);
			assertEquals(0L, (long) new HttpPutAsyncTask().execute(url + "/put", "12345").get(10, TimeUnit.SECONDS));
			// URLRequestTask's result is the body followed by a newline.
			assertEquals("answer to GET\n", new URLRequestTask().execute(url + "/request").get(10, TimeUnit.SECONDS));
			Context app = RuntimeEnvironment.getApplication();
			// The asset's size is taken from the stream's available count and must match the
			// upload's body length.
			int asset = app.getAssets().open("images/android-logo-mask.png").available();
			assertEquals(0L, (long) new UploadFileAssetAsyncTask(app).execute(url + "/upload", "images/android-logo-mask.png").get(10, TimeUnit.SECONDS));
			// Requests arrive in call order because each get waits for its task to finish.
			assertEquals("[GET /get 0, GET /result 0, PUT /put 5, GET /request 0, POST /upload " + asset + "]", seen.toString());
			// a camera that is not there
			assertEquals(-1L, (long) new HttpGetAsyncTask().execute(BASE_URL.replace("127.0.0.2", "127.0.0.9") + "/api/remote/stop", "stop").get(10, TimeUnit.SECONDS));
		}
		finally
		{
			server.stop(0);
		}
	}
}
