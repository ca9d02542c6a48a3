package com.valretor.VicoViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.TextView;

import com.cydenia.kvideo.CameraFinder;
import com.cydenia.kvideo.CameraSearcherRunnable;
import com.cydenia.kvideo.baseclass.TekFinderApplication;
import com.cydenia.kvideo.service.CameraFinderService;
import com.cydenia.libcar_android.MainSplashConnectFragment;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

public class CameraDiscoveryTest extends AppTestBase
{
	@Test
	public void startPageShowsTheFoundCameraAndReturnsToDisconnectedWhenItIsLost() throws Exception
	{
		// Two clips, one with EMG in its name. The connected text must then hold a " 2" line, a "
		// 1" line and a size ending in MB.
		startCamera("clip1", 10, "clipEMG2", 5);
		joinCameraWifi();
		final MainActivity activity = startApp();
		final TextView status = (TextView) activity.findViewById(R.id.splash_status);
		final TextView info = (TextView) activity.findViewById(R.id.camera_status_txt);
		// Discovery runs on other threads and posts to the main looper, so this waits by idling
		// the looper every 100 ms instead of asserting at once.
		waitFor("connected page", 30000, () -> info.getText().toString().contains("FW: 1.0.0"));
		String text = info.getText().toString();
		assertTrue(text, text.contains(" 2\n") && text.contains(" 1\n") && text.endsWith(" MB"));
		assertTrue(status.getText().toString(), status.getText().toString().startsWith("Connected to"));

		// The camera stops answering: after the searcher's four accept timeouts the finder reports it lost.
		camera.stop();
		// The timeout is twice the one for connecting, because loss is reported only after the
		// accept timeouts noted above.
		waitFor("disconnected page", 60000, () -> status.getText().toString().equals(activity.getString(R.string.searching2)));
		assertEquals(View.GONE, activity.findViewById(R.id.camera_status_lay).getVisibility());
		assertEquals("", info.getText().toString());
		assertTrue(activity.TekServiceGetCameras().isEmpty());
		assertEquals("", ((TekFinderApplication) activity.getApplication()).mApplicationSelectedCamIPAddress);
	}

	@Test
	public void aCameraWhoseStatusDoesNotParseIsNotReported() throws Exception
	{
		// A camera that announces itself but answers its status page with something that is not CameraStatus XML.
		final AtomicInteger statusAsked = new AtomicInteger();
		// Binds the same address and port the finder fetches from. The 200 reply carries an HTML
		// body, so the failure lies in parsing the status and not in the HTTP status code.
		HttpServer server = HttpServer.create(new InetSocketAddress(CAMERA_ADDRESS, 80), 0);
		server.createContext("/cgi-bin/api/status", ex ->
		{
			statusAsked.incrementAndGet();
			byte[] body = "<html><body>Internal error</body></html>".getBytes("US-ASCII");
			ex.sendResponseHeaders(200, body.length);
			ex.getResponseBody().write(body);
			ex.close();
		});
		server.start();
		Thread announcer = new Thread(() ->
		{
			while (!Thread.currentThread().isInterrupted())
			{
				try (Socket s = new Socket("127.0.0.1", 5000); OutputStream out = s.getOutputStream())
				{
					out.write((CAMERA_ADDRESS + "," + MODEL + ",SI2,1.0.0").getBytes("US-ASCII"));
				}
				catch (Exception e)
				{
					// not listening yet
				}
				try
				{
					Thread.sleep(1000);
				}
				catch (InterruptedException e)
				{
					return;
				}
			}
		});
		announcer.start();
		try
		{
			joinCameraWifi();
			MainActivity activity = startApp();
			// the app has registered its model: count the polls of the searcher that serves it
			statusAsked.set(0);
			// The counter is reset after startApp, so only polls made once the model is registered
			// count. Two polls show that the searcher has read the bad status more than once and
			// still reports nothing.
			waitFor("status polled twice", 40000, () -> statusAsked.get() >= 2);
			assertTrue(CameraFinder.getInstance(activity).GetCameras(((TekFinderApplication) activity.getApplication()).mApplicationDevices).isEmpty());
			assertTrue(activity.TekServiceGetCameras().isEmpty());
			assertEquals(activity.getString(R.string.searching2),
					((TextView) activity.findViewById(R.id.splash_status)).getText().toString());
		}
		finally
		{
			// This server and thread are not the `camera` field that AppTestBase's teardown stops,
			// so they are stopped here. That frees port 80 even when an assertion fails.
			announcer.interrupt();
			server.stop(0);
		}
	}

