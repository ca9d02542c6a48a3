/*
 * Runs the emergency video pipeline under Robolectric and checks it through the downloader's
 * SQLite tables, the notification manager and the packets recorded by TCPConnection. In the full
 * test a camera serves clips and the app joins its wifi. Other tests skip the app: they insert
 * rows with record() and drive EmergencyDownloaderDownloadLoop directly through testCheckDatabase,
 * Stop and Start. Before each test a fresh backend is started and the sent-packet list is cleared,
 * so alerts() sees only that test's messages. The last test checks FileDownloader alone against a
 * local HTTP server.
 */
package com.valretor.VicoViewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;

import com.cydenia.kvideoV4.EmergencyDownloaderDBHelper;
import com.cydenia.kvideoV4.EmergencyDownloaderDownloadLoop;
import com.cydenia.kvideoV4.EmergencyDownloaderRecord;
import com.cydenia.kvideoV4.FileDownloader;
import com.sun.net.httpserver.HttpServer;

import org.jivesoftware.smack.TCPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import standin.BackendStandIn;

/** The emergency downloader: a found camera's emergency videos are recorded, downloaded and announced to friends. */
public class EmergencyDownloaderTest extends AppTestBase
{
	/**
	 * Created and started in signedInOnline and stopped in stopBackend, so each test has its own
	 * instance.
	 */
	private BackendStandIn backend;

	@Before
	public void signedInOnline() throws Exception
	{
		// The phone's shared storage, the account of a signed-in phone, and the internet (the connectivity check's host).
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Committed synchronously before the app starts, so the app reads a signed-in account with
		// these four keys; FriendAccountTest's storeSignedIn writes the same keys.
		RuntimeEnvironment.getApplication().getSharedPreferences("accountInfo", Context.MODE_MULTI_PROCESS).edit()
				.putString("googleEmail", "driver@example.com").putString("xmppUser", "gdriver")
				.putString("xmppToken", "xmpp-token").putString("gcmRegId", "regid-1").commit();
		backend = new BackendStandIn();
		backend.start();
		// Cleared after the backend has started, so the counts in alerts() include only packets
		// sent during this test.
		TCPConnection.getSentPackets().clear();
	}

	@After
	public void stopBackend()
	{
		backend.stop();
	}

