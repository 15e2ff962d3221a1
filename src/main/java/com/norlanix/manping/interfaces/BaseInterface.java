/*
 * Callback that passes an integer code to an activity so it can update itself.
 */
package com.norlanix.manping.interfaces;

public interface BaseInterface {
	void onUpdateActivity(int what);
}
