package com.cydenia.kvideo;

import android.support.v4.app.FragmentActivity;

/**
 * Base activity of VideoPlayerActivity: a support FragmentActivity. VideoPlayerActivity uses only
 * the Activity members, so nothing is added here.
 */
public class ApplicationSessionFragmentActivity extends FragmentActivity
{
}
