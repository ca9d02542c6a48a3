/*
 * Shows a device's settings as a list that is downloaded as XML over HTTP and parsed by
 * CameraXMLParser, and sends each change back as an XML POST. The root instance downloads on a
 * single background thread and installs a CameraSettingsAdapter on the UI thread. Tapping a row
 * opens a child editor chosen by the row's "type". An enum child builds its choices from its
 * arguments and hands the pick back to the fragment tagged "CameraSettings" through changeEnum.
 * Each change updates the row's map first and then posts it; the reply code decides whether to
 * reload, go back, keep the change or restore the old value, while a busy dialog covers each post.
 */
package com.cydenia.kvideo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Also listens for CameraSettingsAdapter widget changes; its int and switch callbacks post new
 * values with the same reply handling as changeEnum and changeString.
 */
public class CameraSettingsFragment extends Fragment  implements CameraSettingsAdapter.OnCameraSettingsWidgetChangedListener  {
	protected static final String TAG = "CameraSettingsActivity";
	protected static final int SHOW_SETTINGS = 2;
	protected static final int CHANGE_PRESET = 3;
	protected static final int CHANGE_ENUM = 4;
	/**
	 * Created lazily with one thread by beginSettingsDownload, so downloads and posts queued on it
	 * run one at a time in the order they were submitted.
	 */
	private ExecutorService _pool = null;
	private ListView _settingsListView = null;
	private ProgressBar _settingsDownloadProgress = null;
	private TextView errorMessage = null;
	/**
	 * Set from the parser's currentPreset after each successful parse.
	 */
	private int currentPreset=0;
	/**
	 * Position of the tapped enum row in the parent list; set on a child fragment before it is
	 * shown and handed back to the parent's changeEnum when a choice is picked.
	 */
	public int itemId =0;
	/**
	 * Held only while downloadUrl is connecting, so onDestroyView can cut a connect still in
	 * progress; cleared once the input stream is obtained.
	 */
	private HttpURLConnection currentConnection=null;
	/**
	 * Adapter from the last download; lets onCreateView rebuild the list without downloading again
	 * when the view is recreated, for example after returning from a child editor.
	 */
	private CameraSettingsAdapter _sa = null;
	/**
	 * apiAddress and apiURL joined with "/" form both the GET and POST address; onCreateView
	 * overwrites both from the arguments.
	 */
	public String apiURL="";
	public String apiAddress = "http://10.1.0.1/cgi-bin/";
	private RelativeLayout postOverlayLayout = null;
	private Dialog applyingChanges = null;
	/**
	 * Handshake flag between a finished post and the two-second timer started by lockUIForUpdates;
	 * see unlockUIDoneUpdates.
	 */
	private boolean canhide = false;
	/**
	 * Font name from the "custom_font" argument, forwarded to every child editor and adapter.
	 */
	private String customFont=null;
	

	// This interface allows Fragment to notify the containing Activity
	OnCameraSettingsFragmentListener mCallback;

	/**
	 * Host callback; the switch path calls it after a 204 reply, once the user acknowledges the
	 * warning_after message.
	 */
	public interface OnCameraSettingsFragmentListener {
		public void CameraSettingsRequestReconnect();
	}
	
