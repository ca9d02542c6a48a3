/*
 * Drives Google sign-in and sign-out on the start page, the sign-in activity's error paths and the
 * Add Friend screen through Robolectric activity controllers. Results are checked in the
 * accountInfo preferences, the sign-in status text, dialogs, toasts and the messages recorded by
 * TCPConnection. signIn plays the device's part: it builds XMPPGoogleAuthActivity from the intent
 * the start page sent and answers its account picker. backToStartPage then brings the start page
 * back through the lifecycle steps that match how it was left. Only tests that need the backend
 * start it; without it the add-friend test hits the connection error.
 */
package com.valretor.VicoViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.view.Menu;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cydenia.kvideoV4.GlobalsKvideoV4;
import com.cydenia.kvideoV4.XMPPGoogleAuthActivity;
import com.cydenia.libcar_android.AddFriendActivity;
import com.cydenia.libcar_android.GlobalsLibCarAndroid;

import org.jivesoftware.smack.TCPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.BackendStandIn;

/** Google sign-in and sign-out on the start page, and adding a friend, against the backend stand-in and Smack's. */
public class FriendAccountTest extends AppTestBase
{
	private static final String EMAIL = "driver@example.com";
	/**
	 * Stays null unless startBackend ran, hence the null check in stopBackend.
	 */
	private BackendStandIn backend;
	/**
	 * Set by signIn and read by backToStartPage, so the start page returns through restart and
	 * start only if it was stopped.
	 */
	private boolean startPageStopped;

	@Before
	public void clearChat()
	{
		// Cleared so that onlySentMessage and the emptiness checks see only this test's packets.
		TCPConnection.getSentPackets().clear();
	}

	@After
	public void stopBackend()
	{
		if (backend != null)
			backend.stop();
	}

	private void startBackend() throws Exception
	{
		backend = new BackendStandIn();
		backend.start();
	}

	private SharedPreferences account()
	{
		return controller.get().getSharedPreferences("accountInfo", Context.MODE_MULTI_PROCESS);
	}

	/** The state the start page stores after a sign-in. */
	private static void storeSignedIn()
	{
		// Written before startApp, and committed synchronously, so the app starts signed in.
		RuntimeEnvironment.getApplication().getSharedPreferences("accountInfo", Context.MODE_MULTI_PROCESS).edit().putString("googleEmail", EMAIL)
				.putString("xmppUser", "gdriver").putString("xmppToken", "secret").putString("gcmRegId", "regid-1").commit();
	}

	private String signInText()
	{
		return ((TextView) controller.get().findViewById(R.id.signin_status_txt)).getText().toString();
	}

	private Message onlySentMessage()
	{
		Message found = null;
		for (Packet p : TCPConnection.getSentPackets())
			if (p instanceof Message)
			{
				// Fails on a second Message and ignores other packets, so the result is the single
				// message, or null when none was sent.
				assertNull("one message only", found);
				found = (Message) p;
			}
		return found;
	}

