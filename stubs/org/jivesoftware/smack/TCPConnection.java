// Stand-in for Smack's TCPConnection (XMPP client library, this API no longer published) talking to the app maker's
// chat server, which is not available here: the session is kept in memory. connect() always succeeds, login needs a
// connection and a non-empty user and password, and every packet sent is recorded in getSentPackets() (all connections).
package org.jivesoftware.smack;

import org.jivesoftware.smack.packet.Packet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TCPConnection
{
	public static final String RESOURCE = "Smack";

	private static final List<Packet> sSentPackets = Collections.synchronizedList(new ArrayList<Packet>());

	private final ConnectionConfiguration mConfig;
	private final Roster mRoster = new Roster();
	private volatile boolean mConnected;
	private volatile String mUser;

	public TCPConnection(ConnectionConfiguration config)
	{
		mConfig = config;
	}

	public static List<Packet> getSentPackets()
	{
		return sSentPackets;
	}

	public void connect() throws XMPPException
	{
		mConnected = true;
	}

	public void login(String username, String password) throws XMPPException
	{
		if (!mConnected)
		{
			throw new XMPPException("Not connected to server.");
		}
		if (username == null || username.length() == 0 || password == null || password.length() == 0)
		{
			throw new XMPPException("SASL authentication failed: not-authorized");
		}
		mUser = (username.contains("@") ? username : username + "@" + mConfig.getHost()) + "/" + RESOURCE;
	}

	public String getUser()
	{
		return mUser;
	}

	public Roster getRoster()
	{
		return mRoster;
	}

	public void sendPacket(Packet packet)
	{
		if (!mConnected)
		{
			throw new IllegalStateException("Not connected to server.");
		}
		sSentPackets.add(packet);
	}

	public boolean isConnected()
	{
		return mConnected;
	}

	public boolean isAuthenticated()
	{
		return mUser != null;
	}

	public void disconnect()
	{
		mConnected = false;
		mUser = null;
	}
}
