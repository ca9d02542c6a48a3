// Stand-in for Smack's Packet (XMPP client library, this API no longer published): a stanza with its recipient.
package org.jivesoftware.smack.packet;

public abstract class Packet
{
	private String mTo;

	public String getTo()
	{
		return mTo;
	}

	public void setTo(String to)
	{
		mTo = to;
	}
}
