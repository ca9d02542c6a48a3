/*
 * Tests of sharing videos to YouTube and Facebook through SocialNetworkHelper, with an
 * UploadStandIn server recording what arrives. The static block installs one process-wide https
 * handler that routes each new connection either to Android's OkHttp handler or to the JVM's own,
 * depending on phoneHttps. @Before turns phoneHttps on and sets OkHttp's hostname verifier as the
 * default. @After turns it off, restores the saved verifier, stops the server and clears the
 * helper's singleton. Some tests go through the UI: they open a phone video on page 2, tap a share
 * button, answer the account picker or Facebook login, and read the alert. Others call the helper
 * directly and follow its local broadcasts through shares.
 */
package com.valretor.VicoViewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cydenia.kvideo.SocialNetworkHelper;
import com.cydenia.libcar_android.VideoPlaybackFragment;
import com.facebook.android.Facebook;
import com.android.okhttp.internal.tls.OkHostnameVerifier;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.common.AccountPicker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import standin.UploadStandIn;

/** Sharing a phone video from page 2 (the video page) to YouTube and to Facebook, through the upload stand-in. */
public class ShareTest extends AppTestBase
{
	/**
	 * The phone's HTTPS stack while these tests run: Android's own (OkHttp, in android-all). Unlike the JVM's, it
	 * throws FileNotFoundException from getInputStream for every error status, which the YouTube upload relies on.
	 */
	private static volatile boolean phoneHttps;
	/**
	 * The JVM's default hostname verifier, saved before each test and put back after it.
	 */
	private HostnameVerifier jvmVerifier;

	static
	{
		try
		{
			// Both base URLs are created before the factory is installed: one holds the JVM's
			// https handler, the other OkHttp's. new URL(context, spec) reuses the context's
			// handler when the protocols match.
			final URL jvm = new URL("https://localhost/");
			final URL phone = new URL(null, "https://localhost/", new com.android.okhttp.HttpsHandler());
			// The factory can be set only once per JVM, hence the static block. Returning null for
			// other protocols leaves their default handlers in place.
			URL.setURLStreamHandlerFactory(p -> !"https".equals(p) ? null : new URLStreamHandler()
			{
				@Override
				protected URLConnection openConnection(URL u) throws IOException
				{
					// phoneHttps is read on every connection, so connections opened after @Before
					// go through OkHttp and later ones through the JVM again.
					return new URL(phoneHttps ? phone : jvm, u.toExternalForm()).openConnection();
				}

				@Override
				protected URLConnection openConnection(URL u, Proxy proxy) throws IOException
				{
					return new URL(phoneHttps ? phone : jvm, u.toExternalForm()).openConnection(proxy);
				}

				@Override
				protected int getDefaultPort()
				{
					// Used for https URLs that give no port.
					return 443;
				}
			});
		}
		catch (IOException e)
		{
			// MalformedURLException is an IOException; rethrowing makes the class fail to load
			// instead of running with the JVM's stack.
			throw new IllegalStateException(e);
		}
	}

	@Before
	public void usePhoneHttps()
	{
		jvmVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
		HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
		phoneHttps = true;
	}

	private UploadStandIn uploads;
	private MainActivity activity;
	private File video;

