// Stand-in for Google Play services' GoogleAuthUtil (sign-in service, not available here): hands out an OAuth token
// derived from the account name and scope; invalidateToken drops it so the next getToken gives a fresh one.
package com.google.android.gms.auth;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class GoogleAuthUtil
{
	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	// account + scope -> how many of its tokens were invalidated; token -> account + scope
	private static final Map<String, Integer> sGenerations = new HashMap<String, Integer>();
	private static final Map<String, String> sIssued = new HashMap<String, String>();

	private GoogleAuthUtil()
	{
	}

	public static String getToken(Context context, String accountName, String scope)
			throws IOException, UserRecoverableAuthException, GoogleAuthException
	{
		return getToken(context, accountName, scope, null);
	}

	public static synchronized String getToken(Context context, String accountName, String scope, Bundle extras)
			throws IOException, UserRecoverableAuthException, GoogleAuthException
	{
		if (accountName == null || accountName.length() == 0)
		{
			throw new GoogleAuthException("BadUsername");
		}
		String key = accountName + "\n" + scope;
		Integer generation = sGenerations.get(key);
		String token = "token-" + UUID.nameUUIDFromBytes((key + "\n" + (generation == null ? 0 : generation)).getBytes("UTF-8"));
		sIssued.put(token, key);
		return token;
	}

	public static synchronized void invalidateToken(Context context, String token)
	{
		String key = sIssued.remove(token);
		if (key != null)
		{
			Integer generation = sGenerations.get(key);
			sGenerations.put(key, generation == null ? 1 : generation + 1);
		}
	}
}
