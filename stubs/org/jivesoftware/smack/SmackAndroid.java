// Stand-in for aSmack's SmackAndroid (XMPP client library for Android, this API no longer published): per-Context
// setup that onDestroy releases; the stand-in connection needs no setup, so it only tracks whether it is live.
package org.jivesoftware.smack;

import android.content.Context;

public class SmackAndroid
{
	private Context mContext;

	private SmackAndroid(Context context)
	{
		mContext = context;
	}

	public static SmackAndroid init(Context context)
	{
		return new SmackAndroid(context);
	}

	public void onDestroy()
	{
		mContext = null;
	}

	public boolean isDestroyed()
	{
		return mContext == null;
	}
}
