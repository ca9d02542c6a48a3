/*
 * Tests of MainActivity's navigation: an action bar in list mode with three titles, whose
 * selection the ViewPager follows. Offline, the settings item is disabled and greyed with a colour
 * filter, and page 0 cannot be chosen. Online, the item is enabled without a filter and every page
 * can be picked. navigationList walks the window's views to reach the Spinner that shows the
 * titles.
 */
package com.valretor.VicoViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;

import com.cydenia.libcar_android.model.NavSpinnerItem;

import org.junit.Test;

public class MainActivityTest extends AppTestBase
{
	/** The action bar's navigation list, found in the window as a person sees it. */
	private static android.widget.Spinner navigationList(android.view.View view)
	{
		// Depth-first search in child order; the first Spinner found is returned, and null if the
		// tree has none.
		if (view instanceof android.widget.Spinner)
			return (android.widget.Spinner) view;
		if (view instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
			{
				android.widget.Spinner found = navigationList(((android.view.ViewGroup) view).getChildAt(i));
				if (found != null)
					return found;
			}
		return null;
	}

	@Test
	public void offlineStartRefusesThePageBeforeTheStartPageAndGreysTheSettingsItem()
	{
		MainActivity activity = startApp();
		ActionBar bar = activity.getActionBar();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals(ActionBar.NAVIGATION_MODE_LIST, bar.getNavigationMode());
		assertEquals(3, bar.getNavigationItemCount());
		android.widget.Spinner list = navigationList(activity.getWindow().getDecorView());
		String[] titles = { "Viewfinder", "My Valretor", "Videos" };
		for (int i = 0; i < 3; i++)
			assertEquals(titles[i], ((NavSpinnerItem) list.getAdapter().getItem(i)).getTitle());
		// The app starts on page 1, the middle title.
		assertEquals(1, pager.getCurrentItem());

		bar.setSelectedNavigationItem(0);
		idle();
		// Offline, choosing page 0 is undone: the pager stays on page 1 and the action bar's
		// selection is set back to 1 too.
		assertEquals(1, pager.getCurrentItem());
		assertEquals(1, bar.getSelectedNavigationIndex());

		bar.setSelectedNavigationItem(2);
		idle();
		assertEquals(2, pager.getCurrentItem());

		MenuItem settings = shadowOf(activity).getOptionsMenu().findItem(R.id.action_settings);
		assertFalse(settings.isEnabled());
		// A colour filter on the icon is what greys it; the online test expects none.
		assertNotNull(settings.getIcon().getColorFilter());
	}

	@Test
	public void onlinePickingEachTitleShowsItsPage() throws Exception
	{
		startCamera();
		// The phone joins the camera's Wi-Fi before the app starts, so the app can switch to
		// online mode on its own.
		joinCameraWifi();
		final MainActivity activity = startApp();
		final MenuItem settings = shadowOf(activity).getOptionsMenu().findItem(R.id.action_settings);
		waitFor("online mode", 30000, settings::isEnabled);
		assertNull(settings.getIcon().getColorFilter());
		ActionBar bar = activity.getActionBar();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// The order 0, 2, 1 leaves the current page at each step and ends on the start page.
		for (int page : new int[] { 0, 2, 1 })
		{
			bar.setSelectedNavigationItem(page);
			idle();
			assertEquals(page, pager.getCurrentItem());
		}
		// the Videos page sets its slider 100 ms after it shows; that lands before the app closes
		Thread.sleep(1000);
		idle();
	}
}
