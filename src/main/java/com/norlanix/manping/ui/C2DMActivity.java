/*
 * An activity that adds nothing to Activity's default creation.
 */
package com.norlanix.manping.ui;

import android.app.Activity;
import android.os.Bundle;

public class C2DMActivity extends Activity {
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
