package com.norlanix.manping.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.norlanix.manping.R;

/**
 * Yes/no dialog: a message and two buttons. Callers set the texts and the buttons' click
 * listeners after show(), so the views are inflated here in the constructor.
 */
public class CustomQuestionDialog extends Dialog{

	Button button1;
	Button button2;
	TextView content;

	public CustomQuestionDialog(Context context) {
		super(context);

        // Android requires this before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // A transparent window background leaves only the inflated layout visible.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        View localView = View.inflate(context, R.layout.question_dialog, null);
        setContentView(localView);
        content = (TextView) findViewById(R.id.content);
        button1 = (Button) findViewById(R.id.button1);
        button2 = (Button) findViewById(R.id.button2);
	}

	public Button getButton1(){return button1;}
	public Button getButton2(){return button2;}
	public void setButtonText1(String str){button1.setText(str);}
	public void setButtonText2(String str){button2.setText(str);}
	public void setContent(String str){content.setText(str);}
}
