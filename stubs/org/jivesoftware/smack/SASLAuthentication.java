// Stand-in for Smack's SASLAuthentication (XMPP client library, this API no longer published): the process-wide list
// of SASL mechanisms in order of preference.
package org.jivesoftware.smack;

import java.util.ArrayList;
import java.util.List;

public class SASLAuthentication
{
	private static final List<String> sMechanisms = new ArrayList<String>();

	public static synchronized void supportSASLMechanism(String name, int index)
	{
		sMechanisms.remove(name);
		sMechanisms.add(Math.min(Math.max(index, 0), sMechanisms.size()), name);
	}

	public static synchronized List<String> getPreferredMechanisms()
	{
		return new ArrayList<String>(sMechanisms);
	}
}
