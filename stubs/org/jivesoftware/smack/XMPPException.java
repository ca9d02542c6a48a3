// Stand-in for Smack's XMPPException (XMPP client library, this API no longer published): a failed XMPP operation.
package org.jivesoftware.smack;

public class XMPPException extends Exception
{
	public XMPPException(String message)
	{
		super(message);
	}
}