	/**
	 * Clicks "sign in" and plays the device's part: the sign-in activity comes up over the start page (paused, and
	 * stopped too unless the activity is translucent) and the account picker answers with EMAIL.
	 */
	private ActivityController<XMPPGoogleAuthActivity> signIn(MainActivity activity)
	{
		activity.findViewById(R.id.sign_in_google).performClick();
		// The click must start XMPPGoogleAuthActivity, carrying the GCM sender id and the
		// registration id's preference name as extras.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(XMPPGoogleAuthActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(GlobalsLibCarAndroid.GCM_SENDER_ID, intent.getStringExtra("senderID"));
		assertEquals(GlobalsKvideoV4.GCM_REG_ID, intent.getStringExtra("pref_name"));
		ActivityController<XMPPGoogleAuthActivity> auth = Robolectric.buildActivity(XMPPGoogleAuthActivity.class, intent).create();
		// A translucent activity leaves the page below it visible, so Android pauses that page
		// without stopping it; this attribute decides which case to replay.
		TypedArray a = auth.get().getTheme().obtainStyledAttributes(new int[] { android.R.attr.windowIsTranslucent });
		boolean translucent = a.getBoolean(0, false);
		a.recycle();
		// The start page is paused before the sign-in activity starts, in the order Android uses
		// when one activity comes over another.
		controller.pause();
		startPageStopped = !translucent;
		if (startPageStopped)
			controller.stop();
		auth.start().resume().visible();
		// The sign-in activity must have asked for a result; that request is answered with
		// RESULT_OK and EMAIL as the account name.
		Intent picker = shadowOf(auth.get()).getNextStartedActivityForResult().intent;
		shadowOf(auth.get()).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, EMAIL));
		return auth;
	}

	/** The sign-in activity has finished: the start page is in front again. */
	private void backToStartPage()
	{
		if (startPageStopped)
			controller.restart().start();
		controller.resume();
		idle();
	}

	@Test
	public void signInFromTheStartPageStoresTheAccountAndSendsTheRegistrationIdAndSignOutClearsIt() throws Exception
	{
		startBackend();
		MainActivity activity = startApp();
		assertEquals("Not signed in", signInText());
		ActivityController<XMPPGoogleAuthActivity> auth = signIn(activity);
		waitFor("sign-in to finish", 15000, () -> auth.get().isFinishing());
		// A successful sign-in finishes the activity with RESULT_OK.
		assertEquals(Activity.RESULT_OK, shadowOf(auth.get()).getResultCode());
		backToStartPage();
		SharedPreferences prefs = account();
		assertEquals(EMAIL, prefs.getString("googleEmail", ""));
		assertTrue(prefs.getString("xmppUser", "").length() > 0 && prefs.getString("xmppToken", "").length() > 0);
		// Registration goes to the server as a chat message whose body equals the stored gcmRegId;
		// the default "none" makes a missing key fail the check.
		Message reg = onlySentMessage();
		assertEquals(Message.Type.chat, reg.getType());
		assertEquals("server@backend.example", reg.getTo());
		assertEquals(prefs.getString("gcmRegId", "none"), reg.getBody());
		assertEquals("Signed in: " + EMAIL, signInText());

		// Signing out from the start page leaves no account key behind.
		activity.findViewById(R.id.sign_in_google).performClick();
		// The same button signs out when signed in; the test waits for googleEmail to go, then
		// requires the whole file to be empty.
		waitFor("sign-out", 10000, () -> !account().contains("googleEmail"));
		assertTrue(account().getAll().toString(), account().getAll().isEmpty());
		assertEquals("Not signed in", signInText());
	}

	@Test
	public void backendAnswerWithoutUserOrTokenFailsTheSignIn() throws Exception
	{
		startBackend();
		// Makes the backend answer without user or token.
		backend.withoutCredentials = true;
		MainActivity activity = startApp();
		ActivityController<XMPPGoogleAuthActivity> auth = signIn(activity);
		waitFor("failure notice", 15000, () -> "Error: xmpp_userinfo_err".equals(
				String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(auth.get().isFinishing());
		// The failed sign-in ends with result code 2, not RESULT_OK (-1), and stores no account.
		assertEquals(2, shadowOf(auth.get()).getResultCode());
		backToStartPage();
		assertEquals("", account().getString("googleEmail", ""));
		assertTrue(TCPConnection.getSentPackets().isEmpty());
		assertEquals("Not signed in", signInText());
	}

	@Test
	public void signInStartedWithoutItsExtrasShowsTheErrorAndEnds() throws Exception
	{
		// An empty Intent has no senderID or pref_name extras; setup runs the whole lifecycle up
		// to resumed.
		ActivityController<XMPPGoogleAuthActivity> auth = Robolectric.buildActivity(XMPPGoogleAuthActivity.class, new Intent()).setup();
		idle();
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(notice != null && notice.isShowing());
		assertEquals("Error: intent_data_err", String.valueOf(shadowOf(notice).getMessage()));
		notice.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		idle();
		assertTrue(auth.get().isFinishing());
		assertEquals(2, shadowOf(auth.get()).getResultCode());
	}

	private AddFriendActivity openAddFriend()
	{
		MainActivity activity = controller.get();
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertEquals("Add Friend", menu.findItem(GlobalsLibCarAndroid.MENU_ITEM_ADD_FRIEND_ID).getTitle().toString());
		// Runs the same path as choosing Add Friend from the options menu.
		menu.performIdentifierAction(GlobalsLibCarAndroid.MENU_ITEM_ADD_FRIEND_ID, 0);
		idle();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		// No started activity means the app refused to open the screen, as when signed out;
		// callers then look at the notice dialog.
		if (intent == null)
			return null;
		assertEquals(AddFriendActivity.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(AddFriendActivity.class, intent).setup().get();
	}

	private void addFriend(AddFriendActivity add, String email)
	{
		((EditText) add.findViewById(R.id.friends_email)).setText(email);
		add.findViewById(R.id.add_button).performClick();
	}

	@Test
	public void addFriendSendsTheEmailOverXmpp() throws Exception
	{
		startBackend();
		storeSignedIn();
		startApp();
		AddFriendActivity add = openAddFriend();
		addFriend(add, "friend@example.com");
		waitFor("added", 10000, () -> "Added a friend successfully".equals(ShadowToast.getTextOfLatestToast()));
		Message msg = onlySentMessage();
		// A friend request goes out as a headline message, unlike the chat message used for
		// registration.
		assertEquals(Message.Type.headline, msg.getType());
		assertEquals("server@backend.example", msg.getTo());
		assertEquals("friend@example.com", msg.getBody());
	}

	@Test
	public void addFriendWhenSignedOutOnlyShowsTheNotice() throws Exception
	{
		startApp();
		assertNull(openAddFriend());
		AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Not signed in", shadowOf(notice).getTitle().toString());
	}

	@Test
	public void addFriendWithoutInternetSaysSoAndSendsNothing() throws Exception
	{
		// No backend is started here, so the connection check fails.
		storeSignedIn();
		startApp();
		AddFriendActivity add = openAddFriend();
		addFriend(add, "friend@example.com");
		waitFor("error notice", 15000, () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& "Connection Error".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
		assertTrue(TCPConnection.getSentPackets().isEmpty());
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void addFriendWithAnEmptyEmailCannotBeSent() throws Exception
	{
		startBackend();
		storeSignedIn();
		startApp();
		AddFriendActivity add = openAddFriend();
		Button button = (Button) add.findViewById(R.id.add_button);
		// The button stays disabled while the email field is empty.
		assertFalse(button.isEnabled());
		((EditText) add.findViewById(R.id.friends_email)).setText("f");
		assertTrue(button.isEnabled());
		// Clearing the field disables the button again, so the click inside addFriend has no
		// effect.
		addFriend(add, "");
		assertFalse(button.isEnabled());
		// The pause and idle give any wrongly started send time to show up before nothing is
		// asserted.
		Thread.sleep(500);
		idle();
		assertTrue(TCPConnection.getSentPackets().isEmpty());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