	@After
	public void stopUploads() throws Exception
	{
		// It stays null in tests that start no upload server, such as the one without network.
		if (uploads != null)
			uploads.stop();
		phoneHttps = false;
		HttpsURLConnection.setDefaultHostnameVerifier(jvmVerifier);
		// the share helper is a process-wide singleton (Facebook session, queue): a new process starts without it
		Field instance = SocialNetworkHelper.class.getDeclaredField("instance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	private UploadStandIn startUploads() throws Exception
	{
		uploads = new UploadStandIn();
		uploads.start();
		return uploads;
	}

	/** A phone video Movies/cameraMovies/100MEDIA/clip-1400000000.mp4 with extra bytes of media data. */
	private File phoneVideo(int extraBytes) throws Exception
	{
		// mkdirs' result is ignored, so an existing folder is fine.
		File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "cameraMovies/100MEDIA");
		dir.mkdirs();
		File f = new File(dir, "clip-1400000000.mp4");
		writeMp4(f, 10);
		byte[] data = new byte[extraBytes];
		// The fixed seed gives the same extra bytes on every run. For example, 16 << 20 adds
		// 16,777,216 bytes, which keeps the cancel test's upload running long enough to cancel.
		new Random(7).nextBytes(data);
		FileOutputStream out = new FileOutputStream(f, true);
		out.write(data);
		out.close();
		// the device's media scanner reads the duration from the file
		ShadowMediaMetadataRetriever.addMetadata(f.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "10000");
		return f;
	}

	/** Starts the app, picks the video page and opens the phone video in the player. */
	private View openPhoneVideo(int extraBytes) throws Exception
	{
		video = phoneVideo(extraBytes);
		activity = startApp();
		activity.getActionBar().setSelectedNavigationItem(2);
		idle();
		// The last VideoPlaybackFragment found is used; if none exists, the next line throws
		// NullPointerException.
		VideoPlaybackFragment page = null;
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (f instanceof VideoPlaybackFragment)
				page = (VideoPlaybackFragment) f;
		final ListView list = (ListView) page.getChildFragmentManager().findFragmentByTag("PLAYBACK_LIST_PHONE").getView()
				.findViewById(R.id.videoListView);
		// The wait ends when the phone list shows exactly one row, the video written above.
		waitFor("phone list", 10000, () -> list.getChildCount() == 1);
		list.getChildAt(0).findViewById(R.id.accButton).performClick();
		idle();
		View player = page.getView().findViewById(R.id.pbInclude1);
		assertEquals(View.VISIBLE, player.findViewById(R.id.shareYoutube).getVisibility());
		return player;
	}

	private void pickGoogleAccount(String account)
	{
		ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(AccountPicker.ACTION_CHOOSE_ACCOUNT, picker.intent.getAction());
		// The picker is answered with the chosen account's name and the "com.google" type, as the
		// share expects back.
		shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
				new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, account).putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google"));
	}

