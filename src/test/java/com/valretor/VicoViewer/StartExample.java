package com.valretor.VicoViewer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import standin.BackendStandIn;
import standin.UploadStandIn;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start example (README's start command): the camera stand-in with two videos, the backend and upload stand-ins,
 * the phone on the camera's Wi-Fi,
 * then the app as the launcher starts it. Writes target/start-page-N.png of each page and prints the texts it shows.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample extends AppTestBase
{
	@Test
	public void start() throws Exception
	{
		startCamera("20260801_0900", 30, "20260801_0930EMG", 12);
		// The outside services the app reaches: the backend and the upload services.
		BackendStandIn backend = new BackendStandIn();
		backend.start();
		UploadStandIn uploads = new UploadStandIn();
		uploads.start();
		joinCameraWifi();
		final MainActivity activity = startApp();
		final TextView status = (TextView) activity.findViewById(R.id.camera_status_txt);
		waitFor("the camera", 60000, () -> status.getText().length() > 0);
		for (int page : new int[] { 1, 0, 2 })
		{
			activity.getActionBar().setSelectedNavigationItem(page);
			// The pager scrolls on the phone's clock: let two seconds of it pass.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			Thread.sleep(1500);
			idle();
			View root = activity.getWindow().getDecorView();
			Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bitmap));
			File png = new File("target/start-page-" + page + ".png");
			FileOutputStream out = new FileOutputStream(png);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
			System.out.println("== page " + page + " (" + png + ")");
			printTexts(root);
		}
		uploads.stop();
		backend.stop();
	}

	private static void printTexts(View view)
	{
		if (!view.isShown() || !view.getGlobalVisibleRect(new android.graphics.Rect()))
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			System.out.println("  " + ((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				printTexts(((ViewGroup) view).getChildAt(i));
	}
}
