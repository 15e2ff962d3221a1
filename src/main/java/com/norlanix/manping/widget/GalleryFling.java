/*
 * A Gallery that moves one item per user fling and can also move itself on a 3-second timer. Real
 * fling gestures are turned into a single DPAD step. start() sets mIsAniming and posts a delayed
 * message to a main-looper Handler. Each message reverses mVelocityX at either end of the list,
 * runs a Gallery fling at that velocity, and reposts itself while mIsAniming holds. During
 * animation, a touch-down cancels the pending tick and a touch-up schedules a new one, so the
 * timer pauses while the user touches. stop() removes queued ticks and clears the flag.
 */
package com.norlanix.manping.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

import com.norlanix.manping.util.CommonUtils;
import com.norlanix.manping.util.DisplayHelper;

@SuppressLint("HandlerLeak")
public class GalleryFling extends Gallery {

    private Handler mHandler = null;
    private static final int EVT_TIMER_ANIM = 1;
    private int mScrollDirection = KeyEvent.KEYCODE_DPAD_RIGHT;
    /**
     * Signed velocity for timed flings: three times the display width, with the sign flipped at
     * the list ends.
     */
    private float mVelocityX = 0.0f;
    private boolean mIsAniming = false;

    public GalleryFling(Context context) {
        super(context);
        initialize(context);
    }

    public GalleryFling(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only while animating: pressing cancels the queued tick and releasing restarts the full
        // 3-second wait. The event still reaches Gallery either way.
        if(mIsAniming){
            if(event.getAction() == MotionEvent.ACTION_DOWN){
                stopFrame();
            }else if(event.getAction() == MotionEvent.ACTION_UP){
                nextFrame();
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean result = true;
        // Real gestures carry both events. A rightward drag (e2 right of e1) maps to DPAD_LEFT and
        // moves back one item; any other drag moves forward one item. The timer passes null
        // events, which fall through to Gallery's velocity-based fling.
        if(e1 != null && e2 != null){
            int keyCode = KeyEvent.KEYCODE_DPAD_RIGHT;
            if(e2.getX() > e1.getX()){
                keyCode = KeyEvent.KEYCODE_DPAD_LEFT;
            }
            onKeyDown(keyCode, null);
        }else{
            result = super.onFling(e1, e2, velocityX, velocityY);
        }
        return result;
    }

    public void initialize(Context context){
        mVelocityX = (3.0f) * (DisplayHelper.getDisplayWidth(context));

        // Bound to the main looper so ticks, and the Gallery calls they make, run on the UI
        // thread.
        mHandler = new Handler(context.getMainLooper()) {

            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {

                case EVT_TIMER_ANIM :
                    int position = getSelectedItemPosition();
                    // With 0 or 1 items nothing is flung, but the tick below still reschedules.
                    if(getCount() > 1) {
                        // Positive velocity at position 0, or negative velocity at the last index,
                        // flips the sign before flinging so scrolling turns back at the ends.
                        if((mVelocityX > 0.0f && position == 0) || (mVelocityX < 0.0f && position >= (getCount() - 1))) {
                            mVelocityX = mVelocityX * -1.0f;  //revert direction.
                        }
                        CommonUtils.LOGD("position=" + position + ",direction=" + mVelocityX);
                        onFling(null,null,mVelocityX,0.0f);
                    }

                    if(mIsAniming){
                        nextFrame();
                    }
                    break;
                default :
                    break;
                }
            }
        };
    }

    private void nextFrame(){
        // Posts one tick 3000 ms ahead; every tick reposts itself through the handler while
        // mIsAniming is true.
        mHandler.sendEmptyMessageDelayed(EVT_TIMER_ANIM, 3000);
    }

    private void stopFrame(){
        mHandler.removeMessages(EVT_TIMER_ANIM);
    }

    /**
     * Each call posts another tick, so repeated calls queue several. stop() removes them all at
     * once.
     */
    public void start(){
        mIsAniming = true;
        nextFrame();
    }

    public void stop(){
        stopFrame();
        mIsAniming = false;
    }
}
