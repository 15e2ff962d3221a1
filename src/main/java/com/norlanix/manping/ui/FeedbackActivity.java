/*
 * Shows a feedback form laid over a fixed background image and posts it to the feedback URL.
 * onCreate sets up the background first. initializeBackground scales three rectangles by screen
 * width over 480; the rectangles start out in the 480x750 image's own pixels. initializeViews then
 * places the submit button and the email and content fields at those scaled positions in an
 * AbsoluteLayout. A click posts the token, email and content while a WaitDialog is shown, and the
 * boolean result goes to doFinal.
 */
package com.norlanix.manping.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.norlanix.manping.R;
import com.norlanix.manping.util.DownloadHelper;
import com.norlanix.manping.util.HostUtils;
import com.norlanix.manping.util.SettingHelper;

public class FeedbackActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = "FeedbackActivity";

	private static final int IMAGE_WIDTH = 480;
	private static final int IMAGE_HEIGHT = 750;
	/**
	 * Positions in the background image's own pixel space; initializeBackground rescales them in
	 * place, so afterwards they hold screen pixels and must not be scaled a second time.
	 */
	private Rect mRectButton = new Rect( 370, 25, 460, 75);
	private Rect mRectEmail = new Rect( 55, 122, 427, 176);
	private Rect mRectContent = new Rect( 55, 202, 427, 450);
	/**
	 * Screen width divided by IMAGE_WIDTH, set once in initializeBackground.
	 */
	private float mScale;
	
	private EditText mEmail = null;
	private EditText mContent = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content is set, so this comes ahead of
        // super.onCreate and setContentView.
        getImpl().setWindowFeature(Window.FEATURE_NO_TITLE);
        
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.feedback);
    	
    	// Must run before initializeViews, which reads the rectangles this call rescales.
    	initializeBackground();
    	initializeViews();
    }

    private void initializeViews() {
    	LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	AbsoluteLayout absLayout = (AbsoluteLayout)findViewById(R.id.absoluteLayout);

    	if (absLayout != null) {
			Button btnSubmit = (Button)findViewById(R.id.fb_button);
			if (btnSubmit != null) {
				// AbsoluteLayout params take width, height, x and y, so the rectangle's left and
				// top become the view's position on screen.
				AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(
						mRectButton.width(), mRectButton.height(),
						mRectButton.left, mRectButton.top);
				btnSubmit.setLayoutParams(layoutParams);
				btnSubmit.setOnClickListener(this);
			}
			
			mEmail = (EditText)findViewById(R.id.fb_email);
			if (mEmail != null) {
				AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(
						mRectEmail.width(), mRectEmail.height(),
						mRectEmail.left, mRectEmail.top);
				mEmail.setLayoutParams(layoutParams);
			}
			

			mContent = (EditText)findViewById(R.id.fb_content);
			if (mContent != null) {
				AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(
						mRectContent.width(), mRectContent.height(),
						mRectContent.left, mRectContent.top);
				mContent.setLayoutParams(layoutParams);
			}
    	}
    }

    private void initializeBackground() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
		int screenWidth = display.getWidth();

        Drawable bm = getResources().getDrawable(R.drawable.bgimg_feedback);
    	int bmpWidth = IMAGE_WIDTH;
        int bmpHeight = IMAGE_HEIGHT;
        
        // Example: a 720-pixel-wide screen gives 1.5, so the button rect (370,25,460,75) becomes
        // (555,37,690,112), each coordinate truncated by the int cast.
        mScale = (float)screenWidth / bmpWidth;
        
        scaleRect(mRectButton, mScale);
        scaleRect(mRectEmail, mScale);
        scaleRect(mRectContent, mScale);
        
    	ImageView iv = (ImageView) findViewById(R.id.event_image);
        if (iv != null) {
			iv.setImageDrawable(bm);
            iv.setScaleType(ImageView.ScaleType.FIT_XY);
            // The height uses the same factor to keep the image's proportions: 750 * 1.5 = 1125
            // pixels on a 720-wide screen, and FIT_XY stretches the drawable to exactly that box.
            iv.setLayoutParams(new FrameLayout.LayoutParams(screenWidth, (int)(bmpHeight * mScale)));
        }
    }
    
    /**
     * Each edge is scaled and truncated separately, so the resulting width and height can differ
     * by a pixel from width times scale.
     */
    private void scaleRect(Rect rc, float scale) {
    	rc.left = (int)(rc.left * scale);
    	rc.top = (int)(rc.top * scale);
    	rc.right = (int)(rc.right * scale);
    	rc.bottom = (int)(rc.bottom * scale);
    }

    @Override
    public void onClick(View v) {
    	WaitDialog.build(this, R.string.dialog_waiting, new WaitDialog.WaitCallBack() {
			@Override
			public boolean doWork(Context context, Object arg1, Object arg2) {
				// Runs as the dialog's work step. The token falls back to "0" when no token_id is
				// saved; only the exact reply "1" counts as success, and null or any other text
				// reports failure.
				String reply = DownloadHelper.submitPost(
						HostUtils.getUrlFeedback(),
						"token", SettingHelper.getValue("token_id", "0"),
						"email", mEmail.getText().toString(),
						"content", mContent.getText().toString());
				if (reply != null && reply.equals("1")) {
					return true;
				}
				return false;
			}
			
    		@Override
			public void doFinal(Context context, Object arg1, Object arg2,
					boolean result) {
				// Acts only when the first extra argument is an Activity: success shows a popup
				// and finishes it, failure shows the connection error and leaves the form open;
				// otherwise nothing is shown.
				if (arg1 instanceof Activity) {
					Activity activity = (Activity) arg1;
					if (result) {
						BaseUi.popupText(activity, R.string.fb_submit_success);
						activity.finish();
					} else {
						BaseUi.popupText(activity, R.string.error_connect_fail);
					}
				}
			}
		}, this).show();
    }
}
