package com.norlanix.manping.ui;

import android.app.Dialog;
import android.content.Context;

/**
 * Dialog with a title and a list to choose from. FlowiconFragment only declares a field of this
 * type and never opens one, so it has no content of its own.
 */
public class CustomSelectDialog extends Dialog{

	public CustomSelectDialog(Context context) {
		super(context);
	}
}