	/**
	 * Casting here makes a host that lacks the interface fail when attached, instead of later when
	 * the reconnect callback is needed.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host Activity implements the callback interface
		try {
			// Keep the host as the listener so we can send events to it
			mCallback = (OnCameraSettingsFragmentListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement OnCameraSettingsFragmentListener");
		}
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 		
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_camera_settings, container, false);
        
        _settingsListView = (ListView) v.findViewById(R.id.settingsListView);
		_settingsDownloadProgress = (ProgressBar) v.findViewById(R.id.settingsDownloadProgress);
		errorMessage = (TextView) v.findViewById(R.id.errorMessage);
        // Stays hidden until a download fails; onFailMessage shows it.
        errorMessage.setVisibility(View.INVISIBLE);
        postOverlayLayout = (RelativeLayout) v.findViewById(R.id.postOverlayLayout);
		postOverlayLayout.setOnTouchListener(null);

		// Taps are dispatched by the kind of object behind the row: a HashMap setting opens an
		// editor chosen by its "type", and a MyEnum choice reports back to the root list.
		_settingsListView.setOnItemClickListener(new ListView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Exact class match, so rows from any other adapter type are ignored.
				if (parent.getAdapter().getClass() == CameraSettingsAdapter.class) {
					CameraSettingsAdapter sa = (CameraSettingsAdapter)parent.getAdapter();
					Object obj = sa.extractActualObject(position);
	        		if (obj.getClass() == HashMap.class )
	        		{
	        			@SuppressWarnings("unchecked")
						HashMap<String,String> dict = (HashMap<String,String>)obj;
	        			String type = dict.get("type");
						Bundle b = getArguments();
						int viewResId = R.id.realtabcontent;
						// getInt returns 0 when the key is absent, so children opened from here,
						// whose arguments lack CustomViewResID, place their own editors in
						// realtabcontent.
						int customViewResId = b.getInt("CustomViewResID");
						if (customViewResId > 0) viewResId = customViewResId;

	        			if (type.equals("enum"))
	        			{
	        	    		// Create new fragment and transaction
	        				CameraSettingsFragment newFragment = new CameraSettingsFragment();
	        				Bundle args = new Bundle();
	        				// The enum setting travels as a one-element list under "object", which
	        				// the child's onCreateView reads to build its choice list instead of
	        				// downloading.
	        				ArrayList<Object> serializableList = new ArrayList<Object>();
	        				serializableList.add(dict);
							args.putString("type", "hashmap");
							args.putSerializable("object", serializableList);
							args.putString("custom_font", customFont);
							// Copy over the apiAddress & apiURL settings from the parent
							args.putString("apiAddress", b.getString("apiAddress"));
							args.putString("apiURL", b.getString("apiURL"));
							newFragment.setArguments(args);
							 
							FragmentTransaction transaction = getFragmentManager().beginTransaction();
							// Remembers which parent row is being edited, so the child can name it
							// when it calls changeEnum.
							newFragment.itemId = position;
							// Replace whatever is in the fragment_container view with this fragment,
							// and add the transaction to the back stack so the user can navigate back
							transaction.replace(viewResId, newFragment, "settingsPop");
							// Popping this entry returns to the parent list; changeEnumXML pops it
							// right after queuing the post.
							transaction.addToBackStack(null);
							 
							// Commit the transaction
							transaction.commit();

	        			}
	        			else if (type.equals("string"))
	        			{
	        				// Because text entry may need a full keyboard, make it a Full screen popup
	        				TextEntryFragment newFragment = new TextEntryFragment();
							Bundle args = new Bundle();
							String name = dict.get("name");
							args.putString("value", dict.get("value"));
							args.putInt("id", position);
							String maxlen = dict.get("maxlen");
							String minlen = dict.get("minlen");
							args.putString("custom_font", customFont);
							// Both maxlen and minlen must hold integer text; parseInt throws on a
							// missing or non-numeric value.
							args.putInt("max", Integer.parseInt(maxlen));
							args.putInt("min", Integer.parseInt(minlen));
							// Characters not allowed in an SSID
							if (name.contains("SSID"))
							{
								args.putString("disabledChars", "?\"$[]\\+!#;");
							}
							newFragment.setArguments(args);
							 
							FragmentTransaction transaction = getFragmentManager().beginTransaction();

							transaction.replace(viewResId, newFragment, "settingsString");
							transaction.addToBackStack("settingsString");
							transaction.commit();
	    				}
	        			else if (type.equals("roi_trapezium"))
	        			{
	        				LDWSFragment newFragment = new LDWSFragment();
							Bundle args = new Bundle();
							args.putString("value", dict.get("value"));
							args.putInt("id", position);
							args.putString("type", "trapezium");
							args.putString("address", Uri.parse(apiAddress).getHost());
							args.putString("custom_font", customFont);
							newFragment.setArguments(args);
							 
							FragmentTransaction transaction = getFragmentManager().beginTransaction();

							transaction.replace(viewResId, newFragment, "settingsROI");
							transaction.addToBackStack("settingsROI");
							transaction.commit();
	    				}
	        			else if (type.equals("roi_horz_hood"))
	        			{
	        				// Same editor and back-stack name as the trapezium case, differing
	        				// only in the "type" argument.
	        				LDWSFragment newFragment = new LDWSFragment();
							Bundle args = new Bundle();
							args.putString("value", dict.get("value"));
							args.putInt("id", position);
							args.putString("type", "horizon");
							args.putString("address", Uri.parse(apiAddress).getHost());
							args.putString("custom_font", customFont);
							newFragment.setArguments(args);
							 
							FragmentTransaction transaction = getFragmentManager().beginTransaction();

							transaction.replace(viewResId, newFragment, "settingsROI");
							transaction.addToBackStack("settingsROI");
							transaction.commit();
	    				}
	        			else if (type.equals("datetime"))
	        			{
							DateTimeFragment newFragment = new DateTimeFragment();
							Bundle args = new Bundle();
							args.putString("value", dict.get("value"));
							args.putInt("id", position);
							args.putString("custom_font", customFont);
							newFragment.setArguments(args);
							 
							FragmentTransaction transaction = getFragmentManager().beginTransaction();

							transaction.replace(viewResId, newFragment, "datetime");
							transaction.addToBackStack("datetime");
							transaction.commit();
	    				}
	        		}
	        		else if (obj.getClass() == CameraXMLParser.MyEnum.class )
	        		{
	        			CameraXMLParser.MyEnum e = (CameraXMLParser.MyEnum)obj;
	        			
	        			// The pick is applied by the root list fragment found through its
	        			// "CameraSettings" tag, using the parent row position saved in itemId.
	        			Fragment frag = getFragmentManager().findFragmentByTag("CameraSettings");
	        			CameraSettingsFragment sfrag = (CameraSettingsFragment)frag;
	        			sfrag.changeEnum(itemId,e.name);
	        			
	        		}
				}
			}
			
		});
		// See if we were passed a new view
		ArrayList<Object> itemlist = null;
		
		// Arguments hold either a one-element "object" list, for an enum child, or nothing under
		// that key, for the root view that downloads.
		Bundle b = getArguments();
		if (b != null)
		{
			itemlist = (ArrayList<Object>) b.getSerializable("object");
			
			
		}
		// These three values are read on every view creation and replace the field defaults;
		// getString gives null for a missing key.
		apiAddress = b.getString("apiAddress");
		apiURL = b.getString("apiURL");
		customFont = b.getString("custom_font");
		if (itemlist != null)
		{
			_settingsDownloadProgress.setVisibility(View.INVISIBLE);
        	// Generate the view from the HashMap instead of downloading it
    		Object obj = itemlist.get(0);
    		// Only an enum HashMap builds a list here; any other entry leaves the list empty.
    		if (obj.getClass() == HashMap.class )
    		{
    			@SuppressWarnings("unchecked")
				HashMap<String,String> dict = (HashMap<String,String>)obj;
    			String type = dict.get("type");
    			if (type.equals("enum"))
    			{

    				// Example: vals "Low,Medium,High" with value "Medium" gives three MyEnum rows,
    				// with only Medium marked selected.
    				String items[] = dict.get("vals").split(",");
    				ArrayList<Object> list = new ArrayList<Object>();
    				String currentenum = dict.get("value");
    				
    				
    				for (int i=0;i<items.length;i++)
    				{
    					boolean selected = false;
    					if (items[i].equals(currentenum)) selected = true;
    					CameraXMLParser.MyEnum e = new CameraXMLParser.MyEnum(items[i],selected,null);
    					list.add(e);
    				}
    				CameraSettingsAdapter sa;
    				String font = getArguments().getString("custom_font");
    				// This fragment is the widget listener, though taps on these rows go through
    				// the click handler above.
    				sa = new CameraSettingsAdapter(getActivity(), list, this, font);
    				sa.setNotifyOnChange(true);
    	        	_settingsListView.setVisibility(View.VISIBLE);
    	    		_settingsDownloadProgress.setVisibility(View.INVISIBLE);
    	    		_settingsListView.setAdapter(sa);
    	    		_settingsListView.invalidate();
    			}
    		}
			
		}
		else
		{
			// Start a new download
			if (_sa == null)
			{
				// A fresh instance downloads; a recreated view of an instance that already
				// downloaded reuses _sa.
				beginSettingsDownload();
			}
			else
			{
	        	_settingsListView.setVisibility(View.VISIBLE);
	    		_settingsDownloadProgress.setVisibility(View.INVISIBLE);
	    		_settingsListView.setAdapter(_sa);
	    		_settingsListView.invalidate();

			}

		}
      
        return v;
    }

    /**
     * Acts only for the root view; queues a GET, parse and list rebuild on the worker thread. It
     * is also called after a 205 reply to reload the list, which stays hidden until
     * buildListObject shows the new adapter.
     */
    private void beginSettingsDownload() {
		ArrayList<Object> itemlist = null;
		
		Bundle b = getArguments();
		if (b != null)
		{
			itemlist = (ArrayList<Object>) b.getSerializable("object");
		}
		if (itemlist == null) {
			// Start a new download
			if (_pool == null)
				_pool  = Executors.newFixedThreadPool(1);
			_settingsListView.setVisibility(View.INVISIBLE);
			_settingsListView.invalidate();
			FutureTask<Integer> downloadTask = new FutureTask<Integer>(new Runnable() {
				@Override
				public void run() {
					InputStream is = null;
					try {
						is = downloadUrl(apiAddress+"/"+apiURL);
						// Parse the settings XML
						CameraXMLParser sparser = new CameraXMLParser();
						try {
							ArrayList<Object> settings = sparser.parse(is);
							currentPreset  = sparser.currentPreset;
							// buildListObject switches to the UI thread itself, since this runs on
							// the worker.
							buildListObject(settings);

						} catch (XmlPullParserException e) {
							// Parse and connection failures each show their own message and hide
							// the progress bar.
							onFailMessage(getResources().getString(R.string.xml_parsing_error));
						}

					} catch (IOException e) {
						onFailMessage(getResources().getString(R.string.connection_error));
					}
					finally 
					{
						// The stream is closed after parsing ends, whether or not the parse
						// succeeded.
						if (is != null) {
							try {
								is.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				}
			},0);
			_pool.execute(downloadTask);
		}
    
    }
	/**
	 * Called from the worker thread, so the view changes are posted to the UI thread.
	 */
	private void onFailMessage(String message) {
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_settingsDownloadProgress.setVisibility(View.INVISIBLE);
				errorMessage.setText(message);
				errorMessage.setVisibility(View.VISIBLE);
			}
		});
	}
    @Override
    public void onDestroyView()
    {
    	super.onDestroyView();
    	// Disconnects only while downloadUrl is still between opening and receiving the stream.
    	if (currentConnection != null)
    	{
    		currentConnection.disconnect();
    	}
    }
    
    
    // Given a string representation of a URL, sets up a connection and gets
    // an input stream.
    private InputStream downloadUrl(String urlString) throws IOException {
		// Locale.toString gives a code such as "en_US", so the request becomes "...?locale=en_US".
		String locale_code = Locale.getDefault().toString();
        URL url = new URL(urlString+"?locale="+locale_code);
        currentConnection = (HttpURLConnection) url.openConnection();
        KUtils.KVIDEO_DEBUG(Log.DEBUG, TAG, "settings download "+urlString);

        try {
			SSLTrustModifier.relaxHostChecking(currentConnection);
		} catch (KeyManagementException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}
        // Start the query
		currentConnection.setReadTimeout(5000 /* milliseconds */);
		// With both timeouts at 5000 ms, a silent device makes the download fail with an
		// IOException, shown as the connection error.
		currentConnection.setConnectTimeout(5000 /* milliseconds */);
		currentConnection.setRequestMethod("GET");
        currentConnection.setDoInput(true);

        currentConnection.connect();
        
        InputStream stream = currentConnection.getInputStream();
        // Cleared once the stream exists, so onDestroyView no longer disconnects it; the caller
        // closes the stream.
        currentConnection = null;
        return stream;
    }
	    
