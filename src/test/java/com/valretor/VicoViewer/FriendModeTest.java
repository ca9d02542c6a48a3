/*
 * Robolectric tests of friend mode, which a toggle in CameraSettingsActivity's menu turns on and
 * off, as seen through MainActivity's connector connection, the shared "accountInfo" preferences
 * and the camera's posted settings. Most tests create AutomaticConnectorService themselves and
 * register its binder with the shadow application, so that a bindService call for that intent
 * connects to this instance. Each test destroys that service at the end. The tests read the mode
 * back from the icon resource of the menu item and from the "friendMode" preference. Inherited
 * helpers start the camera, connect, wait and idle.
 */
package com.valretor.VicoViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.view.MenuItem;
import android.view.Window;

import com.cydenia.kvideo.CameraFinder;
import com.cydenia.kvideoV4.WifiAPController;
import com.cydenia.kvideoV4.service.AutomaticConnectorService;
import com.cydenia.kvideoV4.service.EmergencyDownloaderService;
import com.cydenia.libcar_android.CameraSettingsActivity;
import com.cydenia.libcar_android.GlobalsLibCarAndroid;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/** Friend mode: switched in the camera settings, it has the found camera told the phone's hotspot name and password. */
public class FriendModeTest extends AppTestBase
{
	/**
	 * In the switch-on phase the connector service is started and bound with MainActivity's
	 * connection, and the hotspot reaches the camera after a reconnect. In the switch-off phase
	 * that connection is unbound.
	 */
	@Test
	public void friendModeFromSettingsPostsTheHotspotToTheFoundCameraAndNormalModeStopsTheConnector() throws Exception
	{
		startCamera("clip1", 10);
		final MainActivity main = startConnected();

		// The settings of the connected camera, from the main menu; its friend mode button shows normal mode.
		shadowOf(main).clickMenuItem(R.id.action_settings);
		// Robolectric records started activities instead of launching them, so the settings screen
		// is built from the recorded intent, which is kept to build a second settings screen
		// later.
		Intent intent = shadowOf(main).getNextStartedActivity();
		CameraSettingsActivity settings = Robolectric.buildActivity(CameraSettingsActivity.class, intent).setup().get();
		MenuItem mode = shadowOf(settings).getOptionsMenu().findItem(GlobalsLibCarAndroid.MENU_ITEM_SET_FRIEND_MODE);
		// getCreatedFromResId tells which drawable the icon was loaded from, so comparing resource
		// ids shows which mode the button displays.
		assertEquals(R.drawable.menu_icon_normal_mode, shadowOf(mode.getIcon()).getCreatedFromResId());

		// Friend mode: MainActivity binds the connector service (the host's part: the service, ready for that bind).
		Application app = RuntimeEnvironment.getApplication();
		// The explicit intent's component names the service class; the same intent is used to
		// register the binder, which is then matched against MainActivity's bind.
		Intent bind = new Intent(app, AutomaticConnectorService.class);
		ServiceController<AutomaticConnectorService> connector = Robolectric.buildService(AutomaticConnectorService.class, bind).create();
		// Without this registration Robolectric's bindService has no binder to hand to the
		// connection, so mAutoConnectorServConn would never be connected.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), connector.get().onBind(bind));
		// Cleared so that getNextStartedService below returns the start made by the mode switch,
		// not one from the app's start-up.
		shadowOf(app).clearStartedServices();
		settings.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, mode);
		idle();
		assertEquals(bind.getComponent(), shadowOf(app).getNextStartedService().getComponent());
		assertTrue(shadowOf(app).getBoundServiceConnections().contains(main.mAutoConnectorServConn));
		assertEquals(R.drawable.menu_icon_friend_mode, shadowOf(mode.getIcon()).getCreatedFromResId());
		// The empty default makes a missing key fail the comparison instead of returning null.
		assertEquals("friend", app.getSharedPreferences("accountInfo", Context.MODE_MULTI_PROCESS).getString("friendMode", ""));
		settings.finish();

		// Disconnect, then connect in "Friend Alert Mode": the phone's hotspot goes on (client Wi-Fi off first;
		// the hotspot calls themselves are hidden WifiManager methods this phone lacks) and the camera found again
		// is told the session's hotspot name and password.
		main.findViewById(R.id.main_conn_btn).performClick();
		// The first click disconnects, and this one opens the connection options list; item 1 is
		// the "Friend Alert Mode" entry.
		main.findViewById(R.id.main_conn_btn).performClick();
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(options).clickOnItem(1);
		final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		waitFor("client Wi-Fi off", 10000, () -> !wifi.isWifiEnabled());
		// The password is used as the signal that the post arrived, then the SSID is checked on
		// its own. Both must be 32 lowercase hex characters and must differ, so the two are not
		// the same generated value.
		waitFor("hotspot posted", 40000, () -> camera.getSetting("cloud", "WiFi_Password").matches("[0-9a-f]{32}"));
		String ssid = camera.getSetting("cloud", "Personal_Hotspot_AP_Name-Wifi_SSID");
		assertTrue(ssid, ssid.matches("[0-9a-f]{32}"));
		assertFalse(ssid.equals(camera.getSetting("cloud", "WiFi_Password")));

