/*
 * Runs a splash screen that links the phone to a camera over Wi-Fi, shows the link state on one
 * image button and a few status texts, and handles Google sign-in and sign-out. A tap on the
 * button acts on the drawable it currently shows: it starts a Wi-Fi connect, switches on a local
 * access point, cancels, or disconnects. Camera discovery callbacks fill mModel, mIPAddress and
 * mBaseURL and call SetButtonState, which on CONNECTED starts a video-list request whose result
 * fills the camera status panel. Because the instance is retained and its layout sits inside a
 * FrameLayout, a rotation swaps the inner layout without losing state. Account details live in the
 * "accountInfo" preferences, written by a local broadcast receiver and cleared after a successful
 * unregistration.
 */
package com.cydenia.libcar_android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.drawable.StateListDrawable;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cydenia.kvideo.CameraRequestHelper;
import com.cydenia.kvideo.WifiController;
import com.cydenia.kvideo.baseclass.TekFinderActivity;
import com.cydenia.kvideo.baseclass.TekFinderApplication;
import com.cydenia.kvideo.service.CameraFinderParcelable;
import com.cydenia.kvideoV4.GCMHTTPHelper;
import com.cydenia.kvideoV4.GlobalsKvideoV4;
import com.cydenia.kvideoV4.WifiAPController;
import com.cydenia.kvideoV4.XMPPGoogleAuthActivity;
import com.cydenia.libcar_android.baseclass.TekFinderFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.FutureTask;

/**
 * Video-list results come back from mCamHelper and unregistration results from mGCMHttpHelper
 * through the two implemented listener interfaces.
 */
