/*
 * Plays a video chosen from camera or phone file lists inside a sliding panel, and lets the user
 * save a camera video to the phone or share a phone video to YouTube or Facebook. After the view
 * exists, InitialiseFragment registers local broadcast receivers, wires the VideoView and its
 * buttons, looks up the selected camera, and adds two child list fragments. A
 * "videolistFileSelected" broadcast fills m_videoData, and StartVideoPlayer then shows and plays
 * that video in the top container. Saving runs handleSaveButton on a worker thread that shares the
 * isSaving and cancelSave flags with UI handlers. Share progress and results come back as
 * broadcasts, and OnFragmentVisibilityChange re-reads the selected camera and tracks online and
 * offline transitions each time the page is shown.
 */
package com.cydenia.libcar_android;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.cydenia.kvideo.Helpers;
import com.cydenia.kvideo.SocialNetworkHelper;
import com.cydenia.kvideo.VideosListFragmentNew;
import com.cydenia.kvideo.baseclass.TekFinderApplication;
import com.cydenia.kvideo.service.CameraFinderParcelable;
import com.cydenia.libcar_android.baseclass.TekFinderFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The fragment implements the MediaPlayer, surface, audio-focus and gesture listener interfaces
 * itself. The VideoView set up in InitVideoPlayer is given its own anonymous prepared and error
 * listeners, which set mediaplayerState and keep the player that mLocalMpObject refers to.
 */
