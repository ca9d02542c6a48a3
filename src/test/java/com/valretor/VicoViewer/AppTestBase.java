package com.valretor.VicoViewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.cydenia.kvideo.CameraFinder;
import com.cydenia.kvideo.service.CameraFinderService;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Callable;

/** The phone's part: creates and binds the camera finder service, starts MainActivity, waits on the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase
{
	protected ActivityController<MainActivity> controller;

	protected MainActivity startApp()
	{
		Application app = RuntimeEnvironment.getApplication();
		CameraFinderService service = Robolectric.buildService(CameraFinderService.class).create().get();
		Intent intent = new Intent("com.cydenia.kvideo.service.CameraFinderService").setPackage(app.getPackageName());
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(app, CameraFinderService.class), service.onBind(intent));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		idle();
		return controller.get();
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
		if (controller != null)
			controller.pause().stop().destroy();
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
