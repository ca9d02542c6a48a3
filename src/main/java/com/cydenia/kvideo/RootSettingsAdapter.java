package com.cydenia.kvideo;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adapter for the root settings list
 */
public class RootSettingsAdapter extends ArrayAdapter<Object> {
	private static final String TAG = "RootSettingsAdapter";
	private LayoutInflater vi;
    String CustomFont = null;
	/**
	 * Single setting item, shown by its name
	 */
	public static class Setting{
		public final String name;
		public Setting(String name){
			this.name =name;
		}

	}
	/** Settings shown in the list
	 */
	ArrayList<Setting> items;
	
	/**
	 * RootSettingsAdapter constructor takes the parent activity's context, a list of settings
	 * to display and a custom font
	 * @param context - parent activity's context
	 * @param root_settings - arraylist of setting strings
	 * @param font - asset path of the custom font for the item text, or null
	 */
	public RootSettingsAdapter(Context context, ArrayList<String> root_settings, String font) {
		// Passing 0 as the row layout is fine because getView inflates its own; the base adapter's
		// list stays empty and items holds the real data.
		super(context, 0);
		vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		items = new ArrayList<Setting>();
		// A null list yields an empty adapter.
		if(root_settings != null)
			for(String item : root_settings)
				items.add(new Setting(item));
		CustomFont = font;
	}
	@Override
	public void remove(Object object) {
		super.remove(object);
		// Setting does not override equals, so only the same Setting instance is removed.
		items.remove(object);
	}
	
	@Override
	public void clear() {
		super.clear();
		items.clear();
	}
	@Override
	public int getCount()
	{
		return items.size();
	}

	public Setting getPosition(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// Ids are positions, so they shift after a remove.
		return position;
	}
	@Override
	public boolean isEmpty() {
		return (items.size() == 0);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Setting setting = items.get(position);
		View v = vi.inflate(R.layout.menu_item, parent, false);
		ImageButton goIntoButton = (ImageButton)v.findViewById(R.id.arrowButton);
		// A focusable button inside a list row would take focus and keep row taps from reaching
		// the list's item click listener.
		goIntoButton.setFocusable(false);
		TextView title = (TextView)v.findViewById(R.id.list_item_entry_title);
		title.setText(setting.name);
        if(CustomFont != null){
            //load the font from the assets at runtime
            Typeface tf = Typeface.createFromAsset(getContext().getAssets(), CustomFont);
            if (tf != null)
                title.setTypeface(tf, Typeface.ITALIC);
        }
		return v;
	}
	@Override
	public Setting getItem(int position) {
		return items.get(position);
	}
}
