package com.cydenia.libcar_android;

public class GlobalsLibCarAndroid {

public static final boolean	SIGN_IN_MODE 					= false;

// The Google Project Number from the Developer's Console
public static final String 	GCM_SENDER_ID 					= "YOUR_GCM_SENDER_ID";

// ActionBar button IDs
	public static final int MENU_ITEM_SAVE_ID = 100;
	/**
	 * Used as switch case labels, so they must stay compile-time constants with distinct values.
	 */
	public static final int MENU_ITEM_ADD_FRIEND_ID = 101;
	public static final int MENU_ITEM_SET_FRIEND_MODE = 102;


}
