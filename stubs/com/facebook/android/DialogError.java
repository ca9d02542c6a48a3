// Stand-in for the old Facebook Android SDK's DialogError (SDK 1.x/2.x, no longer published): the login screen failed.
package com.facebook.android;

public class DialogError extends Throwable
{
	public DialogError(String message)
	{
		super(message);
	}
}
