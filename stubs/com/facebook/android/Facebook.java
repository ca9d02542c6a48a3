// Stand-in for the old Facebook Android SDK's Facebook session (SDK 1.x/2.x, no longer published): authorize starts
// the login screen (action ACTION_AUTHORIZE, extras client_id and scope) for result AUTHORIZE_ACTIVITY_CODE; the
// host activity forwards the result to authorizeCallback, whose RESULT_OK data carries access_token and expires_in
// (seconds, "0" = never) or error. Callers pass no ServiceListener, so extendAccessTokenIfNeeded has nothing to do.
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

/**
 * An in-memory Facebook session: authorize starts the login activity and must come before
 * authorizeCallback, which turns that activity's result into a token and an expiry time that
 * isSessionValid then checks.
 */
public class Facebook
{
	public static final String ACTION_AUTHORIZE = "com.facebook.android.AUTHORIZE";
	public static final int AUTHORIZE_ACTIVITY_CODE = 32665;
	public static final String TOKEN = "access_token";
	public static final String EXPIRES = "expires_in";

	public interface DialogListener
	{
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(DialogError e);

		void onCancel();
	}

	public interface ServiceListener
	{
		void onComplete(Bundle values);

		void onFacebookError(FacebookError e);

		void onError(Error e);
	}

	private final String mAppId;
	private String mAccessToken;
	private long mAccessExpires;
	private DialogListener mAuthListener;

	public Facebook(String appId)
	{
		mAppId = appId;
	}

	public void setAccessToken(String token)
	{
		mAccessToken = token;
	}

	public String getAccessToken()
	{
		return mAccessToken;
	}

	public void setAccessExpires(long time)
	{
		mAccessExpires = time;
	}

	public long getAccessExpires()
	{
		return mAccessExpires;
	}

	public boolean isSessionValid()
	{
		return mAccessToken != null && (mAccessExpires == 0 || System.currentTimeMillis() < mAccessExpires);
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener)
	{
		mAuthListener = listener;
		Intent intent = new Intent(ACTION_AUTHORIZE);
		intent.putExtra("client_id", mAppId);
		intent.putExtra("scope", TextUtils.join(",", permissions));
		activity.startActivityForResult(intent, AUTHORIZE_ACTIVITY_CODE);
	}

	public void authorizeCallback(int requestCode, int resultCode, Intent data)
	{
		if (requestCode != AUTHORIZE_ACTIVITY_CODE || mAuthListener == null)
		{
			return;
		}
		DialogListener listener = mAuthListener;
		mAuthListener = null;
		String error = data == null ? null : data.getStringExtra("error");
		if (resultCode != Activity.RESULT_OK)
		{
			if (error != null)
			{
				listener.onError(new DialogError(error));
			}
			else
			{
				listener.onCancel();
			}
			return;
		}
		Bundle values = data == null || data.getExtras() == null ? new Bundle() : data.getExtras();
		String token = values.getString(TOKEN);
		if (error != null || token == null)
		{
			listener.onFacebookError(new FacebookError(error != null ? error : "no access_token returned"));
			return;
		}
		String expiresIn = values.getString(EXPIRES);
		setAccessToken(token);
		setAccessExpires(expiresIn == null || expiresIn.equals("0") ? 0
				: System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L);
		listener.onComplete(values);
	}

	/**
	 * This stub ignores both arguments and always returns false, unlike the real SDK, which can
	 * start a token refresh and then return true.
	 */
	public boolean extendAccessTokenIfNeeded(Context context, ServiceListener serviceListener)
	{
		return false;
	}
}
