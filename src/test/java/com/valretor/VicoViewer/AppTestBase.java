package com.valretor.VicoViewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.cydenia.kvideo.CameraFinder;
import com.cydenia.kvideo.service.CameraFinderService;
import com.cydenia.kvideoV4.service.EmergencyDownloaderService;

import standin.CameraStandIn;

import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

/** The phone's part: creates and binds the camera finder service, starts MainActivity, waits on the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
	public static final String MODEL = "Vico-WF1";
	public static final String CAMERA_ADDRESS = "127.0.0.2";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	protected ActivityController<MainActivity> controller;
	protected ServiceController<EmergencyDownloaderService> emergencyDownloader;
	protected CameraStandIn camera;
	protected File cameraFolder;

	/** Starts the camera stand-in on 127.0.0.2:80 with a folder "100MEDIA" of the given videos (name, seconds). */
	protected CameraStandIn startCamera(Object... videos) throws IOException
	{
		cameraFolder = tmp.newFolder("100MEDIA");
		for (int i = 0; i < videos.length; i += 2)
			writeMp4(new File(cameraFolder, videos[i] + ".mp4"), (Integer) videos[i + 1]);
		camera = new CameraStandIn(cameraFolder, MODEL, CAMERA_ADDRESS);
		camera.start();
		return camera;
	}

	/** The phone's Wi-Fi: connected to the camera's access point. */
	protected static void joinCameraWifi()
	{
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		shadowOf(info).setSSID("Vico-WF1-0001");
		shadowOf(wifi).setConnectionInfo(info);
	}

	/** A minimal MP4: ftyp, then moov with an mvhd of the given duration. */
	protected static void writeMp4(File file, int seconds) throws IOException
	{
		DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
		out.writeInt(16); out.writeBytes("ftypisom"); out.writeInt(0);
		out.writeInt(8 + 108); out.writeBytes("moov");
		out.writeInt(108); out.writeBytes("mvhd"); out.writeInt(0); out.writeInt(0); out.writeInt(0);
		out.writeInt(1000); out.writeInt(seconds * 1000);
		out.write(new byte[108 - 28]);
		out.close();
	}

	@org.junit.Before
	public void setUpPhone() throws Exception
	{
		if (System.getProperty("showlog") != null)
			org.robolectric.shadows.ShadowLog.stream = System.out;
		// The phone's process id, and its Wi-Fi address on the camera's network: no interface of this
		// machine has it, so discovery sends no multicast announce.
		ShadowProcess.setPid(4242);
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.WIFI_SERVICE);
		WifiInfo info = wifi.getConnectionInfo();
		shadowOf(info).setInetAddress(java.net.InetAddress.getByAddress(new byte[] { (byte) 192, (byte) 168, 42, 7 }));
		shadowOf(wifi).setConnectionInfo(info);
	}

	protected MainActivity startApp()
	{
		Application app = RuntimeEnvironment.getApplication();
		CameraFinderService service = Robolectric.buildService(CameraFinderService.class).create().get();
		Intent intent = new Intent("com.cydenia.kvideo.service.CameraFinderService").setPackage(app.getPackageName());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, CameraFinderService.class), service.onBind(intent));
		// MainActivity binds the emergency downloader when it is created.
		emergencyDownloader = Robolectric.buildService(EmergencyDownloaderService.class).create();
		intent = new Intent(app, EmergencyDownloaderService.class);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), emergencyDownloader.get().onBind(intent));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return controller.get();
	}

	/** The phone on the camera's Wi-Fi, then the app, until its start page shows the started camera connected. */
	protected MainActivity startConnected() throws Exception
	{
		joinCameraWifi();
		final MainActivity activity = startApp();
		final android.widget.TextView info = (android.widget.TextView) activity.findViewById(R.id.camera_status_txt);
		waitFor("connected page", 30000, () -> info.getText().toString().contains("FW: 1.0.0"));
		return activity;
	}

	protected static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper until the condition holds, or fails after the timeout. */
	protected static void waitFor(String what, long timeoutMs, Callable<Boolean> condition) throws Exception
	{
		long end = System.currentTimeMillis() + timeoutMs;
		while (true)
		{
			idle();
			if (condition.call())
				return;
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out waiting for " + what);
			Thread.sleep(100);
		}
	}

	@After
	public void stopApp() throws Exception
	{
		try
		{
			if (controller != null)
				controller.pause().stop().destroy();
			if (emergencyDownloader != null)
				emergencyDownloader.destroy();
		}
		finally
		{
			// a failed teardown still frees the camera's port and the singletons for the next test
			if (camera != null)
				camera.stop();
			// Process-wide singletons outlive Robolectric's per-test application: reset them.
			CameraFinder.getInstance(RuntimeEnvironment.getApplication()).Stop();
			Field instance = CameraFinder.class.getDeclaredField("mInstance");
			instance.setAccessible(true);
			instance.set(null, null);
			LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication());
			for (String name : new String[] { "mReceivers", "mActions" })
			{
				Field f = LocalBroadcastManager.class.getDeclaredField(name);
				f.setAccessible(true);
				((Map<?, ?>) f.get(lbm)).clear();
			}
		}
	}
}
