/*
 * Tests of camera settings pages in CameraSettingsActivity, run against the camera from
 * startCamera. openPage starts a camera if none exists, connects, clicks the settings menu item,
 * and builds the settings activity from the intent that click started. It checks that the root
 * list has six rows and can then open one of them. Edits are made through the views themselves
 * (toggles, seek bars, text fields, pickers, touch drags on overlays). waitForSetting then polls
 * camera.getSetting until the camera holds the posted value. A few tests build a fragment, the
 * adapter or the parser directly, with no app.
 */
package com.valretor.VicoViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ToggleButton;

import com.cydenia.kvideo.CameraSettingsAdapter;
import com.cydenia.kvideo.CameraSettingsFragment;
import com.cydenia.kvideo.CameraXMLParser;
import com.cydenia.kvideo.DualLineView;
import com.cydenia.kvideo.RootSettingsFragment;
import com.cydenia.kvideo.StreamView;
import com.cydenia.kvideo.TrapezoidView;
import com.cydenia.libcar_android.CameraSettingsActivity;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Settings changed through CameraSettingsActivity, opened from MainActivity's settings item, against the camera stand-in. */
public class CameraSettingsTest extends AppTestBase
{
	private ActivityController<CameraSettingsActivity> settings;

	@After
	public void closeSettings()
	{
		if (settings != null)
			settings.pause().stop().destroy();
	}

	/** Finds the camera from the app's start, opens settings from the action bar and picks root row `row`. */
	private ListView openPage(int row) throws Exception
	{
		// A test may already have started a camera with its own settings files. Only when none
		// exists is a camera with no videos started.
		if (camera == null)
			startCamera();
		final MainActivity main = startConnected();
		assertTrue(shadowOf(main).getOptionsMenu().findItem(R.id.action_settings).isEnabled());
		shadowOf(main).clickMenuItem(R.id.action_settings);
		// Robolectric does not launch the started activity itself, so the intent the menu click
		// sent is taken and built here.
		settings = Robolectric.buildActivity(CameraSettingsActivity.class, shadowOf(main).getNextStartedActivity()).setup();
		ListView root = (ListView) settings.get().findViewById(android.R.id.list);
		assertEquals(6, root.getCount());
		// A row of -1 returns the root list unopened.
		return row < 0 ? root : openRow(root, row);
	}

	private ListView openRow(ListView list, int row) throws Exception
	{
		list.performItemClick(rowView(list, row), row, row);
		idle();
		final ListView page = (ListView) settings.get().findViewById(R.id.settingsListView);
		final View error = settings.get().findViewById(R.id.errorMessage);
		// Ends on rows or on the error view, so a page that fails comes back as an empty list.
		waitFor("page", 10000, () -> page.getCount() > 0 || error.getVisibility() == View.VISIBLE);
		return page;
	}

