/*
 * Holds the shared-preferences file name and key strings for account data; GCMHTTPHelper writes
 * the registration ID into the file named by SHARED_PREF_ACC_NAME.
 */
package com.cydenia.kvideoV4;

public class GlobalsKvideoV4
{
	public static final String SHARED_PREF_ACC_NAME = "accountInfo";
	
	public static final String GOOGLE_EMAIL = "googleEmail";
	public static final String GCM_REG_ID = "gcmRegId";
	
	public static final String XMPP_USER = "xmppUser";
	public static final String XMPP_TOKEN = "xmppToken";
	
	public static final String FRIEND_MODE = "friendMode";
}
