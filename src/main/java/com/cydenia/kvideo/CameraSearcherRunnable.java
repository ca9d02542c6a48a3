package com.cydenia.kvideo;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.ByteArrayEntity;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParserException;

public class CameraSearcherRunnable implements Runnable {
	private static final String TAG = "PingerRunnable";
	private static boolean DEBUG = true;
	public static final String LOCAL_PING_BROADCAST = "localPingBroadcast";
	public static final String LOCAL_PING_BROADCAST_CONSTANT = "localPingBroadcastConstant";
	public static final String CAMERA_FIRMWARE_UPDATE_REQUIRED_BROADCAST = "cameraFirmwareUpdateRequired";
	private static final int LISTEN_PORT = 5000;
	private static final String MULTI_GROUP = "225.0.0.37";
	private static final int MULTI_PORT = 12345;
	public volatile boolean running = false;
	private volatile boolean listening = false;

	public boolean connected = false;
	private Integer _retries = 0;
	private Context _context;
	private boolean serverOn = false;
	private boolean multiOn = false;
	private String cameraIP = "";
	private ServerSocket listener = null;
	private String model = null;
	private ArrayList<String> models = null;
	private WifiManager.MulticastLock mLock = null;
	private String format = "xml";

	private String minVersion = null;
	private String bundledVersion = null;
	private String minUpgradeableVersion = null;

	public boolean upgradeOverride = false;

	private boolean authenticated = false;

	private boolean doneOnce = false;

	public CameraSearcherRunnable(Context context,
								  String model,
								  String minUpgradeableVersion,
								  String minVersion,
								  String bundledVersion) {
		this._context = context;
		this.model = model;
		this.minVersion = minVersion;
		this.bundledVersion = bundledVersion;
		this.minUpgradeableVersion = minUpgradeableVersion;
	}

	public CameraSearcherRunnable(Context context,
								  String model,
								  String minUpgradeableVersion,
								  String minVersion,
								  String bundledVersion,
								  String format) {
		this._context = context;
		this.model = model;
		this.minVersion = minVersion;
		this.bundledVersion = bundledVersion;
		this.minUpgradeableVersion = minUpgradeableVersion;
		this.format = format;
	}

	public CameraSearcherRunnable(Context context,
								  ArrayList<String> models,
								  String minUpgradeableVersion,
								  String minVersion,
								  String bundledVersion) {
		this._context = context;
		this.models = models;
		this.minVersion = minVersion;
		this.bundledVersion = bundledVersion;
		this.minUpgradeableVersion = minUpgradeableVersion;
	}

	public CameraSearcherRunnable(Context context,
								  ArrayList<String> models,
								  String minUpgradeableVersion,
								  String minVersion,
								  String bundledVersion,
								  String format) {
		this._context = context;
		this.models = models;
		this.minVersion = minVersion;
		this.bundledVersion = bundledVersion;
		this.minUpgradeableVersion = minUpgradeableVersion;
		this.format = format;
	}

	public synchronized void forceRestart() {
		_retries = 0;
		connected = false;
		authenticated = false;
		Intent intent = new Intent(LOCAL_PING_BROADCAST);
		intent.putExtra("connected", connected);
		intent.putExtra("address", "");
		LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
	}

	public static String normalisedVersion( String version ) {
		return normalisedVersion( version, ".", 5 );
	}

	public static String normalisedVersion( String version, String sep, int maxWidth ) {
		String[] split = Pattern.compile(sep, Pattern.LITERAL).split(version);
		StringBuilder sb = new StringBuilder();
		for (String s : split) {
			String p = s.replaceFirst("^0+(?!$)", "");
			sb.append(String.format("%" + maxWidth +'s', p));
		}
		return sb.toString();
	}


