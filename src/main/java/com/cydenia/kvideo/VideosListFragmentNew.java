/*
 * Shows a list of videos that come either from a camera over the network or from local files,
 * chosen by the "camVid" argument. Arguments are read in onCreate, the CameraRequestHelper is made
 * in onAttach, and onCreateView starts the first load. The helper's results arrive through the
 * OnCameraRequest callbacks and are posted to the UI thread, where a new VideoListAdapter is built
 * or a single visible row is redrawn. The adapter asks back for thumbnails and details and reports
 * taps, long clicks and swipes. A tap sends a local broadcast; a long click or swipe asks for
 * confirmation before deleting.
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
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.concurrent.FutureTask;

/**
 * Implements both listener interfaces, so network results come in from the helper and per-item
 * requests come in from the adapter, and both meet in the same fields.
 */
public class VideosListFragmentNew extends Fragment implements CameraRequestHelper.OnCameraRequestListener, VideoListAdapter.OnVideoListAdapterListener {
    private static final String TAG = "VideoListFragment";
    /**
     * Set in onAttach; requestVideoList, reached from onCreateView, calls it, so it must exist
     * before the view is built.
     */
    private CameraRequestHelper helper = null;
    private VideoListAdapter videoListAdapter = null;
    private ListView listView = null;
    private LinearLayout errorLayout = null;
    private TextView errorMessage = null;
    private Button errorRetry = null;
    private ProgressBar loading = null;
    /**
     * The list request still pending, if any; requestVideoList cancels it before starting another,
     * so only the newest is kept.
     */
    private FutureTask<Integer> lastTask = null;
    /**
     * True for camera videos and false for local files; nearly every method branches on it.
     */
    private boolean m_videoTypeCam = true;
    /**
     * Sent with each selection broadcast and with the player intent; the connection receiver
     * overwrites it and can set it to null.
     */
    private String ipAddress = "";
    /**
     * Base address passed to every helper request, and to the network delete.
     */
    private String mBaseURL = "";

    /**
     * Action of the local broadcast sent when the user picks a video.
     */
    public static final String VIDEOLIST_FILE_SELECTED = "videolistFileSelected";

