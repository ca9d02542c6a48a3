/*
 * Delivers GCM receive broadcasts to the app and runs GCMHTTPIntentService by hand. It then checks
 * the emergency notification, the map activity the notification opens (marker, camera position and
 * info window), and the clear_notif action. receive() broadcasts the intent, checks that the
 * service was started, and runs that service through create, handleIntent and destroy in one step.
 * The last test builds the map activity directly from an intent whose locInfo is not numeric.
 */
package com.valretor.VicoViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.cydenia.kvideoV4.GCMHTTPHandleEmergActivity;
import com.cydenia.kvideoV4.service.GCMHTTPIntentService;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPowerManager;

/** A friend's alert arriving as a GCM message: the notification, and the map it opens. */
public class FriendAlertReceiveTest extends AppTestBase
{
	private final Application app = RuntimeEnvironment.getApplication();
	private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Test
	public void anAlertIsNotifiedAndOpensTheMapAtTheSendersPositionAndClearNotifRemovesIt() throws Exception
	{
		receive(new JSONObject().put("action", "emerg_record").put("userEmail", "driver@example.com").put("message", "Crash Alert")
				.put("locInfo", "51.5,-0.125").put("timestamp", "2026/12/16 14:37:23").put("fileName", "100MEDIA/clipEMG2.mp4"));
		// The alert is posted under NOTIFICATION_ID with the text message + " from " + userEmail.
		Notification alert = shadowOf(notifications).getNotification(GCMHTTPIntentService.NOTIFICATION_ID);
		assertEquals("Emergency Notification", alert.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals("Crash Alert from driver@example.com", alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

		// Tapping it opens the map with a marker at the sender's position and its info window.
		alert.contentIntent.send();
		// Sending the content intent records the activity start on the application's shadow.
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(GCMHTTPHandleEmergActivity.class.getName(), open.getComponent().getClassName());
		GCMHTTPHandleEmergActivity map = Robolectric.buildActivity(GCMHTTPHandleEmergActivity.class, open).setup().get();
		GoogleMap googleMap = ((MapFragment) map.getFragmentManager().findFragmentById(R.id.google_map)).getMap();
		// locInfo "51.5,-0.125" is read as latitude 51.5 and longitude -0.125; the map's camera
		// centres there at zoom 16.
		assertEquals(1, googleMap.getMarkers().size());
		Marker marker = googleMap.getMarkers().get(0);
		assertEquals(51.5, marker.getPosition().latitude, 1e-9);
		assertEquals(-0.125, marker.getPosition().longitude, 1e-9);
		assertEquals(51.5, googleMap.getCameraPosition().target.latitude, 1e-9);
		assertEquals(16f, googleMap.getCameraPosition().zoom, 0f);
		View window = marker.getInfoWindowView();
		assertEquals("Crash Alert from driver@example.com", ((TextView) window.findViewById(R.id.title)).getText().toString());
		// The snippet pairs the timestamp with the file name after its last slash, so
		// 100MEDIA/clipEMG2.mp4 shows as clipEMG2.mp4.
		assertEquals("Time: 2026/12/16 14:37:23\nFile: clipEMG2.mp4", ((TextView) window.findViewById(R.id.snippet)).getText().toString());

		// A clear_notif message without a position removes the alert posted above.
		receive(new JSONObject().put("action", "clear_notif").put("userEmail", "driver@example.com").put("message", "")
				.put("locInfo", "NO_LOC_INFO"));
		assertNull(shadowOf(notifications).getNotification(GCMHTTPIntentService.NOTIFICATION_ID));
	}

	@Test
	public void aMessageWithoutItsKeysShowsNothingAndReleasesTheWakeLock() throws Exception
	{
		// locInfo, timestamp and fileName are missing.
		receive(new JSONObject().put("action", "emerg_record").put("userEmail", "driver@example.com").put("message", "Crash Alert"));
		assertNull(shadowOf(notifications).getNotification(GCMHTTPIntentService.NOTIFICATION_ID));
		// The wake lock is released even when nothing is shown.
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}

	@Test
	public void anAlertWhosePositionIsNotInNumbersOpensTheMapWithoutAMarker() throws Exception
	{
		// The letters in "51.5N,0.125W" keep the position from being read as numbers, so no marker
		// is added.
		Intent open = new Intent(app, GCMHTTPHandleEmergActivity.class).putExtra("message", new JSONObject().put("action", "emerg_record")
				.put("userEmail", "driver@example.com").put("message", "Crash Alert").put("locInfo", "51.5N,0.125W").toString());
		GCMHTTPHandleEmergActivity map = Robolectric.buildActivity(GCMHTTPHandleEmergActivity.class, open).setup().get();
		assertEquals(0, ((MapFragment) map.getFragmentManager().findFragmentById(R.id.google_map)).getMap().getMarkers().size());
	}

	/** What GCM delivers to the app (its receive intent with the "message" JSON), then the host's part: the intent service runs. */
	private void receive(JSONObject message)
	{
		// Addressed to the package (Robolectric registers the manifest filter without its category).
		Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("message", message.toString()).putExtra("from", "gcm-sender");
		shadowOf(app).clearStartedServices(); // the app's own start of the camera finder service
		// Sent as an ordered broadcast, the form in which the app receives GCM messages.
		app.sendOrderedBroadcast(intent, null);
		idle();
		// The receiver must have started GCMHTTPIntentService with the message it received.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GCMHTTPIntentService.class.getName(), started.getComponent().getClassName());
		// Runs the service synchronously, so its notification is in place when receive() returns.
		Robolectric.buildIntentService(GCMHTTPIntentService.class, started).create().handleIntent().destroy();
	}
}
