// Stand-in for Smack's ConnectionConfiguration (XMPP client library, this API no longer published): server host, port
// and TLS policy of a connection.
package org.jivesoftware.smack;

public class ConnectionConfiguration
{
	public enum SecurityMode
	{
		required, enabled, disabled
	}

	private final String mHost;
	private final int mPort;
	private SecurityMode mSecurityMode = SecurityMode.enabled;

	public ConnectionConfiguration(String host, int port)
	{
		mHost = host;
		mPort = port;
	}

	public String getHost()
	{
		return mHost;
	}

	public int getPort()
	{
		return mPort;
	}

	public void setSecurityMode(SecurityMode securityMode)
	{
		mSecurityMode = securityMode;
	}

	public SecurityMode getSecurityMode()
	{
		return mSecurityMode;
	}
}
