/*
 * Listener that is handed an Intent from a click.
 */
package com.norlanix.manping.interfaces;

import android.content.Intent;

public interface OnIntentListener {
	public void onClickIntent(Intent intent);
}
