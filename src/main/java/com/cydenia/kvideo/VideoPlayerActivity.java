/*
 * Plays one video, named by the launching intent's "url" extra, in a CustomVideoView with a
 * MediaController. It can also save that video to external storage and share a local copy through
 * SocialNetworkHelper. onCreate reads the intent extras, wires the buttons and registers local
 * broadcast receivers. onDestroy unregisters those receivers. A thumbnail placeholder covers the
 * view until the view broadcasts a "play" status. Saving runs handleSaveButton on a worker thread,
 * and sharing progress arrives through broadcasts. Both report into the single non-cancelable
 * saveShareDialog. The isSaving and cancelSave flags let the UI thread stop a running download,
 * and confirmBackButton asks before leaving while a save or share is active.
 */
package com.cydenia.kvideo;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Full-screen player screen. It implements the MediaPlayer, surface, audio-focus and gesture
 * callbacks itself, while the CustomVideoView's own prepared and error listeners are set as
 * anonymous classes in onCreate.
 */
public class VideoPlayerActivity extends ApplicationSessionFragmentActivity implements
													 MediaPlayer.OnErrorListener,
													 MediaPlayer.OnBufferingUpdateListener,
													 MediaPlayer.OnCompletionListener,
													 MediaPlayer.OnPreparedListener, 
													 MediaPlayer.OnInfoListener,
													 SurfaceHolder.Callback,
													 AudioManager.OnAudioFocusChangeListener, GestureDetector.OnGestureListener {

	/**
	 * Callback a host can implement to be asked to save a video described by a config string;
	 * mCallback holds one.
	 */
	public interface OnVideoPlayerListener {
		public void onVideoPlayerSaveVideo(String config);
	}
	
	private static final boolean DEBUG     = true;
	private static final String TAG        = "VideoPlayer";
	/**
	 * Player lifecycle states, ordered so that a numeric comparison works: onSingleTapUp treats
	 * anything above PREPARING (prepared, started, stopped, paused, complete) as a player that has
	 * media to control.
	 */
	private static final int MEDIAPLAYER_STATE_NULL             = 0;
    private static final int MEDIAPLAYER_STATE_IDLE             = 1;
    private static final int MEDIAPLAYER_STATE_GOT_DATA_SOURCE  = 2;
    private static final int MEDIAPLAYER_STATE_PREPARING        = 3;
    private static final int MEDIAPLAYER_STATE_PREPARED         = 4;
    private static final int MEDIAPLAYER_STATE_STARTED          = 5;
    private static final int MEDIAPLAYER_STATE_STOPPED          = 6;
    private static final int MEDIAPLAYER_STATE_PAUSED           = 7;
    private static final int MEDIAPLAYER_STATE_COMPLETE         = 8;
    /**
     * Current lifecycle state; the seek timer and tap handler read it to decide whether to update
     * the position or fade the controls.
     */
    private int mediaplayerState = MEDIAPLAYER_STATE_NULL;
    private String url = "";
    private String name = "";
    private SurfaceHolder holder;
    private MediaPlayer mp;
    private ProgressBar mDownloadProgress;
    
    private ImageButton shareFacebook;
    private ImageButton shareYoutube;
    private GestureDetector gestureScanner;
    
    private View _shareLayout;
    private TextView _shareText;
    private Button _shareCancelButton;
    private TextView errorMessage;
    private EditText mPath;
    private ImageButton mPlay;
    private SurfaceView mPreview;
    /**
     * True while the title bar and play button are on screen; fadeControlsIn and fadeControlsOut
     * check it so that repeated calls don't replay the animations.
     */
    private boolean shown = false;
    private View _titlebar;
    private Button _save;
    private TextView _playDuration;
    private TextView _playPosition;
    private Timer _seekUpdateTimer;
    private SeekBar _seekBar;
    /**
     * Set on the UI thread when a save starts and cleared by the save thread when it ends;
     * confirmBackButton and both cancel buttons read it to decide whether there is a save to
     * cancel.
     */
    private boolean isSaving = false;
    /**
     * Polled after every chunk in the download loop of handleSaveButton; setting it from the UI
     * thread ends the download with a failed result.
     */
    private boolean cancelSave = false;
    /**
     * Last download percentage, written by the save thread and read by the posted runnable that
     * updates the dialog text.
     */
    private int saveProgress = 0;
    private Timer controlsHideTimer;
    /**
     * Non-empty while the connection broadcast reports a connected address; both share methods
     * then show a "connect to internet" message instead of starting a share.
     */
    String ipAddress = "";
    Dialog saveShareDialog = null;
    TextView saveShareText = null;
    OnVideoPlayerListener mCallback = null;
    AlertDialog saveShareMessageDialog = null;
    private String current;
    private TimerTask fadeOutControlsTask;
    /**
     * Appended to name as "name-fileEpoch" to build the base name of the saved .mp4 and .jpeg
     * files.
     */
    private String fileEpoch = "";
    private Bitmap thumbnail = null;
    private boolean isLocal = false;
    private File localFile = null;
    private String accountName;
    /**
     * Playback position in milliseconds saved in onPause and restored in onResume.
     */
    private int stopPosition = 0;
    
    /**
     * Runs when the Facebook-authenticated broadcast arrives and starts the same share that
     * shareVideoFacebook starts directly when an account is already selected, using localFile as
     * the upload source.
     */
    private BroadcastReceiver fbAuthenticated = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			SocialNetworkHelper.SocialNetworkObject obj = new SocialNetworkHelper.SocialNetworkObject();
			obj.name = name;
			obj.path = localFile;
			obj.facebook = true;
			obj.title = getResources().getString(R.string.uploaded_by);
			obj.description = getResources().getString(R.string.uploaded_by_message);
			SocialNetworkHelper.getInstance().share(obj, VideoPlayerActivity.this);
		}
	};
    
    /**
     * Tracks the connection broadcast: a false "connected" extra clears ipAddress, otherwise the
     * broadcast's "address" replaces it.
     */
    private BroadcastReceiver mConnectionReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	      boolean connected = intent.getBooleanExtra("connected", false);
	      String address = intent.getStringExtra("address");
	      if (!connected) {
	    	  ipAddress = "";
	      }
	      else {
	    	  ipAddress = address;
	      }
	    }
	};
	
	/**
	 * Shows the progress dialog with the "waiting" text when a share starts, but only for a share
	 * whose object name matches this video's name.
	 */
	private BroadcastReceiver _shareStarted = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	SocialNetworkHelper.SocialNetworkObject obj = (SocialNetworkHelper.SocialNetworkObject) intent.getSerializableExtra("object");
	    	if (obj.name.equals(name)) {
		    	Runnable runner = new Runnable() {
					@Override
					public void run() {
						saveShareText.setText(getResources().getString(R.string.waiting));
				    	saveShareDialog.show();
					}
		    	};
		    	// Dialog calls must happen on the main thread, so the runnable runs inline when
		    	// already there and is posted otherwise; the same pattern appears in
		    	// _shareFinished and the fade methods.
		    	if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
		    		runner.run();
		    	}
		    	else {
		    		VideoPlayerActivity.this.runOnUiThread(runner);
		    	}
	    	}
	    }
	};
	
	/**
	 * Updates the dialog text for this video's share, truncating the percentage, so a progress of
	 * 42.7 shows as "<sharing text> - 42%".
	 */
	private BroadcastReceiver _shareProgress = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	    	double progress = intent.getDoubleExtra("progress", 0.0);
	    	SocialNetworkHelper.SocialNetworkObject obj = (SocialNetworkHelper.SocialNetworkObject) intent.getSerializableExtra("object");
	    	if (obj.name.equals(name)) {
		    	saveShareText.setText(getResources().getString(R.string.sharing) + " - " + (int) progress + "%");
	    	}
	    }
	};

	/**
	 * Ends a share: the dialog is dismissed only when the share belongs to this video. On failure
	 * an alert with the "error" extra is shown. On success a Facebook or YouTube confirmation is
	 * shown, chosen by the object's facebook flag.
	 */
	private BroadcastReceiver _shareFinished = new BroadcastReceiver() {
		@Override
	    public void onReceive(Context context, final Intent intent) {
	    	final boolean success = intent.getBooleanExtra("success", false);
	    	final SocialNetworkHelper.SocialNetworkObject obj = (SocialNetworkHelper.SocialNetworkObject) intent.getSerializableExtra("object");
	    	Runnable runner = new Runnable() {
				@Override
				public void run() {
					// Captured before the dismiss below, so the failure alert appears only if a
					// progress dialog was on screen when the result arrived.
					boolean dialogShown = saveShareDialog.isShowing();
					if (obj.name.equals(name)) {
						saveShareDialog.dismiss();
					}
                    if (success == false) {
                    	if (success == false && dialogShown == true) {
                    		final String error = intent.getStringExtra("error");
                    		AlertDialog.Builder builder = new AlertDialog.Builder(VideoPlayerActivity.this);
					        String message = getResources().getString(R.string.failed_to_share) + " - " + error;
					        builder.setMessage(message);
					        // Kept in a field so that onActivityResult can dismiss this alert when
					        // the YouTube permission screen returns.
					        saveShareMessageDialog = builder.create();
					        saveShareMessageDialog.show();
                    	}
                    }
                    else {
                    	AlertDialog.Builder builder = new AlertDialog.Builder(VideoPlayerActivity.this);
				        String message;
				        if (obj.facebook) {
				        	message = getResources().getString(R.string.shared_to_facebook);
				        }
				        else {
				        	message = getResources().getString(R.string.shared_to_youtube);
				        }
				        builder.setMessage(message).show();
                    }
				}
	    	};
	    	
	    	if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
	    		runner.run();
	    	}
	    	else {
	    		VideoPlayerActivity.this.runOnUiThread(runner);
	    	}
	    }
	};
	
	/**
	 * Status broadcasts from the CustomVideoView: "play" hides the thumbnail placeholder, "pause"
	 * is only logged, and a missing status is ignored.
	 */
	private BroadcastReceiver _videoViewStatus = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, final Intent intent) {
			String status = intent.getStringExtra("status");
			if (status == null)
				return;
			
			if (status.equals("play")) {
				Log.i(TAG, "Play status received");
				ImageView placeholder = (ImageView) findViewById(R.id.placeholder);
				if (placeholder != null) {
					placeholder.setVisibility(View.INVISIBLE);
				}
				else {
					Log.i(TAG, "ImageView is NULL");
				}
			}
			else if(status.equals("pause")) {
				Log.i(TAG, "Pause status received");
			}
        }
	};
	
	/**
	 * Sets up the view and player, reads the intent extras, wires the title bar, save and share
	 * controls, registers the receivers, and builds the shared progress dialog. The receivers
	 * registered here are unregistered in onDestroy.
	 */
	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_video_player);
		CustomVideoView vv = (CustomVideoView)findViewById(R.id.surface_view);
		mDownloadProgress = (ProgressBar)findViewById(R.id.videoDownloadProgress);
		// Registered before the video path is set and playback starts, so the first "play" status
		// from the view is not missed.
		LocalBroadcastManager.getInstance(this).registerReceiver(_videoViewStatus, new IntentFilter("customVideoViewPlayBcast"));
		// When the video is prepared, the thumbnail is stretched to the video's size (for example,
		// a 160x90 bitmap becomes 1280x720) and raised above the video until the "play" broadcast
		// hides it. With no thumbnail, the placeholder is hidden at once. The loading spinner is
		// hidden in every case.
		vv.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(final MediaPlayer mp) {
            	final ImageView placeholder = (ImageView) findViewById(R.id.placeholder);
            	if (placeholder != null) {
            		try {
            			if(thumbnail != null) {
	            			Log.i(TAG, "Displaying thumbnail");
	            			// createScaledBitmap throws IllegalArgumentException when the width or
	            			// height is not positive, for example a stream reporting a 0x0 video
	            			// size; the catch below then hides the placeholder.
	            			Bitmap d_scaled = Bitmap.createScaledBitmap(thumbnail, mp.getVideoWidth(), mp.getVideoHeight(), false);
	            			placeholder.setImageBitmap(d_scaled);
	            			placeholder.bringToFront();
            			}
            			else {
            				Log.i(TAG, "No thumbnail path found");
                    		if (placeholder != null) {
                    			placeholder.setVisibility(View.INVISIBLE);
                    		}
            			}
	            	} catch (IllegalArgumentException e) {
	            		Log.e(TAG, "Failed to scale thumbnail: ", e);
	            		if (placeholder != null) {
	            			placeholder.setVisibility(View.INVISIBLE);
	            		}
	            	} catch (Exception e) {
	            		Log.e(TAG, "Unhandled exception: ", e);
	            	}
            	}
                mDownloadProgress.setVisibility(View.INVISIBLE);
            }
        });
		// Shows the media-player error text over the view; returning false leaves the VideoView's
		// default error handling in place as well.
		vv.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what,
					int extra) {
				onFailMessage(getResources().getString(R.string.mediaplayer_error));
				return false;
			}
		});
		
		url = getIntent().getStringExtra("url");
		vv.setVideoPath(url);
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(vv);
        vv.setMediaController(mediaController);
		mPlay = (ImageButton)findViewById(R.id.play);
		mPlay.setVisibility(View.INVISIBLE);
		errorMessage = (TextView)findViewById(R.id.errorMessage);
		errorMessage.setVisibility(View.GONE);
		
		SocialNetworkHelper.getInstance().setContext(this);
		shareYoutube = (ImageButton)findViewById(R.id.shareYoutube);
		shareYoutube.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareVideoYoutube();
			}
		});
		shareFacebook = (ImageButton)findViewById(R.id.shareFacebook);
		shareFacebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				shareVideoFacebook();
			}
		});
		_shareLayout = findViewById(R.id.shareLayout);
		// Network URLs cannot be shared, so the share buttons start hidden; playVideo shows them
		// again for non-http paths.
		if (url.startsWith("http")) {
			shareYoutube.setVisibility(View.INVISIBLE);
			shareFacebook.setVisibility(View.INVISIBLE);
		}
		_shareText = (TextView)_shareLayout.findViewById(R.id.shareText);
		_shareCancelButton = (Button)_shareLayout.findViewById(R.id.shareCancel);
		_shareCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The overlay cancel button stops an active share of localFile first; only when no
				// share is running does it flag a running save for cancellation.
				if (localFile != null && SocialNetworkHelper.getInstance().isSharingAtPath(localFile) != 0) {
					SocialNetworkHelper.getInstance().cancelShareAtPath(localFile, VideoPlayerActivity.this);
				}
				else if (isSaving) {
					cancelSave = true;
				}
			}
		});
		
		getWindow().setFormat(PixelFormat.UNKNOWN);
		Intent intent = getIntent();
		// Defaults to true; with autostart off, the view seeks to 1 ms instead of starting,
		// leaving playback stopped.
		Boolean autostart = intent.getBooleanExtra("autostart", true);
		if (autostart) {
			vv.start();
		}
		else {
			vv.seekTo(1);
		}
		// The remaining extras are read after playback has been requested; url is read again here
		// with the same key.
		name = intent.getStringExtra("name");
		url = intent.getStringExtra("url");
		fileEpoch = intent.getStringExtra("file_time");
		thumbnail = (Bitmap)intent.getParcelableExtra("thumbnail");
		isLocal = intent.getBooleanExtra("local", false);
		// Non-null when the video already exists on the device; it is the file used as the upload
		// source for every share.
		localFile = (File)intent.getSerializableExtra("localFilePath");
		
		_titlebar = findViewById(R.id.titlebar);
		TextView title = (TextView)_titlebar.findViewById(R.id.titleText);
		title.setText(name);
		Button back = (Button)_titlebar.findViewById(R.id.backButton);
		back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				confirmBackButton();
			}
		});
		_save = (Button)_titlebar.findViewById(R.id.saveButton);
		// Save flow: mark the save active, show the dialog with the "saving" text, then run
		// handleSaveButton on a worker thread. The result is posted back to the UI thread, where
		// success hides the save button and failure shows it again so the user can retry.
		_save.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isSaving = true;
				cancelSave = false;
				saveShareText.setText(getResources().getString(R.string.saving));
				saveShareDialog.show();
				Runnable savetask = new Runnable() {
					@Override
					public void run() {
						// Blocks this worker thread for the whole download; the flags are reset
						// afterwards so that the back button and cancel buttons stop treating a
						// save as active.
						final boolean saved = handleSaveButton(url);
						isSaving = false;
						cancelSave = false;
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								saveShareDialog.dismiss();
								if (saved) {
									Toast.makeText(getApplicationContext(), getResources().getString(R.string.save_success), Toast.LENGTH_SHORT).show();
									_save.setVisibility(View.INVISIBLE);
								}
								else {
									Toast.makeText(getApplicationContext(), getResources().getString(R.string.save_failed), Toast.LENGTH_LONG).show();
									_save.setVisibility(View.VISIBLE);
								}
							}
						});
					}
				};
			    Thread th = new Thread(savetask);  //Use thread due to possible prolonged execution...
			    th.start();
			}
		});
		
		_seekBar = (SeekBar) findViewById(R.id.seekBar);
		_playPosition = (TextView) findViewById(R.id.elapsedTime);
		_playDuration = (TextView) findViewById(R.id.trackTime);
		_seekBar.setVisibility(View.INVISIBLE);
		_playPosition.setVisibility(View.INVISIBLE);
		_playDuration.setVisibility(View.INVISIBLE);
		// No save is offered when the .mp4 for this name and epoch already exists, or when the
		// video is a local file.
		File newfile = Helpers.getFileForName(name + "-" + fileEpoch, ".mp4");
		if (newfile.exists() || localFile != null) {
			_save.setVisibility(View.INVISIBLE);
		}
		
		// These five receivers, plus _videoViewStatus above, make six registrations, and all six
		// are unregistered in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(_shareStarted, new IntentFilter("SocialNetworkShareStarted"));
		LocalBroadcastManager.getInstance(this).registerReceiver(_shareProgress, new IntentFilter("SocialNetworkShareProgress"));
		LocalBroadcastManager.getInstance(this).registerReceiver(_shareFinished, new IntentFilter("SocialNetworkShareFinished"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mConnectionReceiver, new IntentFilter("localPingBroadcastConstant"));
        LocalBroadcastManager.getInstance(this).registerReceiver(fbAuthenticated, new IntentFilter("SocialNetworkShareFacebookkAuthed"));
        this.ipAddress = intent.getStringExtra("ipAddress");
        
        // One dialog serves both saving and sharing; being non-cancelable, it closes only through
        // its cancel button or the code that dismisses it.
        saveShareDialog = new Dialog(this);
        saveShareDialog.setContentView(R.layout.sharing_layout);
        saveShareDialog.setCancelable(false);
        saveShareText = (TextView) saveShareDialog.findViewById(R.id.sharingDoneText);
        Button saveShareCancel = (Button) saveShareDialog.findViewById(R.id.cancelButton);
        // Same cancel order as the overlay button: an active share of localFile is cancelled
        // first, otherwise a running save is flagged; the dialog then closes in either case.
        saveShareCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (localFile != null && SocialNetworkHelper.getInstance().isSharingAtPath(localFile) != 0) {
					SocialNetworkHelper.getInstance().cancelShareAtPath(localFile, VideoPlayerActivity.this);
				}
				else if (isSaving) {
					cancelSave = true;
				}
				saveShareDialog.dismiss();
			}
		});
	}
    
    /**
     * Can be called from player callbacks on any thread; posts to the UI thread, resets the state
     * to NULL when needed, hides the spinner and shows the message.
     */
    private void onFailMessage(final String message) {
    	runOnUiThread(new Runnable() {
    		@Override
			public void run() {
				if(mediaplayerState != MEDIAPLAYER_STATE_NULL) {
					moveToState(MEDIAPLAYER_STATE_NULL);
				}
    			mDownloadProgress.setVisibility(View.INVISIBLE);
    			errorMessage.setText(message);
    			errorMessage.setVisibility(View.VISIBLE);
    		}
    	});
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    }
    
    /**
     * Saves the view's current position in milliseconds before pausing, so that onResume can seek
     * back to it.
     */
    @Override
    protected void onPause() {
    	super.onPause();
    	
    	CustomVideoView vv = (CustomVideoView)findViewById(R.id.surface_view);
    	stopPosition = vv.getCurrentPosition();
    	vv.pause();
	    if(mediaplayerState == MEDIAPLAYER_STATE_STARTED) {
	    	moveToState(MEDIAPLAYER_STATE_PAUSED);
	    }
    }
    
    /**
     * The spinner is shown on every resume and stays until the prepared listener hides it.
     */
    @Override
    protected void onResume() {
    	super.onResume();
    	mDownloadProgress.setVisibility(View.VISIBLE);
    	CustomVideoView vv = (CustomVideoView)findViewById(R.id.surface_view);
    	// Zero means nothing was saved, so the first resume leaves the position alone.
    	if (stopPosition > 0) {
    		vv.seekTo(stopPosition);
    	}
    }
    
    @Override
    protected void onStop() {
    	super.onStop();
        
        // Only resets the state when the activity's own MediaPlayer field has been set.
        if(mp != null) {
        	moveToState(MEDIAPLAYER_STATE_NULL);
        }
    }
    
    /**
     * Removes all six receivers registered in onCreate so that none of them touch this activity's
     * views after it is gone.
     */
    @Override
    protected void onDestroy() {
    	super.onDestroy();
        
        LocalBroadcastManager.getInstance(this).unregisterReceiver(fbAuthenticated);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mConnectionReceiver);
	
        LocalBroadcastManager.getInstance(this).unregisterReceiver(_shareStarted);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(_shareProgress);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(_shareFinished);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(_videoViewStatus);
    }
    
    private boolean moveToState(int newstate) {
		return true;
    }
    /**
     * Called when the surface is created. A URL different from current, or the NULL state, starts
     * over through IDLE, GOT_DATA_SOURCE and PREPARING, showing a connection error if the
     * data-source step reports failure. Otherwise STARTED or PAUSED toggles on mp.isPlaying and
     * refreshes the icon, STOPPED or GOT_DATA_SOURCE prepares again, and any other state does
     * nothing.
     */
    private void playVideo() {

        errorMessage.setVisibility(View.GONE);
        
        Log.v(TAG, "path: " + url);
        // Local paths can be shared, so the share buttons that onCreate hid for http URLs become
        // visible.
        if (url.startsWith("http") == false) {
        	shareYoutube.setVisibility(View.VISIBLE);
			shareFacebook.setVisibility(View.VISIBLE);
        }
    	//Flush the mediaplayer object if we have a new URL to play
    	if(!url.equals(current) || mediaplayerState == MEDIAPLAYER_STATE_NULL) {
    		// Remembering the URL makes the next call with the same URL take the toggle branch
    		// instead of rebuilding the player.
    		current = url;
    		Log.i(TAG, "Creating new media player object");
    		moveToState(MEDIAPLAYER_STATE_IDLE);
    		if (moveToState(MEDIAPLAYER_STATE_GOT_DATA_SOURCE) == false) {
    			onFailMessage(getResources().getString(R.string.connection_error));
    		}
    		else {
	        	moveToState(MEDIAPLAYER_STATE_PREPARING);
	        }
    	}
    	else {
    		switch (mediaplayerState) {
		    case MEDIAPLAYER_STATE_STARTED:
		    case MEDIAPLAYER_STATE_PAUSED:
		    	if (mp.isPlaying()) {
		    		Log.i(TAG, "isPlaying");
		    		moveToState(MEDIAPLAYER_STATE_PAUSED);
		    	}
		    	else {
		    		Log.i(TAG, "notPlaying");
		    		moveToState(MEDIAPLAYER_STATE_STARTED);
		    	}
		    	checkPlayIcon();
		        break;
		    case MEDIAPLAYER_STATE_STOPPED:
		    case MEDIAPLAYER_STATE_GOT_DATA_SOURCE:
		    	moveToState(MEDIAPLAYER_STATE_PREPARING);
		    	break;
    		}
    	}
    }
    
    /**
     * A known local file takes priority over the given path as the player's data source.
     */
    private void setDataSource(String path) throws IOException {
    	if (localFile != null) {
    		mp.setDataSource(localFile.getAbsolutePath());
    	}
    	else {
    		mp.setDataSource(path);
    	}
    }

	@Override
	public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
		return false;
	}

	/**
	 * Same handling as the view's error listener; returning false does not mark the error as
	 * handled.
	 */
	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		onFailMessage(getResources().getString(R.string.mediaplayer_error));
		return false;
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
		Log.i(TAG, "onBufferingUpdate called --->   percent:" + percent);
		if(percent >= 50 && mediaplayerState == MEDIAPLAYER_STATE_PAUSED) {
		}
	}

	/**
	 * On completion the state is set to COMPLETE, the player rewinds to 0, and it then steps
	 * through STARTED to PAUSED so it ends paused at the start.
	 */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		Log.i(TAG, "onCompletion called");
		mediaplayerState = MEDIAPLAYER_STATE_COMPLETE;
		// Rewind to the start and leave the player paused
		mp.seekTo(0);
		moveToState(MEDIAPLAYER_STATE_STARTED);
		moveToState(MEDIAPLAYER_STATE_PAUSED);
	}
	
	/**
	 * Hides the spinner, marks the player prepared, moves it to STARTED, shows the duration, and
	 * starts a single 250 ms timer that mirrors the position into the seek bar and elapsed-time
	 * label.
	 */
	@Override
	public void onPrepared(MediaPlayer mediaplayer) {
		Log.i(TAG, "onPrepared called");
		mDownloadProgress.setVisibility(View.INVISIBLE);
		mediaplayerState = MEDIAPLAYER_STATE_PREPARED;
		moveToState(MEDIAPLAYER_STATE_STARTED);
		checkPlayIcon();
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Splits milliseconds into h:m:s, for example 3,725,000 ms gives 3725 s, which is
				// 62 min 5 s, which is 1 h 2 min 5 s, shown as "01:02:05".
				int seconds = mp.getDuration() / 1000;
				int minutes = seconds / 60;
				seconds %= 60;
				int hours   = minutes / 60;
				minutes %= 60;
				_playDuration.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
			}
		});
		// Any timer from an earlier preparation is cancelled first, so only one timer updates the
		// seek bar.
		if (_seekUpdateTimer != null) {
			_seekUpdateTimer.cancel();
			_seekUpdateTimer = null;
		}
		_seekUpdateTimer = new Timer("seekTimer");
		_seekUpdateTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				try {
					if (mediaplayerState == MEDIAPLAYER_STATE_STARTED || mediaplayerState == MEDIAPLAYER_STATE_PAUSED) {
						// Progress is the fraction played scaled to the bar's maximum, for example
						// 30,000 of 120,000 ms on a bar with a maximum of 100 gives 25.
						float percent = ((float) mp.getCurrentPosition() / (float) mp.getDuration());
						int progress = (int)(_seekBar.getMax() * percent);
						_seekBar.setProgress(progress);
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								// The player may be gone by the time the posted runnable runs, so
								// the label is left unchanged then.
								if (mp == null) {return;}
								try {
									int seconds = mp.getCurrentPosition() / 1000;
									int minutes = seconds / 60;
									seconds %= 60;
									int hours   = minutes / 60;
									minutes %= 60;
									_playPosition.setText(String.format("%02d:%02d:%02d", hours, minutes, seconds));
								}
								catch (IllegalStateException e) {
									//Suppress
								}
							}
						});
					}
				}
				catch (IllegalStateException e) {
					// The player throws IllegalStateException once it is no longer usable; the bar
					// is reset and this task stops rescheduling itself.
					_seekBar.setProgress(0);
					cancel();
				}
			}
		}, 0, 250);
	}

	@Override
	public void surfaceCreated(SurfaceHolder surfaceholder) {
		playVideo();
	}

	@Override
	public void surfaceChanged(SurfaceHolder surfaceholder, int format,
			int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder surfaceholder) {
	}

	@Override
	public void onAudioFocusChange(int focusChange) {
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
	}

	/**
	 * A tap is consumed (returns true), but it only acts once the player is past PREPARING. It
	 * shows the controls and restarts a 3000 ms countdown, cancelling any pending one. When the
	 * countdown ends, the controls fade out only if playback is still STARTED, so a paused video
	 * keeps them visible.
	 */
	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		if (mediaplayerState > MEDIAPLAYER_STATE_PREPARING) {
			runOnUiThread(new Runnable() {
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
								runOnUiThread(new Runnable() {
									@Override
									public void run() {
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

	/**
	 * Fades the play button from fully opaque to transparent over 500 ms and hides the title bar
	 * immediately; fillAfter keeps the button at zero alpha after the animation ends.
	 */
	private void fadeControlsOut() {
		Runnable runner = new Runnable() {
			@Override
			public void run() {
				if (shown == true) {
					AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
		            animation.setDuration(500);
		            animation.setFillAfter(true);
		            mPlay.startAnimation(animation);
					_titlebar.setVisibility(View.GONE);
					shown = false;
				}
			}
		};
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			runner.run();
		}
		else {
			runOnUiThread(runner);
		}
	}

	/**
	 * Reverses fadeControlsOut: the play button either fades back in over 500 ms or, when hidePlay
	 * is true, is made invisible instead, and the title bar is shown.
	 */
	private void fadeControlsIn(final boolean hidePlay) {
		Runnable runner = new Runnable() {
			@Override
			public void run() {
				if (shown == false) {
					if (!hidePlay) {
						AlphaAnimation animation = new AlphaAnimation(0.0f, 1.0f);
						animation.setDuration(500);
						animation.setFillAfter(true);
						mPlay.startAnimation(animation);
					}
					else {
						mPlay.setVisibility(View.INVISIBLE);
					}
					_titlebar.setVisibility(View.VISIBLE);
					shown = true;
				}
			}
		};
		if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
			runner.run();
		}
		else {
			runOnUiThread(runner);
		}
	}

	/**
	 * With a connected address, the user is told to connect to the internet. Otherwise the Google
	 * account picker is opened, and its result continues the share in onActivityResult.
	 */
	private void shareVideoYoutube() {
		if (ipAddress != null && !ipAddress.equals("")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage(R.string.connect_to_internet).show();
		}
		else {
			SocialNetworkHelper.getInstance().selectGoogleAccount(this);
		}
	}
	
	/**
	 * With a connected address, the user is told to connect to the internet. When
	 * selectFacebookAccount returns true the share starts here; the fbAuthenticated receiver
	 * starts the same share when the authenticated broadcast arrives.
	 */
	private void shareVideoFacebook() {
		if (ipAddress != null && !ipAddress.equals("")) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
	        builder.setMessage(R.string.connect_to_internet).show();
		}
		else {
			if (SocialNetworkHelper.getInstance().selectFacebookAccount(this)) {
				SocialNetworkHelper.SocialNetworkObject obj = new SocialNetworkHelper.SocialNetworkObject();
				obj.name = name;
				obj.path = localFile;
				obj.facebook = true;
				obj.title = getResources().getString(R.string.uploaded_by);
				obj.description = getResources().getString(R.string.uploaded_by_message);
				SocialNetworkHelper.getInstance().share(obj, this);
			}
		}
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// The Google account picker and the YouTube permission request are handled here. Every
    	// other code goes to the Facebook callback.
    	if (requestCode == SocialNetworkHelper.ACCOUNT_PICKER_REQUEST_CODE) { // Youtube
    		// If a share of localFile is already pending, it continues with the picked account;
    		// otherwise a new YouTube share of localFile is started.
    		if ( resultCode == Activity.RESULT_OK ) {
    			accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
    			SocialNetworkHelper helper = SocialNetworkHelper.getInstance();
    			if (helper.isSharingAtPath(localFile) != 0) {
    				helper.continueUploadRequest(this, accountName);
    			}
    			else {
    				SocialNetworkHelper.SocialNetworkObject obj = new SocialNetworkHelper.SocialNetworkObject();
    				obj.name = name;
    				obj.path = localFile;
    				obj.youtube = true;
    				obj.title = getResources().getString(R.string.uploaded_by);
    				obj.description = getResources().getString(R.string.uploaded_by_message);
    				obj.youtubeAccountName = accountName;
    				helper.share(obj, this);
    			}
    		}
    		else {
    			shareError(getResources().getString(R.string.failed_to_select_google_account));
    		}
    	}
		else if (requestCode == SocialNetworkHelper.GOOGLE_AUTH_REQUEST_CODE) { // Permissions youtube
			// The failure alert from _shareFinished may still be open behind the permission
			// screen, so it is closed before the result is handled.
			if(saveShareMessageDialog != null) {
				saveShareMessageDialog.dismiss();
			}
			// Denied permission ends the pending share of localFile; granted permission continues
			// it, or starts a new one, just as the account-picker branch does.
			if (resultCode != Activity.RESULT_OK) {
				shareError(getResources().getString(R.string.auth_req_failed));
				SocialNetworkHelper.getInstance().cancelShareAtPath(localFile, this);
			}
			else {
				accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				SocialNetworkHelper helper = SocialNetworkHelper.getInstance();
    			if (helper.isSharingAtPath(localFile) != 0) {
    				helper.continueUploadRequest(this, accountName);
    			}
    			else {
    				SocialNetworkHelper.SocialNetworkObject obj = new SocialNetworkHelper.SocialNetworkObject();
    				obj.name = name;
    				obj.path = localFile;
    				obj.title = getResources().getString(R.string.uploaded_by);
    				obj.description = getResources().getString(R.string.uploaded_by_message);
    				obj.youtube = true;
    				obj.youtubeAccountName = accountName;
    				helper.share(obj, this);
    			}
			}
		}
    	else {
    		SocialNetworkHelper.getInstance().facebookAuthorizeCallback(requestCode, resultCode, data);
    	}
    }
	
	/**
	 * Back navigation: an active share of localFile or a running save must be confirmed.
	 * Confirming cancels it, closes the dialog and finishes. Declining keeps the screen, and with
	 * neither running the activity finishes at once.
	 */
	public void confirmBackButton() {
		if (localFile != null && SocialNetworkHelper.getInstance().isSharingAtPath(localFile) != 0) {
            new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(getResources().getString(R.string.confirm_cancel_share_title))
            .setMessage(getResources().getString(R.string.confirm_cancel_share))
            .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	SocialNetworkHelper.getInstance().cancelShareAtPath(localFile, VideoPlayerActivity.this);
                	saveShareDialog.dismiss();
                	finish();
                }
            })
            .setNegativeButton(getResources().getString(R.string.no), null)
            .show();
        }
        else if (isSaving) {
            new AlertDialog.Builder(this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(getResources().getString(R.string.confirm_cancel_save_title))
            .setMessage(getResources().getString(R.string.confirm_cancel_save))
            .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                	// The save thread sees this flag after its next chunk and stops; finishing
                	// does not wait for it.
                	cancelSave = true;
                    saveShareDialog.dismiss();
                    finish();
                }
            })
            .setNegativeButton(getResources().getString(R.string.no), null)
            .show();
        }
        else {
        	finish();
        }
	}
	
	@Override
	public void onBackPressed() {
		confirmBackButton();
	}
	
	private void shareError(String error) {
		
	}
	
	/**
	 * Runs on the save worker thread and blocks until the download ends. It needs external storage
	 * mounted, writes the thumbnail once, then downloads network URLs into "name-fileEpoch.mp4".
	 * It returns true only when a network download reads to the end; a non-network path leaves the
	 * result false.
	 */
	public boolean handleSaveButton(String path) {
		boolean ret = false;
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			// The popup needs the UI thread, since this method runs on the worker thread.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
			Helpers.showPopup(VideoPlayerActivity.this, 
					getResources().getString(R.string.warning),
					getResources().getString(R.string.no_external_storage), 
					getResources().getString(R.string.ok));
				}
			});
			return false;
		}
		else {
			// The thumbnail is saved as JPEG at quality 70 only when no .jpeg exists yet and a
			// thumbnail was passed in; a failure here is logged and does not stop the video
			// download.
			File newjpgfile = Helpers.getFileForName(name + "-" + fileEpoch, ".jpeg");
			if(!newjpgfile.exists() && thumbnail != null) {
				if(Helpers.createFile(newjpgfile)) {
					OutputStream output;
					try {
						output = new FileOutputStream(newjpgfile);
						thumbnail.compress(Bitmap.CompressFormat.JPEG, 70, output);
						output.flush();
						output.close();
					} catch (Exception e) {
						Log.i(TAG, "Failed to save thumbnail");
						e.printStackTrace();
					}
				}
			}
			
			File newfile = Helpers.getFileForName(name + "-" + fileEpoch, ".mp4");
	        if(URLUtil.isNetworkUrl(path)) {
		        
	            FileOutputStream out = null;
	            HttpURLConnection cn = null;
	            InputStream stream = null;
	            int count = 0;
	            int total = 0;
	            int wrote = 0;
	            int numread = 0;
	            byte[] buf = new byte[4096];
	            
	            // Playback is paused so the download does not compete with streaming the same URL.
	            CustomVideoView vv = (CustomVideoView)findViewById(R.id.surface_view);
	            vv.pause();
	            int retries = 0;
	            // Up to 10 attempts in total. A socket timeout closes the stream and connection
	            // and tries again, while a malformed URL or another IOException stops at once.
	            // Reaching the end of the stream, or a cancel, also ends the loop.
	            download:
	            for(retries = 0; retries < 10; retries++) {                
	                try {
	                    URL url = new URL(path);
	                    cn = (HttpURLConnection)url.openConnection();
	                    // An existing file means an earlier attempt wrote part of it, so the
	                    // request asks only for the bytes after its current length.
	                    if(newfile.exists()) {
	                    	Log.d(TAG, "Existing file found.  Continuing (" + newfile.length() + ")");
	                    	
	                        // Resume where we left off
	                        cn.setRequestProperty("Range", "bytes=" + newfile.length() + "-");
	                    }
	                    else {
	                    	if (!Helpers.createFile(newfile)) {
	                    		return false;
	                    	}
	                        out = new FileOutputStream(newfile);
	                    }
	                    
	                    //READ_TIMEOUT
	                    cn.setReadTimeout(3000);
	                    cn.connect();             
	                    stream = cn.getInputStream();
	                    if (stream == null) {
	                        throw new RuntimeException("stream is null");
	                    }
	                    // The total is taken from the first response only, so retries keep the
	                    // original size as the base for the percentage.
	                    if (total == 0) {
	                    	total = cn.getContentLength();
	                    }
	                    saveProgress = 0;
	                    while ((numread = stream.read(buf)) > 0) {
	                    	out.write(buf, 0, numread);
	                        wrote += numread;
	                        
	                        // The percentage is bytes written over the total, for example
	                        // 1,048,576 of 4,194,304 bytes gives 25.
	                        double pc = ((double) wrote / (double) total) * 100;
	                        saveProgress = (int) pc;
	                        // The UI is updated on the first chunk and every 100th after it, which
	                        // is about every 400 KB with this 4096-byte buffer.
	                        if(count++ % 100 == 0) {
	                    		runOnUiThread(new Runnable() {
									@Override
									public void run() {
										saveShareText.setText(getResources().getString(R.string.saving) + " - " + saveProgress + "%");
									}
	                    		});
	                    	}  
	                    	// The labelled break leaves the retry loop as well, so a cancel is
	                    	// never retried.
	                    	if(cancelSave) {
	                			ret = false;
	                			break download;
	                		}
	                    }
	                    ret = true;
	                    Log.d(TAG, "Zero data length observed!1!!");
	                    break;
	                } catch (SocketTimeoutException e) {
	                    Log.d(TAG, "Socket timed out while downloading");
	                } catch (MalformedURLException e) {
	                    Log.d(TAG, "Malformed URL");
	                    ret = false;
	                    break;
	                } catch (IOException e) {
	                    Log.d(TAG, "IOException opening URL " + path);
	                    e.printStackTrace();
	                    ret = false;
	                    break;
	                }
	                try {
	                    if(stream != null) { stream.close(); stream = null; }
	                    if(cn != null) { cn.disconnect(); cn = null; }
	                } catch(IOException ea) {
	                    Log.d(TAG, "Failed to close inputstream");
	                    ea.printStackTrace();
	                }
	            }
	            // After the loop, retries is the index of the attempt that ended it, or 10 when
	            // every attempt timed out.
	            if (retries > 0)
	            {
	                Log.d(TAG, "HTTP client retried <" + retries + "> times");
	            }
	            // On failure or cancel, Helpers is asked to delete the files stored under the
	            // "name-fileEpoch" base.
	            if (ret == false) {
	            	Helpers.deleteFileForName(name + "-" + fileEpoch);
	            }
	            // Final cleanup closes whatever the last attempt left open, including the file
	            // stream that the loop never closes.
	            try {
	            	if(out != null) { out.close(); out = null; }
	                if(stream != null) { stream.close(); stream = null;}
	                if(cn != null) { cn.disconnect(); cn = null; }
	            } catch(IOException ea) {
	                Log.d(TAG, "Failed to close iostream/connection");
	                ea.printStackTrace();
	            }
	        }
		}
		return ret;
	}
	
	/**
	 * Shows the pause icon only while the activity's own MediaPlayer reports playing; a null
	 * player or a stopped one shows the play icon.
	 */
	private void checkPlayIcon() {
		if (mp != null && mp.isPlaying()) {
			mPlay.setImageResource(R.drawable.pause_selector);
		}
		else {
			mPlay.setImageResource(R.drawable.play_selector);
		}
	}
}
