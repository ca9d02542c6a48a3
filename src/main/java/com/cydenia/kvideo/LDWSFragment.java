package com.cydenia.kvideo;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;

/**
 * Screen for aligning a region over the live stream. The first step shows a trapezium or horizon
 * overlay, and the second writes the new value back to the CameraSettings fragment and pops back.
 */
public class LDWSFragment extends Fragment implements StreamViewListener {
    protected static final String TAG = "LDWSFragment";
    protected static final int SHOW_SETTINGS = 0;

	private KGLSetup _glsetup = null;
	private StreamView _sv = null;
	private ExecutorService _pool = null;
	private RelativeLayout videoLayout = null;
	private LinearLayout searchingLayout = null;
	private FutureTask<Integer> task = null;
	private boolean running = false;
	private int _counter = 0;
	boolean _added = false;
	private ProgressBar _searchingProgress;

	  private RelativeLayout.LayoutParams _videolp;
	  private TrapezoidView _tv = null; 
	  private DualLineView _dlv = null;
	  
    private boolean videoOverlayCreated = false;
    
    /** State variable which indicates if camera has been aligned */
	public boolean aligned = false;
	
	private TextView helpText;
	private Button nextButton;

	private ImageView horizon;
	private ImageView rotatehorizon;
	
	public enum roi_t
	{
	    ROI_TYPE_INVALID,
		ROI_TYPE_HORIZON,
	    ROI_TYPE_TRAPEZIUM,
	};

	/** The object setting which is to be displayed */
    private int id;
    
    private String value;
    private String type;
    
    public roi_t roi_type = roi_t.ROI_TYPE_INVALID;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	// Arguments "id", "value" and "type" must be supplied. Any type other than "trapezium" or
    	// "horizon" leaves roi_type INVALID, so no overlay is shown and an empty value is written
    	// back.
    	Bundle args = getArguments();
    	id = args.getInt("id");
    	value = args.getString("value");
    	type = args.getString("type");
    	if (type.equals("trapezium")) {
    		roi_type= roi_t.ROI_TYPE_TRAPEZIUM;
    	} else if (type.equals("horizon")) {
    		roi_type= roi_t.ROI_TYPE_HORIZON;
    	}
        View v = inflater.inflate(R.layout.fragment_roi, container, false);

        _glsetup = new KGLSetup(this.getActivity());

        searchingLayout = (LinearLayout) v.findViewById(R.id.searchingLayout);
        videoLayout = (RelativeLayout) v.findViewById(R.id.relativeLayout1);
        _searchingProgress = (ProgressBar) searchingLayout.findViewById(R.id.searchingProgress);