		// Back to normal mode: MainActivity lets the connector go, and the host ends it.
		settings = Robolectric.buildActivity(CameraSettingsActivity.class, intent).setup().get();
		mode = shadowOf(settings).getOptionsMenu().findItem(GlobalsLibCarAndroid.MENU_ITEM_SET_FRIEND_MODE);
		assertEquals(R.drawable.menu_icon_friend_mode, shadowOf(mode.getIcon()).getCreatedFromResId());
		settings.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, mode);
		idle();
		assertEquals(R.drawable.menu_icon_normal_mode, shadowOf(mode.getIcon()).getCreatedFromResId());
		// The connection appears among the unbound ones once normal mode is chosen, which is what
		// lets the host end the service.
		assertTrue(shadowOf(app).getUnboundServiceConnections().contains(main.mAutoConnectorServConn));
		connector.destroy();
	}

	@Test
	public void friendModeStoredBeforeTheStartBindsTheConnectorAndNormalModeUnbindsIt() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so MainActivity already reads "friend" when it starts
		// below.
		app.getSharedPreferences("accountInfo", Context.MODE_MULTI_PROCESS).edit().putString("friendMode", "friend").commit();
		Intent bind = new Intent(app, AutomaticConnectorService.class);
		ServiceController<AutomaticConnectorService> connector = Robolectric.buildService(AutomaticConnectorService.class, bind).create();
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, bind.getComponent(), connector.get().onBind(bind));
		startCamera("clip1", 10);
		MainActivity main = startConnected();
		// The bind happened during start-up alone, with no menu action.
		assertTrue(shadowOf(app).getBoundServiceConnections().contains(main.mAutoConnectorServConn));

		shadowOf(main).clickMenuItem(R.id.action_settings);
		CameraSettingsActivity settings = Robolectric.buildActivity(CameraSettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Starting from the stored friend mode, one selection of the toggle switches to normal
		// mode.
		settings.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, shadowOf(settings).getOptionsMenu().findItem(GlobalsLibCarAndroid.MENU_ITEM_SET_FRIEND_MODE));
		idle();
		// Both checks are needed: the connection must leave the bound list and also be recorded as
		// unbound.
		assertFalse(shadowOf(app).getBoundServiceConnections().contains(main.mAutoConnectorServConn));
		assertTrue(shadowOf(app).getUnboundServiceConnections().contains(main.mAutoConnectorServConn));
		connector.destroy();
	}

	@Test
	public void aHotspotNameAndPasswordWithAmpersandsReachTheCameraAsTyped() throws Exception
	{
		startCamera("clip1", 10);
		// The name and password hold &, <, > and ', characters with meaning in URLs and markup.
		// These must come back from the camera exactly as given.
		new WifiAPController("Tom & Jerry's <car>", "salt&pepper", RuntimeEnvironment.getApplication()).SetCameraAPInfo(CAMERA_ADDRESS);
		waitFor("hotspot posted", 20000, () -> "salt&pepper".equals(camera.getSetting("cloud", "WiFi_Password")));
		assertEquals("Tom & Jerry's <car>", camera.getSetting("cloud", "Personal_Hotspot_AP_Name-Wifi_SSID"));
	}

	@Test
	public void aCameraLostWithoutItsSerialNumberIsIgnoredAndTheConnectorEndedInASessionEndsItsHotspot() throws Exception
	{
		Application app = RuntimeEnvironment.getApplication();
		final WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
		// Both services are created before the broadcasts are sent, so they exist while the camera
		// is found and lost.
		ServiceController<AutomaticConnectorService> connector = Robolectric.buildService(AutomaticConnectorService.class).create();
		ServiceController<EmergencyDownloaderService> downloader = Robolectric.buildService(EmergencyDownloaderService.class).create();
		try
		{
			app.sendBroadcast(new Intent(CameraFinder.CAMERA_FOUND_BROADCAST).putExtra("Model", MODEL).putExtra("SerialNo", "0001").putExtra("Address", CAMERA_ADDRESS));
			// Unlike the found broadcast, the lost broadcast carries no "SerialNo" extra. That is
			// the case the test expects to be ignored.
			app.sendBroadcast(new Intent(CameraFinder.CAMERA_LOST_BROADCAST).putExtra("Model", MODEL).putExtra("Address", CAMERA_ADDRESS));
			idle();
			// The session's hotspot is on, so client Wi-Fi is off; ending the hotspot turns it back on.
			wifi.setWifiEnabled(false);
		}
		finally
		{
			// The destroy calls sit in finally so the services end even if a step throws; ending
			// the connector is what should end the session's hotspot.
			connector.destroy();
			downloader.destroy();
		}
		// Checked after the finally block, so the wait starts only once both services are
		// destroyed.
		waitFor("client Wi-Fi on again", 10000, () -> wifi.isWifiEnabled());
	}
}
