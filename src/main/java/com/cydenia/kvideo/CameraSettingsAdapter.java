/*
 * Presents parsed camera settings as a flat list of rows for a ListView. A top-level entry that is
 * a CameraXMLParser.Section takes one header row, followed by one row for each of its direct
 * children; any other top-level entry takes one row. The row count is computed once at
 * construction, and extractActualObject maps a row position back to a header or child object.
 * getView then inflates a layout by object type: section header, bool toggle, int slider, text
 * entry or tick entry. Toggle and slider changes go to the owning fragment through
 * OnCameraSettingsWidgetChangedListener, and buildXMLForItem wraps a new value in the XML of the
 * item's section chain.
 */
package com.cydenia.kvideo;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class CameraSettingsAdapter extends ArrayAdapter<Object>
{
	// top-level parsed entries; sections hold their own child items
	private ArrayList<Object> items;
	private LayoutInflater vi;
	private static final String TAG = "SettingsAdapter";
	/**
	 * Total row count: one per top-level entry plus one per direct child of each Section. It is
	 * set once in the constructor from items.
	 */
	private int actualCount = 0;
	private String CustomFont = null;

	public CameraSettingsAdapter(final Context context,
			ArrayList<Object> _items, final Fragment frag, String fontpath)
	{
		// Resource 0 is passed because getView inflates its own layouts; the superclass list stays
		// empty, which is why getCount is overridden.
		super(context, 0);
		this.items = _items;
		vi = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Depends on items being assigned on the line above.
		actualCount = calculateActualItemCount();
		CustomFont = fontpath;
		try
		{
			// The fragment must implement the listener; if it does not, the cast fails and is
			// rethrown with a message naming the fragment.
			mCallback = (OnCameraSettingsWidgetChangedListener) frag;
		} catch (ClassCastException e)
		{
			throw new ClassCastException(frag.toString()
					+ " must implement OnCameraSettingsWidgetChangedListener");
		}
	}
	
	/**
	 * Starts from the top-level size and adds each Section's child count. For example, a Section
	 * with 3 children plus one plain entry gives 2 + 3 = 5 rows. Only direct children are added.
	 */
	private int calculateActualItemCount()
	{
		int count = items.size();
		int i=0;
		while(i<items.size())
		{
			Object obj = items.get(i);
			if (obj.getClass() == CameraXMLParser.Section.class)
			{
				CameraXMLParser.Section s = (CameraXMLParser.Section)obj;
				count += s.items.size();
			}
			i = i + 1;
		}
		return count;
	}

	@Override
	public int getCount()
	{
		return actualCount;
	}

	@Override
	public Object getItem(int arg0)
	{
		return null;
	}

	/**
	 * Indexes the top-level list directly, not by row position.
	 */
	public Object getPosition(int arg)
	{
		return items.get(arg);
	}

	@Override
	public long getItemId(int arg0)
	{
		return arg0;
	}

	@Override
	public boolean isEmpty()
	{
		// Checks the top-level list rather than the row count.
		return items.size() == 0;
	}
	
	/**
	 * Implemented by the fragment passed to the constructor. The switch call receives the item map
	 * and its new state; the int call receives the old and new values as strings.
	 */
	public interface OnCameraSettingsWidgetChangedListener
	{
		public void OnCameraSettingsWidgetSwitch(Object item, boolean checked);
		public void OnCameraSettingsWidgetInt(Object item, String oldVal, String newVal);
	}
	
	OnCameraSettingsWidgetChangedListener mCallback;
	
	/**
	 * Walks the top-level entries. sectioncount counts the top-level rows passed and itemcount
	 * counts the Section children passed, so each entry's own row sits at itemcount +
	 * sectioncount. Returns null past the last row. Example with [A with 2 children, B]: position
	 * 1 gives A's child 0, since 1 - 0 - 1 = 0; position 3 gives B.
	 */
	public Object extractActualObject(int position)
	{
		int count = items.size();
		Object o = null;
		int i = 0;
		int itemcount = 0;
		int sectioncount = 0;
		while (i<count)
		{
			o = items.get(i);
			if (position == (itemcount + sectioncount))
			{
				return o;
			}
			else
			{
				if(o.getClass() == CameraXMLParser.Section.class)
				{
					sectioncount = sectioncount + 1;
					CameraXMLParser.Section s = (CameraXMLParser.Section)o;
					int sz = s.items.size();
					itemcount = itemcount + sz;
					if (position < (itemcount + sectioncount))
					{
						// Subtract the rows before this section's children: earlier children
						// (itemcount - sz) and the top-level rows so far. Example: [A with 2
						// children, B with 3], position 4 gives 4 - (5 - 3) - 2 = 0, B's first
						// child.
						position = position - (itemcount - sz) - sectioncount;
						return s.items.get(position);
					}
				}
				else
				{
					// a plain top-level entry takes one row
					sectioncount = sectioncount + 1;
				}
			}
			i = i + 1;
		}
		return null;
	}
	
	/**
	 * Builds a full CameraSettings document that carries val in the item's element, nested inside
	 * every enclosing Section. For an item Zoom under section Lens under section Camera, it emits
	 * Camera's open tag, Lens's open tag, the Zoom element holding val, then two Section closes.
	 * Every line ends with CRLF.
	 */
	public String buildXMLForItem(Object obj, String val)
	{
		String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>"
				+ "\r\n";
		xml += "<CameraSettings>" + "\r\n";
		// go back up the parent chain to the top
		// start a stack...
		ArrayDeque<String> starttags = new ArrayDeque<String>();
		ArrayDeque<String> endtags = new ArrayDeque<String>();
		Object temp = obj;
		// Climbs parent links from the item upward. starttags gets each open tag at the front, so
		// the outermost tag ends up first; endtags gets each close at the back, so the innermost
		// section closes first.
		while(temp!= null)
		{
			if (temp.getClass() == HashMap.class)
			{
				HashMap<String, Object> hm = (HashMap<String,Object>)temp;
				// Only a map entry carries val, inside an element named by its name key.
				String start = "<" + hm.get("name") + ">" + val + "</" + hm.get("name") + ">" + "\r\n";
				starttags.addFirst(start);
				temp = hm.get("parent");
			}
			else
				if (temp.getClass() == CameraXMLParser.Section.class)
				{
					CameraXMLParser.Section s = (CameraXMLParser.Section)temp;
					String start = "<Section name=\"" + s.name + "\">" + "\r\n";
					starttags.addFirst(start);
					endtags.addLast("</Section>" + "\r\n");
					temp = s.parent;
				}
				else
				{
					// unknown node type ends the chain
					temp = null;
				}
		}
		while (starttags.size() > 0)
		{
			String str = starttags.removeFirst();
			xml = xml + str;
		}
		while (endtags.size() > 0)
		{
			String str = endtags.removeFirst();
			xml = xml + str;
		}
		xml = xml+ "</CameraSettings>" + "\r\n";
		return xml;
	}
	
	/**
	 * Creates a view for the item at the given position, depending on its type
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Each recognised type inflates a fresh layout. If the position maps to nothing or to an
		// unhandled type, the recycled view is returned as is.
		View v = convertView;
		
		Object i = extractActualObject(position);

		Typeface tf = null;
		Drawable bg = getContext().getResources().getDrawable(
				R.drawable.cell_background);
		if (CustomFont != null)
		{
			// Loaded from the asset path on every getView call when a custom font is set.
			tf = Typeface.createFromAsset(getContext().getAssets(),
					CustomFont);
		}
		if (i != null) 
		{
			if (i.getClass() == CameraXMLParser.Section.class)
			{
				CameraXMLParser.Section s = (CameraXMLParser.Section)i;
				// Headers get their own layout with click handling removed, and underscores in the
				// name are shown as spaces.
				v = vi.inflate(R.layout.section, null);
				v.setOnClickListener(null);
				v.setOnLongClickListener(null);
				v.setLongClickable(false);
				final TextView sectionView = (TextView) v
						.findViewById(R.id.list_item_section_text);
				sectionView.setText(s.name.replace('_', ' '));
			}
			else
				if (i.getClass() == HashMap.class)
				{
					Map<String, String> map = (Map<String, String>) i;
					String type = map.get("type");
					final String edit = map.get("edit");
					String name = map.get("name").replace('_',' ');
					final Object ii = i;
					// Map items choose a layout by their type key: bool, int, or anything else as
					// a text row.
					if (type.equals("bool"))
					{
						v = vi.inflate(R.layout.boolitem, null);
						v.setBackgroundDrawable(bg);
						TextView title = (TextView) v
								.findViewById(R.id.list_switchitem_entry_title);
						ToggleButton button = (ToggleButton) v.findViewById(R.id.toggleButton);
						String value = map.get("value");
						if (tf != null)
							title.setTypeface(tf, Typeface.ITALIC);
						// Only the string 1 counts as on.
						if (value.equals("1"))
							button.setChecked(true);
						else
							button.setChecked(false);
						if (edit != null && edit.equals("YES"))
							button.setEnabled(true);
						else
							button.setEnabled(false);
						title.setText(name);
						// now attach a listener here...
						final CompoundButton.OnCheckedChangeListener handler =  new ToggleButton.OnCheckedChangeListener()
								{
									@Override
									public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
									{
										mCallback.OnCameraSettingsWidgetSwitch(ii, isChecked);										
									}
								};
						// Attached after setChecked, so setting the initial state is not reported
						// as a change.
						button.setOnCheckedChangeListener(handler);
					}
					else 
						if (type.equals("int"))
						{
							v = vi.inflate(R.layout.slideritem, null);
							v.setBackgroundDrawable(bg);
							final TextView title = (TextView) v
									.findViewById(R.id.list_slideritem_entry_title);
							final SeekBar seek = (SeekBar) v.findViewById(R.id.seekBar);
							final TextView valueTextView = (TextView) v.findViewById(R.id.seekValue);
							// Progress is an offset from min. For example, min -5, max 5 and value
							// 2 give setMax(10) and progress 7, displayed as 2.
							final int min = Integer.parseInt(map.get("min"));
							final int max = Integer.parseInt(map.get("max"));
							final int range = max - min;
							seek.setMax(range);
							int value = Integer.parseInt(map.get("value"));
							seek.setProgress(value - min);
							valueTextView.setText(String.valueOf(value));
							title.setText(name);
							if (tf != null)
								title.setTypeface(tf, Typeface.ITALIC);
							if (edit != null && edit.equals("YES"))
								seek.setEnabled(true);
							else
								seek.setEnabled(false);
							final SeekBar.OnSeekBarChangeListener handler = new SeekBar.OnSeekBarChangeListener()
							{
								@Override
								public void onProgressChanged(SeekBar seekBar,
										int progress, boolean fromUser)
								{
									// as the bar moves, show the value
									valueTextView.setText(String.valueOf(progress + min));
								}

								@Override
								public void onStartTrackingTouch(SeekBar seekBar)
								{
								}

								@Override
								public void onStopTrackingTouch(SeekBar seekBar)
								{										
									// Reports only when the drag ends. The old value is read from
									// the map's value key at release time.
									String newval = String.valueOf(seekBar.getProgress() + min);
									String oldval = map.get("value");
									mCallback.OnCameraSettingsWidgetInt(ii,oldval, newval);
								}
							};
							// Set after setProgress, so the initial position is not reported.
							seek.setOnSeekBarChangeListener(handler);
						}
						else
						{
							// An edit value of YES gets the layout with an arrow button; a missing
							// or different value gets the info layout.
							if (edit != null) 
								if (edit.equals("YES"))
								{
									v = vi.inflate(R.layout.item, null);
									ImageButton arrow = (ImageButton) v.findViewById(R.id.arrowButton);
									// Keeps the button from taking focus, which in a ListView
									// would stop the row itself from receiving item clicks.
									arrow.setFocusable(false);
								}
								else 
								{
									v = vi.inflate(R.layout.info_item, null);
								}
							else
								v = vi.inflate(R.layout.info_item, null);

							v.setBackgroundDrawable(bg);
							TextView title = (TextView) v
									.findViewById(R.id.list_item_entry_title);
							TextView subtitle = (TextView) v
									.findViewById(R.id.list_item_entry_summary);
							if (tf != null)
							{
								title.setTypeface(tf, Typeface.ITALIC);
								subtitle.setTypeface(tf, Typeface.NORMAL);
								name = name + " ";
							}
							// special case for datetime type
							if (type.equals("datetime"))
							{
								subtitle.setText("");
							}
							else
							{
								// Underscores in the value are shown as spaces, as they are in
								// names.
								subtitle.setText(map.get("value").replace('_',' '));
							}
							title.setText(name);
						}
                    // For any map row not marked YES, click and long-click listeners are cleared
                    // and long-click is disabled.
                    if (edit != null)
                    {
                        if (!edit.equals("YES"))
                        {
                            v.setOnClickListener(null);
                            v.setOnLongClickListener(null);
                            v.setLongClickable(false);
                        }
                    }
                    else
                    {
                        v.setOnClickListener(null);
                        v.setOnLongClickListener(null);
                        v.setLongClickable(false);
                    }
				}
				else {
					// Enum choices show a tick only when selected; INVISIBLE keeps the tick's
					// space, so titles stay aligned.
					if (i.getClass() == CameraXMLParser.MyEnum.class)
					{
						v = vi.inflate(R.layout.tick_item, null);
						v.setBackgroundDrawable(bg);
						TextView title = (TextView) v
								.findViewById(R.id.list_item_entry_title);
						ImageView tick = (ImageView) v
								.findViewById(R.id.tick);
						CameraXMLParser.MyEnum e = (CameraXMLParser.MyEnum)i;
						title.setText(e.name.replace('_',' '));
						if (tf != null)
							title.setTypeface(tf, Typeface.ITALIC);
						if (e.selected)
							tick.setVisibility(View.VISIBLE);
						else
							tick.setVisibility(View.INVISIBLE);
					}
				}
		}
		return v;
	}
}