	@Test
	public void emergencyVideosOfAFoundCameraAreRecordedDownloadedAndEachAlertIsSentOnce() throws Exception
	{
		// Of the three clips, only the two with EMG in their names are expected to end up in
		// EmergencyVideos below.
		startCamera("clip1", 10, "clipEMG2", 5, "clipEMG3", 6);
		joinCameraWifi();
		MainActivity main = startApp();
		Application app = RuntimeEnvironment.getApplication();
		// The start page's emergency downloader connection must be bound once the app is up, or no
		// video would be recorded or downloaded.
		assertTrue(shadowOf(app).getBoundServiceConnections().contains(main.mEmergDownloaderServConn));
		// The phone's GPS fix, sent along with the alerts.
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(51.5);
		fix.setLongitude(-0.125);
		fix.setAccuracy(5);
		fix.setTime(System.currentTimeMillis());
		// Injected before any download finishes so the alerts sent later carry it; locInfo is
		// checked as latitude then longitude, "51.5,-0.125".
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

		// Both emergency videos are downloaded (the second right after the first); the plain one is not.
		waitFor("both downloads", 120000, () -> rows("SELECT fileId FROM EmergencyVideos WHERE fileDownloaded=1").size() == 2);
		// Ordering by fileName puts clipEMG2 before clipEMG3, so first is clipEMG2's row; columns
		// come back in the selected order.
		List<String[]> rows = rows("SELECT serialNumber, fileName, videoLink, fileId, timestamp FROM EmergencyVideos ORDER BY fileName");
		assertEquals(2, rows.size());
		String[] first = rows.get(0);
		assertEquals(CAMERA_ADDRESS, first[0]);
		assertEquals("100MEDIA/clipEMG2.mp4", first[1]);
		assertEquals("http://127.0.0.2/videos/100MEDIA/clipEMG2.mp4", first[2]);
		// fileId must be 40 upper-case hex digits; passing it as the message shows the actual
		// value when the match fails.
		assertTrue(first[3], first[3].matches("[0-9A-F]{40}"));
		File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
		for (String[] row : rows)
		{
			// The copy is kept under Movies/cameraMovies in the camera's folder, renamed to fileId
			// with an upper-case extension: 100MEDIA/clipEMG2.mp4 becomes
			// cameraMovies/100MEDIA/<fileId>.MP4.
			File got = new File(movies, "cameraMovies/100MEDIA/" + row[3] + ".MP4");
			// Drops the 100MEDIA/ prefix to find the file the camera served from cameraFolder.
			File sent = new File(cameraFolder, row[1].substring("100MEDIA/".length()));
			assertArrayEquals(row[1], Files.readAllBytes(sent.toPath()), Files.readAllBytes(got.toPath()));
		}
		// Notification id 0 carries the download progress; after both downloads its text must read
		// Download complete.
		Notification progress = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		assertEquals("Download complete", progress.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Each alert goes out over XMPP once: the first is not sent again on the pass that sends the second.
		waitFor("both alerts", 90000, () -> rows("SELECT fileId FROM EmergencyNotifications WHERE notificationSent=1").size() == 2);
		List<JSONObject> alerts = alerts();
		assertEquals(alerts.toString(), 2, alerts.size());
		// The order of the alerts is not assumed: the one whose fileName matches clipEMG2's row is
		// picked.
		JSONObject alert = alerts.get(0).getString("fileName").equals(first[1]) ? alerts.get(0) : alerts.get(1);
		assertEquals("emerg_record", alert.getString("action"));
		assertEquals("driver@example.com", alert.getString("userEmail"));
		assertEquals("Crash Alert", alert.getString("message"));
		assertEquals("51.5,-0.125", alert.getString("locInfo"));
		assertEquals(first[1], alert.getString("fileName"));
		// The row's timestamp is in seconds since the epoch, so it is multiplied by 1000 for Date
		// and formatted in the default time zone.
		assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(Long.parseLong(first[4]) * 1000)), alert.getString("timestamp"));
		// Distinct file names show that the two alerts are not one alert sent twice.
		assertFalse(alerts.get(0).getString("fileName").equals(alerts.get(1).getString("fileName")));
	}

	@Test
	public void aDownloadCutOffLeavesNoFileAndTheVideoStillToDownload() throws Exception
	{
		startCamera("clipEMG2", 5);
		// Makes the camera cut the video transfer off, so this download has to fail.
		camera.cutVideosAfter = 50;
		joinCameraWifi();
		startApp();
		final NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification 0 may not exist yet, hence the null check before its text is read.
		waitFor("failed download", 90000, () -> shadowOf(notifications).getNotification(0) != null
				&& "Download failed".equals(shadowOf(notifications).getNotification(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString()));
		List<String[]> rows = rows("SELECT fileId, fileDownloaded FROM EmergencyVideos");
		assertEquals(1, rows.size());
		// fileDownloaded stays 0, so the video remains due for download, and no partial file may
		// stay on storage.
		assertEquals("0", rows.get(0)[1]);
		assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "cameraMovies/100MEDIA/" + rows.get(0)[0] + ".MP4").exists());
	}

	@Test
	public void aDownloadStoppedWhileRunningStartsAgainAfterARestart() throws Exception
	{
		startCamera("clipEMG2", 5);
		// A row for a video recorded a minute ago and not yet downloaded, written without starting
		// the app.
		record("clipEMG2", 60, false);
		// Built by hand with null as the third argument, so the test controls when it stops and
		// starts.
		EmergencyDownloaderDownloadLoop loop = new EmergencyDownloaderDownloadLoop(RuntimeEnvironment.getApplication(), CAMERA_ADDRESS, null);
		loop.testCheckDatabase();
		// Stop comes straight after the check has begun, and Start must then pick up the row that
		// is still not downloaded.
		loop.Stop();
		loop.Start();
		try
		{
			waitFor("download after the restart", 45000, () -> rows("SELECT fileId FROM EmergencyVideos WHERE fileDownloaded=1").size() == 1);
		}
		finally
		{
			// Stopped in finally, so the loop does not outlive the test when waitFor fails.
			loop.Stop();
		}
	}

	@Test
	public void noAlertIsSentForAVideoRecordedDaysAgo() throws Exception
	{
		// 30 * 24 * 3600 = 2592000 seconds, so this downloaded video is 30 days old.
		record("clipEMG2", 30L * 24 * 3600, true);
		// Downloaded a minute ago, so this is the only video expected to be alerted.
		record("clipEMG3", 60, true);
		new EmergencyDownloaderDownloadLoop(RuntimeEnvironment.getApplication(), CAMERA_ADDRESS, null).testCheckDatabase();
		// Waits for one sent notification row; the size check after it catches a second alert if
		// one was sent.
		waitFor("an alert", 30000, () -> rows("SELECT fileId FROM EmergencyNotifications WHERE notificationSent=1").size() == 1);
		List<JSONObject> alerts = alerts();
		assertEquals(alerts.toString(), 1, alerts.size());
		assertEquals("100MEDIA/clipEMG3.mp4", alerts.get(0).getString("fileName"));
	}

	@Test
	public void aVideoSentWithoutItsLengthIsDownloadedWhole() throws Exception
	{
		final byte[] video = new byte[20000];
		new java.util.Random(1).nextBytes(video);
		// Port 0 makes the system pick a free loopback port, which is read back with getAddress
		// for the URL.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", ex -> {
			// A length of 0 in sendResponseHeaders makes the JDK server use chunked encoding, so
			// no Content-Length is sent and the downloader has to read to the end of the stream.
			ex.sendResponseHeaders(200, 0);
			ex.getResponseBody().write(video);
			ex.close();
		});
		server.start();
		try
		{
			File movies = tmp.newFolder("movies");
			// Named clip with extension MP4, so the file is expected as clip.MP4 in movies;
			// Download must return true.
			assertTrue(new FileDownloader("clip", "MP4", movies, null).Download("http://127.0.0.1:" + server.getAddress().getPort() + "/clip.mp4"));
			assertArrayEquals(video, Files.readAllBytes(new File(movies, "clip.MP4").toPath()));
		}
		finally
		{
			// stop(0) closes the server at once, without waiting for open exchanges.
			server.stop(0);
		}
	}

	/** The downloader's row for a video of the camera recorded the given seconds ago, as the camera's list adds it. */
	private static void record(String name, long age, boolean downloaded)
	{
		EmergencyDownloaderDBHelper db = new EmergencyDownloaderDBHelper(RuntimeEnvironment.getApplication());
		// The timestamp is now in seconds minus age; for example, age 60 gives a time one minute
		// ago. The link uses the camera address as its host.
		db.Insert(new EmergencyDownloaderRecord(CAMERA_ADDRESS, Long.toString(System.currentTimeMillis() / 1000 - age), "5", "100MEDIA/" + name + ".mp4", 0,
				name.toUpperCase(), "", "http://" + CAMERA_ADDRESS + "/videos/100MEDIA/" + name + ".mp4", "", "", false, true, downloaded, false));
		db.Release();
	}

	/** Rows of the downloader's database, read as the phone's storage holds them. */
	private static List<String[]> rows(String sql)
	{
		List<String[]> rows = new ArrayList<String[]>();
		// Read directly from the file in read-only mode; if the file is absent, nothing has been
		// written yet and the list stays empty.
		File file = RuntimeEnvironment.getApplication().getDatabasePath("vicoviewerV2.db");
		if (!file.exists())
			return rows;
		SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		try
		{
			Cursor c = db.rawQuery(sql, null);
			while (c.moveToNext())
			{
				String[] row = new String[c.getColumnCount()];
				for (int i = 0; i < row.length; i++)
					row[i] = c.getString(i);
				rows.add(row);
			}
			c.close();
		}
		catch (RuntimeException e)
		{
			// the tables are not made yet
		}
		finally
		{
			// Closed in finally, including when the query throws.
			db.close();
		}
		return rows;
	}

	/** The emergency alerts sent over XMPP, oldest first. */
	private static List<JSONObject> alerts() throws Exception
	{
		List<JSONObject> alerts = new ArrayList<JSONObject>();
		// Iterates while holding the list's own lock, so it does not run alongside code that locks
		// the same list to add packets.
		synchronized (TCPConnection.getSentPackets())
		{
			for (Packet p : TCPConnection.getSentPackets())
				if (p instanceof Message && ((Message) p).getType() == Message.Type.groupchat)
					alerts.add(new JSONObject(((Message) p).getBody()));
		}
		return alerts;
	}
}
