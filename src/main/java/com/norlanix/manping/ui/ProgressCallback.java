/*
 * Callback with two methods that show and hide a progress indicator.
 */
package com.norlanix.manping.ui;

public interface ProgressCallback {

	void showProgress();
	void hideProgress();
	
}