		helpText = (TextView) v.findViewById(R.id.helpText);
    	nextButton = (Button) v.findViewById(R.id.nextButton);
    	horizon = (ImageView) v.findViewById(R.id.horizon);
    	rotatehorizon = (ImageView) v.findViewById(R.id.rotatehorizon);

		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The overlay comes with the stream's start (it needs the video's size); until then
				// the button does nothing, so that start cannot take the second step as well.
				if (!videoOverlayCreated)
					return;
				LDWSFragment.this.getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						nextState();
					}
				});
            }
        });
        
      // One params object is shared by the stream view and the overlay, so both cover the same
      // area. The bottom margin is 10 px.
      _videolp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
      
      _videolp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
      _videolp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
      _videolp.addRule(RelativeLayout.ABOVE, R.id.bottomLayoutContainer);
      _videolp.addRule(RelativeLayout.ALIGN_TOP, R.id.rotatehorizon);
      _videolp.setMargins(0, 0, 0, 10);

        return v;
    }

    /**
     * First call, from a stream callback, adds the overlay and hides the hint images. The second
     * call, from the Done button, saves and leaves.
     */
    private void nextState()
    {
        if (!aligned)
        {
    		if (roi_type == roi_t.ROI_TYPE_TRAPEZIUM) {
    			setupForTrapezium();
    		} else if (roi_type == roi_t.ROI_TYPE_HORIZON) {
    			setupForHorizon();
    		}
			nextButton.setText(R.string.done);
            
            rotatehorizon.setVisibility(View.INVISIBLE);
            horizon.setVisibility(View.INVISIBLE);
            aligned = true;
        } else {
			String newvalue = "";
    		if (roi_type == roi_t.ROI_TYPE_TRAPEZIUM) {
    			_tv.convertPositionToPercents();
    			// Points are written in the order 2, 3, 4, 1, matching the parse order in
    			// setupForTrapezium. Change both together.
    			newvalue = String.format("%d,%d,%d,%d,%d,%d,%d,%d",
				_tv.x2pc, _tv.y2pc,
				_tv.x3pc, _tv.y3pc,
				_tv.x4pc, _tv.y4pc,
				_tv.x1pc, _tv.y1pc);
	        } else if (roi_type == roi_t.ROI_TYPE_HORIZON) {
	        	_dlv.convertPositionToPercents();
	        	newvalue = String.format("%d,%d",_dlv.y1pc,_dlv.y2pc);
	        }
			// Assumes the settings fragment is still registered under this tag.
			Fragment frag = getFragmentManager().findFragmentByTag("CameraSettings");
			CameraSettingsFragment sfrag = (CameraSettingsFragment)frag; 
			sfrag.changeString(id,newvalue);
			getFragmentManager().popBackStack();
        }
    }

	private void setupForTrapezium()
	{
		_tv = new TrapezoidView(getActivity());
		// Process the value data string and set the positions
		Scanner s = new Scanner(value);
		s.useDelimiter(",");
		try {
			_tv.x2pc = s.nextInt();
			_tv.y2pc = s.nextInt();
			_tv.x3pc = s.nextInt();
			_tv.y3pc = s.nextInt();
			_tv.x4pc = s.nextInt();
			_tv.y4pc = s.nextInt();
			_tv.x1pc = s.nextInt();
			_tv.y1pc = s.nextInt();
		} catch (NoSuchElementException ex) {}
		videoLayout.addView(_tv,_videolp);
		helpText.setText(getResources().getString(R.string.ldws_align_trapezium));
		helpText.invalidate();
	}
	
	/**
	 * Needs _sv and its videoSize. This holds when it is reached through a stream callback.
	 */
	private void setupForHorizon()
	{
		_dlv = new DualLineView(getActivity());
	    Rect r = _sv.videoSize;
	    // Lines are confined to the video's vertical span so their percentages are relative to the
	    // picture, not the view.
	    _dlv.miny = r.top;
	    _dlv.maxy = r.bottom;
		// A value with fewer than two numbers leaves the remaining line at its default.
		Scanner s = new Scanner(value);
		s.useDelimiter(",");
		try {
			_dlv.y1pc = s.nextInt();
			_dlv.y2pc = s.nextInt();
		} catch (NoSuchElementException ex) {}
		videoLayout.addView(_dlv,_videolp);
		helpText.setText(getResources().getString(R.string.ldws_align_horizon));
		helpText.invalidate();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
    
    /*
     * The onResume and onPause will contain most of the meat of connection
     * establishment and teardown. 
     */
    @Override
    public void onResume() {
        // The GL surface must get pause and resume from its host, before the stream is added
        // again.
        super.onResume();
		/*
		 * The GLSurfaceView object needs to be managed by the fragment since
		 * it has OpenGL context.
		 */
		if (_sv != null)
		{
			_sv.onResume();
		}
        addVideoStream();
    }

    @Override
    public void onPause() {
        super.onPause();
		if (_sv != null)
		{
			_sv.onPause();
		}
        removeVideoStream();
    }

    @Override
	public void onStop() {
		super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    /* (non-Javadoc)
     * @see com.cydenia.kvideo.StreamViewListener#StreamViewResized(com.cydenia.kvideo.StreamView, android.graphics.Rect)
     */
    @Override
	public void StreamViewResized(StreamView sv, Rect newrect) 
    {
		// Callbacks may come from the render thread, so all view work is posted to the UI thread.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Whichever of start or resize arrives first builds the overlay exactly once. The
				// flag is never reset, so later restarts do not advance the state.
				if (!videoOverlayCreated)
				{
					videoOverlayCreated = true;
                    nextState();
				} else {
					// The video has been resized, update the line positions
                    videoLayout.invalidate();
                    if (_dlv != null) {
                   	    Rect r = _sv.videoSize;
                        _dlv.miny = r.top;
                   	    _dlv.maxy = r.bottom;
                   	    // Stored percentages are turned back into pixels against the new video
                   	    // bounds, so the lines keep their place in the picture.
                   	    _dlv.convertPercentsToPosition();
					    _dlv.invalidate();
                    }
				}
			}
		});
    }

    /* (non-Javadoc)
     * @see com.cydenia.kvideo.StreamViewListener#StreamViewStarted(com.cydenia.kvideo.StreamView)
     */
    @Override
	public void StreamViewStarted(StreamView sv) 
    {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (!videoOverlayCreated)
				{
					videoOverlayCreated = true;
                    nextState();
				}
			}
		});
    }

    /* (non-Javadoc)
     * @see com.cydenia.kvideo.StreamViewListener#StreamViewFailed(com.cydenia.kvideo.StreamView)
     */
    @Override
	public void StreamViewFailed(StreamView sv) 
    {
    }

    /* (non-Javadoc)
     * @see com.cydenia.kvideo.StreamViewListener#StreamViewStopped(com.cydenia.kvideo.StreamView)
     */
    @Override
	public void StreamViewStopped(StreamView sv) 
    {
    	// A stream view already replaced (closed by onPause, then a new one added by onResume) is
    	// ignored.
    	if (sv == _sv)
    		removeVideoStream();
    }

	@Override
	public void StreamViewGotTouch(StreamView sv, Point point,
			Rect videoSize, Byte substream) {
	}

	@Override
	public void StreamViewGotTouchMove(StreamView sv, Point start,
			Point end, Rect videoSize, Byte substream) {
	}

	@Override
	public void StreamViewGotTouchRelease(StreamView sv, Point point,
			Rect videoSize, Byte substream) {
	}

	@Override
	public void StreamViewGotTouchCancel(StreamView sv, Point point,
			Rect videoSize, Byte substream) {
	}    
    
    /*
     * Adds the stream view to the layout and opens the video stream.
     */
    private void addVideoStream()
    {
    	// The guard stops a second stream view from being added while one is already in place.
    	if (!_added)
    	{
    		_added = true;
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
			    	searchingLayout.setVisibility(View.INVISIBLE);
                    
					_sv = new StreamView(LDWSFragment.this.getActivity(),LDWSFragment.this,_glsetup);
					_sv.enableInputEvents(false);
					_sv.setId(1);
					videoLayout.addView(_sv,_videolp);
					// The stream of the camera whose settings are shown (argument "address").
					_sv.open(String.format("rtsp://%s/stream2", getArguments().getString("address")));
					// The stream view was just added on top, so the controls and any overlay are
					// raised back above it.
					nextButton.bringToFront();
                    helpText.bringToFront();
                    horizon.bringToFront();
                    rotatehorizon.bringToFront();
                    if (_tv != null) _tv.bringToFront();
                    if (_dlv != null) _dlv.bringToFront();
				}
			});
    	}
    }

    /*
     * Removes the stream view from the layout and closes the stream.
     */
    private void removeVideoStream()
    {
    	// Cleared at once, not on the UI thread, so a following addVideoStream can queue a new
    	// view. The posted removal still runs first because UI posts keep their order.
    	_added = false;
		Activity act = getActivity();
		// Without an activity, or with no view, there is nothing to remove and nothing is posted.
		if ((act != null) && (_sv != null))
		{
			act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// remove the streamview from the parent view
					videoLayout.removeView(_sv);
					// close the actual stream
					try {
						_sv.close();
					} catch (IOException ex) {
					}
					_sv = null;
					searchingLayout.setVisibility(View.VISIBLE);
				}
			});
		}
    }
}
