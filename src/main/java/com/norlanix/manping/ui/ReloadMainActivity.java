/*
 * Behaves exactly like MainActivity, and only adds a debug log of its name after the inherited
 * onCreate.
 */
package com.norlanix.manping.ui;

import android.os.Bundle;

import com.norlanix.manping.util.CommonUtils;

public class ReloadMainActivity extends MainActivity {	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		CommonUtils.LOGD("ReloadMainActivity"); 
		
	}
	
}
