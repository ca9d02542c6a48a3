/*
 * Drives the start page's connect button under Robolectric. Scan results set on the shadow
 * WifiManager feed the access-point dialog. The chosen SSID and typed password must come back as
 * one configured, enabled network. Later clicks on the same button either cancel the wait or
 * disconnect the camera. The @Before step clears the WifiController static field, so each test
 * starts without an earlier test's controller. The second test checks that calling Cleanup on the
 * controller still lets the same dialog chain add exactly one network.
 */
package com.valretor.VicoViewer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.text.method.PasswordTransformationMethod;
import android.util.Pair;
import android.widget.EditText;
import android.widget.TextView;

import com.cydenia.kvideo.CameraFinder;
import com.cydenia.kvideo.WifiController;
import com.cydenia.kvideo.baseclass.TekFinderApplication;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

public class StartPageConnectTest extends AppTestBase
{
	/**
	 * Runs before each test, so every test sees the field as null when it first asks for the
	 * controller.
	 */
	@Before
	public void forgetWifiController() throws Exception
	{
		// process-wide singleton holding an earlier test's application
		Field instance = WifiController.class.getDeclaredField("instance");
		// The field is private, so reflection must lift access checks before the static value can
		// be set.
		instance.setAccessible(true);
		instance.set(null, null);
	}

	@Test
	public void normalModeJoinsTheChosenAccessPointAndCancelAndDisconnectWork() throws Exception
	{
		// The device's part: the access points its scan finds.
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		// The order here is the order the access-point dialog lists them in, as the assertion on
		// its items checks.
		shadowOf(wifi).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("Vico-WF1-0001", "02:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -40, 2412),
				ShadowScanResult.newInstance("HomeNet", "02:00:00:00:00:02", "[WPA2-PSK-CCMP][ESS]", -70, 2437)));
		final MainActivity activity = startApp();
		final TextView status = (TextView) activity.findViewById(R.id.splash_status);

		// The first click on the connect button opens the mode choice, whose first item is Normal
		// Mode.
		activity.findViewById(R.id.main_conn_btn).performClick();
		idle();
		ShadowAlertDialog options = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("Camera Connectivity Option", options.getTitle());
		options.clickOnItem(0); // Normal Mode
		idle();
		ShadowAlertDialog apList = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(activity.getString(R.string.wifi_ap_cameras_found), apList.getTitle());
		assertArrayEquals(new CharSequence[] { "Vico-WF1-0001", "HomeNet" }, apList.getItems());
		// Item 0 picks "Vico-WF1-0001", the first scan result, which leads to the password prompt.
		apList.clickOnItem(0);
		idle();
		AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("AP Password", shadowOf(password).getTitle());
		// The prompt's view is the EditText itself, and it must hide what is typed.
		EditText passwordText = (EditText) shadowOf(password).getView();
		assertTrue(passwordText.getTransformationMethod() instanceof PasswordTransformationMethod);
		passwordText.setText("vicopass1");
		password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		List<WifiConfiguration> configured = wifi.getConfiguredNetworks();
		assertEquals(1, configured.size());
		// WifiConfiguration keeps SSID and preSharedKey wrapped in double quotes, so the expected
		// values carry them.
		assertEquals("\"Vico-WF1-0001\"", configured.get(0).SSID);
		assertEquals("\"vicopass1\"", configured.get(0).preSharedKey);
		// The pair is (networkId, attemptConnect); true shows the new network was enabled and
		// asked to connect, not only saved.
		assertEquals(Pair.create(configured.get(0).networkId, true), shadowOf(wifi).getLastEnabledNetwork());
		assertEquals(activity.getString(R.string.connecting), status.getText().toString());

		// Cancel while waiting for the camera.
		activity.findViewById(R.id.main_conn_btn).performClick();
		idle();
		assertEquals(activity.getString(R.string.searching2), status.getText().toString());

		// The phone is on the camera's network and the camera answers: the page connects.
		joinCameraWifi();
		startCamera("clip1", 10);
		final TextView info = (TextView) activity.findViewById(R.id.camera_status_txt);
		waitFor("connected page", 30000, () -> info.getText().toString().contains("FW: 1.0.0"));
		assertTrue(status.getText().toString(), status.getText().toString().startsWith("Connected to"));

		// Disconnect clears the finder's data and the application's camera list ...
		TekFinderApplication app = (TekFinderApplication) activity.getApplication();
		// Cleared so the check below sees only the broadcasts sent by the disconnect click.
		shadowOf(app).clearBroadcastIntents();
		activity.findViewById(R.id.main_conn_btn).performClick();
		// ... and reports the camera lost to the background services.
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> CameraFinder.CAMERA_LOST_BROADCAST.equals(i.getAction())
				&& CAMERA_ADDRESS.equals(i.getStringExtra("Address"))));
		// Both the finder's camera list and the application's list must be empty once
		// disconnected.
		assertTrue(CameraFinder.getInstance(app).GetCameras(app.mApplicationDevices).isEmpty());
		assertTrue(app.mApplicationCameraList.isEmpty());
		assertEquals(activity.getString(R.string.searching2), status.getText().toString());
	}

	@Test
	public void aCleanedUpControllerJoinsTheChosenAccessPointOnTheNextConnect() throws Exception
	{
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setScanResults(Arrays.asList(
				ShadowScanResult.newInstance("Vico-WF1-0001", "02:00:00:00:00:01", "[WPA2-PSK-CCMP][ESS]", -40, 2412)));
		MainActivity activity = startApp();
		// Cleanup runs before the first connect; the count at the end shows the controller can
		// still add the network afterwards.
		WifiController.getInstance(activity.getApplicationContext(), activity).Cleanup();
		activity.findViewById(R.id.main_conn_btn).performClick();
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Normal Mode
		idle();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(password).getView()).setText("vicopass1");
		password.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// Exactly one configured network means the chosen access point was added once.
		assertEquals(1, wifi.getConfiguredNetworks().size());
	}
}
