/*
 * Binds a list of camera or local video records to list rows and passes each row's taps, swipes
 * and long presses to a listener given at construction. The records live in the items list passed
 * in, not in the ArrayAdapter base, so count, lookup, clear and remove all go through items. Each
 * time getView binds a row, it stamps the record with its position and asks the listener for a
 * missing thumbnail or missing details. It then shows whatever has arrived so far, so a later
 * getView call on the same row shows data that came in since.
 */
package com.cydenia.kvideo;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class VideoListAdapter extends ArrayAdapter<CameraRequestHelper.Video> {
    
    /**
     * Backing list shared with the caller; its positions are the row positions used by getView,
     * getItem and getItemId.
     */
    ArrayList<CameraRequestHelper.Video> items;
	
	private LayoutInflater vi;
	
	private static final String TAG = "VideoListAdapter";
	
	/**
	 * Removes from items by v.index, the position getView last stamped on this record, so the
	 * record must have been bound as a row first. Records after a removed one keep their old index
	 * until rebound: after removing position 3, a record stamped 5 sits at 4 until its row binds
	 * again.
	 */
	@Override
	public void remove(CameraRequestHelper.Video v)
	{
	    super.remove(v);
	    items.remove(v.index);
	}
	
	/**
	 * caller must implement OnVideoListAdapterListener or a ClassCastException naming it is
	 * thrown. videos is kept by reference, so clear() and remove() also change the caller's list.
	 */
	public VideoListAdapter(Context context, ArrayList<CameraRequestHelper.Video> videos, Object caller) {
        // Resource id 0 and no objects leave the base list empty; getView inflates the row layout
        // itself.
        super(context, 0);
		vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        items = videos;
        
        try {
            mCallback = (OnVideoListAdapterListener) caller;
        } catch (ClassCastException e) {
            throw new ClassCastException(caller.toString()
                    + " must implement OnVideoListAdapterListener");
        }
        
    } 
    @Override
    public void clear()
    {
        super.clear();
        items.clear();
    }
    
    @Override
    public int getCount() {
        return items.size();
    }

    public CameraRequestHelper.Video getPosition(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }
    
    @Override
    public boolean isEmpty()
    {
        // Emptiness follows items rather than the base list, matching getCount.
        if(items.size() == 0)
        {
            return true;
        }
        return false;
    }
    
    /**
     * Receives every row event and data request; set once, in the constructor.
     */
    OnVideoListAdapterListener mCallback;
    
    // The caller passed to the constructor must implement this interface
   public interface OnVideoListAdapterListener {
       public void OnVideoListAdapterClick(CameraRequestHelper.Video v, int item);
       public void OnVideoListAdapterLongClick(CameraRequestHelper.Video v, int item);
       public void OnVideoListAdapterSwipe(CameraRequestHelper.Video v, int item);
       public void OnVideoListAdapterClickedAccessory(CameraRequestHelper.Video v, int item);
       public void OnVideoListAdapterRequestThumbnail(CameraRequestHelper.Video v);
       public void OnVideoListAdapterRequestDetails(CameraRequestHelper.Video v);
   }
    
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final View v;
		View temp_v = convertView;
		
		// Only a freshly inflated row gets the selection background; a recycled convertView
		// already carries it.
		if (temp_v == null) {
			temp_v = vi.inflate(R.layout.video, parent, false);
			Drawable d = getContext().getResources().getDrawable(R.drawable.cell_select);
			temp_v.setBackgroundDrawable(d);
		}
		
		v = temp_v;
		
		final CameraRequestHelper.Video video = items.get(position);
		
		final int cp = position;
		
		// remove() relies on this stamp to find the record in items.
		video.index = position;
		
		TextView textView = (TextView)v.findViewById(R.id.list_video_text);
		textView.setText(video.name);
		
		ImageButton goIntoButton = (ImageButton) v.findViewById(R.id.accButton);
        // Keeps the button from taking focus away from the list row.
        goIntoButton.setFocusable(false);
        // A new listener is set on every bind, so a recycled row reports its current record and
        // position.
        goIntoButton.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View arg0) {
                mCallback.OnVideoListAdapterClickedAccessory(video, cp);
            }
        });
        
		//see if the thumbnail is downloaded
		if(video.thumbnail == null && !video.downloading)
		{
		    // The listener may fill thumbnail at once, as the fragment does for local files, so
		    // the image is read only after this call.
		    mCallback.OnVideoListAdapterRequestThumbnail(video);
		}
		
		ImageView imageView = (ImageView)v.findViewById(R.id.list_video_image);
		
		if(video.thumbnail != null)
		{
		    imageView.setImageBitmap(video.thumbnail);
		}else
		{
		    // Clears a recycled row's image so it never shows a previous record's thumbnail.
		    imageView.setImageBitmap(null);
		}
		
		//see if the details have been set
		if(video.details == null && !video.getting_details)
		{
		    mCallback.OnVideoListAdapterRequestDetails(video);
		}
		
		//the details
		TextView duration = (TextView) v.findViewById(R.id.list_video_duration);
        TextView date = (TextView) v.findViewById(R.id.list_video_date);
        TextView time = (TextView) v.findViewById(R.id.list_video_time);
        
        View emerg = null;
        
        try
        {
             // The overlay is hidden on every bind because a recycled row may still show it from
             // an emergency record; NoSuchFieldError is raised when the R class in use has no
             // emergOverlayView field, leaving emerg null.
             emerg = v.findViewById(R.id.emergOverlayView);
            //video is not an emergency by default
            if(emerg != null)
            {
                emerg.setVisibility(View.INVISIBLE);
            }
        }catch(NoSuchFieldError e)
        {
            KUtils.KVIDEO_DEBUG(Log.DEBUG, TAG, "No emergency overlay view");
        }
       
        
		
		if(video.details != null)
		{
		    duration.setText(video.details.duration);
	        date.setText(video.details.date);
	        time.setText(video.details.time);
	        
	        //set display emergency button is applicable
	        if(emerg != null)
	        {
	            if(video.details.emergency == true)
	            {
	                emerg.setVisibility(View.VISIBLE);
	            }
	        }
		}else
		{
		    // Blank texts keep a recycled row from showing stale details until this record's
		    // arrive.
		    duration.setText("");
	        date.setText("");
	        time.setText("");
		}
		
		
		//setup touch listener
		v.setOnTouchListener(new SwipeTouchListener(){
		    // Long press and left-to-right swipe go to the listener, and a tap reports a click;
		    // each clears the highlight set by downPress, and the other swipe directions do
		    // nothing.
		    @Override
		    public void longPress()
		    {
		        mCallback.OnVideoListAdapterLongClick(video, cp);
		        v.setPressed(false);
		    }
		    
            @Override
            public void onRightToLeft() {
                
            }
            
            @Override
            public void onLeftToRight() {
                mCallback.OnVideoListAdapterSwipe(video, cp);
                v.setPressed(false);
            }
            
            @Override
            public void onBottomToTop() {
                
            }
            
            @Override
            public void onTopToBottom() {
                
            }
            
            @Override
            public void onTapUp()
            {
                mCallback.OnVideoListAdapterClick(video, cp);
                v.setPressed(false);
            }
            
            @Override
            public void downPress()
            {
                v.setPressed(true);
            }
            
        });
		
		return v;
	}
    
    

    @Override
    public CameraRequestHelper.Video getItem(int arg0) {
        // An empty list yields a blank placeholder record instead of an exception; with items
        // present, an out-of-range position still throws from ArrayList.get.
        if(items.size() > 0)
        {
            return items.get(arg0);   
        }
        return new CameraRequestHelper.Video("");
    }
}