	private void logInToFacebook(String token)
	{
		ShadowActivity.IntentForResult login = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Facebook.ACTION_AUTHORIZE, login.intent.getAction());
		// The request code is checked too, because the result is routed to the Facebook code by
		// that code.
		assertEquals(Facebook.AUTHORIZE_ACTIVITY_CODE, login.requestCode);
		shadowOf(activity).receiveResult(login.intent, Activity.RESULT_OK,
				new Intent().putExtra(Facebook.TOKEN, token).putExtra(Facebook.EXPIRES, "3600"));
	}

	private String waitForAlert(String what) throws Exception
	{
		waitFor(what, 20000, () -> latestAlert() != null);
		String message = latestAlert();
		// The alert is dismissed so latestAlert, which only reports a showing dialog, does not
		// return the same message to the next wait.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		return message;
	}

	private static String latestAlert()
	{
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d == null || !d.isShowing() ? null : shadowOf(d).getMessage().toString();
	}

	/** The stand-in got one upload: the phone video's bytes, under the app's title, to the given service. */
	private void assertUploadedOnce(String service) throws IOException
	{
		assertEquals(1, uploads.uploads().size());
		UploadStandIn.Upload up = uploads.uploads().get(0);
		assertEquals(service, up.service);
		assertEquals(activity.getString(R.string.uploaded_by), up.title);
		// The whole file is compared, appended random bytes included, so a truncated upload fails.
		assertArrayEquals(Files.readAllBytes(video.toPath()), up.bytes);
	}

	/** A YouTube share of a file of the given size, titled after its name. */
	private static SocialNetworkHelper.SocialNetworkObject youtubeShare(String name, int bytes) throws IOException
	{
		SocialNetworkHelper.SocialNetworkObject obj = new SocialNetworkHelper.SocialNetworkObject();
		obj.name = name;
		// The file is written in the app's cache folder with only zero bytes, so only its size
		// matters.
		obj.path = new File(RuntimeEnvironment.getApplication().getCacheDir(), name + ".mp4");
		Files.write(obj.path.toPath(), new byte[bytes]);
		obj.youtube = true;
		obj.youtubeAccountName = "driver@example.com";
		obj.title = "Trip " + name;
		obj.description = "Shared " + name;
		return obj;
	}

	/** The names of the objects in the share broadcasts of this kind from now on, in order. */
	private static List<String> shares(String action)
	{
		final List<String> names = new ArrayList<String>();
		// The receiver is never unregistered; it appends each broadcast's object name to the
		// returned list, which the test reads as it grows.
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				names.add(((SocialNetworkHelper.SocialNetworkObject) intent.getSerializableExtra("object")).name);
			}
		}, new IntentFilter(action));
		return names;
	}

	@Test
	public void youtubeShareUploadsThePhoneVideoWithItsTitle() throws Exception
	{
		startUploads();
		View player = openPhoneVideo(300000);
		player.findViewById(R.id.shareYoutube).performClick();
		pickGoogleAccount("driver@example.com");
		assertEquals(activity.getString(R.string.shared_to_youtube), waitForAlert("shared alert"));
		assertUploadedOnce("youtube");
		// Once the share succeeds, the video's path is no longer marked as sharing.
		assertEquals(SocialNetworkHelper.NOT_SHARING, SocialNetworkHelper.getInstance().isSharingAtPath(video));
	}

	@Test
	public void facebookShareLogsInAndUploadsThePhoneVideo() throws Exception
	{
		startUploads();
		View player = openPhoneVideo(300000);
		player.findViewById(R.id.shareFacebook).performClick();
		logInToFacebook("fb-token-1");
		assertEquals(activity.getString(R.string.shared_to_facebook), waitForAlert("shared alert"));
		assertUploadedOnce("facebook");
	}

	@Test
	public void cancelInTheShareDialogStopsTheRunningUpload() throws Exception
	{
		startUploads().hold();
		// Index 0 records that the finish broadcast arrived, and index 1 its "success" extra. The
		// extra defaults to true, so a broadcast without it counts as success.
		final boolean[] finished = new boolean[2];
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver()
		{
			@Override
			public void onReceive(Context context, Intent intent)
			{
				finished[0] = true;
				finished[1] = intent.getBooleanExtra("success", true);
			}
		}, new IntentFilter(SocialNetworkHelper.SOCIAL_NETWORK_SHARE_FINISHED));
		View player = openPhoneVideo(16 << 20);
		player.findViewById(R.id.shareYoutube).performClick();
		pickGoogleAccount("driver@example.com");
		String sharing = activity.getString(R.string.sharing) + " - ";
		// The share dialog is the latest dialog once the upload is running.
		waitFor("upload running", 20000, () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView text = (TextView) dialog.findViewById(R.id.sharingDoneText);
		// The wait lasts until the text carries the progress prefix, so the cancel happens in the
		// middle of the upload.
		waitFor("upload progress", 20000, () -> text.getText().toString().startsWith(sharing));
		dialog.findViewById(R.id.cancelButton).performClick();
		// Cancel closes the dialog at once, before the upload has ended.
		assertFalse(dialog.isShowing());
		// The held server is let go so the cancelled request can finish and the finish broadcast
		// can arrive.
		uploads.release();
		waitFor("upload end", 20000, () -> finished[0]);
		// The upload must end as a failure with nothing recorded, no alert and the path no longer
		// marked.
		assertFalse(finished[1]);
		assertTrue(uploads.uploads().isEmpty());
		assertNull(latestAlert());
		assertEquals(SocialNetworkHelper.NOT_SHARING, SocialNetworkHelper.getInstance().isSharingAtPath(video));
	}

	@Test
	public void cancellingTheRunningShareLeavesTheQueueInOrder() throws Exception
	{
		startUploads().hold();
		activity = startApp();
		// Both receivers are registered before any share, so no broadcast is missed.
		final List<String> progress = shares(SocialNetworkHelper.SOCIAL_NETWORK_SHARE_PROGRESS);
		final List<String> finished = shares(SocialNetworkHelper.SOCIAL_NETWORK_SHARE_FINISHED);
		SocialNetworkHelper helper = SocialNetworkHelper.getInstance();
		// a is large enough to still be running when cancelled, while b and c are small.
		SocialNetworkHelper.SocialNetworkObject a = youtubeShare("a", 16 << 20), b = youtubeShare("b", 1000), c = youtubeShare("c", 1000);
		helper.share(a, activity);
		helper.share(b, activity);
		helper.share(c, activity);
		waitFor("a uploading", 20000, () -> progress.contains("a"));
		// a's upload goes on while b's waits
		uploads.release();
		uploads.hold();
		// a is cancelled while b waits behind the hold and c is still queued.
		helper.cancelShareAtPath(a.path, activity);
		waitFor("a cancelled", 20000, () -> finished.contains("a"));
		assertEquals(SocialNetworkHelper.SHARING_NOW, helper.isSharingAtPath(b.path));
		assertEquals(SocialNetworkHelper.SHARING_IN_QUEUE, helper.isSharingAtPath(c.path));
		uploads.release();
		waitFor("b and c shared", 20000, () -> finished.size() == 3);
		// The finish broadcasts keep the queue order, with the cancelled a first.
		assertEquals(Arrays.asList("a", "b", "c"), finished);
		// Only b and c are recorded, and c's title shows it arrived second.
		assertEquals(2, uploads.uploads().size());
		assertEquals("Trip c", uploads.uploads().get(1).title);
	}

	@Test
	public void uploadRequestsCarryTheirTitleAndCanBeCancelled() throws Exception
	{
		startUploads();
		activity = startApp();
		final List<String> finished = shares(SocialNetworkHelper.SOCIAL_NETWORK_SHARE_FINISHED);
		SocialNetworkHelper helper = SocialNetworkHelper.getInstance();
		SocialNetworkHelper.SocialNetworkObject a = youtubeShare("a", 1000), b = youtubeShare("b", 1000);
		helper.startUploadRequest(activity, "driver@example.com", a);
		waitFor("a shared", 20000, () -> finished.contains("a"));
		assertEquals("Trip a", uploads.uploads().get(0).title);
		assertEquals(SocialNetworkHelper.NOT_SHARING, helper.isSharingAtPath(a.path));
		uploads.hold();
		helper.startUploadRequest(activity, "driver@example.com", b);
		// Cancelled while the server is held, before b's request could complete, and the path
		// reads as not sharing right away.
		helper.cancelShareAtPath(b.path, activity);
		assertEquals(SocialNetworkHelper.NOT_SHARING, helper.isSharingAtPath(b.path));
		uploads.release();
		// AsyncTask runs its work in turn: this ends after b's request
		CountDownLatch ended = new CountDownLatch(1);
		AsyncTask.execute(ended::countDown);
		// If the marker task has not run within 20 seconds, the test fails instead of waiting
		// forever.
		assertTrue(ended.await(20, TimeUnit.SECONDS));
		idle();
	}

	@Test
	public void refusedUploadsShowTheServicesReason() throws Exception
	{
		startUploads().refuse(GoogleAuthUtil.getToken(RuntimeEnvironment.getApplication(), "nochannel@example.com",
				SocialNetworkHelper.AUTHTOKENSCOPE_YOUTUBE));
		uploads.refuse("fb-refused");
		View player = openPhoneVideo(1000);
		String failed = activity.getString(R.string.failed_to_share) + " - ";
		player.findViewById(R.id.shareYoutube).performClick();
		pickGoogleAccount("nochannel@example.com");
		// A YouTube refusal shows the service's status and its hint after the failure prefix.
		assertEquals(failed + "Forbidden - Make sure you have setup a youtube channel", waitForAlert("youtube refusal"));
		player.findViewById(R.id.shareFacebook).performClick();
		logInToFacebook("fb-refused");
		// A Facebook refusal shows only the app's generic unknown-error text.
		assertEquals(failed + activity.getString(R.string.error_unknown), waitForAlert("facebook refusal"));
		assertTrue(uploads.uploads().isEmpty());
	}

	@Test
	public void withoutNetworkBothSharesFail() throws Exception
	{
		// No upload server is started in this test, so both shares fail to connect.
		View player = openPhoneVideo(1000);
		String failed = activity.getString(R.string.failed_to_share) + " - ";
		player.findViewById(R.id.shareYoutube).performClick();
		pickGoogleAccount("driver@example.com");
		assertEquals(failed + activity.getString(R.string.error_io), waitForAlert("youtube failure"));
		player.findViewById(R.id.shareFacebook).performClick();
		logInToFacebook("fb-token-1");
		// The Facebook failure shows the bare text "Exception" after the prefix, while YouTube
		// shows the app's I/O error string.
		assertEquals(failed + "Exception", waitForAlert("facebook failure"));
	}
}