    private StringBuilder inputStreamToString(InputStream is) {
        String line = "";
        StringBuilder total = new StringBuilder();
        
        // Wrap a BufferedReader around the InputStream
        BufferedReader rd = new BufferedReader(new InputStreamReader(is));
 
        // Read response until the end
        try {
            while ((line = rd.readLine()) != null) { 
                total.append(line); 
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
         
        // Return full string
        return total;
    }
	
	// Post the settings XML to the camera
	private int postUrl(String url, String xml) {
		// invalidate the view, stopping responders from interfering
		lockUIForUpdates();
		// Runs on the worker thread; returns the HTTP status, or -1 if the request throws. The
		// busy dialog is raised first so the list cannot be changed while the post is in flight.
		String locale_code = Locale.getDefault().toString();
		HttpClient httpclient = Helpers.getNewHttpClient();
		HttpPost httppost = new HttpPost(url+"?locale="+locale_code);

		try {
			httppost.setEntity(new StringEntity(xml,"UTF-8"));
			HttpResponse response = httpclient.execute(httppost);
			// The finally block still runs before this value is returned, shutting down the
			// client's connections and releasing the busy dialog.
			return response.getStatusLine().getStatusCode();

		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally
		{
			httpclient.getConnectionManager().shutdown();
			unlockUIDoneUpdates();
		}
		// -1 falls into each caller's non-200 branch, so a failed request restores the old value.
		return -1;
	}
	    	
	private void printListObject(List list, String indent)
	{
    	for (int i=0;i<list.size();i++)
    	{
    		Object obj = list.get(i);
    		if (obj.getClass() == CameraXMLParser.Section.class )
    		{
    			CameraXMLParser.Section s = (CameraXMLParser.Section)obj;
    			printListObject(s.items,indent+"  ");    			
    		}
    		else if (obj.getClass() == HashMap.class )
    		{
    			@SuppressWarnings("unchecked")
				Map<String,String> map = (Map<String,String>)obj;
    		}
    	}				

	}
	
	/**
	 * Called from the worker thread; the adapter is built and installed on the UI thread and
	 * cached in _sa for view recreation.
	 */
	private void buildListObject(final ArrayList<Object> list)
	{
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CameraSettingsAdapter sa;
				String font = getArguments().getString("custom_font");
				sa = new CameraSettingsAdapter(getActivity(), list, CameraSettingsFragment.this, font);
				_sa  = sa;
	
				sa.setNotifyOnChange(true);
				_settingsListView.setVisibility(View.VISIBLE);
				_settingsDownloadProgress.setVisibility(View.INVISIBLE);
				_settingsListView.setAdapter(sa);
				_settingsListView.invalidate();
			}});
	}
	