	private static View rowView(ListView list, int pos)
	{
		// Scrolling to the row makes it a laid-out child. Its child index is its position minus
		// the first visible one: position 5 with position 2 first visible gives child 3.
		list.setSelection(pos);
		idle();
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	private static String summary(ListView list, int pos)
	{
		return ((TextView) rowView(list, pos).findViewById(R.id.list_item_entry_summary)).getText().toString();
	}

	private void waitForSetting(final String page, final String name, final String value) throws Exception
	{
		// The post happens off the main thread, so the camera's value is polled. A setting the
		// camera lacks reads as not equal and keeps the wait going.
		waitFor(name + "=" + value, 10000, () -> value.equals(camera.getSetting(page, name)));
	}

	@Test
	public void boolToggleIsPostedAndItsWarningAfterShown() throws Exception
	{
		ListView list = openPage(2);
		((ToggleButton) rowView(list, 1).findViewById(R.id.toggleButton)).performClick();
		waitForSetting("alert", "Speed_Alert", "1");
		waitFor("warning_after", 15000, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals("The alert sounds above the speed limit.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void intSliderIsPosted() throws Exception
	{
		ListView list = openPage(0);
		View row = rowView(list, 4);
		SeekBar seek = (SeekBar) row.findViewById(R.id.seekBar);
		// Down and up at 75% of the width: the points are equal, so drag sends no move event. The
		// number shown must be positive and equal to the Brightness value posted.
		drag(seek, seek.getWidth() * 0.75f, 1, seek.getWidth() * 0.75f, 1);
		String shown = ((TextView) row.findViewById(R.id.seekValue)).getText().toString();
		assertTrue(shown, Integer.parseInt(shown) > 0);
		waitForSetting("camera", "Brightness", shown);
	}

	@Test
	public void enumValueListPostsTheChoiceAfterItsWarning() throws Exception
	{
		ListView list = openPage(0);
		assertEquals("60sec", summary(list, 3));
		ListView values = openRow(list, 3);
		assertEquals(3, values.getCount());
		// The value list opens with its first entry, the current 60sec, ticked.
		assertEquals(View.VISIBLE, rowView(values, 0).findViewById(R.id.tick).getVisibility());
		values.performItemClick(rowView(values, 1), 1, 1);
		AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Recording restarts with the new segment length.", shadowOf(warning).getMessage().toString());
		// The choice is posted only once the warning's positive button is pressed. The page then
		// reloads its six rows with the new summary.
		warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitForSetting("camera", "Video_Segmentation", "120sec");
		final ListView page = (ListView) settings.get().findViewById(R.id.settingsListView);
		waitFor("page again", 15000, () -> page.getCount() == 6);
		assertEquals("120sec", summary(page, 3));
	}

	@Test
	public void stringEntryKeepsItsLengthAndCharacterRules() throws Exception
	{
		ListView list = openPage(3);
		list.performItemClick(rowView(list, 2), 2, 2);
		idle();
		EditText text = (EditText) settings.get().findViewById(R.id.editText1);
		// Five characters, one short of the minimum, so a dialog appears and the camera keeps
		// "password".
		text.setText("short");
		settings.get().findViewById(R.id.sendButton).performClick();
		assertEquals("Please enter at least 6 characters.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals("password", camera.getSetting("cloud", "WiFi_Password"));
		settings.get().findViewById(R.id.cancelButton).performClick();
		idle();
		list = (ListView) settings.get().findViewById(R.id.settingsListView);
		list.performItemClick(rowView(list, 1), 1, 1);
		idle();
		text = (EditText) settings.get().findViewById(R.id.editText1);
		// 36 characters typed, and the field keeps 32.
		text.setText("abcdefghijklmnopqrstuvwxyz0123456789");
		assertEquals(32, text.length());
		text.setText("");
		// Typed one character at a time, '#' and ';' are dropped, which leaves "mynet".
		for (char c : "my#net;".toCharArray())
			text.append(String.valueOf(c));
		assertEquals("mynet", text.getText().toString());
		settings.get().findViewById(R.id.sendButton).performClick();
		waitForSetting("cloud", "Personal_Hotspot_AP_Name-Wifi_SSID", "mynet");
	}

	@Test
	public void nextPressedBeforeTheStreamStartsLeavesTheStartToShowTheOverlayOnly() throws Exception
	{
		ListView list = openPage(4);
		list.performItemClick(rowView(list, 2), 2, 2);
		// Runs the pending transaction so the region fragment is in place before Next is pressed.
		// The region asserted below is unchanged.
		settings.get().getSupportFragmentManager().executePendingTransactions();
		settings.get().findViewById(R.id.nextButton).performClick();
		final View window = settings.get().getWindow().getDecorView();
		waitFor("trapezium", 15000, () -> findView(window, TrapezoidView.class) != null);
		assertTrue(settings.get().getSupportFragmentManager().findFragmentByTag("settingsROI").isResumed());
		assertEquals("60,55,90,90,10,90,40,55", camera.getSetting("ldws", "LDWS_Region"));
	}

	@Test
	public void dateTimeIsPostedAsEpochSecondsAndReadOnlyRowsOpenNothing() throws Exception
	{
		ListView list = openPage(1);
		assertEquals("1.0.0", summary(list, 4));
		// Row 4 is the read-only firmware row: clicking it leaves the same list in place.
		list.performItemClick(rowView(list, 4), 4, 4);
		idle();
		assertEquals(list, settings.get().findViewById(R.id.settingsListView));
		list.performItemClick(rowView(list, 1), 1, 1);
		idle();
		DatePicker date = (DatePicker) settings.get().findViewById(R.id.datePicker);
		TimePicker time = (TimePicker) settings.get().findViewById(R.id.timePicker);
		// DatePicker months count from 0, so this is 14 November 2023 at hour 22.
		assertEquals("2023-10-14 22", date.getYear() + "-" + date.getMonth() + "-" + date.getDayOfMonth() + " " + time.getCurrentHour());
		// Month 1 is February, so this is 29 February 2024 at 13:45. 1709214300 is 2024-02-29
		// 13:45:00 UTC.
		date.updateDate(2024, 1, 29);
		time.setCurrentHour(13);
		time.setCurrentMinute(45);
		settings.get().findViewById(R.id.ok).performClick();
		waitForSetting("system", "Camera_Time", "1709214300");
	}

	@Test
	public void laneTrapeziumAndHoodLinesAreDrawnOverTheStreamAndPosted() throws Exception
	{
		ListView list = openPage(4);
		list.performItemClick(rowView(list, 2), 2, 2);
		final View window = settings.get().getWindow().getDecorView();
		waitFor("trapezium", 15000, () -> findView(window, TrapezoidView.class) != null);
		// paused and resumed, the overlay stays above the new stream view
		settings.pause().resume();
		idle();
		ViewGroup layout = (ViewGroup) findView(window, TrapezoidView.class).getParent();
		assertTrue(layout.indexOfChild(findView(window, TrapezoidView.class)) > layout.indexOfChild(findView(window, StreamView.class)));
		assertEquals("rtsp://127.0.0.2/stream2", LiveViewTest.urlOf(findView(window, StreamView.class)));
		TrapezoidView tv = findView(window, TrapezoidView.class);
		// Drags the x2,y2 corner to 70% of the width and 50% of the height. The region's first
		// pair goes from 60,55 to 70,50, those percentages.
		drag(tv, tv.x2, tv.y2, tv.getWidth() * 0.7f, tv.getHeight() * 0.5f);
		settings.get().findViewById(R.id.nextButton).performClick();
		waitForSetting("ldws", "LDWS_Region", "70,50,90,90,10,90,40,55");
		list = (ListView) settings.get().findViewById(R.id.settingsListView);
		list.performItemClick(rowView(list, 3), 3, 3);
		waitFor("hood lines", 15000, () -> findView(window, DualLineView.class) != null);
		assertEquals("rtsp://127.0.0.2/stream2", LiveViewTest.urlOf(findView(window, StreamView.class)));
		DualLineView dlv = findView(window, DualLineView.class);
		// Moves the line to 30% of the way from miny to maxy, which becomes the first value of
		// Horizon_Hood, 30.
		drag(dlv, dlv.x1, dlv.y1, dlv.x1, dlv.miny + (dlv.maxy - dlv.miny) * 0.3f);
		settings.get().findViewById(R.id.nextButton).performClick();
		waitForSetting("ldws", "Horizon_Hood", "30,85");
	}

	@Test
	public void systemInformationShowsTheVersionAboutAndCameraStatus() throws Exception
	{
		ListView root = openPage(-1);
		// A ping from a discovery answer carries no status: the one held stays.
		LocalBroadcastManager.getInstance(settings.get()).sendBroadcastSync(new Intent("localPingBroadcastConstant")
				.putExtra("connected", true).putExtra("address", CAMERA_ADDRESS).putExtra("baseURL", "http://" + CAMERA_ADDRESS + "/cgi-bin/"));
		root.performItemClick(rowView(root, 5), 5, 5);
		idle();
		ListView list = (ListView) settings.get().findViewById(android.R.id.list);
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++)
			rows.append(((TextView) rowView(list, i).findViewById(R.id.list_item_entry_title)).getText()).append(": ").append(summary(list, i)).append("\n");
		// Four rows in this order; only the free megabytes may vary.
		assertTrue(rows.toString(), rows.toString().matches("App version: 1.0\nSD card: \\d+ MB free\nFirmware / model: 1.0.0 / Vico-WF1\nCalibrated: yes\n"));
		list.performItemClick(rowView(list, 0), 0, 0);
		assertEquals("About", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		// once the page is left, its rows follow no more pings
		ListAdapter rowsLeft = list.getAdapter();
		settings.get().onBackPressed();
		idle();
		LocalBroadcastManager.getInstance(settings.get()).sendBroadcastSync(new Intent("localPingBroadcastConstant").putExtra("connected", false));
		assertEquals(4, rowsLeft.getCount());
	}

	@Test
	public void nestedRootSettingsOpensItsRowInItsParentsContainer() throws Exception
	{
		// A plain FragmentActivity with no camera. The root fragment is marked as a child and is
		// given the parent's frame id, one System information row, and an empty API path.
		FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		Parent parent = new Parent();
		activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, parent).commit();
		activity.getSupportFragmentManager().executePendingTransactions();
		RootSettingsFragment root = new RootSettingsFragment();
		Bundle args = new Bundle();
		args.putBoolean("isChildFragment", true);
		args.putInt("CustomViewResID", R.id.single_frame_layout);
		args.putString("address", CAMERA_ADDRESS);
		args.putStringArrayList("menu_items", new ArrayList<String>(Arrays.asList(activity.getString(R.string.system_information))));
		args.putStringArrayList("api_paths", new ArrayList<String>(Arrays.asList("")));
		root.setArguments(args);
		parent.getChildFragmentManager().beginTransaction().add(R.id.single_frame_layout, root).commit();
		parent.getChildFragmentManager().executePendingTransactions();
		root.getListView().performItemClick(rowView(root.getListView(), 0), 0, 0);
		idle();
		// The row's fragment must be shown through the parent's child manager, under the tag
		// SystemInfoSettings.
		assertTrue(parent.getChildFragmentManager().findFragmentByTag("SystemInfoSettings").isResumed());
	}

	/** A fragment whose own view holds the container its child fragments are shown in. */
	public static class Parent extends Fragment
	{
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			FrameLayout frame = new FrameLayout(getActivity());
			// The id matches CustomViewResID, so the root fragment's rows open in this frame.
			frame.setId(R.id.single_frame_layout);
			return frame;
		}
	}

	@Test
	public void settingsRowsOfAPlainEntryFollowedByASectionAreEachTheirOwn()
	{
		HashMap<String, String> plain = new HashMap<String, String>(), first = new HashMap<String, String>(), second = new HashMap<String, String>();
		CameraXMLParser.Section section = new CameraXMLParser.Section("Video", new ArrayList<Object>(Arrays.asList(first, second)), null);
		CameraSettingsAdapter adapter = new CameraSettingsAdapter(RuntimeEnvironment.getApplication(),
				new ArrayList<Object>(Arrays.asList(plain, section)), new CameraSettingsFragment(), null);
		// The adapter spreads the section into rows: the plain entry, the section, then its two
		// entries, four in all and in that order.
		assertEquals(4, adapter.getCount());
		assertEquals(Arrays.asList(plain, section, first, second),
				Arrays.asList(adapter.extractActualObject(0), adapter.extractActualObject(1), adapter.extractActualObject(2), adapter.extractActualObject(3)));
	}

	@Test
	public void pageThatFailsToParseOrDownloadShowsItsError() throws Exception
	{
		java.io.File dir = tmp.newFolder("settings");
		// Each settings page file is copied into a temp folder, and then camera.xml is overwritten
		// with a Section that has no entries.
		for (String page : standin.CameraStandIn.PAGES)
			java.nio.file.Files.copy(new java.io.File("stubs/standin/settings", page + ".xml").toPath(), new java.io.File(dir, page + ".xml").toPath());
		java.nio.file.Files.write(new java.io.File(dir, "camera.xml").toPath(), "<Settings><Section name=\"Video\"/></Settings>".getBytes("UTF-8"));
		// Set only around startCamera and cleared in finally, so cameras built later use the
		// default files.
		System.setProperty("standin.settings", dir.getPath());
		try
		{
			startCamera();
		}
		finally
		{
			System.clearProperty("standin.settings");
		}
		ListView list = openPage(0);
		assertEquals(0, list.getCount());
		TextView error = (TextView) settings.get().findViewById(R.id.errorMessage);
		assertEquals(View.VISIBLE, error.getVisibility());
		assertEquals("The camera sent settings that could not be read.", error.getText().toString());
		settings.get().onBackPressed();
		idle();
		camera.stop();
		// With the camera stopped, page 1 cannot be downloaded, and its error shows instead of
		// rows.
		list = openRow((ListView) settings.get().findViewById(android.R.id.list), 1);
		assertEquals("Connection error", ((TextView) settings.get().findViewById(R.id.errorMessage)).getText().toString());
	}

	@Test
	public void refusedPostPutsTheOldValueBack() throws Exception
	{
		ListView list = openPage(3);
		list.performItemClick(rowView(list, 2), 2, 2);
		idle();
		((EditText) settings.get().findViewById(R.id.editText1)).setText("pass&word");
		settings.get().findViewById(R.id.sendButton).performClick();
		waitFor("refused", 10000, () -> ShadowDialog.getLatestDialog() != null && "password".equals(summary((ListView) settings.get().findViewById(R.id.settingsListView), 2)));
		assertEquals("password", camera.getSetting("cloud", "WiFi_Password"));
	}

	@Test
	public void presetWrittenWithItsCapitalisedEditableIsEditable() throws Exception
	{
		// Editable is written capitalised. The parser must still mark the preset editable and pass
		// "YES" to its entries under the key "edit".
		String xml = "<CameraSettings><Section name=\"General\"><Presets><Preset name=\"Preset_1\" id=\"1\" Editable=\"YES\">"
				+ "<GPS type=\"bool\">1</GPS></Preset></Presets></Section></CameraSettings>";
		CameraXMLParser.Section section = (CameraXMLParser.Section) new CameraXMLParser().parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))).get(0);
		CameraXMLParser.Preset preset = (CameraXMLParser.Preset) ((CameraXMLParser.Presets) section.items.get(0)).items.get(0);
		assertTrue(preset.editable);
		assertEquals("YES", ((Map<?, ?>) preset.items.get(0)).get("edit"));
	}

	private static void drag(View v, float x0, float y0, float x1, float y1)
	{
		// Down at 0 ms, a move at 10 ms, and up at 20 ms. When both points are equal the move is
		// left out and it acts as a tap.
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
		if (x1 != x0 || y1 != y0)
			v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x1, y1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x1, y1, 0));
	}

	@SuppressWarnings("unchecked")
	static <T extends View> T findView(View root, Class<T> cls)
	{
		// Depth-first search that returns the root itself if it matches, or otherwise the first
		// match in child order, and null when none matches.
		if (cls.isInstance(root))
			return (T) root;
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++)
			{
				T found = findView(((ViewGroup) root).getChildAt(i), cls);
				if (found != null)
					return found;
			}
		return null;
	}
}
