/*
 * Shows recorded videos, switching by radio group between videos held on a camera and ones stored
 * on the device, and handles playback and deletion for both. The arguments give the camera address
 * and base URL, and a local broadcast later updates them along with the connection state and
 * whether the camera is recording. Choosing a mode or tapping retry cancels outstanding work and
 * asks CameraRequestHelper for a fresh list; the result comes back through a callback that
 * installs a new VideoListAdapter on the UI thread. As rows bind, the adapter calls back here for
 * thumbnails and details: over the network in camera mode, with thumbnails read from disk in local
 * mode. Each network result rebinds only its own visible row. While the camera reports recording,
 * camera-mode playback first asks to stop recording, and camera-mode deletion is refused.
 */
package com.cydenia.kvideo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.FutureTask;

public class VideosListFragment extends Fragment implements CameraRequestHelper.OnCameraRequestListener, 
    VideoListAdapter.OnVideoListAdapterListener, RadioGroup.OnCheckedChangeListener {
    
    private static final String TAG = "VideoListFragment";
    
    private static final boolean DEBUG = false;
    
    private CameraRequestHelper helper = null;
    
    private VideoListAdapter videoListAdapter = null;
    
    private ListView listView = null;
    
    private LinearLayout errorLayout = null;
    private TextView errorMessage = null;
    private Button errorRetry = null;
    private RadioGroup videoType = null;
    private ProgressBar loading = null;
    /**
     * Handle of the list request in flight; requestVideoList cancels it with interruption before
     * starting another, and it stays null when no mode is checked.
     */
    private FutureTask<Integer> lastTask = null;
    private SegmentedControlButton cameraRadioButton = null;
    
    /**
     * Empty means no camera: onStart then disables the camera option and requests nothing, and the
     * receiver sets it back to empty on disconnect.
     */
    private String ipAddress="";
    
    /**
     * Passed to every helper and Helpers network call; on disconnect the receiver sets it to null
     * rather than empty, so checks for a camera test ipAddress instead.
     */
    private String baseURL=""; 
    
    /**
     * Set from the status extra of connection broadcasts (true only for recording == 1) and
     * cleared on disconnect or after a successful stop command; it gates openPlayer and
     * deleteVideo in camera mode.
     */
    private Boolean recording = false;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Paired with the unregister in onDestroy, so connection broadcasts are handled for the
        // fragment's whole life, including while it is stopped.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mConnectionReceiver,
                new IntentFilter("localPingBroadcastConstant"));
        
        // The arguments bundle must be set before creation; getArguments() returning null here
        // would throw.
        ipAddress = this.getArguments().getString("address");
        baseURL = this.getArguments().getString("baseURL");
        
    }
    
    @Override
    public void onDestroy()
    {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mConnectionReceiver);
        super.onDestroy();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.video_list_fragment, container, false);

        listView =
                (ListView)v.findViewById(R.id.videoListView);
        
        videoType = (RadioGroup) v.findViewById(R.id.videoType);
        // Every selection change, including check() calls from onStart and the receiver, reloads
        // the list through onCheckedChanged.
        videoType.setOnCheckedChangeListener(this);
        
        loading = (ProgressBar)v.findViewById(R.id.loadingVideosProgress);
        
        errorLayout = ((LinearLayout)v.findViewById(R.id.errorLayout));
        // Starts hidden; onFailMessage shows it and requestVideoList hides it again.
        errorLayout.setVisibility(View.INVISIBLE);
        errorMessage = (TextView)v.findViewById(R.id.errorMessage);
        
        try
        {
            errorRetry = (Button)v.findViewById(R.id.errorRetry);
            errorRetry.setOnClickListener(new View.OnClickListener()
            {

                @Override
                public void onClick(View v) {
                    requestVideoList();
                }
            
            });
        }catch(NoSuchFieldError e){}
        
        cameraRadioButton = (SegmentedControlButton) v.findViewById(R.id.cameraVideos);
        
        return v;
    }
    
    /**
     * UI work is posted through runOnUiThread, so it runs on the UI thread whichever thread
     * delivers the result. Each success builds a new adapter around the returned list, replacing
     * the previous one, and nothing is drawn once the fragment is no longer visible.
     */
    @Override
    public void OnCameraRequestGotVideoList(boolean success, 
            final ArrayList<CameraRequestHelper.Video> videos)
    {
        if(success)
        {
            // A null activity means the fragment is detached, and the result is dropped.
            if(getActivity() != null)
            {
                getActivity().runOnUiThread(new Runnable()
                {
        
                    @Override
                    public void run() {
                        if(VideosListFragment.this != null && VideosListFragment.this.isVisible())
                        {
                            loading.setVisibility(View.INVISIBLE);
                            videoListAdapter = new VideoListAdapter(
                                    getActivity(),
                                    videos,
                                    VideosListFragment.this );
                            // Makes the base adapter's clear and remove notify the list view.
                            videoListAdapter.setNotifyOnChange(true);
                            listView.setVisibility(View.VISIBLE);
                            listView.setAdapter(videoListAdapter);
                            listView.invalidate();
                        }
                        
                    }
                });
            }
            
        }else if(getActivity() != null)
        {
            // A failure skips the visibility check and goes straight to the error panel.
            onFailMessage(getResources().getString(R.string.failed_to_get_video_list));
        }
    }
    
    /**
     * Rebinds only the row showing this record: it scans the visible positions, matches by
     * reference, and passes that row's existing child view to getView so the row updates in place.
     * For example, with positions 12 to 17 on screen and the record at 14, child 2 is rebound.
     * Results in local mode, or for records scrolled off screen, are ignored until that row next
     * binds.
     */
    @Override
    public void OnCameraRequestGotVideoThumbnail(boolean success, final CameraRequestHelper.Video video)
    {
        if(success && getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    if(VideosListFragment.this != null && VideosListFragment.this.isVisible()
                            && videoType.getCheckedRadioButtonId() == R.id.cameraVideos)
                    {
                        int start = listView.getFirstVisiblePosition();
                        int j = listView.getLastVisiblePosition();
                        
                        for(int i=start;i<=j;i++)
                        {
                            // Identity comparison: the record must be the very object the adapter
                            // holds, not an equal copy.
                            if(video == listView.getItemAtPosition(i))
                            {
                                View view = listView.getChildAt(i-start);
                                
                                listView.getAdapter().getView(
                                        i, view, listView);
                                
                                return;
                            }
                        }
                    }
                }
            });
        }
    }
    
    /**
     * Same in-place rebind as the thumbnail callback, here for freshly fetched duration, date,
     * time and emergency flag.
     */
    @Override
    public void OnCameraRequestGotVideoDetails(boolean success, final CameraRequestHelper.Video video)
    {
        if(success && getActivity() != null)
        {
            getActivity().runOnUiThread(new Runnable()
            {
                @Override
                public void run() {
                    if(VideosListFragment.this != null && VideosListFragment.this.isVisible()
                            && videoType.getCheckedRadioButtonId() == R.id.cameraVideos)
                    {
                        int start = listView.getFirstVisiblePosition();
                        int j = listView.getLastVisiblePosition();
                        
                        for(int i=start;i<=j;i++)
                        {
                            if(video == listView.getItemAtPosition(i))
                            {
                                
                                View view = listView.getChildAt(i-start);
                                listView.getAdapter().getView(
                                        i, view, listView);
                                return;
                            }
                        }
                    }
                    
                }
            });
        }
    }
    
    /**
     * Dereferences getActivity() at once; the caller checks it for null first.
     */
    private void onFailMessage(final String fail)
    {
      //we need to show the failed message
        getActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                
                loading.setVisibility(View.INVISIBLE);
                errorMessage.setText(fail);
                errorLayout.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }
    
    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Created on attach, before onCreateView and onStart use it, with this fragment as the
        // listener for all its results.
        helper = new CameraRequestHelper(this);
    }

    @Override
    public void onStart() {
        super.onStart();
        
        //set the list for the first time
        if(videoType.getCheckedRadioButtonId() == -1 && !"".equals(ipAddress))
        {
            videoType.check(R.id.cameraVideos);
        }else if(videoType.getCheckedRadioButtonId() == -1)
        {
            videoType.check(R.id.localVideos);
        }
        
        if("".equals(ipAddress))
        {
            // With no address, no list is requested here; only a check() above loads one.
            cameraRadioButton.setEnabled(false);
        }else
        {
            requestVideoList();   
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Stopping cancels every pending helper request, including thumbnail and detail fetches
        // started by row binds.
        helper.cancelAllRequests();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    /**
     * Local mode reads the thumbnail synchronously from storage, trying the file for name-epoch
     * (only when details are set) before the file for the bare name; if neither exists, thumbnail
     * stays null. Camera mode hands the record to the helper, whose result arrives in
     * OnCameraRequestGotVideoThumbnail.
     */
    @Override
    public void OnVideoListAdapterRequestThumbnail(CameraRequestHelper.Video v) {
        if(videoType.getCheckedRadioButtonId() == R.id.localVideos)
        {
            File newfile = Helpers.getFileForName(v.name, ".jpeg");
            File updatefname = null;
            if(v.details != null)
            {
                updatefname = Helpers.getFileForName(v.name+"-"+v.details.epoch, ".jpeg");
            }
            
            if(updatefname != null && updatefname.exists())
            {
                v.thumbnail = BitmapFactory.decodeFile(updatefname.getAbsolutePath());    
            }else if(newfile.exists())
            {
                v.thumbnail = BitmapFactory.decodeFile(newfile.getAbsolutePath());
            }
            // Keeps local records from ever reaching the network request below.
            return;
        }
        
        helper.requestVideoThumbnail(baseURL, v);
    }

    @Override
    public void OnVideoListAdapterRequestDetails(CameraRequestHelper.Video v) {
        //For now, only request details from network
        if(videoType.getCheckedRadioButtonId() != R.id.localVideos)
        {
            // In local mode nothing is requested, so a local record's details stay as they are.
            helper.requestVideoDetails(baseURL, v);
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup arg0, int checkedId) {
        // Any selection change, whether from the user, onStart or the disconnect handler, reloads
        // the list.
        requestVideoList();
    }
    
    private void requestVideoList()
    {
        errorLayout.setVisibility(View.INVISIBLE);
        
        if(lastTask != null)
        {
            lastTask.cancel(true);
            lastTask = null;
        }
        // Cancellation comes before the new request so that cancelAllRequests cannot cancel the
        // request just started.
        helper.cancelAllRequests();
        if(videoType.getCheckedRadioButtonId() == R.id.cameraVideos)
        {
            lastTask = helper.requestVideoList(baseURL, "camera");
        }else if(videoType.getCheckedRadioButtonId() == R.id.localVideos)
        {
            lastTask =  helper.requestVideoList(baseURL, "local");
        }
        
        // The spinner is shown even when no mode is checked and no request was made.
        loading.setVisibility(View.VISIBLE);
        
        if(videoListAdapter != null)
        {
            // Clearing the adapter also empties the list object an earlier result delivered, so
            // old rows vanish at once while the new request runs.
            videoListAdapter.clear();
            videoListAdapter.setNotifyOnChange(true);
        }
    }
    
    private void checkAndSaveThumbnail(String name, Bitmap thumb)
    {
        // Writes the thumbnail as JPEG at quality 70 only when external storage is mounted, no
        // file for the name exists yet and createFile succeeds; a write error is printed and
        // otherwise ignored.
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            File newfile = Helpers.getFileForName(name, ".jpeg");
            
            //Save the thumbnail as JPEG if not already stored
            if(!newfile.exists() && Helpers.createFile(newfile))
            {
                try {
                    OutputStream output = new FileOutputStream(newfile);
                    thumb.compress(Bitmap.CompressFormat.JPEG, 70, output);
                    output.flush();
                    output.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * A tap on the row or on its accessory button both open the player.
     */
    @Override
    public void OnVideoListAdapterClickedAccessory(CameraRequestHelper.Video v, int item) {
        openPlayer(v);
    }

    @Override
    public void OnVideoListAdapterLongClick(CameraRequestHelper.Video v, int item) {
        // A long press and a left-to-right swipe both lead to the confirmed delete.
        deleteVideo(v);
    }

    @Override
    public void OnVideoListAdapterSwipe(CameraRequestHelper.Video v, int item) {
        deleteVideo(v);
        
    }

    @Override
    public void OnVideoListAdapterClick(CameraRequestHelper.Video v, int item) {
        
        openPlayer(v);
    }
    
    /**
     * Playback may take two taps: when details or thumbnail is missing, the missing parts are
     * requested and nothing opens, so a later tap can play once they arrive.
     */
    void openPlayer(CameraRequestHelper.Video v)
    {
        // The stop prompt never opens the player itself; a successful stop only clears recording,
        // so the next tap can play.
        if(recording && videoType.getCheckedRadioButtonId() == R.id.cameraVideos)
        {
            
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        Helpers.sendStopRecording(baseURL,
                                new Helpers.OnSentCommandListener()
                        {
                            @Override
                            public void OnSentCommand(boolean success) {
                                if(success)
                                {
                                    recording = false;
                                }
                            }
                        });
                        break;
    
                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                    }
                }
            };
    
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(R.string.warning_recording_video_playback)
            .setPositiveButton(R.string.yes, dialogClickListener)
            .setNegativeButton(R.string.no, dialogClickListener).show();
            return;
        }
        
        if(v.details != null && v.thumbnail != null)
        {
            // Carries the name, stream URL, connection settings, epoch and the autostart flag from
            // this fragment's arguments.
            Intent myIntent = new Intent(listView.getContext(), VideoPlayerActivity.class);
            myIntent.putExtra("name", v.name);
            myIntent.putExtra("url", v.details.url);
            myIntent.putExtra("ipAddress", ipAddress);
            myIntent.putExtra("baseURL", baseURL);
            myIntent.putExtra("file_time", v.details.epoch);
            myIntent.putExtra("autostart", getArguments().getBoolean("autostart", false));
            
            // Camera playback passes the thumbnail bitmap; local playback instead flags the video
            // as local and passes the stored file path.
            if(videoType.getCheckedRadioButtonId() == R.id.cameraVideos)
            {
                myIntent.putExtra("thumbnail", v.thumbnail);
            }else
            {
                myIntent.putExtra("local", true);
                myIntent.putExtra("localFilePath", v.details.localFile);
            }
            
            startActivityForResult(myIntent, 0);
        }else
        {
            if(v.thumbnail == null && !v.downloading)
            {
                OnVideoListAdapterRequestThumbnail(v);
            }
            
            if(v.details == null && !v.getting_details)
            {
                OnVideoListAdapterRequestDetails(v);
            }
        }
    }
    
    /**
     * On disconnect, clears the address and base URL, disables the camera option and switches a
     * camera view to local, which reloads through onCheckedChanged, then clears recording. On
     * connect, stores the new address and base URL and enables the camera option, but neither
     * changes mode nor reloads; recording is updated only when a status extra is present.
     */
    private BroadcastReceiver mConnectionReceiver = new BroadcastReceiver(){
       
        @Override
        public void onReceive(Context context, Intent intent) {
            KUtils.KVIDEO_DEBUG(Log.DEBUG, TAG, "Connection constant message");
            boolean connected = intent.getBooleanExtra("connected", false);
            String address = intent.getStringExtra("address");
            String base = intent.getStringExtra("baseURL");
            
            if(!connected)
            {
                VideosListFragment.this.ipAddress = "";
                VideosListFragment.this.baseURL = null;
                VideosListFragment.this.cameraRadioButton.setEnabled(false);
                if(VideosListFragment.this.videoType.getCheckedRadioButtonId() == R.id.cameraVideos)
                {
                    VideosListFragment.this.videoType.check(R.id.localVideos);
                }
                
                recording = false;
                
            }else
            {
                CameraRequestHelper.CameraStatus status =
                        (CameraRequestHelper.CameraStatus)intent.getSerializableExtra("status");
                
                KUtils.KVIDEO_DEBUG(Log.DEBUG, TAG, "Connection constant message");
                
                if(status != null)
                {
                    if(status.recording == 1)
                    {
                        recording = true;
                    }else
                    {
                        recording = false;
                    }
                    
                    KUtils.KVIDEO_DEBUG(Log.DEBUG, TAG, (recording) ? "Recording" : "Not recording");
                }
                
                VideosListFragment.this.ipAddress = address;
                VideosListFragment.this.baseURL = base;
                VideosListFragment.this.cameraRadioButton.setEnabled(true);
            }
            
        }
    };
    
    private void deleteVideo(final CameraRequestHelper.Video v)
    {
        // In camera mode, deletion is refused with a toast while the camera records; otherwise a
        // yes/no confirmation comes first.
        if(recording && videoType.getCheckedRadioButtonId() == R.id.cameraVideos)
        {
            String text = getResources().getString(R.string.warning_recording_video_delete);
            Toast toast = Toast.makeText(getActivity(), text, Toast.LENGTH_LONG);
            toast.show();
            return;
        }
        
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    
                    if(videoType.getCheckedRadioButtonId() == R.id.localVideos)
                    {
                        //Local files may be stored with the epoch appended to the name
                        String name = v.name;
                        
                        // An empty epoch leaves the bare name, the same fallback the local
                        // thumbnail lookup uses.
                        if(v.details != null && !"".equals(v.details.epoch))
                        {
                            name = name+"-"+v.details.epoch;
                        }
                        
                        // The row is removed only after the file delete reports success, and
                        // remove() finds it by the index stamped at bind time.
                        if(Helpers.deleteFileForName(name))
                        {
                            videoListAdapter.remove(v);
                            videoListAdapter.notifyDataSetChanged();
                        }
                    }else
                    {
                        // Only the name is sent to the camera; the epoch suffix applies to local
                        // files alone.
                        Helpers.deleteNetworkFileForName(baseURL, v.name,
                                new Helpers.OnDeleteFinishedListener() {
                            @Override
                            public void OnDeleteFinished(final boolean success) {
                                // The result may arrive after the fragment is detached; it is then
                                // dropped, and otherwise handled on the UI thread.
                                if(getActivity() == null)
                                    return;
                                getActivity().runOnUiThread(new Runnable()
                                {
                                    @Override
                                    public void run() {
                                        if(success)
                                        {
                                            videoListAdapter.remove(v);
                                            videoListAdapter.notifyDataSetChanged();
                                        }else
                                        {
                                            AlertDialog.Builder alt_bld = new AlertDialog.Builder(getActivity());
                                            // On failure the row stays and a message dialog is
                                            // shown.
                                            alt_bld.setMessage(R.string.delete_failed).show();
                                        }
                                    }
                                });
                            }
                            
                        });
                    }
                    break;
    
                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    break;
                }
            }
        };
    
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.confirm_delete)
        .setPositiveButton(R.string.yes, dialogClickListener)
        .setNegativeButton(R.string.no, dialogClickListener).show();
    }
}
