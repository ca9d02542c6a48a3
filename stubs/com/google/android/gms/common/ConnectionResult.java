// Stand-in for Google Play services' ConnectionResult (Play services, not available here): the status codes callers compare.
package com.google.android.gms.common;

public class ConnectionResult
{
	public static final int SUCCESS = 0;
}