public class MainSplashConnectFragment extends TekFinderFragment implements
		CameraRequestHelper.OnCameraRequestListener, GCMHTTPHelper.OnGCMHTTPListener {

	/**
	 * Tracks the button's logical state, but a tap is decided by the drawable the button shows,
	 * not by this value.
	 */
	public enum ButtonStates {
		DISCONNECTED, CONNECTING, CONNECTED
	};

	protected static final String TAG = "MainSplashConnectFragment";
	protected static final int VIEWFINDER_REQUEST_CODE = 1;
	protected static final int PLAYBACK_PHONE_REQUEST_CODE = 2;
	protected static final int PLAYBACK_CAM_REQUEST_CODE = 3;
	protected static final int SETTINGS_REQUEST_CODE = 4;
	
	/**
	 * Set in onAttach; several callers still null-check it before use.
	 */
	OnStatusChangeListener mCallback;

	private WifiController m_wifiController = null;
	private WifiAPController mWifiAPController;

	/**
	 * Only the instances stored in these three fields are ever set on the button, and the click
	 * listener compares them by identity, so replacing any of them after setup would make taps
	 * match no branch.
	 */
	private StateListDrawable m_btn_draw_click2;
	private StateListDrawable m_btn_draw_connected;
	private StateListDrawable m_btn_draw_cancel;
	/**
	 * An empty string means no camera is selected, and onResume and OnCameraLost test for that by
	 * length.
	 */
	private String mIPAddress = "";
	private String mBaseURL = "";
	private String mModel = "";
	/**
	 * Becomes true only on the CONNECTED path of SetButtonState with a usable SSID, and false on
	 * DISCONNECTED, on an invalid SSID, or when the camera is lost.
	 */
	private boolean mFoundCam = false;
	private CameraRequestHelper mCamHelper = new CameraRequestHelper(this);
	/**
	 * Handle of the outstanding video-list request, kept so onPause can cancel it.
	 */
	private FutureTask<Integer> mTaskReq;
	private int mCamVidCnt = 0;
	private String mVersionStr = "";
	/**
	 * Built as the int-cast status value divided by 1000. For example, 2500500 becomes "2500 MB".
	 */
	private String mSDCardFree = "";
	/**
	 * Read only by InitialiseView, so that rebuilding the view while a connect is under way does
	 * not reset the button to DISCONNECTED.
	 */
	private ButtonStates mCurrentBtnState = ButtonStates.DISCONNECTED;
	private boolean mFragmentVisible = false;
	/**
	 * Orientation that the current inner layout was built for, compared when the fragment becomes
	 * visible again.
	 */
	private int mOrientation = Configuration.ORIENTATION_UNDEFINED;
	private GCMHTTPHelper mGCMHttpHelper;
	private static final String AP_SSID = "example_ap_ssid";
	private static final String AP_PASS = "AP_PASSWORD_PLACEHOLDER";

	/*
	 * Callback interface for connection status changes.
	 */
	public interface OnStatusChangeListener {
		public void SetOfflineMode();
		public void SetOnlineMode();
		public void OnDisconnectPressed();
	}

	/**
	 * Fails fast with a ClassCastException when the host activity does not implement
	 * OnStatusChangeListener.
	 */
	@Override
	public void onAttach(Activity activ) {
		super.onAttach(activ);
		try {
			mCallback = (OnStatusChangeListener) activ;
		} catch (ClassCastException e) {
			throw new ClassCastException(activ.toString()
					+ " not implemented OnCameraStatusChangeListener");
		}
	}

	/**
	 * Returns the SSID exactly as WifiManager reports it, which can be a placeholder that
	 * CheckSSIDValidity rejects.
	 */
	private String GetCurrentSSID() {
		WifiManager wifiman = (WifiManager) getActivity().getSystemService(
				Context.WIFI_SERVICE);
		return wifiman.getConnectionInfo().getSSID();
	}

	/**
	 * In each drawable the pressed state is added before the empty state set. StateListDrawable
	 * picks the first match, and an empty set matches every state, so reversing the order would
	 * hide the pressed image.
	 */
	private void InitialiseButtonStates() {
		m_btn_draw_click2 = new StateListDrawable();
		m_btn_draw_connected = new StateListDrawable();
		m_btn_draw_cancel = new StateListDrawable();

		m_btn_draw_click2.addState(new int[] { android.R.attr.state_pressed },
				getResources().getDrawable(
						R.drawable.start_splash_main_click2connect_clicked));
		m_btn_draw_click2.addState(new int[] { }, getResources()
				.getDrawable(R.drawable.start_splash_main_click2connect));

		m_btn_draw_connected.addState(
				new int[] { android.R.attr.state_pressed }, getResources()
						.getDrawable(
								R.drawable.start_splash_main_connected_clicked));
		m_btn_draw_connected.addState(new int[] { },
				getResources().getDrawable(
						R.drawable.start_splash_main_connected));

		m_btn_draw_cancel.addState(
				new int[] { android.R.attr.state_pressed }, getResources()
						.getDrawable(
								R.drawable.start_splash_main_cancel_clicked));
		m_btn_draw_cancel.addState(new int[] { },
				getResources().getDrawable(
						R.drawable.start_splash_main_cancel));
	}

	/**
	 * Uses the shared WifiController instance, so a later StopWifiConnector disconnects the same
	 * controller.
	 */
	private void StartWifiConnector() {
		m_wifiController = WifiController.getInstance(getActivity()
				.getApplicationContext(), getActivity());
		m_wifiController.Connect();
	}

	/**
	 * If the phone is acting as an access point, the AP is turned off first, building a controller
	 * when this instance never entered Friend Alert mode. The Wi-Fi link is then disconnected
	 * either way.
	 */
	private void StopWifiConnector() {
		if (WifiController.IsWifiAPMode(getActivity())) {
			if (mWifiAPController == null) {
				mWifiAPController = new WifiAPController(AP_SSID, AP_PASS, getActivity());
			}
			mWifiAPController.Disable();
		}
		m_wifiController = WifiController.getInstance(getActivity()
				.getApplicationContext(), getActivity());
		m_wifiController.Disconnect();
	}

	/**
	 * Called after the button has already switched to CONNECTING. Normal mode starts a Wi-Fi
	 * connect. Friend Alert mode turns the phone into an access point and waits for a camera to
	 * join. The dialog has no cancel handling here, so the button stays in its cancel look until
	 * the user taps it.
	 */
	private void ShowWifiConnOptions() {
		final CharSequence[] items = { "Normal Mode", "Friend Alert Mode" };
		AlertDialog.Builder builder = new AlertDialog.Builder(
				getActivity());
		builder.setTitle("Camera Connectivity Option");
		builder.setItems(items, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				// The choice is matched on the label text, so renaming a label without changing
				// this test sends that choice to the fallback branch, which runs normal mode.
				if (items[item].equals("Normal Mode")) {
					Log.i(TAG, "Normal wifi mode selected");
					ConnectPressed();
				} else if (items[item].equals("Friend Alert Mode")) {
					Log.i(TAG, "Friend alert wifi mode selected");
					TextView txtStatus = (TextView) getView().findViewById(
							R.id.splash_status);
					txtStatus.setText("Waiting for a camera to connect...");
					mWifiAPController = new WifiAPController(AP_SSID,
							AP_PASS, getActivity());
					mWifiAPController.Enable();
					LocationManager service = (LocationManager) getActivity()
							.getSystemService(Context.LOCATION_SERVICE);
					boolean enabled = service
							.isProviderEnabled(LocationManager.GPS_PROVIDER);
					// The GPS check only prompts the user; the access point has already been
					// enabled whether or not GPS is on.
					if (!enabled) {
						AlertDialog.Builder alertDialog = new AlertDialog.Builder(
								getActivity());
						alertDialog
								.setTitle("GPS Status")
								.setMessage(
										"Please enable GPS to enable notification feature with your position")
								.setPositiveButton(
										"GPS Settings",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
												startActivityForResult(
														new Intent(
																android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS),
														0);
											}
										})
								.setNegativeButton(
										"Cancel",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												dialog.dismiss();
											}
										}).show();
					}
				} else {
					Log.i(TAG,
							"Unknown mode.  Selecting normal mode.");
					ConnectPressed();
				}
			}
		});
		builder.show();
	}

	private void ConnectPressed() {
		StartWifiConnector();
	}

	/**
	 * Clears the address and URL but keeps mModel. An empty mIPAddress alone is enough to make
	 * onResume return early.
	 */
	private void CancelPressed() {
		StopWifiConnector();
		mIPAddress = "";
		mBaseURL = "";
	}
	/**
	 * Same steps as CancelPressed; the activity has already been told through OnDisconnectPressed
	 * in the click listener.
	 */
	private void ConnectedPressed() {
		StopWifiConnector();
		mIPAddress = "";
		mBaseURL = "";
	}
	
	@Override
	public void onSaveInstanceState(Bundle outStateSave) {
		outStateSave.putString("IPAddress", mIPAddress);
		outStateSave.putString("BaseURL", mBaseURL);
		outStateSave.putString("Model", mModel);
		super.onSaveInstanceState(outStateSave);
	}

	@Override
	public void onResume() {
		super.onResume();
		TekFinderActivity tekActiv = (TekFinderActivity) getActivity();
		Log.d(TAG, "onResume");
		if ((mModel.length() <= 0) || (mIPAddress.length() <= 0)) {
			return;
		} 
		Log.d(TAG, "Found onResume: Model <" + mModel + "> IP <"
				+ mIPAddress + ">");
		if (!tekActiv.TekCheckExistence(mModel, mIPAddress)) {
			Log.i(TAG,
					"Camera doesn't exist anymore.");
			if (mCallback != null) {
				mCallback.SetOfflineMode();
			}
			SetButtonState(getView(), ButtonStates.DISCONNECTED);
		} else {
			if (mCallback != null) {
				mCallback.SetOnlineMode();
			}
			SetButtonState(getView(), ButtonStates.CONNECTED);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		StopCameraVideoInfo();
	}

	/*
	 * Broadcast receiver to receive user's email address after signing in with
	 * Google
	 */
	private BroadcastReceiver mGoogleSignedInReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG,
					"Successful signIn broadcast received.  Email selected: "
							+ intent.getStringExtra("email"));
			SharedPreferences settings = getActivity().getSharedPreferences(
					"accountInfo", Context.MODE_MULTI_PROCESS);
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("googleEmail", intent.getStringExtra("email"));
			editor.putString("xmppUser", intent.getStringExtra("user"));
			editor.putString("xmppToken", intent.getStringExtra("token"));
			editor.putString("gcmRegId", intent.getStringExtra("regId"));
			editor.commit();
			UpdateAccountStatus(getView());
		}
	};

	private void RegisterBroadcastReceivers() {
		Log.d(TAG, "Registering broadcast receivers");
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mGoogleSignedInReceiver,
				new IntentFilter("xmppGoogleSignedInBroadcast"));
	}

	private void DeregisterBroadcastReceivers() {
		Log.d(TAG, "Deregistering broadcast receivers");
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(
				mGoogleSignedInReceiver);
	}

	/**
	 * Does nothing when no request exists or it has already finished or been cancelled. Otherwise
	 * cancel(true) may interrupt a running request.
	 */
	private void StopCameraVideoInfo() {
		if (mTaskReq == null) {
			return;
		}
		if (mTaskReq.isCancelled() || mTaskReq.isDone()) {
			return;
		}
		mTaskReq.cancel(true);
	}

	/**
	 * Refreshes the free SD space from the service, then cancels every earlier helper request
	 * before issuing a new one, so at most one list request is in flight. The list arrives in
	 * OnCameraRequestGotVideoList.
	 */
	private void GetVideoInfo() {
		CameraRequestHelper.CameraStatus result = TekServiceGetCameraStatus(
				mModel, mIPAddress);
		if (result != null) {
			mSDCardFree = Integer
					.toString(((int) result.sdcardFree / 1000)) + " MB";
		}
		mCamHelper.cancelAllRequests();
		mTaskReq = mCamHelper.requestVideoList(mBaseURL, "camera");
	}

	/**
	 * AP mode always counts as valid, since the phone is then the hotspot and has no client SSID.
	 * For example, (null, false) and ("<unknown ssid>", false) give false, while any other
	 * non-empty SSID gives true.
	 */
	private boolean CheckSSIDValidity(String ssid, boolean isApMode) {
		if (((ssid != null) && (ssid.length() > 0) && !ssid
				.equalsIgnoreCase("<unknown ssid>")) || isApMode) {
			return true;
		}
		return false;
	}

	/**
	 * Central place where the button image, status texts and online or offline mode are changed.
	 * It returns early when the button or status text is missing from the given view.
	 */
	private void SetButtonState(View view, ButtonStates newState) {
		ImageButton imgButton = (ImageButton) view
				.findViewById(R.id.main_conn_btn);
		TextView txtView = (TextView) view.findViewById(R.id.splash_status);
		TextView txtCam = (TextView) view
				.findViewById(R.id.camera_status_txt);
		LinearLayout txtLayout = (LinearLayout) view.findViewById(R.id.camera_status_lay);

		if ((imgButton == null) || (txtView == null)) {
			Log.e(TAG, "Image and Text resource NULL!");
			return;
		}
		Log.i(TAG, "SetButtonState()");
		if (newState == ButtonStates.CONNECTED) {
			// Get the SSID
			boolean isApMode = WifiController.IsWifiAPMode(getActivity());
			String ssid = GetCurrentSSID();
			boolean ssidIsValid = CheckSSIDValidity(ssid, isApMode);
			if (!ssidIsValid) {
				Log.e(TAG,
						"Invalid SSID received");
				mIPAddress = "";
				mBaseURL = "";
				mFoundCam = false;
				imgButton.setImageDrawable(m_btn_draw_click2);
				txtView.setText(R.string.searching2);
				txtCam.setText("");
				txtLayout.setVisibility(View.GONE);
				if (mCallback != null) {
					mCallback.SetOfflineMode();
				}
			} else {
				// The video request starts before the UI changes; the camera panel becomes visible
				// only when the list arrives.
				GetVideoInfo();
				imgButton.setImageDrawable(m_btn_draw_connected);
				if (!isApMode) {
					txtView.setText(getString(R.string.connected) + " " + ssid);
				} else {
					txtView.setText(getString(R.string.connected) + " Local AP");
				}
				mFoundCam = true;
				if (mCallback != null) {
					mCallback.SetOnlineMode();
				}
			}
		} else if (newState == ButtonStates.CONNECTING) {
			txtCam.setText("");
			txtLayout.setVisibility(View.GONE);
			imgButton.setImageDrawable(m_btn_draw_cancel);
			txtView.setText(R.string.connecting);
		} else if (newState == ButtonStates.DISCONNECTED) {
			txtCam.setText("");
			txtLayout.setVisibility(View.GONE);
			imgButton.setImageDrawable(m_btn_draw_click2);
			txtView.setText(R.string.searching2);
			if (mCallback != null) {
				mCallback.SetOfflineMode();
			} else {
				Log.e(TAG, "Callback null");
			}
			mFoundCam = false;
		}

		mCurrentBtnState = newState;
	}

	/**
	 * An empty stored email is the only test for "signed out". The same button shows a sign-out
	 * image when signed in.
	 */
	private void UpdateAccountStatus(View view) {
		// Set the account status text view appropriately
		SharedPreferences settings = getActivity().getSharedPreferences(
				"accountInfo", Context.MODE_MULTI_PROCESS);
		String googleEmail = settings.getString("googleEmail", "");
		TextView signTxt = (TextView) view.findViewById(R.id.signin_status_txt);
		ImageButton imgBtn = (ImageButton) view.findViewById(R.id.sign_in_google);
		if (googleEmail.length() > 0) {
			imgBtn.setImageResource(R.drawable.sign_out);
			signTxt.setText(getResources().getString(R.string.signed_in) + ": "
					+ googleEmail);
		} else {
			imgBtn.setImageResource(R.drawable.sign_in_google);
			signTxt.setText(getResources().getString(R.string.not_signed_in));
		}
	}

	/**
	 * Used both on first view creation and when ReloadFragmentView rebuilds the layout; in the
	 * rebuild case savedInstanceState is null, so nothing is restored. tmpView is final so the
	 * click listener can update the view it was set up for.
	 */
	private void InitialiseView(View view, Bundle savedInstanceState) {
		final View tmpView;
		TekFinderActivity tekActiv = (TekFinderActivity) getActivity();
		tmpView = view;

		if (savedInstanceState != null) {
			String ipAddress = savedInstanceState.getString("IPAddress");
			String baseURL = savedInstanceState.getString("BaseURL");
			String model = savedInstanceState.getString("Model");
			if (tekActiv.TekCheckExistence(model, ipAddress)) {
				mIPAddress = ipAddress;
				mModel = model;
				mBaseURL = baseURL;
				Log.i(TAG, "Retrieving saved instance <" + mModel + "," + mIPAddress
						+ ">");
				SetButtonState(view, ButtonStates.CONNECTED);
			}
		}
		// Skipping the reset while CONNECTING keeps the cancel image across a rebuild in the
		// middle of a connect.
		if (!mFoundCam) {
			if (mCurrentBtnState != ButtonStates.CONNECTING) {
				SetButtonState(view, ButtonStates.DISCONNECTED);
			}
		}
		ImageButton imgButton = (ImageButton) view
				.findViewById(R.id.main_conn_btn);
		imgButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageButton imgBtn = (ImageButton) v
						.findViewById(R.id.main_conn_btn);
				// The shown drawable picks the action. Connect opens the mode dialog, cancel stops
				// the connect, and connected tells the activity and then disconnects.
				if (imgBtn.getDrawable() == m_btn_draw_click2) {
					SetButtonState(tmpView, ButtonStates.CONNECTING);
					ShowWifiConnOptions();
				} else if (imgBtn.getDrawable() == m_btn_draw_cancel) {
					SetButtonState(tmpView,
							ButtonStates.DISCONNECTED);
					CancelPressed();
				} else if (imgBtn.getDrawable() == m_btn_draw_connected ) {
					SetButtonState(tmpView,
							ButtonStates.DISCONNECTED);
					if (mCallback != null) {
						mCallback.OnDisconnectPressed();
					}
					ConnectedPressed();
				}
			}
		});
		UpdateAccountStatus(view);
		ImageButton signInButton = (ImageButton) view
				.findViewById(R.id.sign_in_google);
		signInButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SharedPreferences settings = getActivity().getSharedPreferences(
						"accountInfo", Context.MODE_MULTI_PROCESS);
				// A stored email means signed in, so the tap unregisters the device, with the
				// result in OnUnregisterDevRegIDTaskDone. Otherwise it opens the auth activity;
				// the account details are saved only by the receiver registered for
				// "xmppGoogleSignedInBroadcast".
				if (settings.getString("googleEmail", "").length() > 0) {
					mGCMHttpHelper = new GCMHTTPHelper(getActivity(),
							GlobalsLibCarAndroid.GCM_SENDER_ID, GlobalsKvideoV4.GCM_REG_ID,
							MainSplashConnectFragment.this);
					mGCMHttpHelper.UnregisterDeviceRegistrationID();
				} else {
					Intent signIn = new Intent(getActivity(),
							XMPPGoogleAuthActivity.class);
					signIn.putExtra("senderID", GlobalsLibCarAndroid.GCM_SENDER_ID);
					signIn.putExtra("pref_name", GlobalsKvideoV4.GCM_REG_ID);
					startActivity(signIn);
				}
			}
		});
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.i(TAG,
				"onViewCreated");
		InitialiseView(view, savedInstanceState);
		// Recorded after the view is built so later visibility checks can detect a rotation.
		mOrientation = getResources().getConfiguration().orientation;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		InitialiseButtonStates();
		// Retaining the instance keeps the camera fields and drawables across activity recreation,
		// and the layout is swapped by ReloadFragmentView.
		setRetainInstance(true);
		setHasOptionsMenu(true);
	}

	private Menu mOptionsMenu = null;

	/**
	 * Adding a friend needs a stored GCM registration ID; without one a notice is shown instead.
	 * It always returns false, so the event is not marked as consumed.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		super.onOptionsItemSelected(item);
		
		if (item.getItemId() == GlobalsLibCarAndroid.MENU_ITEM_ADD_FRIEND_ID) {
			// Add friend button pressed
			Log.i(TAG, "Add a friend button pressed");
			SharedPreferences settings = getActivity().getSharedPreferences(
					"accountInfo", Context.MODE_MULTI_PROCESS);
			String regId = settings.getString("gcmRegId", "");
			if (regId.length() <= 0) {
				new AlertDialog.Builder(getActivity())
						.setTitle(getResources().getString(R.string.not_signed_in))
						.setMessage(
								getResources().getString(R.string.add_friend_sign_in))
						.setNeutralButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										dialog.dismiss();
									}
								}).show();
			} else {
				Log.d(TAG, "Starting Addfriend activity");
				Intent addfriendActiv = new Intent(getActivity(),
						AddFriendActivity.class);
				startActivity(addfriendActiv);
			}
		}
		return false;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		menu.add(0, GlobalsLibCarAndroid.MENU_ITEM_ADD_FRIEND_ID, 0,
				R.string.add_friend);
	}

	/**
	 * Inflates the layout for the current orientation and copies the status text, camera text and
	 * button drawable from the old view. It then wires the new view through InitialiseView and
	 * swaps it in as the only child of mFrameLayout.
	 */
	private void ReloadFragmentView() {
		Log.d(TAG, "ReloadFragmentView()");
		LayoutInflater inflate = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View viewHolder;
		if (getResources()
				.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			viewHolder = inflate.inflate(R.layout.splash_layout_land, null);
		} else {
			viewHolder = inflate.inflate(R.layout.splash_layout, null);
		}
		TextView txtView = (TextView) getView().findViewById(
				R.id.splash_status);
		TextView txtCam = (TextView) getView().findViewById(
				R.id.camera_status_txt);
		ImageButton imgButton = (ImageButton) getView().findViewById(
				R.id.main_conn_btn);
		TextView txtView2 = (TextView) viewHolder.findViewById(R.id.splash_status);
		TextView txtCam2 = (TextView) viewHolder.findViewById(R.id.camera_status_txt);
		ImageButton imgButton2 = (ImageButton) viewHolder.findViewById(R.id.main_conn_btn);
		txtView2.setText(txtView.getText());
		txtCam2.setText(txtCam.getText());
		// Copying the same drawable instance keeps the identity checks in the click listener
		// working on the new button.
		imgButton2.setImageDrawable(imgButton.getDrawable());
		InitialiseView(viewHolder, null);

		mFrameLayout.removeAllViews();
		mFrameLayout.addView(viewHolder);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Reload fragment
		if (mFragmentVisible) {
			mOrientation = newConfig.orientation;
			ReloadFragmentView();
		} else if (mFoundCam) {
			mOrientation = newConfig.orientation;
			ReloadFragmentView();
		}
	}

	/**
	 * Stable container returned from onCreateView, so the inner layout can be replaced without
	 * replacing the fragment's root view.
	 */
	private FrameLayout mFrameLayout = null;

	/**
	 * Wraps the orientation-specific layout in mFrameLayout, which ReloadFragmentView later
	 * empties and refills.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup rootView,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, rootView, savedInstanceState);
		Log.i(TAG,
				"onCreateView");
		mFrameLayout = new FrameLayout(getActivity());
		View viewHolder;
		if (getResources()
				.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			viewHolder = inflater.inflate(R.layout.splash_layout_land, null);
		} else {
			viewHolder = inflater.inflate(R.layout.splash_layout, null);
		}
		mFrameLayout.addView(viewHolder);
		return mFrameLayout;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "Destroying app");
	}

	@Override
	public void OnCameraFound(HashMap<String, ArrayList<CameraFinderParcelable>> cams) {
		HashMap<String, ArrayList<CameraFinderParcelable>> curCams;
		
		if (!mFoundCam) {
			Log.i(TAG,
					"Camera not found.  Checking if any matches");
			curCams = TekServiceGetCameras();
			if (curCams.size() > 0) {
				for (Map.Entry<String, ArrayList<CameraFinderParcelable>> entry : curCams
						.entrySet()) {
					ArrayList<CameraFinderParcelable> value = entry.getValue();
					if (value.size() <= 0) {
						Log.e(TAG, "Bug (empty list).  Shouldn't be in here");
						return;
					}
					CameraFinderParcelable camFind = value.get(0); 
					HashMap<String, String> outMap = TekParcelableToArray(camFind);
					if (outMap == null) {
						Log.e(TAG, "Invalid CameraFinderParcelable variable");
						return;
					}
					mModel = outMap.get("Model");
					mIPAddress = outMap.get("IPAddress");
					mBaseURL = outMap.get("BaseURL");
					mVersionStr = outMap.get("Version");
					CameraRequestHelper.CameraStatus result = TekServiceGetCameraStatus(
							mModel, mIPAddress);
					if (result != null) {
						mSDCardFree = Integer.toString(((int) result.sdcardFree / 1000))
								+ " MB";
					}
					/* Update Application for the selected Device */
					TekFinderApplication app = (TekFinderApplication) getActivity().getApplication();
					app.mApplicationSelectedCamDevType = mModel;
					app.mApplicationSelectedCamIPAddress = mIPAddress;
					Log.i(TAG, "Connecting to device <" + mModel
							+ "> IP <" + mIPAddress + ">");
					SetButtonState(getView(), ButtonStates.CONNECTED);
				}
				return;
			}
			Log.e(TAG, "Bug (callback).  Shouldn't be in here");
		} 
	}

	@Override
	public void OnCameraLost(HashMap<String, ArrayList<CameraFinderParcelable>> cams) {
		if ((mModel.length() > 0) && (mIPAddress.length() > 0)) {
			if (TekCheckExistence(mModel, mIPAddress) == false) {
				Log.i(TAG, "Camera lost");
				mFoundCam = false;
				mIPAddress = "";
				mBaseURL = "";
				TekFinderApplication app = (TekFinderApplication) getActivity().getApplication();
				app.mApplicationSelectedCamDevType = "";
				app.mApplicationSelectedCamIPAddress = "";
				SetButtonState(getView(), ButtonStates.DISCONNECTED);
			}
		}
	}

	@Override
	public void OnFragmentVisibilityChange(boolean visible) {
		if (visible) {
			int newOrient = getResources().getConfiguration().orientation;
			// Catches rotations that happened while the fragment was hidden and so were skipped by
			// onConfigurationChanged. Before its view is made there is nothing to reload.
			if (mOrientation != newOrient && getView() != null) {
				Log.d(TAG, "Visible but orientation not the same");
				mOrientation = newOrient;
				ReloadFragmentView();
			}
			// Re-requests the video list each time the fragment is shown with a camera connected,
			// so the panel reflects recordings made in the meantime.
			if (mFoundCam) {
				GetVideoInfo();
			}
		}
		mFragmentVisible = visible;
	}

	@Override
	public void OnCameraRequestGotVideoList(boolean success,
			ArrayList<CameraRequestHelper.Video> videos) {
		Integer emergCamVidCnt = 0;

		mCamVidCnt = videos.size();
		for (CameraRequestHelper.Video vid : videos) {
			if (vid.name.contains("EMG")) {
				++emergCamVidCnt;
			}
		}
		// The count is copied into a final variable so the anonymous Runnable can capture it; the
		// views are then updated on the UI thread.
		final Integer tmpCntObj = emergCamVidCnt;
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				LinearLayout txtLayout = (LinearLayout) getView()
						.findViewById(R.id.camera_status_lay);
				TextView txtView = (TextView) getView().findViewById(
						R.id.camera_status_txt);
				String txtToSet = "FW: " + mVersionStr
						+ "\n"
						+ getResources()
								.getString(R.string.no_vid_found)
						+ " "
						+ mCamVidCnt
						+ "\n"
						+ getResources().getString(
								R.string.no_emg_vid_found)
						+ " "
						+ String.valueOf(tmpCntObj)
						+ "\n"
						+ getResources()
								.getString(R.string.sd_free_space)
						+ " " + mSDCardFree;
				txtView.setText(txtToSet);

				txtLayout.setVisibility(View.VISIBLE);
			}
		});
	}

	@Override
	public void onStart() {
		super.onStart();

		RegisterBroadcastReceivers();
	}

	@Override
	public void onStop() {
		super.onStop();
		
		DeregisterBroadcastReceivers();
	}

	@Override
	public void OnCameraRequestGotVideoThumbnail(boolean success, CameraRequestHelper.Video video) {
		// Nothing to do here yet
	}
	
	@Override
	public void OnCameraRequestGotVideoDetails(boolean success, CameraRequestHelper.Video video) {
	}

	@Override
	public void OnGetDevRegIDTaskDone(String regId) {
		Log.i(TAG,"OnGetDevRegIDTaskDone");
		SharedPreferences settings = getActivity().getSharedPreferences(
				"accountInfo", Context.MODE_MULTI_PROCESS);
		Log.i(TAG,"Registration ID <" + settings.getString("gcmRegId", "") + ">");
	}

	@Override
	public void OnUnregisterDevRegIDTaskDone(boolean success) {
		Log.i(TAG,"OnUnregisterDevRegIDTaskDone");
	    SharedPreferences settings = getActivity().getSharedPreferences(
	            "accountInfo", Context.MODE_MULTI_PROCESS);
		if (success) {
	        // Clear account information
	        SharedPreferences.Editor editor = settings.edit();
	        editor.remove("googleEmail");
	        editor.remove("xmppUser");
	        editor.remove("xmppToken");
	        editor.remove("gcmRegId");
	        editor.commit();
	        UpdateAccountStatus(getView());
		} else {
			new AlertDialog.Builder(getActivity())
					.setTitle("Sign out failed")
					.setMessage("Check the internet connection and try again.")
					.setNeutralButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							}).show();
		}
	}
}
