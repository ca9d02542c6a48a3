/*
 * Supplies the pager's three pages by position (viewfinder, splash connect screen and video
 * playback) and creates each fragment when the pager asks for that position.
 */
package com.valretor.VicoViewer;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.cydenia.libcar_android.MainSplashConnectFragment;
import com.cydenia.libcar_android.VideoPlaybackFragment;
import com.cydenia.libcar_android.ViewFinderParentFragment;
import com.cydenia.libcar_android.baseclass.TekFinderFragment;

public class SpinnerPagerAdapter extends FragmentPagerAdapter
{

	public SpinnerPagerAdapter(FragmentManager fm)
	{
		super(fm);
	}

	@Override
	public Fragment getItem(int position)
	{
		// Any position outside 0 to 2 returns null; getCount keeps the pager from asking for such
		// positions.
		TekFinderFragment newFragment = null;
		switch(position)
		{
			case 0: newFragment = new ViewFinderParentFragment(); break;
			case 1: newFragment = new MainSplashConnectFragment(); break;
			case 2: newFragment = new VideoPlaybackFragment(); break;
		}
		return newFragment;
	}

	@Override
	public int getCount()
	{
		return 3;
	}

}
