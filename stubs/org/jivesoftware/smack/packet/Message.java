// Stand-in for Smack's Message (XMPP client library, this API no longer published): a <message> stanza.
package org.jivesoftware.smack.packet;

public class Message extends Packet
{
	public enum Type
	{
		chat, groupchat, headline
	}

	private final Type mType;
	private String mBody;

	public Message(String to, Type type)
	{
		setTo(to);
		mType = type;
	}

	public Type getType()
	{
		return mType;
	}

	public void setBody(String body)
	{
		mBody = body;
	}

	public String getBody()
	{
		return mBody;
	}
}
