package com.cydenia.kvideo;

import com.facebook.android.Util;

/*
 * this is for threads that can be cancelled
 */

public abstract class CancellableRunnable implements Runnable,Util.IsCancelledListener {
	/**
	 * Set only by cancel() and never cleared, so cancellation is permanent.
	 */
	private boolean _cancel = false;
	
	public CancellableRunnable() {
	}
	
	@Override
	public abstract void run(); 

	@Override
	public boolean isCancelled() {
		return _cancel;
	}
	
	public void cancel() {
		this._cancel = true;
	}

}