	@Test
	public void serviceCallsOfTheActivityAndTheStartPageReachTheRunningFinder() throws Exception
	{
		startCamera("clip1", 10);
		final MainActivity activity = startConnected();
		MainSplashConnectFragment page = null;
		for (Fragment f : activity.getSupportFragmentManager().getFragments())
			if (f instanceof MainSplashConnectFragment)
				page = (MainSplashConnectFragment) f;

		assertEquals("http://" + CAMERA_ADDRESS + "/cgi-bin", activity.TekServiceGetCamera(MODEL, CAMERA_ADDRESS).get("BaseURL"));
		assertEquals("1.0.0", activity.TekServiceGetCameraStatus(MODEL, CAMERA_ADDRESS).fwVersion);
		assertEquals("0.1.0", activity.TekServiceGetVersion());
		// 4242 is the pid set in setUpPhone.
		assertEquals(4242, activity.TekServiceGetPID());
		assertEquals("1.0.0", page.TekServiceGetCamera(MODEL, 0).get("Version"));
		assertTrue(page.TekServiceGetCameraStatus(MODEL, CAMERA_ADDRESS).sdcardFree > 0);
		assertEquals("0.1.0", page.TekServiceGetVersion());
		assertEquals(4242, page.TekServiceGetPID());

		// Each restart makes a new searcher and stops the old one; each stop leaves none.
		final CameraSearcherRunnable first = searcher();
		activity.TekServiceRestart();
		final CameraSearcherRunnable second = searcher();
		// A restart replaces and stops the old searcher before it returns, so `first` is already
		// stopped. The new one sets `running` on its own thread, which is why it is awaited.
		assertFalse(first.running);
		assertNotSame(first, second);
		waitFor("second searcher", 15000, () -> second.running);
		page.TekServiceStop();
		assertNull(searcher());
		assertFalse(second.running);
		page.TekServiceRestart();
		final CameraSearcherRunnable third = searcher();
		assertNotNull(third);
		waitFor("third searcher", 15000, () -> third.running);
		activity.TekServiceStop();
		assertNull(searcher());
		assertFalse(third.running);
	}

	@Test
	public void theApplicationStartsTheFinderService()
	{
		Application app = RuntimeEnvironment.getApplication();
		// The application's start alone, with no activity built, has queued a start of the finder
		// service.
		Intent started = shadowOf(app).getNextStartedService();
		assertNotNull(started);
		assertEquals(CameraFinderService.class.getName(), app.getPackageManager().resolveService(started, 0).serviceInfo.name);
	}

	@Test
	public void aDestroyedActivityUnbindsTheFinderService()
	{
		MainActivity activity = startApp();
		controller.pause().stop().destroy();
		// Cleared so that AppTestBase's teardown does not destroy the activity a second time.
		controller = null;
		assertTrue(shadowOf(activity.getApplication()).getBoundServiceConnections().isEmpty());
	}

	private static CameraSearcherRunnable searcher() throws Exception
	{
		// Reads the singleton's private searcher, which is null after TekServiceStop.
		Field f = CameraFinder.class.getDeclaredField("mSearcher");
		f.setAccessible(true);
		return (CameraSearcherRunnable) f.get(CameraFinder.getInstance(RuntimeEnvironment.getApplication()));
	}
}
