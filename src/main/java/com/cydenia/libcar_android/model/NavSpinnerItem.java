package com.cydenia.libcar_android.model;

/**
 * One entry of the action bar's navigation spinner: a title and an icon resource id (0 for none).
 */
public class NavSpinnerItem
{
	private final String title;
	private final int icon;

	public NavSpinnerItem(String title, int icon)
	{
		this.title = title;
		this.icon = icon;
	}

	public String getTitle()
	{
		return title;
	}

	public int getIcon()
	{
		return icon;
	}
}
