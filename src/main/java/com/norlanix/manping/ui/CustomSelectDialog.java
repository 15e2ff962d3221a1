package com.norlanix.manping.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;

import com.norlanix.manping.R;

/**
 * Dialog with a title and a list to choose from (layout select_dialog).
 */
public class CustomSelectDialog extends Dialog{

	public CustomSelectDialog(Context context) {
		super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View localView = View.inflate(context, R.layout.select_dialog, null);
        setContentView(localView);
	}
}
