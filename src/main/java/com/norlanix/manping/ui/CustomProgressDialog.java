/*
 * A dialog with no title bar, a transparent window and no back-key cancel, holding a progress bar
 * scaled 0 to 100, a title set to the loading string and a button that callers label and wire
 * through the accessors.
 */
package com.norlanix.manping.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norlanix.manping.R;

public class CustomProgressDialog extends Dialog{

	ProgressBar pb;
	Button button;
	TextView title;

	public CustomProgressDialog(Context context) {
		super(context);
		
        // The window feature has to be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View localView = View.inflate(context, R.layout.progress_dialog,null);
        setContentView(localView);
        setCancelable(false);// 返回键不能取消
        init(context);
	}

	private void init(Context context) {
		pb = (ProgressBar) findViewById(R.id.pb);
		pb.setProgressDrawable(context.getResources().getDrawable(R.drawable.custom_progress));
		pb.setProgress(0);
		pb.setMax(100);
		button = (Button) findViewById(R.id.button2);
		title = (TextView) findViewById(R.id.title);
		// Callers can replace this default later with setTitleText.
		title.setText(context.getString(R.string.progress_dialog_loading));
	}
	/**
	 * The dialog adds no click handler, so the caller attaches one to this button.
	 */
	public Button getButton(){return button;}
	public void setButtonText(String str){button.setText(str);}
	public void setProgress(int prog){pb.setProgress(prog);}
	public void setTitleText(String str){title.setText(str);}
}