    private static final boolean DEBUG = true;

    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // getArguments() must not be null here, so the fragment has to be created with a bundle; a
        // missing string key gives null and a missing "camVid" gives false, which means the local
        // mode.
        ipAddress = this.getArguments().getString("address");
        mBaseURL = this.getArguments().getString("baseURL");
        m_videoTypeCam = this.getArguments().getBoolean("camVid");

    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // listView and loading are assigned before requestVideoList runs, because that method
        // shows the spinner and the list callback later uses both.
        View v = inflater.inflate(R.layout.video_list_fragment_new, container, false);
        listView = (ListView)v.findViewById(R.id.videoListView);
        loading = (ProgressBar)v.findViewById(R.id.loadingVideosProgress);
        requestVideoList();
        return v;
    }

    @Override
    public void OnCameraRequestGotVideoList(boolean success, final ArrayList<CameraRequestHelper.Video> videos) {
        if(success){
            if(getActivity()!=null)
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {

                        if (VideosListFragmentNew.this != null) {
                            loading.setVisibility(View.INVISIBLE);
                            // A fresh adapter is built for every successful list and replaces the
                            // old one; it gets this fragment as its listener, so its thumbnail and
                            // detail requests return here.
                            videoListAdapter = new VideoListAdapter(VideosListFragmentNew.this.getActivity(), videos, VideosListFragmentNew.this);
                            videoListAdapter.setNotifyOnChange(true);
                            listView.setVisibility(View.VISIBLE);
                            listView.setAdapter(videoListAdapter);
                            listView.invalidate();
                        }
                    }
                });

        } else if (getActivity() != null) {
            // A failure only goes to onFailMessage, which hides the spinner and leaves the list as
            // it was.
            onFailMessage(getResources().getString(R.string.failed_to_get_video_list));
        }
    }

    @Override
    public void OnCameraRequestGotVideoThumbnail(boolean success, final CameraRequestHelper.Video video) {
        if(success && getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                     if (VideosListFragmentNew.this != null && VideosListFragmentNew.this.isVisible() && m_videoTypeCam)
                    {
                        // get the first available and last available scroll item
                        int start = VideosListFragmentNew.this.listView.getFirstVisiblePosition();
                        int end = VideosListFragmentNew.this.listView.getLastVisiblePosition();

                        // loop through the items
                        for (int i = start; i <= end; i++){
                            // compare object equality
                            if (video == VideosListFragmentNew.this.listView.getItemAtPosition(i)){
                                // get the view that needs to be updated
                                View view = VideosListFragmentNew.this.listView.getChildAt(i - start);
                                // refresh the view
                                view = VideosListFragmentNew.this.listView.getAdapter().getView(i,
                                        view, VideosListFragmentNew.this.listView);
                                break;
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    public void OnCameraRequestGotVideoDetails(boolean success, final CameraRequestHelper.Video video) {
        if(success && getActivity() != null){
            getActivity().runOnUiThread(new Runnable() {
                public void run() {
                     if (VideosListFragmentNew.this != null && VideosListFragmentNew.this.isVisible() && m_videoTypeCam)
                    {
                        // get the first available and last available scroll item
                        int start = VideosListFragmentNew.this.listView.getFirstVisiblePosition();
                        int end = VideosListFragmentNew.this.listView.getLastVisiblePosition();

                        // loop through the items
                        for (int i = start; i <= end; i++){
                            // compare object equality
                            if (video == VideosListFragmentNew.this.listView.getItemAtPosition(i)){
                                // get the view that needs to be updated
                                View view = VideosListFragmentNew.this.listView.getChildAt(i - start);
                                // refresh the view
                                view = VideosListFragmentNew.this.listView.getAdapter().getView(i,
                                        view, VideosListFragmentNew.this.listView);
                                break;
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Hides the spinner on the UI thread; getActivity() must not be null, which the only caller
     * checks first.
     */
    private void onFailMessage(String message) {
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                loading.setVisibility(View.INVISIBLE);
            }
        });
    }

    @Override
    public void onPause() {
        // Pairs with the register call in onResume, so the receiver gets connection broadcasts
        // only while the fragment is resumed.
        LocalBroadcastManager.getInstance(getActivity())
                .unregisterReceiver(mConnectionReceiver);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Listens for "localPingBroadcastConstant", whose intents carry a "connected" flag and an
        // "address".
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mConnectionReceiver, new IntentFilter("localPingBroadcastConstant"));
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The helper reports back to this fragment, and a new one is made on every attach.
        helper = new CameraRequestHelper(this);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Cancels every outstanding helper request once the fragment stops; a new list is fetched
        // only through onCreateView or RefreshVideoList.
        helper.cancelAllRequests();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void OnVideoListAdapterRequestThumbnail(CameraRequestHelper.Video v) {
        if(!m_videoTypeCam) {
            File newfile = Helpers.getFileForName(v.name,".jpeg");
            File updatefname=null;
            if (v.details != null) { // if we get some details prefer the name with timestamp to the one directly from the file.
                    updatefname= Helpers.getFileForName(v.name+"-"+v.details.epoch,".jpeg"); //look for the file with timestamp value added to it.
                Log.i(TAG,"updated file is: "+updatefname.toString());

            }
            Log.i(TAG,"newfile is: "+newfile.toString());
            if (updatefname != null && updatefname.exists()) {
                v.thumbnail = BitmapFactory.decodeFile(updatefname.getAbsolutePath());
            }else if (newfile.exists()) { // local file with thumbnail
                v.thumbnail = BitmapFactory.decodeFile(newfile.getAbsolutePath());
            }
        } else {
            helper.requestVideoThumbnail(mBaseURL, v);
        }
    }

    @Override
    public void OnVideoListAdapterRequestDetails(CameraRequestHelper.Video v) {
        if(m_videoTypeCam) {
            Log.i(TAG, "OnVideoListAdapterRequestDetails: IP Addr - " + mBaseURL);
            helper.requestVideoDetails(mBaseURL, v);
        }
    }
    /**
     * A null value or one shorter than two characters keeps the current value, while the list is
     * reloaded in every case.
     */
    public void RefreshVideoList(String ipAddr,String baseURL){
        if(ipAddr!=null && ipAddr.length()>1) {
            ipAddress = ipAddr;
        }
        if(baseURL!=null && baseURL.length()>1)
            mBaseURL=baseURL;
        requestVideoList();
    }

    /**
     * Order matters: the old task and all helper requests are cancelled first, then a "camera" or
     * "local" list is requested, and then the spinner is shown and the old rows are cleared until
     * the callback brings the new list.
     */
    private void requestVideoList() {
        if(lastTask != null) {
            lastTask.cancel(true);
            lastTask = null;
        }
        helper.cancelAllRequests();
        if(m_videoTypeCam) {
            lastTask = helper.requestVideoList(mBaseURL,"camera");
        } else {
            lastTask = helper.requestVideoList(mBaseURL,"local");
        }
        loading.setVisibility(View.VISIBLE);
        // The adapter is null until the first successful list, which is why clearing it is
        // guarded.
        if(videoListAdapter != null) {
            videoListAdapter.clear();
            videoListAdapter.setNotifyOnChange(true);
        }
    }

    /**
     * Writes a JPEG at quality 70 only when external storage is mounted and the file does not
     * exist yet, so existing thumbnails are never overwritten; write errors are printed and go no
     * further.
     */
    private void checkAndSaveThumbnail(String name, Bitmap thumb) {
        if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File newfile = Helpers.getFileForName(name,".jpeg");
            if(!newfile.exists()) {
                if(Helpers.createFile(newfile)){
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
    }

    @Override
    public void OnVideoListAdapterClickedAccessory(CameraRequestHelper.Video v, int item) {
        BroadcastVideoFileSelected(v);
    }

    /**
     * A disconnect sets ipAddress to null; a connect takes the "address" extra, which is null if
     * the intent lacks it.
     */
    private BroadcastReceiver mConnectionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean conStatus = intent.getBooleanExtra("connected", false);
            String addr = intent.getStringExtra("address");
            if (!conStatus){
                ipAddress = null;
            }else{
                ipAddress = addr;
            }
        }
    };

    @Override
    public void OnVideoListAdapterLongClick(CameraRequestHelper.Video v, int item) {
        deleteVideo(v);
    }

    @Override
    public void OnVideoListAdapterSwipe(CameraRequestHelper.Video v, int item) {
        deleteVideo(v);
    }

    /**
     * Nothing is sent unless the video and its details exist. Camera selections carry the
     * thumbnail bitmap, local ones carry the local flag and file path, and "autostart" defaults to
     * true when the argument is absent.
     */
    private void BroadcastVideoFileSelected(CameraRequestHelper.Video  v){
        Log.d(TAG,"BroadcastVideoFileSelected");
        final CameraRequestHelper.Video tmpV = v;
        Intent tmpIntent = new Intent(VIDEOLIST_FILE_SELECTED);
        if(tmpV != null) {
            if (tmpV.details != null) {
                tmpIntent.putExtra("name", tmpV.name);
                tmpIntent.putExtra("url", tmpV.details.url);
                tmpIntent.putExtra("ipAddress", ipAddress);
                tmpIntent.putExtra("file_time", tmpV.details.epoch);
                tmpIntent.putExtra("autostart", getArguments().getBoolean("autostart", true));
                tmpIntent.putExtra("camVid",m_videoTypeCam);
                if(m_videoTypeCam) {
                    tmpIntent.putExtra("thumbnail", tmpV.thumbnail);
                } else {  // local file
                    tmpIntent.putExtra("local", true);
                    tmpIntent.putExtra("localFilePath", tmpV.details.localFile);
                }
                LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(tmpIntent);
            }
        }
    }

    @Override
    public void OnVideoListAdapterClick(CameraRequestHelper.Video v, int item) {
        BroadcastVideoFileSelected(v);
    }

    /**
     * Starts the player only once both details and thumbnail are loaded; otherwise it requests
     * whichever is missing, skipping a part that the downloading or getting_details flag marks as
     * already in progress.
     */
    void openPlayer(CameraRequestHelper.Video v) {
        if(v.details != null && v.thumbnail != null) {
            Intent myIntent = new Intent(listView.getContext(), VideoPlayerActivity.class);
            myIntent.putExtra("name", v.name);
            myIntent.putExtra("url", v.details.url);
            myIntent.putExtra("ipAddress", ipAddress);
            myIntent.putExtra("file_time", v.details.epoch);
            myIntent.putExtra("autostart", getArguments().getBoolean("autostart", true));
            if(m_videoTypeCam) {
                myIntent.putExtra("thumbnail", v.thumbnail);
            } else {  // local file
                myIntent.putExtra("local", true);
                myIntent.putExtra("localFilePath", v.details.localFile);
            }
            startActivityForResult(myIntent, 0);
        } else {
            if(v.thumbnail == null && v.downloading == false) {
                OnVideoListAdapterRequestThumbnail(v);
            }
            if(v.details == null && v.getting_details == false) {
                OnVideoListAdapterRequestDetails(v);
            }
        }
    }

    /**
     * Nothing is deleted until the user confirms in the dialog; "no" only closes it.
     */
    private void deleteVideo(final CameraRequestHelper.Video v) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        if(!m_videoTypeCam) {
                            String name = v.name;
                            // The local file name follows the same name-epoch pattern as the
                            // thumbnails, and the row is removed only if deleting that file
                            // succeeds.
                            if(v.details!=null && !"".equals(v.details.epoch)){
                                name = name +"-"+v.details.epoch;
                            }
                            if (Helpers.deleteFileForName(name)){
                                videoListAdapter.remove(v);
                                videoListAdapter.notifyDataSetChanged();
                            }
                        } else {
                            // The delete finishes asynchronously. Its result is posted to the UI
                            // thread before the adapter is touched, unless the fragment has left
                            // its activity.
                            Helpers.deleteNetworkFileForName(mBaseURL,v.name, new Helpers.OnDeleteFinishedListener() {
                                @Override
                                public void OnDeleteFinished(final boolean success) {
                                    if (getActivity() == null)
                                        return;
                                    getActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            if(success){
                                                videoListAdapter.remove(v);
                                                videoListAdapter.notifyDataSetChanged();
                                            }else{
                                                new AlertDialog.Builder(getActivity()).setMessage(R.string.delete_failed).show();
                                            }
                                        }
                                    });
                                }
                            });
                        }
                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };
        // One listener serves both buttons, and the switch on which tells them apart.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(R.string.confirm_delete).setPositiveButton(R.string.yes, dialogClickListener)
                .setNegativeButton(R.string.no, dialogClickListener).show();

    }
}
