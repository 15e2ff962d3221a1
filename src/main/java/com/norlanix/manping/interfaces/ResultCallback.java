/*
 * Callback that reports an int result state; STATE_OK is 0 and STATE_FAIL is -1.
 */
package com.norlanix.manping.interfaces;

public interface ResultCallback {
	public static final int STATE_OK = 0;
	public static final int STATE_FAIL = -1;
	
	public void onResult(int state);
}