	@Override
	public void run() {
		running = true;
		InetAddress sessAddr = null;
		MulticastSocket mcast = null;
		upgradeOverride = false;
		authenticated = false;

		while (running) {
			if (!serverOn) {
				// threaded tcp listener
				try {
					listener = new ServerSocket();
					listener.setReuseAddress(true);
					listener.setSoTimeout(7500);
					listener.bind(new InetSocketAddress(LISTEN_PORT));
					if (listener != null) {
						serverOn = true;
						new Thread(new Runnable() {
							public void run() {
								listening = true;
								Socket sock = null;
								if (DEBUG) Log.i(TAG, "Starting camera listener");
								while (listening) {
									try {
										sock = listener.accept();
										InputStreamReader r = new InputStreamReader(sock.getInputStream(), "US-ASCII");
										StringBuffer sbuf = new StringBuffer();
										int intch;
										while ((intch = r.read()) != -1) {
											char ch = (char)intch;
											if (ch != '\u0000') sbuf.append(ch);
										}
										String msg = new String(sbuf);
										if (DEBUG) Log.i(TAG, "Got message: " + msg);
										boolean sendBroadcast = true;
										try {
											JSONObject json = new JSONObject(msg);
											JSONObject json_addr = json.getJSONObject("address");

											JSONObject json_version = json.getJSONObject("version");
											JSONObject json_time = null;
											if (json.has("time")) json_time = json.getJSONObject("time");
											JSONObject json_model;
											if (json.has("model_short")) json_model = json.getJSONObject("model_short");
											else json_model = json.getJSONObject("model");

											String str_addr = json_addr.getString("value");
											String str_version = json_version.getString("value");
											String str_model = json_model.getString("value");

											// check firmware for JSON
											if (str_version != null) {
												if (minVersion != null) {
													String minUpgrade = normalisedVersion(minUpgradeableVersion);
													String camVersion = normalisedVersion(str_version);
													String bundledVer = normalisedVersion(bundledVersion);
													String minVersionO = normalisedVersion(minVersion);

													int lower_bound_upgrade = camVersion.compareTo(minUpgrade);
													int lower_bound_required = camVersion.compareTo(bundledVer);
													int upper_bound_required = minVersionO.compareTo(camVersion);
													if (lower_bound_upgrade >= 0 && lower_bound_required < 0) {
														KUtils.KVIDEO_DEBUG(KUtils.KVIDEO_DEBUG_VERBOSE, TAG, "Firmware update required we have: " + bundledVersion + ", camera has: " + str_version);
														sendBroadcast = false;
														if (!doneOnce) {
															Intent intent = new Intent(CAMERA_FIRMWARE_UPDATE_REQUIRED_BROADCAST);
															intent.putExtra("address", str_addr);
															intent.putExtra("baseURL", "http://" + str_addr + "/cgi-bin/");
															intent.putExtra("cancellable", (upper_bound_required <= 0));
															LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
															doneOnce = true;
														}
														else if (upgradeOverride) {
															sendBroadcast = true;
														}
													}
												}
											}

											if (sendBroadcast && checkForModel(str_model)) {
												cameraIP = str_addr;
												CameraRequestHelper.CameraStatus status = new CameraRequestHelper.CameraStatus(json);
												if (json_time != null && !authenticated) {
													KUtils.KVIDEO_DEBUG(KUtils.KVIDEO_DEBUG_VERBOSE, TAG, "Unit requires auth");
													if (authenticateUnit(cameraIP, json_time.getString("value"))) {
														authenticated = true;
														checkBroadcastMessage(true, cameraIP, status, true);
													}
												}
												else {
													checkBroadcastMessage(true, cameraIP, status, json_time != null);
												}
											}
											else {
												KUtils.KVIDEO_DEBUG(KUtils.KVIDEO_DEBUG_VERBOSE, TAG, "Old firmware or can't handle model: " + str_model);
											}
										}
										// not a json string
										catch (JSONException e) {
											KUtils.KVIDEO_DEBUG(KUtils.KVIDEO_DEBUG_VERBOSE, TAG, "Not JSON, try csv: " + e.toString());
											String [] msgs = msg.split(",");
											if (msgs.length > 1) {
												sendBroadcast = true;

												// minimum version requirement
												if (msgs.length > 3 && minVersion != null) {
													String version = msgs[3];
													String minUpgrade = normalisedVersion(minUpgradeableVersion);
													String camVersion = normalisedVersion(version);
													String bundledVer = normalisedVersion(bundledVersion);
													String minVersionO = normalisedVersion(minVersion);

													int lower_bound_upgrade = camVersion.compareTo(minUpgrade);
													int lower_bound_required = camVersion.compareTo(bundledVer);
													int upper_bound_required = minVersionO.compareTo(camVersion);
													if (lower_bound_upgrade >= 0 && lower_bound_required < 0) {
														KUtils.KVIDEO_DEBUG(KUtils.KVIDEO_DEBUG_VERBOSE, TAG, "Firmware update required we have: " + bundledVersion + ", camera has: " + version);
														sendBroadcast = false;
														if (!doneOnce) {
															Intent intent = new Intent(CAMERA_FIRMWARE_UPDATE_REQUIRED_BROADCAST);
															intent.putExtra("address", msgs[0]);
															intent.putExtra("baseURL", "http://" + msgs[0] + "/cgi-bin/");
															intent.putExtra("cancellable", (upper_bound_required <= 0));
															LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
															doneOnce = true;
														}
														else if (upgradeOverride) {
															sendBroadcast = true;
														}
													}
												}

												if (sendBroadcast && checkForModel(msgs[1])) {
													cameraIP = msgs[0];
													checkBroadcastMessage(true, cameraIP, null);
												}
												else {
													KUtils.KVIDEO_DEBUG(KUtils.KVIDEO_DEBUG_VERBOSE, TAG, "Old firmware or can't handle model: " + msgs[1]);
												}
											}
											else {
												cameraIP = msgs[0];
												checkBroadcastMessage(true, cameraIP, null);
											}
										}
										sock.close();
									}
									catch (InterruptedIOException e) {
										if (DEBUG) Log.i(TAG, "Socket timeout");
										checkBroadcastMessage(false,"",null);
									} catch (IOException e) {
										if (DEBUG) Log.i(TAG, "Failed accepting socket");
										e.printStackTrace();
										break;
									}
								}
								if (sock != null) {
									if (!sock.isClosed()) {
										try {
											sock.close();
										} catch (IOException e) {
											if (DEBUG) Log.i(TAG, "Exception closing socket");
											e.printStackTrace();
										}
									}
								}
								try {
									if (listener != null) {
										if (!listener.isClosed()) listener.close();
									}
								} catch (IOException e) {
									if (DEBUG) Log.i(TAG, "Exception closing listening socket");
								}
								listening = false;
								serverOn = false;
								if (DEBUG) Log.i(TAG, "Camera listener stopped");

							}
						}).start();
					}
					else if (DEBUG) Log.i(TAG, "failed to create new listener");
				} catch (IOException e1) {
					if (DEBUG) Log.i(TAG, "Failed to start listener");
					e1.printStackTrace();
					try {
						if (listener != null) listener.close();
					} catch (IOException e2) {
						if (DEBUG) Log.i(TAG, "Exception closing listening socket");
					}
					listener = null;
					serverOn = false;
				}
			}
			if (connected && !"json".equals(format)) {
				String statusurl = String.format("http://%s/cgi-bin/api/status?%s", cameraIP, getStatusParams(false));
				HttpClient client = Helpers.getNewHttpClient();
				HttpGet conn = new HttpGet(statusurl);
				try {
					HttpResponse response = client.execute(conn);
					CameraRequestHelper.CameraStatus status = CameraXMLParser.parseCameraStatus(new BufferedInputStream(response.getEntity().getContent()));
					checkBroadcastMessage(true,cameraIP,status);
				} catch (ClientProtocolException e) {
					if (DEBUG) Log.i(TAG,"CameraStatus client protocol error");
				} catch (IOException e) {
					if (DEBUG) Log.i(TAG,"CameraStatus io error");
				} catch (IllegalStateException e) {
					if (DEBUG) Log.i(TAG,"CameraStatus illegal state");
				} catch (XmlPullParserException e) {
					if (DEBUG) Log.i(TAG,"CameraStatus XML Error");
				} catch (IllegalArgumentException e) {
					if (DEBUG) Log.i(TAG,"Illegal argument");
				} finally {
					client.getConnectionManager().shutdown();
				}
			}
			// threaded UDP multicast

			if (!multiOn) {
				try {
					sessAddr = InetAddress.getByName(MULTI_GROUP);
					mcast = new MulticastSocket(null);
					mcast.setReuseAddress(true);
					InetSocketAddress addr = new InetSocketAddress(InetAddress.getByName(Helpers.getIPAddress(true, _context)), MULTI_PORT);
					if (DEBUG) Log.i(TAG, "socket addr: " + addr.toString());
					mcast.bind(addr);
					NetworkInterface intf = Helpers.getFirstNetworkInterface(_context);
					if (intf != null) {
						if (DEBUG) Log.i(TAG, "Attaching to network interface: " + intf.getDisplayName());
						mcast.joinGroup(new InetSocketAddress(sessAddr, MULTI_PORT), intf);
						multiOn = true;
					} else {
						// clean up
						mcast.close();
						mcast = null;
					}
				} catch (UnknownHostException e) {
					if (DEBUG) Log.i(TAG, "Host exceptions");
				} catch (IOException e) {
					if (DEBUG) Log.i(TAG, "Multicast socket creation failed");
					e.printStackTrace();
				}
			}
			else {
				String statusParams = "";
				if (format.equals("json")) statusParams = getStatusParams(true);
				String ipaddr = Helpers.getIPAddress(true, _context);
				byte[] data = ipaddr.getBytes();
				byte[] newdata = new byte[data.length + statusParams.length() + 2];
				System.arraycopy(data, 0, newdata, 0, data.length);
				newdata[data.length] = 0;
				System.arraycopy(statusParams.getBytes(), 0, newdata, data.length + 1, statusParams.length());
				newdata[data.length + statusParams.length() + 1] = 0;
				DatagramPacket dp = new DatagramPacket(newdata, newdata.length, sessAddr, MULTI_PORT);
				try {
					mcast.send(dp);
					if (DEBUG) Log.i(TAG, "Sent multicast address " + ipaddr);
				} catch (IOException e) {
					if (DEBUG) Log.i(TAG, "Failed to send multicast datagram");
					e.printStackTrace();
					// clean up
					try {
						mcast.leaveGroup(sessAddr);
					} catch (IOException e1) {
						if (DEBUG) Log.i(TAG, "Failed to leave multicast group");
					}
					multiOn = false;
					mcast.close();
					mcast = null;
				}
			}
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				if (DEBUG) Log.i(TAG, "Thread sleep interrupted");
			}
		}
		listening = false;
		if (mcast != null) {
			try {
				mcast.leaveGroup(sessAddr);
			} catch (IOException e1) {
				if (DEBUG) Log.i(TAG, "Failed to leave multicast group");
			}
			mcast.close();
		}
	}

	private void checkBroadcastMessage(boolean connected, String address, CameraRequestHelper.CameraStatus status) {
		checkBroadcastMessage(connected,address,status,false);
	}

	private synchronized void checkBroadcastMessage(boolean connected, String address, CameraRequestHelper.CameraStatus status, Boolean SSL) {
		if (DEBUG) Log.i(TAG,"Cam is " + (connected ? "reachable" : "not reachable"));
		if (connected != this.connected) {
			if ((this.connected && _retries == 3) || !this.connected) {
				_retries = 0;
				if (DEBUG) Log.i(TAG,"Broadcasting " + (connected ? "connected" : "disconnected") + " message");
				this.connected = connected;
				if (!connected) authenticated = false;
				Intent intent = new Intent(LOCAL_PING_BROADCAST);
				intent.putExtra("connected", this.connected);
				intent.putExtra("status",status);
				intent.putExtra("address",address);
				if (SSL) intent.putExtra("baseURL","https://" + address + "/cgi-bin/");
				else intent.putExtra("baseURL","http://" + address + "/cgi-bin/");
				LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
			}
			else _retries++;
		}
		else if (connected) _retries = 0;
		Intent intent = new Intent(LOCAL_PING_BROADCAST_CONSTANT);
		intent.putExtra("connected",this.connected);
		intent.putExtra("status",status);
		intent.putExtra("address",address);
		if (SSL) intent.putExtra("baseURL","https://" + address + "/cgi-bin/");
		else intent.putExtra("baseURL","http://" + address + "/cgi-bin/");
		LocalBroadcastManager.getInstance(_context).sendBroadcast(intent);
	}

	private Boolean checkForModel(String text) {
		if (models != null) {
			for (int i = 0; i < models.size(); i++) {
				if (text.contains(models.get(i))) return true;
			}
		}
		// with no model filter configured every model is accepted
		return ((model != null) && (text.contains(model))) || (model == null && models == null);
	}

	private String getStatusParams(boolean addModelFormat){
		Long ticks = Helpers.GetUnixTime() * 1000L;
		DateTimeZone tz = DateTimeZone.getDefault();
		int soffset = tz.getOffset(ticks);
		String tz_str;
		if (!tz.isFixed()) {
			int doffset;
			DateTime start;
			DateTime end;
			if (tz.isStandardOffset(ticks)) {
				doffset = soffset;
				ticks = tz.nextTransition(ticks);
				start = new DateTime(ticks);
				soffset = tz.getOffset(ticks);
				ticks = tz.nextTransition(ticks);
				end = new DateTime(ticks);
			}
			else {
				ticks = tz.nextTransition(ticks);
				end = new DateTime(ticks);
				doffset = tz.getOffset(ticks);
				ticks = tz.nextTransition(ticks);
				start = new DateTime(ticks);
			}
			int s = doffset / 1000;
			char sign = '-';
			if (doffset < 0) {
				s = -s;
				sign = '+';
			}
			int m = s / 60;
			s = s % 60;
			int h = m / 60;
			m = m % 60;
			tz_str = String.format("TZ=XXST%c%02d:%02d:%02d",sign,h,m,s);
			s = soffset / 1000;
			sign = '-';
			if (soffset < 0) {
				s = -s;
				sign = '+';
			}
			m = s / 60;
			s = s % 60;
			h = m / 60;
			m = m % 60;
			tz_str += String.format("XXDT%c%02d:%02d:%02d,",sign,h,m,s);

			SimpleDateFormat sdf = new SimpleDateFormat("D/kk:mm:ss");
			DateTimeFormatter fmt = DateTimeFormat.forPattern("D/HH:mm:ss");

			tz_str += fmt.print(start);
			tz_str += ",";
			tz_str += fmt.print(end);
		}
		else {
			int s = soffset / 1000;
			char sign = '-';
			if (soffset < 0) {
				s = -s;
				sign = '+';
			}
			int m = s / 60;
			s = s % 60;
			int h = m / 60;
			m = m % 60;
			tz_str = String.format("TZ=XXST%c%02d:%02d:%02d",sign,h,m,s);
		}
		String locale = Locale.getDefault().getLanguage();
		String models_str = "";
		String format_str = "";
		if (addModelFormat) {
			if (model != null) models_str = "&models=" + model;
			else if (models != null) {
				models_str = "&models=";
				for (int i = 0; i < models.size(); i++) {
					models_str += models.get(i) + ",";
				}
			}
			if (format.equals("json")) format_str = "&format=json";
		}
		return String.format("%s&utc=%d&locale=%s%s%s",tz_str, Long.valueOf(Helpers.GetUnixTime()),locale, models_str, format_str);
	}

	boolean authenticateUnit(String ipaddress, String time) {
		String url = String.format("https://%s/cgi-bin/api/key", ipaddress);
		HttpClient client = Helpers.getNewHttpClient();
		HttpPut writer = new HttpPut(url);
		writer.addHeader("Content-Type", "text/xml");
		KUtils.KVIDEO_DEBUG(KUtils.KVIDEO_DEBUG_VERBOSE, TAG, "incoming string " + time);
		byte[] hash = sha256("AUTH_KEY_PLACEHOLDER" + time);
		KUtils.KVIDEO_DEBUG(KUtils.KVIDEO_DEBUG_VERBOSE, TAG, "outgoing string " + hash);
		ByteArrayEntity data = new ByteArrayEntity(hash);
		writer.setEntity(data);
		try {
			HttpResponse response = client.execute(writer);
			int code = response.getStatusLine().getStatusCode();
			if(code == HttpStatus.SC_OK) {
				KUtils.KVIDEO_DEBUG(KUtils.KVIDEO_DEBUG_VERBOSE, TAG, "Successful auth");
				return true;
			} else {
				KUtils.KVIDEO_DEBUG(KUtils.KVIDEO_DEBUG_VERBOSE, TAG, "Failed auth: " + code);
			}
		} catch (ClientProtocolException e) {
			KUtils.KVIDEO_DEBUG(KUtils.KVIDEO_DEBUG_VERBOSE, TAG, "CameraStatus client protocol error");
		} catch (IOException e) {
			KUtils.KVIDEO_DEBUG(KUtils.KVIDEO_DEBUG_VERBOSE, TAG, "CameraStatus io error");
			e.printStackTrace();
		} catch (IllegalStateException e) {
			KUtils.KVIDEO_DEBUG(KUtils.KVIDEO_DEBUG_VERBOSE, TAG, "CameraStatus illegal state");
		} catch (IllegalArgumentException e) {
			KUtils.KVIDEO_DEBUG(KUtils.KVIDEO_DEBUG_VERBOSE, TAG, "Illegal argument");
		} finally {
			client.getConnectionManager().shutdown();
		}
		return false;
	}

	public static byte[] sha256(String base) {
		try{
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			byte[] hash = digest.digest(base.getBytes("UTF-8"));
			StringBuffer hexString = new StringBuffer();
			return hash;
		} catch(Exception ex){
			throw new RuntimeException(ex);
		}
	}


}
