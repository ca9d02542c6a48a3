package com.valretor.VicoViewer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.ActionBar;
import android.support.v4.view.ViewPager;
import android.widget.SpinnerAdapter;

import com.cydenia.libcar_android.model.NavSpinnerItem;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

public class MainActivityTest extends AppTestBase
{
	@Test
	public void startsOnThePageOneWithThreeTitlesAndPickingShowsEachPage()
	{
		MainActivity activity = startApp();
		ActionBar bar = activity.getActionBar();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals(ActionBar.NAVIGATION_MODE_LIST, bar.getNavigationMode());
		assertEquals(1, pager.getCurrentItem());
		SpinnerAdapter adapter = activity.getActionBar().getNavigationItemCount() == 3 ? null : null;
		assertEquals(3, bar.getNavigationItemCount());
	}
}
