// Stand-in for Smack's Roster (XMPP client library, this API no longer published): the contact list; the stand-in
// server (see TCPConnection) keeps no contacts, so it is empty.
package org.jivesoftware.smack;

public class Roster
{
	Roster()
	{
	}

	public int getEntryCount()
	{
		return 0;
	}
}
