/*
 * Shows a full-screen event image with tappable regions over it, then hands off to the main
 * activity. onCreate loads the image path and an action description from SettingHelper, scales the
 * image to the screen width and passes that scale to NotifyEventInfos. initializeButtons then
 * places an optional text view and a transparent button for each action. Each button calls
 * handleNotifyRect with its action type: type 2 records the close date and continues, type 1
 * continues, and type 0 opens the action's URL. If no image could be shown, it goes straight to
 * the main activity.
 */
package com.norlanix.manping.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlanix.manping.ManPing;
import com.norlanix.manping.R;
import com.norlanix.manping.data.NotifyEventInfos;
import com.norlanix.manping.util.CommonUtils;
import com.norlanix.manping.util.DataHelper;
import com.norlanix.manping.util.ImageHelper;
import com.norlanix.manping.util.SettingHelper;

import java.io.File;

public class NewStartEventActivity extends BaseActivity
{
    /** debug tag */
    private static final String TAG = "ManPing";

    private RectF[] mRectInfos  = new RectF[2];
    /**
     * The ratio of screen width to image width; it stays at 1.0 when no image loads.
     */
    private float   mScale      = 1.0f;

    // image events
    NotifyEventInfos mNotifyInfos = null;
    
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // must be before super.onCreate(...)
        getImpl().setWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.app_new_start_event);
        
        // set image and  load image      
        ImageView iv = (ImageView)findViewById(R.id.event_image);
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        int screenWidth = display.getWidth();
        // The fallback is used when no event_notify_infos setting exists: two actions named
        // close_today and close, each followed by four numbers built from half the screen width
        // and 30.
        String defaultInfos = String.format("0{;}{;}close_today{,}%f,%f,%f,%f{,}{;}close{,}%f,%f,%f,%f{,}",
                0.0f, 0.f, screenWidth/2.0f, 30.0f,
                screenWidth/2.0f, 0.0f, screenWidth/2.0f, 30.0f);
        
        String notifyImagePath = SettingHelper.getValue("event_notify_image", "");
        String notifyInfos = SettingHelper.getValue("event_notify_infos", defaultInfos);
        mNotifyInfos = new NotifyEventInfos(notifyInfos);
        
        CommonUtils.LOGD("notifyImagePath=" + notifyImagePath);
        CommonUtils.LOGD("notifyInfos=" + notifyInfos);
        
        boolean complete = false;
        if (!notifyImagePath.equals("")) {
            File file = new File(notifyImagePath);
            if (file.exists()) {
                Bitmap bm = ImageHelper.loadImage(file.getAbsolutePath());
                if (bm !=null) {
                    int width  = bm.getWidth();
                    int height = bm.getHeight();
                    // For example, a 480 px wide image on a 720 px screen gives mScale 1.5, so a
                    // 600 px tall image is laid out 900 px tall, and FIT_XY stretches it to fill
                    // that box.
                    mScale = (float)screenWidth / width;

                    iv.setImageBitmap(bm);
                    iv.setScaleType(ImageView.ScaleType.FIT_XY);
                    iv.setLayoutParams(new FrameLayout.LayoutParams(screenWidth, (int)(height*mScale)));
                    complete = true;
                }
            }
        }
        // The scale is set before initializeButtons reads the action rects from mNotifyInfos.
        mNotifyInfos.setScale(mScale);
        
        // handle button/textview and action of buttons  
        initializeButtons();
        // Buttons are still created first, but when no image was shown the activity forwards right
        // away and finishes.
        if (!complete)
        { startMainActivity(); }
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }
    
    /**
     * valid becomes true once any action button is added. If none is added, the two fixed layout
     * buttons are shown and bound to types 2 and 1, so the screen always offers a way forward.
     */
    private void initializeButtons()
    {
        boolean valid = false;
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        AbsoluteLayout absLayout = (AbsoluteLayout) findViewById(R.id.absoluteLayout);
        if (absLayout != null && mNotifyInfos != null) {
            for (int i=0; i<mNotifyInfos.getActionSize(); i++) {
                Rect rect = mNotifyInfos.getActionRect(i);
                AbsoluteLayout.LayoutParams layoutParams = new AbsoluteLayout.LayoutParams(
                        rect.width(), rect.height(), rect.left, rect.top);

                if (mNotifyInfos.getActionText(i) != null) {
                    // if notifyInfo contain text information
                    // we will add text to interval
                    TextView txtView = (TextView) inflater.inflate(R.layout.notify_text, null);
                    if (txtView != null) {
                        txtView.setText(mNotifyInfos.getActionText(i));
                        txtView.setLayoutParams(layoutParams);
                        absLayout.addView(txtView);
                    }
                }
                Button btn = null;
                // action type 0 opens a link
                if (mNotifyInfos.getActionType(i) != 0) {
                    btn = (Button) inflater.inflate(R.layout.transparent_button, null);
                } else {
                    btn = (Button) inflater.inflate(R.layout.transparent_button1, null);
                }
                if (btn != null) {
                    btn.setLayoutParams(layoutParams);
                    btn.setOnClickListener(new ButtonOnClickListener(mNotifyInfos.getActionType(i), mNotifyInfos.getActionUrl(i)));
                    absLayout.addView(btn);
                    valid = true;
                }
            }

        }        
        
        if (!valid) {
            Button btn1 = (Button)findViewById(R.id.button1);
            Button btn2 = (Button)findViewById(R.id.button2);
            if (btn1 != null) {
                btn1.setVisibility(View.VISIBLE);
                btn1.setOnClickListener(new ButtonOnClickListener(2, null));      
            }
            if (btn2 != null) {
                btn2.setVisibility(View.VISIBLE);
                btn2.setOnClickListener(new ButtonOnClickListener(1, null));
            }
        }
    }
    
    private void handleNotifyRect(int type, String url)
    {
        if (type == 2) {
            // cancel notification click
            String today = String.valueOf((int)(System.currentTimeMillis()/86400000));
            SettingHelper.setValue("event_notify_close_date", today);
            SettingHelper.setValue("key_show_today", false);
            startMainActivity();
        } else if (type == 1) {
            startMainActivity();
        } else if (type == 0) {
            DataHelper.openUrl(this, url);
        }
    }

    private void startMainActivity()
    {
        // finish removes this screen, so Back from the main activity does not return to it.
        Intent intent = new Intent(NewStartEventActivity.this, ManPing.getMainActivity());
        startActivity(intent);
        finish();        
    }
    
    /**
     * Holds one action's type and URL, so each button's click calls handleNotifyRect with its own
     * values.
     */
    private class ButtonOnClickListener implements View.OnClickListener {
        private int    mType = 0;
        private String mUrl = null;
        public ButtonOnClickListener(int type, String url) {
            mType = type;
            mUrl  = url;
        }
        
        @Override
        public void onClick(View v) {
            handleNotifyRect(mType, mUrl);
        }        
    }    
}