	public void changeEnumXML(final CameraSettingsAdapter sa,final HashMap<String,String> map,Object obj, final String enumname)
	{
		// The XML and the old value are taken before the map changes, so a rejected post can
		// restore oldvalue.
		final String xml = sa.buildXMLForItem(obj,enumname);
		final String oldvalue = map.get("value");
		// Change the actual value
		if (map.get("type").equals("enum"))
		{
			// Only enum rows get the new name stored locally; other row types still post but keep
			// their shown value.
			map.put("value",enumname);
		}
		// The list redraws at once with the new value, before the device answers.
		sa.notifyDataSetChanged();
		FutureTask<Integer> postTask = new FutureTask<Integer>(new Runnable() {
			@Override
			public void run() {
			int resp = postUrl(apiAddress+"/"+apiURL,xml);
			// 205 reloads the settings, 204 pops the back stack, 200 keeps the change, and any
			// other code, including -1, restores oldvalue and redraws.
			if (resp == 205)
			{
				// refresh
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						beginSettingsDownload();
					}
					});
			}
			else if (resp == 204)
			{
				// go back
				getFragmentManager().popBackStack();
			}
			else if (resp != 200)
			{
				map.put("value", oldvalue);
				
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						sa.notifyDataSetChanged();
					}});
			}

			
		}}, 0);
		// The post goes to this root fragment's pool, then the enum child is popped so the parent
		// list shows while the post runs.
		_pool.execute(postTask);
		getFragmentManager().popBackStack();

	}

	public void changeEnum(int enumid,final String enumname)
	{
		// Only positive row positions are acted on.
		if (enumid > 0)
		{
			final CameraSettingsAdapter sa = (CameraSettingsAdapter)_settingsListView.getAdapter();
			final Object obj =	sa.extractActualObject(enumid);
			if (obj.getClass() == HashMap.class )
			{
				@SuppressWarnings("unchecked")
			   final HashMap<String,String> map = (HashMap<String,String>)obj;
				final String warning = map.get("warning");
				final String warning_before = map.get("warning_before");
				// A warning of "YES" or any warning_before text asks for confirmation first;
				// declining leaves the value unchanged and posts nothing.
				if ((warning != null && warning.equals("YES")) || (warning_before != null))
				{
				     DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialog, int which) {
				            switch (which){
				            case DialogInterface.BUTTON_POSITIVE:
				                //Yes button clicked
								changeEnumXML(sa, map,obj,enumname);
				                break;

				            case DialogInterface.BUTTON_NEGATIVE:
				                //No button clicked
				                break;
				            }
				        }
				    };
					// Example: with no warning_before and name "Auto_Record", the message is the
					// settings_change_warning text followed by "Auto Record" in quotes.
					String message = warning_before;
					if (warning_before == null)
					{
						message = getActivity().getResources().getString(R.string.settings_change_warning);
						message += " \""+map.get("name").replace('_', ' ')+"\"";
					}
				    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				    builder.setMessage(message).setPositiveButton(R.string.confirm, dialogClickListener)
				        .setNegativeButton(R.string.deny, dialogClickListener).show();
				}
				else
				{
					changeEnumXML(sa, map,obj,enumname);
				}
			}
		}
	}
	
	public void changeString(int id,final String value)
	{

		// Applies new text to the row at id; the map is updated and redrawn before posting, with
		// the same reply handling as changeEnumXML but without an extra pop.
		final CameraSettingsAdapter sa = (CameraSettingsAdapter)_settingsListView.getAdapter();
		final Object obj =	sa.extractActualObject(id);
		if (obj.getClass() == HashMap.class )
		{
			final String xml = sa.buildXMLForItem(obj,value);
			
			// Change the actual value

			@SuppressWarnings("unchecked")
			final HashMap<String,String> map = (HashMap<String,String>)obj;
			final String oldvalue = map.get("value");
			map.put("value",value);
			sa.notifyDataSetChanged();
			FutureTask<Integer> postTask = new FutureTask<Integer>(new Runnable() {
				@Override
				public void run() {
				int resp = postUrl(apiAddress+"/"+apiURL,xml);
				if (resp == 205)
				{
					// refresh
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							beginSettingsDownload();
						}
						});
				}
				else if (resp == 204)
				{
					// go back
					getFragmentManager().popBackStack();
				}
				else if (resp != 200)
				{
					map.put("value", oldvalue);
					
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							sa.notifyDataSetChanged();
						}});
				}
				
			}}, 0);
			_pool.execute(postTask);
		}
	}

	/**
	 * Callback for numeric widgets; the caller's oldvalue is what a rejected post restores, since
	 * the map already holds newvalue when the reply arrives.
	 */
	@Override
	public void OnCameraSettingsWidgetInt(final Object obj,final String oldvalue,final String newvalue) {
		final CameraSettingsAdapter sa = (CameraSettingsAdapter)_settingsListView.getAdapter();
		if (obj.getClass() == HashMap.class )
		{
			final String xml = sa.buildXMLForItem(obj,newvalue);
			// Change the actual value
			@SuppressWarnings("unchecked")
			final HashMap<String,String> map = (HashMap<String,String>)obj;
			map.put("value",newvalue);
			sa.notifyDataSetChanged();
			FutureTask<Integer> postTask = new FutureTask<Integer>(new Runnable() {
				@Override
				public void run() {
					int resp = postUrl(apiAddress+"/"+apiURL,xml);
					if (resp == 205)
					{
						// refresh
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								beginSettingsDownload();
							}
							});
					}
					else if (resp == 204)
					{
						// go back
						getFragmentManager().popBackStack();
					}
					else if (resp != 200)
					{
						// something went wrong, change back
						map.put("value", oldvalue);
						getActivity().runOnUiThread(new Runnable() {
							@Override
							public void run() {
								sa.notifyDataSetChanged();
							}});
					}
				}},0);
			_pool.execute(postTask);
		}
	}
	private void postWidgetSwitchXML(final CameraSettingsAdapter sa,final HashMap<String,String> map,Object obj, final boolean on)
	{
		// Switch values are stored and posted as "1" or "0".
		final String xml = sa.buildXMLForItem(obj,on ? "1" : "0");
		// Change the actual value
		map.put("value", on ? "1" : "0");
		sa.notifyDataSetChanged();
		FutureTask<Integer> postTask = new FutureTask<Integer>(new Runnable() {
			@Override
			public void run() {
				final int resp = postUrl(apiAddress+"/"+apiURL,xml);
				// Captured here so the dialog's click handler can still reach the activity after
				// the reply.
				final Activity activity = getActivity();
				// Covers every code from 200 to 299; a warning_after text, if present, is shown,
				// and acknowledging it asks the host to reconnect only when the reply was 204.
				if (resp - 200 >= 0 && resp < 300)
				{
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							String warning = map.get("warning_after");
							if (warning != null)
							{
							     DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
							        @Override
							        public void onClick(DialogInterface dialog, int which) {
							        	
							        	(activity).runOnUiThread(new Runnable() {
											@Override
											public void run() {
												if (resp == 204)
												{
													mCallback.CameraSettingsRequestReconnect();
												}
											}});
							        }
							    };
							    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							    builder.setMessage(warning).setPositiveButton(R.string.ok, dialogClickListener).show();

							}
							else
							{
								Log.i(TAG,"Warning is null: "+map.toString());
							}
						}
					});

				}

				// These branches run regardless of the dialog above, so a 204 both shows
				// warning_after and goes back at once.
				if (resp == 205)
				{
					// refresh
					Log.i(TAG,"Refresh camera settings");
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							beginSettingsDownload();
						}
					});
				}
				else if (resp == 204)
				{
					// go back
					Log.i(TAG,"Go back to root settings");
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Posted to the UI thread and applied immediately, unlike the enum and
							// text paths.
							getFragmentManager().popBackStackImmediate();
						}
					});
				}
				else if (resp != 200)
				{
					// something went wrong, change back
					Log.i(TAG,"Failed to post camera settings, changing back to old");
					// Restores the opposite of on, which is the value before the switch moved.
					map.put("value", on ? "0" : "1");
					getActivity().runOnUiThread(new Runnable() {
						@Override
						public void run() {
							sa.notifyDataSetChanged();
						}});
				}
				else
				{
					Log.i(TAG,"Posted camera settings");
				}
				

			}}, 0);
		_pool.execute(postTask);
	}

	@Override
	public void OnCameraSettingsWidgetSwitch(final Object obj,final boolean on) {
		final CameraSettingsAdapter sa = (CameraSettingsAdapter)_settingsListView.getAdapter();
		if (obj.getClass() == HashMap.class )
		{
			
			@SuppressWarnings("unchecked")
			final HashMap<String,String> map = (HashMap<String,String>)obj;
			final String warning = map.get("warning");
			final String warning_before = map.get("warning_before");
			// Same confirmation rule as changeEnum: a warning of "YES" or a warning_before text
			// asks first.
			if ((warning != null && warning.equals("YES")) || (warning_before != null))
			{
			     DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			        @Override
			        public void onClick(DialogInterface dialog, int which) {
			            switch (which){
			            case DialogInterface.BUTTON_POSITIVE:
			                //Yes button clicked
			            	postWidgetSwitchXML(sa, map, obj, on);
			                break;

			            case DialogInterface.BUTTON_NEGATIVE:
			                //No button clicked
							map.put("value", on ? "0" : "1");
							// Declining writes back the pre-switch value and redraws so the switch
							// returns to its old position.
							getActivity().runOnUiThread(new Runnable() {
								@Override
								public void run() {
									sa.notifyDataSetChanged();
								}});
			                break;
			            }
			        }
			    };
				String message = warning_before;
				if (warning_before == null)
				{
					 message = getActivity().getResources().getString(R.string.settings_change_warning);
					 message += " \""+map.get("name").replace('_', ' ')+"\"";
				}
			    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			    builder.setMessage(message).setPositiveButton(R.string.confirm, dialogClickListener)
			        .setNegativeButton(R.string.deny, dialogClickListener).show();				
			}
			else
			{
				postWidgetSwitchXML(sa, map, obj, on);
			}
		}
	}
	
	// Will check, and if we can, then dismiss the busy dialog
	public void unlockUIDoneUpdates()
	{
		// See if anything is active
		if (canhide)
		{
			// The second unlock call of each lock cycle dismisses the dialog: a post ending at 0.5
			// s only sets canhide and the timer at 2 s closes it; a post taking 5 s closes it when
			// it ends, the timer having set canhide at 2 s. Without an activity the dismissal runs
			// on the calling thread.
			if (getActivity() != null){
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (applyingChanges != null)
						{
							applyingChanges.dismiss();
							applyingChanges = null;
						}
					}
				});
			} else {
				if (applyingChanges != null)
				{
					applyingChanges.dismiss();
					applyingChanges = null;
				}
			}
		}
		else
		{
			// First of the two callers in this cycle; the next call dismisses.
			canhide = true;
		}
	}
	
	public void lockUIForUpdates()
	{
		// Reset before the dialog is shown, so the new cycle needs both the post's end and its own
		// timer.
		canhide = false;
	    getActivity().runOnUiThread(new Runnable() {			
			@Override
			public void run() {
				applyingChanges = new Dialog(getActivity(), R.style.ApplyingSettings);
				applyingChanges.setContentView(R.layout.applying_settings_layout);
				// FLAG_NOT_TOUCH_MODAL lets touches outside the dialog reach the windows behind
				// it, and setCancelable(false) stops the back key from dismissing it.
				applyingChanges.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
				applyingChanges.setCancelable(false);
				applyingChanges.show();
				// Prevent hanging
				Handler handler = new Handler();
		        // Created on the UI thread, so this timer call runs there after 2000 ms; it counts
		        // as one of the two unlock calls, keeping the dialog up at least two seconds.
		        handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						unlockUIDoneUpdates();
					}}, 2000);			

			}});
	}
}