public class VideoPlaybackFragment extends TekFinderFragment implements MediaPlayer.OnErrorListener,
        MediaPlayer.OnBufferingUpdateListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnInfoListener, SurfaceHolder.Callback, AudioManager.OnAudioFocusChangeListener,
        GestureDetector.OnGestureListener {

    /**
     * Action name of the local broadcast that mYoutubeActivityResult listens for. Its "Request"
     * and "Result" int extras are passed on to onActivityResult together with the intent itself.
     */
    public static final String ACTIVITY_RESULT = "shareActivityResult";
    private final static String TAG = "VideoPlaybackFragment";

    private static final boolean DEBUG = true;

    /**
     * The state codes are ordered, and onSingleTapUp relies on that order. A test of "> PREPARING"
     * is true for PREPARED (4) through COMPLETE (8), and false for ERROR (-1), NULL (0), IDLE (1),
     * GOT_DATA_SOURCE (2) and PREPARING (3).
     */
    private static final int MEDIAPLAYER_STATE_ERROR = -1;
    private static final int MEDIAPLAYER_STATE_NULL = 0;
    private static final int MEDIAPLAYER_STATE_IDLE = 1;
    private static final int MEDIAPLAYER_STATE_GOT_DATA_SOURCE = 2;
    private static final int MEDIAPLAYER_STATE_PREPARING = 3;
    private static final int MEDIAPLAYER_STATE_PREPARED = 4;
    private static final int MEDIAPLAYER_STATE_STARTED = 5;
    private static final int MEDIAPLAYER_STATE_STOPPED = 6;
    private static final int MEDIAPLAYER_STATE_PAUSED = 7;
    private static final int MEDIAPLAYER_STATE_COMPLETE = 8;

    private View _titlebar;

    private SeekBar _seekBar;
    private TextView _playPosition;
    private TextView _playDuration;
    private Timer _seekUpdateTimer;
    private ProgressBar mDownloadProgress;
    private SurfaceView mPreview;
    private SurfaceHolder holder;
    private EditText mPath;
    private ImageButton mPlay;
    private MediaPlayer mp;
    private MediaPlayer mLocalMpObject;
    /**
     * Reset to NULL each time a new file is selected. The VideoView listeners then move it to
     * PREPARED when the video is ready, or to ERROR when it fails.
     */
    private int mediaplayerState = MEDIAPLAYER_STATE_NULL;
    /**
     * Starts as an empty string, so the startsWith("http") test in onPause is false before any
     * video has been selected, and the paused-position branch runs.
     */
    private String url = "";
    private String name = "";
    private String current;
    /**
     * Tracks whether the title bar and play button are showing. fadeControlsIn and fadeControlsOut
     * check it, so calling either one twice in a row does not restart its animation.
     */
    private boolean shown = false;
    private GestureDetector gestureScanner;
    private View _shareLayout;
    private ImageButton shareYoutube;
    private ImageButton shareFacebook;
    private Button _shareCancelButton;
    private String accountName;
    /**
     * isSaving and cancelSave are set on the UI thread by the save menu item, the cancel buttons
     * and the back-press dialog. The download loop in handleSaveButton reads cancelSave on the
     * worker thread after each chunk it writes.
     */
    private boolean isSaving = false;
    private boolean cancelSave = false;
    private int saveProgress = 0;
    /**
     * A non-empty startIPAddress means a camera is selected. In that case both share methods only
     * show a "connect to internet" message. The field is cleared to "" when the camera is lost or
     * cannot be found.
     */
    private String ipAddress = "";
    private String startIPAddress = "";
    private String mDevType = "";
    private String baseURL = "";
    Dialog saveShareDialog = null;
    TextView saveShareText = null;
    OnVideoPlayerListener mCallback = null;
    AlertDialog saveShareMessageDialog = null;
    /**
     * Joined to name as "name-fileEpoch" to make the base file name that both the saved .mp4 and
     * its .jpeg thumbnail use.
     */
    private String fileEpoch = "";
    private Bitmap thumbnail = null;
    private boolean isLocal = false;
    private File localFile = null;
    /**
     * Milliseconds taken from VideoView.getCurrentPosition in onPause for non-http videos. It is
     * set to 0 for http streams, so onResume only seeks when a local position was saved.
     */
    private int stopPosition = 0;
    private TextView _shareText;
    private TextView errorMessage;

    private Boolean m_surfaceStatus = false;
    private Timer controlsHideTimer;
    private TimerTask fadeOutControlsTask;
    private VideosListFragmentNew mListFragCam;
    private VideosListFragmentNew mListFragPhone;
    /**
     * Created in InitialiseFragment. Only the m_videoPb receiver writes it, and it does so just
     * before calling StartVideoPlayer, which reads it.
     */
    private VideoData m_videoData;
    private boolean m_videoTypeCam = true;
    /**
     * The last orientation that was handled. OnFragmentVisibilityChange compares it with the
     * current orientation to catch rotations that happened while the page was hidden, because
     * onConfigurationChanged ignores them then.
     */
    private int m_orientation = 0;
    /**
     * Remembers the wanted visibility of the save item, so onCreateOptionsMenu can apply it when
     * the menu is built after SaveButtonStatus was called.
     */
    private boolean mSaveButtonStatus = false;
    private boolean mFragmentVisible = false;

    private enum ONLINE_STATE {
        OFFLINE, ONLINE, UNKNOWN
    }

    /**
     * UNKNOWN counts as a transition in both branches of OnFragmentVisibilityChange, so the first
     * time the page is shown the view always resets to the file lists.
     */
    private ONLINE_STATE mLastOnlineState = ONLINE_STATE.UNKNOWN;

    /**
     * Passes the back press on to the activity. confirmBackButton reaches this only when no share
     * or save is running and the player container is hidden.
     */
    private void Finishing() {

        Log.i(TAG, "Finishing called.");
        getActivity().onBackPressed();
    }

    /**
     * Handles a file chosen in either list. It copies the intent extras into m_videoData, lays out
     * the page for the current orientation (in landscape the list is hidden and the video goes
     * fullscreen), shows the player container, and starts playback.
     */
    private BroadcastReceiver m_videoPb = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.d(TAG, "Received broadcast from video_list");
            final LinearLayout layTop = (LinearLayout) getView().findViewById(R.id.pbtop);
            final LinearLayout layBottom = (LinearLayout) getView().findViewById(R.id.pbBottom);

            // The spinner stays up until onPrepared or an error hides it.
            mDownloadProgress.setVisibility(View.VISIBLE);

            m_videoData.name = intent.getStringExtra("name");
            m_videoData.url = intent.getStringExtra("url");
            m_videoData.ipAddress = intent.getStringExtra("ipAddress");
            m_videoData.file_time = intent.getStringExtra("file_time");
            m_videoData.autostart = intent.getBooleanExtra("autostart", false);
            // getParcelableExtra and getSerializableExtra return null when the extra is absent. A
            // null localFilePath marks the video as a camera video in StartVideoPlayer and in the
            // share and save code.
            m_videoData.thumbnail = (Bitmap) intent.getParcelableExtra("thumbnail");
            m_videoData.islocal = intent.getBooleanExtra("local", false);
            m_videoData.localFilePath = (File) intent.getSerializableExtra("localFilePath");

            // The orientation is read fresh here rather than taken from m_orientation, because the
            // fragment may have rotated since m_orientation was last updated.
            m_orientation = getResources().getConfiguration().orientation;
            if (m_orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // In landscape the video is played in fullscreen mode
                layBottom.setVisibility(View.GONE);
                SetFullScreenMode(true);
            } else {
                layTop.setVisibility(View.VISIBLE);
                layBottom.setVisibility(View.VISIBLE);
            }

            // Each new selection starts from NULL, so a state left over from the previous video
            // cannot pass the PREPARING test in onSingleTapUp before this video is ready.
            mediaplayerState = MEDIAPLAYER_STATE_NULL;

            // The landscape branch above does not make the top container visible, so this check
            // shows it in that case too. Either way the player is on screen before
            // StartVideoPlayer runs.
            if (layTop.getVisibility() != View.VISIBLE) {
                layTop.setVisibility(View.VISIBLE);
            }

            StartVideoPlayer();
        }
    };

    /**
     * Turns a broadcast into an onActivityResult call on this fragment. The intent is passed as
     * the data argument, so the account name extra that onActivityResult reads must be on this
     * broadcast. Bundle.getInt gives 0 for a missing key.
     */
    private BroadcastReceiver mYoutubeActivityResult = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "Broadcastreceiver mYoutubeActivityResult");
            Bundle b = intent.getExtras();
            int reqCode = b.getInt("Request");
            int resCode = b.getInt("Result");

            onActivityResult(reqCode, resCode, intent);
        }
    };
    /**
     * Stays null until onCreateOptionsMenu runs. Until then SaveButtonStatus only records the
     * wanted state and logs.
     */
    private Menu mOptionsMenu = null;

    /**
     * Each receiver registered here must also be removed in DeregisterListeners, which runs in
     * onDestroyView.
     */
    private void RegisterListeners() {
        // All receivers use LocalBroadcastManager, so they only get broadcasts sent inside this
        // app's process. Each action name here must match the name the list fragments and
        // SocialNetworkHelper send.
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(m_videoPb,
                new IntentFilter("videolistFileSelected"));
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(mYoutubeActivityResult,
                new IntentFilter(ACTIVITY_RESULT));
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(this._shareStarted,
                new IntentFilter("SocialNetworkShareStarted"));
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(this._shareProgress,
                new IntentFilter("SocialNetworkShareProgress"));
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(this._shareFinished,
                new IntentFilter("SocialNetworkShareFinished"));

        // fbAuthenticated starts the Facebook share once the authorisation broadcast arrives, for
        // the case where selectFacebookAccount could not share at once.
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(this.fbAuthenticated,
                new IntentFilter("SocialNetworkShareFacebookkAuthed"));
    }

    /**
     * Unregisters the same six receivers that RegisterListeners added. The order does not matter.
     */
    private void DeregisterListeners() {
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(m_videoPb);
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(this.fbAuthenticated);
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(this._shareStarted);
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(this._shareProgress);
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(this._shareFinished);
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(mYoutubeActivityResult);
    }

    private void InitSaveDialog() {
        saveShareDialog = new Dialog(this.getActivity());
        saveShareDialog.setContentView(R.layout.sharing_layout);
        saveShareDialog.setCancelable(false);

        saveShareText = (TextView) saveShareDialog.findViewById(R.id.sharingDoneText);

        Button button = (Button) saveShareDialog.findViewById(R.id.cancelButton);
    }

    /**
     * Must run after the view has been created, because every lookup goes through getView. It
     * finds the controls inside the pbInclude1 include, builds the save and share progress dialog,
     * and wires the VideoView callbacks and the share and cancel buttons.
     */
    @SuppressWarnings("deprecation")
    private void InitVideoPlayer() {
        final View videoPb = getView().findViewById(R.id.pbInclude1);

        VideoView vv = (VideoView) videoPb.findViewById(R.id.surface_view);

        _shareLayout = videoPb.findViewById(R.id.shareLayout);
        shareYoutube = (ImageButton) videoPb.findViewById(R.id.shareYoutube);
        shareFacebook = (ImageButton) videoPb.findViewById(R.id.shareFacebook);
        _shareCancelButton = (Button) _shareLayout.findViewById(R.id.shareCancel);

        // Setup ProgessDialog for saving

        this.saveShareDialog = new Dialog(this.getActivity());
        // requestWindowFeature has to come before setContentView on a Dialog, or Android throws.
        // The dialog is not cancelable, so only its cancel button or code can dismiss it.
        this.saveShareDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.saveShareDialog.setContentView(R.layout.sharing_layout);
        this.saveShareDialog.setCancelable(false);

        this.saveShareText = (TextView) this.saveShareDialog.findViewById(R.id.sharingDoneText);

        Button saveShareCancel = (Button) this.saveShareDialog.findViewById(R.id.cancelButton);

        this._seekBar = (SeekBar) videoPb.findViewById(R.id.seekBar);
        this._playPosition = (TextView) videoPb.findViewById(R.id.elapsedTime);
        this._playDuration = (TextView) videoPb.findViewById(R.id.trackTime);
        // This first lookup starts from the fragment root. StartVideoPlayer looks the spinner up
        // again under pbInclude1 before each video.
        mDownloadProgress = (ProgressBar) getView().findViewById(R.id.videoDownloadProgress);

        // Replaces the fragment's own onPrepared for this VideoView. The player passed in is kept
        // in mLocalMpObject so onPause can release it.
        vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mediaplayerState = MEDIAPLAYER_STATE_PREPARED;
                mDownloadProgress.setVisibility(View.INVISIBLE);
                mLocalMpObject = mp;
                LinearLayout lay = (LinearLayout) getView().findViewById(R.id.pbtop);

                // Start/restart video if the fragment is visible
                if (mFragmentVisible) {
                    // The player container being visible means the user is watching, so
                    // ResumeVideoPlayback attaches a MediaController. ResumeVideoPlayback does not
                    // call start itself; playback began in StartVideoPlayer if autostart was set.
                    if (lay.getVisibility() == View.VISIBLE) {
                        ResumeVideoPlayback();
                    } else {
                        PauseVideoPlayback();
                    }
                } else {
                    PauseVideoPlayback();
                }
            }
        });

        vv.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                // Returning false leaves VideoView's own error handling in place as well as
                // showing the message.
                mediaplayerState = MEDIAPLAYER_STATE_ERROR;
                onFailMessage(getResources().getString(R.string.mediaplayer_error));
                return false;
            }
        });

        // The shared helper gets the activity as its context before any share button can be
        // pressed.
        SocialNetworkHelper.getInstance().setContext(getActivity());

        shareYoutube.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                shareVideoYoutube();
            }
        });

        shareFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                shareVideoFacebook();
            }
        });

        _shareCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // A running share at the current local file takes priority. isSharingAtPath
                // returning non-zero means a share is in progress, and in that case the save flag
                // is left alone.
                if (localFile != null) {
                    if (SocialNetworkHelper.getInstance().isSharingAtPath(localFile) != 0) {
                        SocialNetworkHelper.getInstance().cancelShareAtPath(localFile, getActivity());
                        return;
                    }
                }
                if (isSaving) {
                    cancelSave = true;
                }
            }
        });

        // Follows the same order as the layout's cancel button (share first, then save), but
        // always dismisses the progress dialog afterwards.
        saveShareCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (localFile != null && SocialNetworkHelper.getInstance().isSharingAtPath(localFile) != 0) {
                    SocialNetworkHelper.getInstance().cancelShareAtPath(localFile, getActivity());
                } else if (isSaving) {
                    cancelSave = true;
                }
                saveShareDialog.dismiss();
            }
        });

    }

    /**
     * Hands the URL to the VideoView and resets the controls for a new video. Preparation runs
     * asynchronously and ends in the prepared listener set in InitVideoPlayer, which hides the
     * spinner and attaches or removes the media controller.
     */
    @SuppressWarnings("deprecation")
    private void StartVideoPlayer() {
        final View videoPb = getView().findViewById(R.id.pbInclude1);
        final VideoView vv = (VideoView) videoPb.findViewById(R.id.surface_view);

        this.mDownloadProgress = (ProgressBar) videoPb.findViewById(R.id.videoDownloadProgress);
        this.url = this.m_videoData.url;
        vv.setVideoPath(this.url);

        this.mPlay = (ImageButton) videoPb.findViewById(R.id.play);
        this.mPlay.setVisibility(View.INVISIBLE);

        this.errorMessage = (TextView) videoPb.findViewById(R.id.errorMessage);
        this.errorMessage.setVisibility(View.GONE);
        // http URLs are streamed from the camera and have no local file to upload, so the share
        // buttons are hidden for them.
        if (this.url.startsWith("http")) {
            this.shareYoutube.setVisibility(View.INVISIBLE);
            this.shareFacebook.setVisibility(View.INVISIBLE);
        } else {
            this.shareYoutube.setVisibility(View.VISIBLE);
            this.shareFacebook.setVisibility(View.VISIBLE);
        }
        this._shareText = (TextView) this._shareLayout.findViewById(R.id.shareText);

        this.getActivity().getWindow().setFormat(PixelFormat.TRANSPARENT);

        // Without autostart the view is sought to 1 ms instead of being started, so it waits for
        // the user to press play on the media controller.
        if (this.m_videoData.autostart) {
            vv.start();
        } else {
            vv.seekTo(1);
        }

        // These copies are the fields that save, share, back-press and lifecycle code read later.
        // url is assigned again here with the same value.
        this.name = this.m_videoData.name;
        this.url = this.m_videoData.url;
        this.fileEpoch = this.m_videoData.file_time;
        this.thumbnail = this.m_videoData.thumbnail;
        this.isLocal = this.m_videoData.islocal;
        this.localFile = this.m_videoData.localFilePath;
        this.ipAddress = this.m_videoData.ipAddress;

        this._seekBar.setVisibility(View.INVISIBLE);
        this._playPosition.setVisibility(View.INVISIBLE);
        this._playDuration.setVisibility(View.INVISIBLE);

        // The same path that handleSaveButton writes to. For example, name "clip" and fileEpoch
        // "123" give base name "clip-123" with ".mp4", so a video saved earlier is detected here.
        File newfile = Helpers.getFileForName(this.name + "-" + this.fileEpoch, ".mp4");

        // A null localFile means a camera video, so the title goes on the camera header and the
        // phone header is cleared.
        this.SetSliderHeaderFileTitle(this.localFile == null, this.name);

        // Only offer saving for camera videos that are not stored on the phone yet
        if ((newfile.exists()) || (this.localFile != null)) {
            // Saving is offered only for camera videos that do not yet have a copy on the phone.
            // Local files and videos already downloaded hide the save item.
            this.SaveButtonStatus(false);
        } else {
            this.SaveButtonStatus(true);
        }
    }

    private void RefreshPlaylist() {
        // Get the latest information about the camera
        if (this.mDevType.length() > 0) {
            // Get the base URL from the camera address
            final HashMap<String, String> camArr = TekServiceGetCamera(this.mDevType, this.startIPAddress);
            // A failed lookup, or an empty device type, keeps the previous baseURL, so the lists
            // refresh against the last known camera address.
            if (camArr != null) {
                this.baseURL = camArr.get("BaseURL");
            }
        }

        Log.i(TAG, "Refreshing playlists <" + this.baseURL + ">");

        // Either list may still be null if ShowPlaylist has not run, so each one is checked
        // separately.
        if (this.mListFragCam != null) {
            this.mListFragCam.RefreshVideoList(this.startIPAddress, this.baseURL);
        }
        if (this.mListFragPhone != null) {
            this.mListFragPhone.RefreshVideoList(this.startIPAddress, this.baseURL);
        }
    }

    /**
     * Builds two new VideosListFragmentNew children with the same address and baseURL. They differ
     * only in the "camVid" flag. Because they are added with replace, calling this again swaps in
     * fresh lists instead of stacking them.
     */
    public void ShowPlaylist() {
        final Bundle fragBundleCam = new Bundle();
        final Bundle fragBundlePhone = new Bundle();
        final FragmentManager fragMan = this.getChildFragmentManager();

        final FragmentTransaction fragTrans = fragMan.beginTransaction();

        fragBundleCam.putString("address", this.startIPAddress);
        fragBundleCam.putString("baseURL", this.baseURL);
        fragBundleCam.putBoolean("camVid", true);

        this.mListFragCam = new VideosListFragmentNew();
        this.mListFragCam.setArguments(fragBundleCam);

        fragTrans.replace(R.id.playback_bottom_cam, this.mListFragCam, "PLAYBACK_LIST_CAM");

        fragBundlePhone.putString("address", this.startIPAddress);
        fragBundlePhone.putString("baseURL", this.baseURL);
        fragBundlePhone.putBoolean("camVid", false);
        this.mListFragPhone = new VideosListFragmentNew();
        this.mListFragPhone.setArguments(fragBundlePhone);

        fragTrans.replace(R.id.playback_bottom_phone, this.mListFragPhone, "PLAYBACK_LIST_PHONE");

        fragTrans.commit();

        // Fragment needs to be complete after this point
        fragMan.executePendingTransactions();

        // The anchor layout becomes the drag handle of the sliding panel. If either view is
        // missing, the panel keeps its default handle and an error is logged.
        final SlidingUpPanelLayout slideLayout = (SlidingUpPanelLayout) getView().findViewById(R.id.sliding_layout);
        final LinearLayout dragView = (LinearLayout) getView().findViewById(R.id.camPhoneLayoutAnchor);

        if ((slideLayout != null) && (dragView != null)) {
            slideLayout.setDragView(dragView);
        } else {
            Log.e(TAG, "Slide layout or drag anchor null");
        }
    }

    /**
     * Only the save item is handled. Any other item returns false, so it can still be handled
     * elsewhere.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        super.onOptionsItemSelected(item);
        boolean ret = true;

        switch (item.getItemId()) {

            case GlobalsLibCarAndroid.MENU_ITEM_SAVE_ID: {
                Log.i(TAG, "Save button pressed");
                // Both flags are reset before the worker starts, so a cancel left over from an
                // earlier save cannot stop this one at its first chunk.
                this.isSaving = true;
                this.cancelSave = false;
                this.saveShareText.setText(this.getResources().getString(R.string.saving));
                saveShareDialog.show();
                // handleSaveButton blocks on network and file I/O, so it runs on a new thread. The
                // dialog and toast updates are posted back with runOnUiThread.
                final Runnable savetask = new Runnable() {
                    @Override
                    public void run() {
                        final boolean saved = VideoPlaybackFragment.this.handleSaveButton(VideoPlaybackFragment.this.url);
                        VideoPlaybackFragment.this.isSaving = false;
                        VideoPlaybackFragment.this.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                VideoPlaybackFragment.this.saveShareDialog.dismiss();
                                if (saved) {
                                    Toast.makeText(VideoPlaybackFragment.this.getActivity(),
                                            VideoPlaybackFragment.this.getResources().getString(R.string.save_success), Toast.LENGTH_SHORT).show();
                                    // After a successful save the video exists on the phone, so
                                    // the save item stays hidden and the lists refresh to show the
                                    // new file. A failure or a cancel shows the save item again.
                                    VideoPlaybackFragment.this.SaveButtonStatus(false);
                                    VideoPlaybackFragment.this.RefreshPlaylist();
                                } else {
                                    Toast.makeText(VideoPlaybackFragment.this.getActivity(),
                                            VideoPlaybackFragment.this.getResources().getString(R.string.save_failed), Toast.LENGTH_LONG).show();
                                    VideoPlaybackFragment.this.SaveButtonStatus(true);
                                }
                            }
                        });
                    }
                };
                // Disable save button until it's saved
                this.SaveButtonStatus(false);
                Thread th = new Thread(savetask);
                th.start();
            }
            break;

            default: {
                ret = false;
            }

        }

        return ret;
    }

    /**
     * Visible means enabled for the save item. The flag is recorded even when the menu does not
     * exist yet, so onCreateOptionsMenu can apply it later.
     */
    private void SaveButtonStatus(boolean enable) {
        if (mOptionsMenu != null) {
            // The save item added in onCreateOptionsMenu.
            MenuItem saveItem = mOptionsMenu.findItem(GlobalsLibCarAndroid.MENU_ITEM_SAVE_ID);

            if (saveItem != null) {
                if (enable) {
                    Log.i(TAG, "Enabling save button");
                }
                saveItem.setVisible(enable);
            }
        } else {
            Log.e(TAG, "Options menu null");
        }
        mSaveButtonStatus = enable;
        return;
    }

    /**
     * The save item is added each time the menu is built, with no title and always shown as an
     * icon. Its visibility is then restored from mSaveButtonStatus.
     */
    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        this.mOptionsMenu = menu;

        menu.add(0, GlobalsLibCarAndroid.MENU_ITEM_SAVE_ID, 0, "").setIcon(R.drawable.menu_icon_save)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        SaveButtonStatus(mSaveButtonStatus);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the framework does not call onCreateOptionsMenu or
        // onOptionsItemSelected for this fragment.
        setHasOptionsMenu(true);
    }

    /**
     * Enabling turns sliding on and collapses the panel. Disabling expands the panel first and
     * then locks it, so the panel is left expanded with sliding off.
     */
    private void SetSliderState(boolean enable) {
        final SlidingUpPanelLayout slideLayout = (SlidingUpPanelLayout) getView().findViewById(R.id.sliding_layout);

        if (enable) {
            slideLayout.setSlidingEnabled(true);
            slideLayout.collapsePane();
        } else {
            slideLayout.expandPane();
            slideLayout.setSlidingEnabled(false);
        }
    }

    /**
     * Returns true on failure. It reads the selected camera's device type and address from the
     * application. An empty device type, or a camera that TekServiceGetCamera cannot find, is a
     * failure. On success ipAddress, startIPAddress and baseURL come from the returned map.
     */
    private boolean ProcessOnCreate() {
        TekFinderApplication app = null;
        boolean error = false;

        // Get the selected camera's device type from the application
        app = (TekFinderApplication) this.getActivity().getApplication();

        this.mDevType = app.mApplicationSelectedCamDevType;

        // Get the selected camera's IP address from the application
        final String ipaddr = app.mApplicationSelectedCamIPAddress;
        // A null address leaves both address fields at their current values. The null is still
        // passed to TekServiceGetCamera below.
        if (ipaddr != null) {
            this.ipAddress = ipaddr;
            this.startIPAddress = ipaddr;
        }

        if (this.mDevType.length() > 0) {
            final HashMap<String, String> camArr = TekServiceGetCamera(this.mDevType, ipaddr);
            if (camArr == null) {
                Log.e(TAG, "No camera type <" + this.mDevType + ">, IP <" + ipaddr + "> exists");
                error = true;
            } else {
                // Selected camera found
                this.ipAddress = camArr.get("IPAddress");
                this.baseURL = camArr.get("BaseURL");
                this.startIPAddress = this.ipAddress;
            }
        } else {
            Log.e(TAG, "Invalid device type specified");
            error = true;
        }

        return error;
    }

    /**
     * Only one header shows a title, with two spaces in front, and the other header is cleared.
     * OnFragmentVisibilityChange calls this with both flags and "" to clear both headers.
     */
    private void SetSliderHeaderFileTitle(boolean camVid, String title) {
        final TextView txtCamVid = (TextView) getView().findViewById(R.id.modeCamFile);
        final TextView txtPhoneVid = (TextView) getView().findViewById(R.id.modePhoneFile);

        if (camVid) {
            txtCamVid.setText("  " + title);
            txtPhoneVid.setText("");
        } else {
            txtCamVid.setText("");
            txtPhoneVid.setText("  " + title);
        }
    }

    /**
     * The order matters. The receivers and player come first, ProcessOnCreate sets startIPAddress
     * and baseURL, which ShowPlaylist then passes to the lists, and a failed camera lookup locks
     * the slider.
     */
    private void InitialiseFragment() {
        RegisterListeners();

        InitVideoPlayer();

        if (this.ProcessOnCreate()) {
            Log.e(TAG, "Unable to find camera <" + this.mDevType + ">.  Returning");
            this.SetSliderState(false);
        } else {
            this.SetSliderState(true);
        }

        // Don't show the top container until the file has been selected
        LinearLayout layTop = (LinearLayout) getView().findViewById(R.id.pbtop);
        layTop.setVisibility(View.GONE);

        m_videoData = new VideoData();

        ShowPlaylist();
    }

    /**
     * The root view is made focusable and given focus, so its key listener gets key events.
     * OnFragmentVisibilityChange calls this again each time the page is shown, to take focus back.
     */
    private void RegisterBackButtonEvent() {
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, final int keyCode, final android.view.KeyEvent event) {
                boolean handled = true;
                final LinearLayout layout1 = (LinearLayout) getView().findViewById(R.id.pbtop);

                if (mFragmentVisible) {
                    // Only the ACTION_UP of the back key is used, and only while the page is
                    // visible. The matching ACTION_DOWN and all other keys return false and go on
                    // to normal handling.
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        Log.i(TAG, "Handling the backpress");
                        confirmBackButton();
                    } else {
                        Log.d(TAG, "Not handling the keyevent");
                        handled = false;
                    }
                } else {
                    Log.d(TAG, "Not handling the keyevent");
                    handled = false;
                }

                return handled;
            }
        });
    }

    /**
     * Initialisation needs getView, which is only available once onCreateView has returned, so it
     * runs here and not in onCreateView.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        InitialiseFragment();

        // capture the back button
        RegisterBackButtonEvent();

    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View v = inflater.inflate(R.layout.playback_slide, container, false);

        final LinearLayout layTop = (LinearLayout) v.findViewById(R.id.pbtop);
        // The player container gets a black background before any video is loaded.
        // InitialiseFragment hides it until a file is selected.
        layTop.setBackgroundColor(getResources().getColor(R.color.black));

        return v;

    }

    private boolean moveToState(int newstate) {

        return true;
    }

    /**
     * Always posts to the UI thread, so the VideoView error listener and any other caller can use
     * it. It hides the spinner and shows the message; StartVideoPlayer hides the message again for
     * the next video.
     */
    private void onFailMessage(final String message) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mediaplayerState != MEDIAPLAYER_STATE_NULL)
                    moveToState(MEDIAPLAYER_STATE_NULL);
                mDownloadProgress.setVisibility(View.INVISIBLE);
                errorMessage.setText(message);
                errorMessage.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onPause() {
        super.onPause();
        if (DEBUG)
            Log.i(TAG, "onPause()");

        LinearLayout layTop = (LinearLayout) getView().findViewById(R.id.pbtop);
        final View videoPb = getView().findViewById(R.id.pbInclude1);
        final VideoView vv = (VideoView) videoPb.findViewById(R.id.surface_view);
        // http videos are live camera streams. Playback stops, the captured player is released,
        // fullscreen and the save item are turned off, and no position is kept. Local files are
        // only paused, and their position is saved for onResume.
        if (this.url.startsWith("http")) {
            Log.i(TAG, "URL starts with http");

            // Disable the top container
            layTop.setVisibility(View.GONE);
            // Stop streaming from camera
            vv.stopPlayback();

            if (mLocalMpObject != null) {
                Log.i(TAG, "Clearing MediaPlayer object");
                mLocalMpObject.release();
            }
            SetFullScreenMode(false);
            SaveButtonStatus(false);
            // Reset stop positioning
            stopPosition = 0;
        } else {
            // if it's a local file, pause it.
            stopPosition = vv.getCurrentPosition();
            vv.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (DEBUG)
            Log.i(TAG, "onResume()");

        final View videoPb = getView().findViewById(R.id.pbInclude1);
        final VideoView vv = (VideoView) videoPb.findViewById(R.id.surface_view);

        // Only use stop position on local files
        if (this.stopPosition > 0) {
            // Seeks only and does not restart playback. Starting again is left to the media
            // controller.
            Log.i(TAG, "VideoView last stop position " + stopPosition);
            vv.seekTo(stopPosition);
        }
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mp != null) {
            moveToState(MEDIAPLAYER_STATE_NULL);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This pairs with the registration done from onViewCreated, so a recreated view registers
        // again without creating duplicate receivers.
        DeregisterListeners();
    }

    private void playVideo() {
        errorMessage.setVisibility(View.GONE);
        if (DEBUG)
            Log.v(TAG, "path: " + this.url);

        // for mediaplayer out of local videos, show buttons.
        if (!this.url.startsWith("http")) {
            this.shareYoutube.setVisibility(View.VISIBLE);
            this.shareFacebook.setVisibility(View.VISIBLE);
        }

        // Repeating the same URL while the player is not NULL toggles between playing and paused,
        // or prepares again after a stop. A different URL starts a new player sequence and reports
        // a connection error if setting the source fails.
        if (this.url.equals(this.current) && this.mediaplayerState != MEDIAPLAYER_STATE_NULL) {
            if (this.mediaplayerState == MEDIAPLAYER_STATE_STARTED || this.mediaplayerState == MEDIAPLAYER_STATE_PAUSED) {

                if (mp.isPlaying()) {
                    Log.i(TAG, "isPlaying");
                    moveToState(MEDIAPLAYER_STATE_PAUSED);
                } else {
                    Log.i(TAG, "notPlaying");
                    moveToState(MEDIAPLAYER_STATE_STARTED);
                }
                checkPlayIcon();

            } else if (this.mediaplayerState == MEDIAPLAYER_STATE_STOPPED || this.mediaplayerState == MEDIAPLAYER_STATE_GOT_DATA_SOURCE) {
                moveToState(MEDIAPLAYER_STATE_PREPARING);
            }
        } else {
            this.current = this.url;
            Log.i(TAG, "Creating new media player object");
            moveToState(MEDIAPLAYER_STATE_IDLE);

            if (!moveToState(MEDIAPLAYER_STATE_GOT_DATA_SOURCE)) {
                onFailMessage(this.getResources().getString(R.string.connection_error));
            } else {
                moveToState(MEDIAPLAYER_STATE_PREPARING);
            }
        }
    }

    private void setDataSource(String path) throws IllegalArgumentException, IllegalStateException, IOException {
        // A local file, when one is set, is used in place of the path argument. Its absolute path
        // is given to the player.
        if (localFile != null) {
            mp.setDataSource(localFile.getAbsolutePath());
        } else {
            mp.setDataSource(path);
        }
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        return false;
    }

    /**
     * Shows the generic player error. Returning false lets MediaPlayer go on and call
     * onCompletion, as Android's MediaPlayer documents.
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        onFailMessage(this.getResources().getString(R.string.mediaplayer_error));
        return false;
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, final int percent) {

        Log.i(TAG, "onBufferingUpdate called --->   percent:" + percent);

        if (percent >= 50 && this.mediaplayerState == MEDIAPLAYER_STATE_PAUSED) {
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Log.i(TAG, "onCompletion called");

        this.mediaplayerState = MEDIAPLAYER_STATE_COMPLETE;
        // A finished video is rewound to the start, so the next play begins at 0.
        mp.seekTo(0);

        moveToState(MEDIAPLAYER_STATE_STARTED);
        moveToState(MEDIAPLAYER_STATE_PAUSED);
    }

    /** Called when MediaPlayer is ready */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Hides the spinner, records PREPARED, updates the play icon and shows the total duration.
        // It then replaces any earlier seek timer with a new one, so two timers never update the
        // seek bar at once.
        Log.i(TAG, "onPrepared called");
        mDownloadProgress.setVisibility(View.INVISIBLE);
        mediaplayerState = MEDIAPLAYER_STATE_PREPARED;
        moveToState(MEDIAPLAYER_STATE_STARTED);

        checkPlayIcon();

        getActivity().runOnUiThread(new Runnable() {

            public void run() {
                // getting the duration and setting the text
                // to the TextView
                int duration = mp.getDuration() / 1000;
                // The duration is cut to whole seconds and split into time parts. For example,
                // 3725000 ms gives 3725 s, so the seconds are 5, the minutes are 62 % 60 = 2 and
                // the hours are 1, shown as "01:02:05".
                int trackSecond = duration % 60;
                int trackMinute = duration / 60;
                int trackHour = duration / 60 / 60;
                trackMinute = trackMinute % 60;

                _playDuration.setText(String.format("%02d:%02d:%02d", trackHour, trackMinute, trackSecond));
            }
        });

        // If running, clean up the old seek timer
        if (this._seekUpdateTimer != null) {
            this._seekUpdateTimer.cancel();
            this._seekUpdateTimer = null;
        }

        // Start the new seek timer
        this._seekUpdateTimer = new Timer("seekTimer");
        // Runs at once and then every 250 ms on the timer's own thread. The seek bar progress is
        // set from that thread, and the elapsed-time text is posted to the UI thread.
        this._seekUpdateTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                try {
                    if (mediaplayerState == MEDIAPLAYER_STATE_STARTED || mediaplayerState == MEDIAPLAYER_STATE_PAUSED) {
                        // The progress is the position as a share of the seek bar's max. For
                        // example, 30 s into a 120 s video with a max of 100 gives 25.
                        float percent = ((float) mp.getCurrentPosition() / (float) mp.getDuration());

                        final int progress = (int) ((_seekBar.getMax()) * (percent));

                        _seekBar.setProgress(progress);

                        getActivity().runOnUiThread(new Runnable() {

                            public void run() {
                                if (mp != null) {
                                    try {
                                        // getting the position and setting the text
                                        // to the TextView
                                        int position = mp.getCurrentPosition() / 1000;
                                        int trackSecond = position % 60;
                                        int trackMinute = position / 60;
                                        int trackHour = position / 60 / 60;
                                        trackMinute = trackMinute % 60;

                                        _playPosition.setText(String.format("%02d:%02d:%02d", trackHour, trackMinute, trackSecond));
                                    } catch (IllegalStateException e) {
                                        // Ignore illegal state
                                    }
                                }
                            }
                        });
                    }
                } catch (IllegalStateException e) {
                    // A player in the wrong state throws IllegalStateException. The bar is then
                    // reset to 0 and this task is cancelled, so it stops polling.
                    _seekBar.setProgress(0);
                    cancel();
                }
            }

        }, 0, 250);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        Log.v(TAG, "surfaceCreated called");
        // A surface has to exist before video can be drawn, so playVideo is started from here.
        m_surfaceStatus  = true;
        playVideo();
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        Log.v(TAG, "surfaceDestroyed called");
        m_surfaceStatus = false;
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {

        // Taps are ignored until the video is at least prepared. Each tap cancels the pending
        // fade, schedules a new one 3 s later on a new Timer and fades the controls in, so the
        // controls stay up 3 s after the last tap.
        if (mediaplayerState > MEDIAPLAYER_STATE_PREPARING) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    if (fadeOutControlsTask != null) {
                        fadeOutControlsTask.cancel();
                    }

                    Timer fadeOutTimer = new Timer();
                    try {
                        fadeOutControlsTask = new TimerTask() {
                            @Override
                            public void run() {
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // When the timer fires the state is checked again, so
                                        // paused or finished video keeps its controls on screen.
                                        if (mediaplayerState == MEDIAPLAYER_STATE_STARTED) {
                                            fadeControlsOut();
                                        }
                                    }
                                });
                            }
                        };

                        fadeOutTimer.schedule(fadeOutControlsTask, 3000);

                        fadeControlsIn(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
            });
        }

        return true;
    }

    private void fadeControlsOut() {
        Runnable runner = new Runnable() {

            @Override
            public void run() {
                // The alpha animation lasts 500 ms, and fillAfter leaves the play button
                // transparent instead of snapping back. The title bar is hidden at once.
                if (shown) {
                    AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
                    animation.setDuration(500);
                    animation.setFillAfter(true);
                    mPlay.startAnimation(animation);
                    _titlebar.setVisibility(View.GONE);
                    shown = false;
                }
            }

        };
        // Runs directly on the main thread and is posted otherwise, because the view changes must
        // happen on the UI thread.
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            runner.run();
        } else {
            getActivity().runOnUiThread(runner);
        }
    }

    private void fadeControlsIn(final boolean hidePlay) {
        Runnable runner = new Runnable() {
            @Override
            public void run() {
                if (!shown) {
                    // hidePlay hides the play button at once without an animation. Otherwise the
                    // button fades in over 500 ms, and in both cases the title bar is shown.
                    if (!hidePlay) {
                        AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
                        animation.setDuration(500);
                        animation.setFillAfter(true);
                        mPlay.startAnimation(animation);
                    } else {
                        mPlay.setVisibility(View.INVISIBLE);
                    }
                    _titlebar.setVisibility(View.VISIBLE);
                    shown = true;
                }
            }
        };

        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            runner.run();
        } else {
            getActivity().runOnUiThread(runner);
        }
    }

    private void shareVideoYoutube() {
        // While a camera address is set, only a message asking the user to connect to the internet
        // is shown. Otherwise the Google account picker is opened if Play Services is available,
        // and onActivityResult handles ACCOUNT_PICKER_REQUEST_CODE by sharing with the chosen
        // account.
        if (this.startIPAddress != null && !this.startIPAddress.equals("")) {
            Log.e(TAG, "startIPAddress variable value " + this.startIPAddress);
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
            builder.setMessage(R.string.connect_to_internet).show();
        } else {
            int ret = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity());
            if (ret == ConnectionResult.SUCCESS) {
                SocialNetworkHelper.getInstance().selectGoogleAccount(this.getActivity());
            } else {
                Log.e(TAG, "Google Play Services not available.  Unable to share");
            }
        }
    }

    private void shareVideoFacebook() {
        if (this.startIPAddress != null && !this.startIPAddress.equals("")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
            builder.setMessage(R.string.connect_to_internet).show();
        } else {

            // Create the facebook object
            boolean fbauth = SocialNetworkHelper.getInstance().selectFacebookAccount(this.getActivity());
            if (fbauth) {
                SocialNetworkHelper.SocialNetworkObject obj = new SocialNetworkHelper.SocialNetworkObject();
                obj.name = this.name;
                obj.path = this.localFile;
                obj.facebook = true;
                obj.title = this.getResources().getString(R.string.uploaded_by);
                obj.description = this.getResources().getString(R.string.uploaded_by_message);
                SocialNetworkHelper.getInstance().share(obj, this.getActivity());
            }
        }

    }

    /**
     * Handles back presses in this order. A running share asks whether to cancel it, a running
     * save asks whether to cancel it, an open player is closed back to the lists, and otherwise
     * the press goes to the activity. Choosing "No" in either dialog leaves everything as it was.
     */
    public void confirmBackButton() {
        if (localFile != null) {
            if (SocialNetworkHelper.getInstance().isSharingAtPath(localFile) != 0) {
                new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getResources().getString(R.string.confirm_cancel_share_title))
                        .setMessage(getResources().getString(R.string.confirm_cancel_share))
                        .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                SocialNetworkHelper.getInstance().cancelShareAtPath(localFile, getActivity());
                                saveShareDialog.dismiss();
                            }
                        }).setNegativeButton(getResources().getString(R.string.no), null).show();
                return;
            }
        }
        if (isSaving) {
            new AlertDialog.Builder(getActivity()).setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getResources().getString(R.string.confirm_cancel_save_title))
                    .setMessage(getResources().getString(R.string.confirm_cancel_save))
                    .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            cancelSave = true;
                            saveShareDialog.dismiss();
                        }
                    }).setNegativeButton(getResources().getString(R.string.no), null).show();
            return;
        }
        final LinearLayout layTop = (LinearLayout) getView().findViewById(R.id.pbtop);
        final LinearLayout layBottom = (LinearLayout) getView().findViewById(R.id.pbBottom);
        // If the top layout is visible, then just hide it
        if (layTop.getVisibility() == View.VISIBLE) {
            // Stop playback and show the video lists again
            final View videoPb = getView().findViewById(R.id.pbInclude1);
            final VideoView vv = (VideoView) videoPb.findViewById(R.id.surface_view);
            // Closing the player stops playback and leaves fullscreen. The list container comes
            // back, and the save item is hidden because it belongs to the closed video.
            vv.stopPlayback();
            SetFullScreenMode(false);
            layTop.setVisibility(View.GONE);
            layBottom.setVisibility(View.VISIBLE);
            SaveButtonStatus(false);
        } else {
            // Determined that the backbutton should be propogated
            Finishing();
        }
    }

    private void shareError(String error) {
    }

    /**
     * Runs on the save worker thread and returns true only for a complete, uncancelled download.
     * Missing external storage shows a popup on the UI thread and returns false before anything is
     * written.
     */
    public boolean handleSaveButton(String path) {
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
            Helpers.showPopup(getActivity(), getResources().getString(R.string.warning), getResources().getString(R.string.no_external_storage),
                    getResources().getString(R.string.ok));
                }
            });
            return false;
        }
        OutputStream output;

        // Save thumbnail
        final File newjpgfile = Helpers.getFileForName(this.name + "-" + this.fileEpoch, ".jpeg");
        // The thumbnail is written once, as a JPEG at quality 70 under the same base name. A
        // failure here is only logged and does not stop the video from being saved.
        if (!newjpgfile.exists() && this.thumbnail != null) {
            if (Helpers.createFile(newjpgfile) == true) {
                try {
                    output = new FileOutputStream(newjpgfile);
                    this.thumbnail.compress(Bitmap.CompressFormat.JPEG, 70, output);
                    output.flush();
                    output.close();
                } catch (Exception e) {
                    Log.i(TAG, "Failed to save thumbnail");
                    e.printStackTrace();
                }
            }
        }
        // Save file
        final File newfile = Helpers.getFileForName(this.name + "-" + this.fileEpoch, ".mp4");
        // Only http and https sources can be downloaded. Any other path returns false, which the
        // menu handler reports as a failed save.
        if (!URLUtil.isNetworkUrl(path)) {
            return false;
        } else {
            try {
                URL url = new URL(path);
                URLConnection cn;
                InputStream stream = null;
                FileOutputStream out = null;
                try {
                    cn = url.openConnection();
                    cn.connect();
                    stream = cn.getInputStream();
                    if (stream == null) {
                        throw new RuntimeException("stream is null");
                    }
                    if (Helpers.createFile(newfile) == true) {
                        out = new FileOutputStream(newfile);
                        // Copies in 4 KB chunks until end of stream or a cancel. For example, 6 MB
                        // read of a 12 MB content length gives saveProgress 50.
                        byte buf[] = new byte[1024 * 4];
                        int chunkCount = -1;
                        int lengthOfFile = cn.getContentLength();
                        int total = 0;
                        this.saveProgress = 0;
                        do {
                            int numread = stream.read(buf);
                            if (numread <= 0) {
                                break;
                            }
                            out.write(buf, 0, numread);
                            total += numread;
                            this.saveProgress = (int) (total / ((double) lengthOfFile) * 100);
                            // chunkCount starts at -1, so the first chunk makes it 0 and updates
                            // the text at once. After that the text updates every 100 chunks,
                            // which is about every 400 KB.
                            chunkCount++;
                            // Update the progress text every 100 chunks
                            if (chunkCount % 100 == 0) {
                                getActivity().runOnUiThread(new Runnable() {

                                    @Override
                                    public void run() {
                                        saveShareText.setText(getResources().getString(R.string.saving) + " - " + saveProgress + "%");
                                    }

                                });
                            }
                        } while (!this.cancelSave);
                        out.close();

                        // A cancelled download leaves a partial file, so the file under this base
                        // name is deleted and the method returns false.
                        if (this.cancelSave) {
                            // Cleanup
                            Helpers.deleteFileForName(this.name + "-" + this.fileEpoch);
                        }
                    } else {
                        stream.close();
                        return false;
                    }
                    try {
                        stream.close();
                    } catch (IOException e) {
                    }
                    if (this.cancelSave) {
                        return false;
                    }
                    return true;
                } catch (IOException e) {
                    // A download broken off by a network or storage error closes both streams and
                    // removes its partial file, as a cancel does.
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e2) {
                        }
                        Helpers.deleteFileForName(this.name + "-" + this.fileEpoch);
                    }
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e2) {
                        }
                    }
                    return false;
                }
            } catch (MalformedURLException e) {
                return false;
            }
        }
    }

    private void checkPlayIcon() {
        // The icon follows whether the player is playing: pause while playing, play otherwise.
        if (mp != null && mp.isPlaying()) {
            mPlay.setImageResource(R.drawable.pause_selector);
        } else {
            mPlay.setImageResource(R.drawable.play_selector);
        }
    }

    /**
     * Does nothing once the view is gone. The VideoView's layout params are cast to
     * FrameLayout.LayoutParams, so its parent must be a FrameLayout. Fullscreen sizes the view to
     * the display's pixel size and hides the action bar; leaving fullscreen wraps the view to its
     * content and shows the action bar again.
     */
    private void SetFullScreenMode(boolean enable) {
        final View view = getView();

        if (view != null) {
            final View videoPb = view.findViewById(R.id.pbInclude1);
            final VideoView vv = (VideoView) videoPb.findViewById(R.id.surface_view);
            if (enable) {
                DisplayMetrics metrics = new DisplayMetrics();
                this.getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) vv.getLayoutParams();
                params.width = metrics.widthPixels;
                params.height = metrics.heightPixels;
                params.leftMargin = 0;
                getActivity().getActionBar().hide();
                vv.setLayoutParams(params);
            } else {
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) vv.getLayoutParams();
                params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                params.leftMargin = 0;
                getActivity().getActionBar().show();
                vv.setLayoutParams(params);
            }
        }
    }

    private void ProcessOrientationChange(int orientation) {
        View videoPb = getView().findViewById(R.id.pbInclude1);
        VideoView view = (VideoView) videoPb.findViewById(R.id.surface_view);
        LinearLayout layTop = (LinearLayout) getView().findViewById(R.id.pbtop);
        LinearLayout layBottom = (LinearLayout) getView().findViewById(R.id.pbBottom);

        // Landscape with the player open hides the list and goes fullscreen. Landscape without the
        // player, and every portrait case, shows the lists with the normal layout. Any other
        // orientation value changes nothing.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            Log.i(TAG, "Changed to Landscape mode");

            if (layTop.getVisibility() == View.VISIBLE) {
                layBottom.setVisibility(View.GONE);
                SetFullScreenMode(true);
            } else {
                SetFullScreenMode(false);
                layBottom.setVisibility(View.VISIBLE);
            }

        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            Log.i(TAG, "Changed to Portrait mode");

            SetFullScreenMode(false);
            layBottom.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Changes while the page is hidden are skipped here. OnFragmentVisibilityChange finds them
        // later because m_orientation then differs from the current orientation.
        if (mFragmentVisible) {
            // Handle Configuration Change
            ProcessOrientationChange(newConfig.orientation);
            m_orientation = newConfig.orientation;
        }
    }

    /***********************************************************************************************
     * OnCameraFound Handler
     * 
     * Comment: Called when a camera is first found on the callback
     * 
     * @param devs: devs list of known discovered devices
     **********************************************************************************************/
    @Override
    public void OnCameraFound(HashMap<String, ArrayList<CameraFinderParcelable>> devs) {
    }

    @Override
    public void OnCameraLost(HashMap<String, ArrayList<CameraFinderParcelable>> devs) {
        // The camera counts as lost only when TekCheckExistence no longer finds the selected
        // device type and address. Clearing the address also makes the share buttons go past the
        // "connect to internet" check.
        if (!this.TekCheckExistence(this.mDevType, this.startIPAddress)) {
            Log.i(TAG, "OnCameraLost: Lost the camera");
            this.mDevType = "";
            this.ipAddress = "";
            this.startIPAddress = "";
            // Disable the slider
            SetSliderState(false);
        }
    }

    private void PauseVideoPlayback() {
        // Each view lookup is checked for null because this is also called when the page is hidden
        // and its view may be gone. Removing the media controller stops the user from restarting
        // playback while paused.
        if (getView() != null) {
            final View videoPb = getView().findViewById(R.id.pbInclude1);
            if (videoPb != null) {
                final VideoView vv = (VideoView) videoPb.findViewById(R.id.surface_view);
                if (vv != null) {
                    // Pause the video playback and disable the media controller
                    vv.pause();
                    vv.setMediaController(null);
                }
            }
        }
    }

    private void ResumeVideoPlayback() {
        if (getView() != null) {
            final View videoPb = getView().findViewById(R.id.pbInclude1);
            if (videoPb != null) {
                final VideoView vv = (VideoView) videoPb.findViewById(R.id.surface_view);
                if (vv != null) {
                    // Attach a media controller to the video view
                    final MediaController mediaController = new MediaController(getActivity());
                    // A new controller is made on every call and anchored to the video view.
                    // Playback is not started here.
                    mediaController.setAnchorView(vv);
                    vv.setMediaController(mediaController);
                }
            }
        }
    }

    public void DelayUpdateSliderState(final int delayMs, final boolean enabled) {
        // Update the slider state on the UI thread after the given delay
        final Thread thread = new Thread() {
            // Waits on a plain thread and then posts to the UI thread. An interrupt only ends the
            // wait early, and the slider is still updated.
            @Override
            public void run() {
                try {
                    Thread.sleep(delayMs);
                } catch (InterruptedException e) {

                }

                // The page may have left its activity, or let its view go, in the meantime.
                final Activity activity = getActivity();
                // Returns early when the activity is gone, and the posted step checks the view
                // again, because either can disappear during the delay.
                if (activity == null)
                    return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (getView() != null)
                            SetSliderState(enabled);
                    }
                });
            }
        };
        thread.start();
    }

    /**
     * When shown, it re-reads the selected camera from the application, applies any rotation
     * missed while hidden, and resets the page on an online or offline transition. Otherwise it
     * resumes an open player. It then locks the slider or enables it after 100 ms, takes back the
     * back key and refreshes both lists. When hidden, it pauses playback and leaves fullscreen.
     */
    @Override
    public void OnFragmentVisibilityChange(final boolean visibility) {
        if (visibility) {
            final int curOrient = this.getResources().getConfiguration().orientation;

            mFragmentVisible = true;
            Log.i(TAG, "Fragment is visible");

            // Get the selected camera's device type from the application
            final TekFinderApplication app = (TekFinderApplication) getActivity().getApplication();

            this.mDevType = app.mApplicationSelectedCamDevType;

            // Get the last selected IP address from the application
            this.startIPAddress = app.mApplicationSelectedCamIPAddress;

            final LinearLayout lay = (LinearLayout) getView().findViewById(R.id.pbtop);
            final LinearLayout layBottom = (LinearLayout) getView().findViewById(R.id.pbBottom);

            // Check if the fragment visibilty change has altered orientation
            if (this.m_orientation != curOrient) {
                this.ProcessOrientationChange(curOrient);
                this.m_orientation = curOrient;
            }

            // Check the mDevType exists -- if not then we need to clear the slider
            if (!this.TekCheckExistence(this.mDevType, this.startIPAddress)) {
                // Clearing the address here makes later share attempts skip the "connect to
                // internet" message while the camera is missing.
                Log.d(TAG, "IP/Dev does not exist");
                this.startIPAddress = "";

                // Check for online/offline transition
                if ((mLastOnlineState == ONLINE_STATE.ONLINE) || (mLastOnlineState == ONLINE_STATE.UNKNOWN)) {
                    // For example, when the page is first shown with no camera, the state goes
                    // from UNKNOWN to OFFLINE and the lists are shown. The next time it is shown
                    // with still no camera, the else branch keeps any open player instead.
                    Log.i(TAG, "Online/Offline transition");
                    lay.setVisibility(View.GONE);
                    layBottom.setVisibility(View.VISIBLE);
                    this.SetSliderHeaderFileTitle(false, "");
                    this.SetSliderHeaderFileTitle(true, "");
                    mLastOnlineState = ONLINE_STATE.OFFLINE;
                } else {
                    if (lay.getVisibility() == View.VISIBLE) {
                        // Resume any video playback
                        this.ResumeVideoPlayback();
                        // Orientation is recorded before the fullscreen check, so a player that
                        // was open in landscape goes back to fullscreen when the page is shown
                        // again.
                        m_orientation = curOrient;
                        if (m_orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            SetFullScreenMode(true);
                        }
                    }
                }

                // Update the slider state to disable interaction
                this.SetSliderState(false);
                // Disable the SaveButton
                this.SaveButtonStatus(false);
            } else {
                Log.d(TAG, "IP/Dev exists");

                // For example, when a camera appears after being offline, the state goes from
                // OFFLINE to ONLINE and the page resets to the lists with cleared headers, so no
                // stale video stays open.
                if ((mLastOnlineState == ONLINE_STATE.OFFLINE) || (mLastOnlineState == ONLINE_STATE.UNKNOWN)) {
                    // Offline/Online transition
                    Log.i(TAG, "Offline/Online transition");
                    lay.setVisibility(View.GONE);
                    layBottom.setVisibility(View.VISIBLE);
                    this.SetSliderHeaderFileTitle(false, "");
                    this.SetSliderHeaderFileTitle(true, "");
                    mLastOnlineState = ONLINE_STATE.ONLINE;
                } else {
                    if (lay.getVisibility() == View.VISIBLE) {
                        // Resume any video playback
                        this.ResumeVideoPlayback();
                        m_orientation = curOrient;
                        if (m_orientation == Configuration.ORIENTATION_LANDSCAPE) {
                            SetFullScreenMode(true);
                        }
                    }
                }
                // Update the slider state to restore interaction
                this.DelayUpdateSliderState(100, true);
            }
            // Update capturing the back button event
            this.RegisterBackButtonEvent();

            // Update the camera file lists
            this.RefreshPlaylist();
        } else {
            Log.i(TAG, "Fragment became invisible");
            mFragmentVisible = false;
            // Pause any existing video playback
            this.PauseVideoPlayback();
            // Set full screen mode as disabled
            this.SetFullScreenMode(false);
        }
    }

    /**
     * Holds the extras of one list selection. Only m_videoPb fills it, and getBooleanExtra always
     * gives non-null values there, so the unboxing of autostart in StartVideoPlayer only happens
     * after those fields are set.
     */
    private class VideoData {
        public String name;
        public String url;
        public String ipAddress;
        public String file_time;
        public Boolean autostart;
        public Bitmap thumbnail;
        public Boolean islocal;
        public File localFilePath;
    }

    private BroadcastReceiver _shareProgress = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final double progress = intent.getDoubleExtra("progress", 0d);
            final SocialNetworkHelper.SocialNetworkObject obj = (SocialNetworkHelper.SocialNetworkObject) intent.getSerializableExtra("object");

            // Only progress for the video on screen updates the dialog, matched by name. The
            // double is truncated, so 42.7 is shown as "42%".
            if (obj.name.equals(VideoPlaybackFragment.this.name)) {
                VideoPlaybackFragment.this.saveShareText.setText(VideoPlaybackFragment.this.getResources().getString(R.string.sharing) + " - "
                        + (int) progress + "%");
            }
        }
    };

    private BroadcastReceiver _shareStarted = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final SocialNetworkHelper.SocialNetworkObject obj = (SocialNetworkHelper.SocialNetworkObject) intent.getSerializableExtra("object");
            // Shows the dialog with "waiting" text for the video on screen. It runs directly on
            // the main thread and is posted otherwise.
            if (obj.name.equals(VideoPlaybackFragment.this.name)) {

                final Runnable runner = new Runnable() {
                    @Override
                    public void run() {
                        VideoPlaybackFragment.this.saveShareText.setText(VideoPlaybackFragment.this.getResources().getString(R.string.waiting));
                        VideoPlaybackFragment.this.saveShareDialog.show();
                    }

                };
                if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                    runner.run();
                } else {
                    VideoPlaybackFragment.this.getActivity().runOnUiThread(runner);
                }
            }
        }
    };

    private BroadcastReceiver _shareFinished = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final boolean success = intent.getBooleanExtra("success", false);
            final SocialNetworkHelper.SocialNetworkObject obj = (SocialNetworkHelper.SocialNetworkObject) intent.getSerializableExtra("object");
            final Runnable runner = new Runnable() {
                @Override
                public void run() {
                    // Whether the dialog was showing is read before it is dismissed, so a failure
                    // alert appears only if the user was watching the progress. The success alert
                    // is shown whatever the name.
                    final boolean dialogShown = VideoPlaybackFragment.this.saveShareDialog.isShowing();
                    if (obj.name.equals(VideoPlaybackFragment.this.name)) {
                        VideoPlaybackFragment.this.saveShareDialog.dismiss();
                    }
                    if (!success) {
                        if (!success && dialogShown) {
                            final String error = intent.getStringExtra("error");
                            final AlertDialog.Builder builder = new AlertDialog.Builder(VideoPlaybackFragment.this.getActivity());
                            String message = VideoPlaybackFragment.this.getResources().getString(R.string.failed_to_share) + " - " + error;
                            builder.setMessage(message);
                            // The failure alert is kept in saveShareMessageDialog so a later
                            // GOOGLE_AUTH_REQUEST_CODE result can dismiss it.
                            VideoPlaybackFragment.this.saveShareMessageDialog = builder.create();
                            VideoPlaybackFragment.this.saveShareMessageDialog.show();
                        }
                    } else {
                        final AlertDialog.Builder builder = new AlertDialog.Builder(VideoPlaybackFragment.this.getActivity());
                        String message;
                        if (obj.facebook) {
                            message = VideoPlaybackFragment.this.getResources().getString(R.string.shared_to_facebook);
                        } else {
                            message = VideoPlaybackFragment.this.getResources().getString(R.string.shared_to_youtube);
                        }

                        builder.setMessage(message).show();
                    }
                }

            };
            if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
                runner.run();
            } else {
                VideoPlaybackFragment.this.getActivity().runOnUiThread(runner);
            }
        }
    };

    private BroadcastReceiver fbAuthenticated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Builds the same Facebook share as shareVideoFacebook, for the current video's name
            // and local file.
            SocialNetworkHelper.SocialNetworkObject obj = new SocialNetworkHelper.SocialNetworkObject();
            obj.name = VideoPlaybackFragment.this.name;
            obj.path = VideoPlaybackFragment.this.localFile;
            obj.facebook = true;
            obj.title = getResources().getString(R.string.uploaded_by);
            obj.description = getResources().getString(R.string.uploaded_by_message);
            SocialNetworkHelper.getInstance().share(obj, VideoPlaybackFragment.this.getActivity());
        }

    };

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i(TAG, "onActivityResult " + requestCode);
        // After an account is picked, or after a Google auth screen succeeds, an upload already
        // running at the local file continues with that account. Otherwise a new YouTube share
        // starts. A failed auth cancels the share at that path, and any other request code goes to
        // the Facebook authorisation callback.
        if (requestCode == SocialNetworkHelper.ACCOUNT_PICKER_REQUEST_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // data is read only on RESULT_OK. When the result comes through
                // mYoutubeActivityResult, data is that broadcast intent.
                this.accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                SocialNetworkHelper helper = SocialNetworkHelper.getInstance();
                if (helper.isSharingAtPath(this.localFile) != 0) {
                    helper.continueUploadRequest(this.getActivity(), this.accountName);
                } else {
                    SocialNetworkHelper.SocialNetworkObject obj = new SocialNetworkHelper.SocialNetworkObject();
                    obj.name = this.name;
                    obj.path = this.localFile;
                    obj.youtube = true;
                    obj.title = getResources().getString(R.string.uploaded_by);
                    obj.description = getResources().getString(R.string.uploaded_by_message);
                    obj.youtubeAccountName = this.accountName;
                    helper.share(obj, this.getActivity());
                }
            } else {
                this.shareError(this.getResources().getString(R.string.failed_to_select_google_account));
            }
        } else if (requestCode == SocialNetworkHelper.GOOGLE_AUTH_REQUEST_CODE) {
            if (this.saveShareMessageDialog != null) {
                this.saveShareMessageDialog.dismiss();
            }
            if (resultCode != Activity.RESULT_OK) {
                this.shareError(this.getResources().getString(R.string.auth_req_failed));
                SocialNetworkHelper.getInstance().cancelShareAtPath(this.localFile, this.getActivity());
            } else {
                this.accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                SocialNetworkHelper helper = SocialNetworkHelper.getInstance();
                if (helper.isSharingAtPath(this.localFile) != 0) {
                    helper.continueUploadRequest(this.getActivity(), this.accountName);
                } else {
                    SocialNetworkHelper.SocialNetworkObject obj = new SocialNetworkHelper.SocialNetworkObject();
                    obj.name = this.name;
                    obj.path = this.localFile;
                    obj.title = getResources().getString(R.string.uploaded_by);
                    obj.description = getResources().getString(R.string.uploaded_by_message);
                    obj.youtube = true;
                    obj.youtubeAccountName = this.accountName;
                    helper.share(obj, this.getActivity());
                }
            }
        } else {
            SocialNetworkHelper.getInstance().facebookAuthorizeCallback(requestCode, resultCode, data);
        }
    }

    /**
     * Callback contract that receives the path of a saved video. The mCallback field has this
     * type.
     */
    public interface OnVideoPlayerListener {
        public void onVideoPlayerSaveVideo(String path);
    }

}
