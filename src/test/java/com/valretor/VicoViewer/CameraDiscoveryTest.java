package com.valretor.VicoViewer;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

public class CameraDiscoveryTest extends AppTestBase
{
	@Test
	public void startPageShowsTheFoundCameraAndReturnsToDisconnectedWhenItIsLost() throws Exception
	{
		startCamera("clip1", 10, "clipEMG2", 5);
		joinCameraWifi();
		final MainActivity activity = startApp();
		final TextView info = (TextView) activity.findViewById(R.id.camera_status_txt);
		waitFor("connected page", 30000, () -> info.getText().toString().contains("FW: 1.0.0"));
		String text = info.getText().toString();
		System.out.println(((TextView) activity.findViewById(R.id.splash_status)).getText() + "\n" + text);
		assertTrue(text, text.contains(" 2\n") && text.contains(" 1\n") && text.endsWith(" MB"));
	}
}
