// Stand-in for Google Play services' GoogleAuthException (sign-in service, not available here): a sign-in that cannot succeed.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception
{
	public GoogleAuthException(String message)
	{
		super(message);
	}
}
