package com.cydenia.libcar_android.adapter;

import java.util.ArrayList;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cydenia.libcar_android.R;
import com.cydenia.libcar_android.model.NavSpinnerItem;

/**
 * Adapter for the action bar's list navigation: position i is pager page i. The closed spinner
 * shows nav_spinner_bar, the drop-down rows nav_spinner_list; both hold imgIcon and txtTitle.
 */
public class SpinnerNavigationAdapter extends BaseAdapter
{
	private final Context context;
	private final ArrayList<NavSpinnerItem> spinnerItems;

	public SpinnerNavigationAdapter(Context context, ArrayList<NavSpinnerItem> spinnerItems)
	{
		this.context = context;
		this.spinnerItems = spinnerItems;
	}

	@Override
	public int getCount()
	{
		return spinnerItems.size();
	}

	@Override
	public Object getItem(int position)
	{
		return spinnerItems.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return bindView(R.layout.nav_spinner_bar, position, convertView, parent);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent)
	{
		return bindView(R.layout.nav_spinner_list, position, convertView, parent);
	}

	private View bindView(int layout, int position, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{
			// The parent's context carries the activity theme; the one given to the constructor
			// may be the application context.
			Context ctx = (parent != null) ? parent.getContext() : context;
			convertView = LayoutInflater.from(ctx).inflate(layout, parent, false);
		}

		NavSpinnerItem item = spinnerItems.get(position);
		ImageView imgIcon = (ImageView) convertView.findViewById(R.id.imgIcon);
		TextView txtTitle = (TextView) convertView.findViewById(R.id.txtTitle);
		imgIcon.setImageResource(item.getIcon());
		txtTitle.setText(item.getTitle());

		return convertView;
	}
}
