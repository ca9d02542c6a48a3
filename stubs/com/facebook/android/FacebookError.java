// Stand-in for the old Facebook Android SDK's FacebookError (SDK 1.x/2.x, no longer published): an error the Graph API
// or the login reported.
package com.facebook.android;

public class FacebookError extends RuntimeException
{
	public FacebookError(String message)
	{
		super(message);
	}
}
