// Stand-in for Smack's Presence (XMPP client library, this API no longer published): a <presence> stanza.
package org.jivesoftware.smack.packet;

public class Presence extends Packet
{
	public enum Type
	{
		available
	}

	private final Type mType;
	private String mStatus;

	public Presence(Type type)
	{
		mType = type;
	}

	public Type getType()
	{
		return mType;
	}

	public void setStatus(String status)
	{
		mStatus = status;
	}

	public String getStatus()
	{
		return mStatus;
	}
}
