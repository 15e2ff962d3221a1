/*
 * Drives a bottom menu strip of five child views. The constructor finds the strip and its
 * children, routes each child's clicks to this controller, shows only the children whose bit is
 * set in a mask, and starts with the strip hidden. show() slides the strip up and can schedule
 * hide() on the main looper; hide() slides it down. Clicks are mapped to the MENU_ bit constants
 * and passed to the Callback. Child i matches bit 1<<i, so the same constants serve as visibility
 * masks for the constructor, enable() and disable() and as click identifiers.
 */
package com.norlanix.manping.ui.controller;

import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.norlanix.manping.R;

public class BottomMenuController implements View.OnClickListener {
    /**
     * Each constant is a single bit that matches a child index, e.g. MENU_CATEGORY = 1<<2 = 4 is
     * the third entry of mLayoutIds.
     */
    public static final int MENU_RECENTLY = 1;
    public static final int MENU_FAVORITE = 1<<1;
    public static final int MENU_CATEGORY = 1<<2;
    public static final int MENU_BOOKMARK = 1<<3;
    public static final int MENU_TOP = 1<<4;
    /**
     * The order matters: the view at position i is governed by bit 1<<i in every mask.
     */
    private static final int[] mLayoutIds = {
        R.id.bottom_menu_child_layout1,
        R.id.bottom_menu_child_layout2,
        R.id.bottom_menu_child_layout3,
        R.id.bottom_menu_child_layout4,
        R.id.bottom_menu_child_layout5,
    };

    /**
     * May be null; onClick checks it before each call.
     */
    private Callback mCallback;

    /**
     * Both stay null when the main view has no bottom_menu_layout, and every public method then
     * does nothing.
     */
    private View[] mMenus = null;
    private View mMenuLayout = null;

    private Animation mAniUp;
    private Animation mAniDown;

    /**
     * Auto-hide delay in milliseconds, i.e. 5 seconds.
     */
    private static final int DELAY_TIMEMS = 5000;

    /**
     * Created on the first show() and bound to the main looper of the strip's context.
     */
    private Handler mHideHandler = null;
    private final Runnable mHideRunnable = new Runnable(){
        public void run() {
            hide();
        }
    };

    public interface Callback {
        public void onClickMenu(View v, int menu);
    }

    public BottomMenuController(View mainView, Callback callback) {
        // Default mask 1|2|16 = 19 shows children 0, 1 and 4 and hides the category and bookmark
        // entries.
        this(mainView, callback, MENU_RECENTLY | MENU_FAVORITE | MENU_TOP);
    }

    public BottomMenuController(View mainView, Callback callback, int visFlags) {
        mCallback = callback;

        mMenuLayout = mainView.findViewById(R.id.bottom_menu_layout);
        if (mMenuLayout != null) {
            mMenus = new View[mLayoutIds.length];
            for (int i = 0; i < mMenus.length && i < mLayoutIds.length; i++) {
                mMenus[i] = mainView.findViewById(mLayoutIds[i]);
                // A child that is not found stays null in mMenus and gets no listener.
                if (mMenus[i] != null) {
                    mMenus[i].setOnClickListener(this);
                    // Example with mask 19 and i = 2: 19 & 4 = 0, so the category child is set to
                    // GONE.
                    mMenus[i].setVisibility(isVisible(visFlags, i) ? View.VISIBLE : View.GONE);
                }
            }

            mAniUp = AnimationUtils.loadAnimation(mainView.getContext(), R.anim.community_trans_up);
            mAniDown = AnimationUtils.loadAnimation(mainView.getContext(), R.anim.community_trans_down);
            // The strip stays hidden until show() is called.
            mMenuLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Tests bit 1<<index; enable() and disable() also use it to read a mask of MENU_ constants.
     */
    private boolean isVisible(int flags, int index) {
        return (flags & (1<<index)) != 0;
    }

    /**
     * Hides each child whose bit is set in menu, so constants can be combined, e.g. MENU_CATEGORY
     * | MENU_BOOKMARK.
     */
    public void disable(int menu) {
        if (mMenus != null) {
            for(int i = 0; i < mMenus.length; i++) {
                if(isVisible(menu, i)) {
                    mMenus[i].setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * The reverse of disable(): makes each child in the mask visible again.
     */
    public void enable(int menu) {
        if (mMenus != null) {
            for(int i = 0; i < mMenus.length; i++) {
                if(isVisible(menu, i)) {
                    mMenus[i].setVisibility(View.VISIBLE);
                }
            }
        }
    }

    public void show() {
        show(true);
    }

    /**
     * With hasTimeout false the strip stays up until hide() is called.
     */
    public void show(boolean hasTimeout) {
        if (mMenuLayout != null) {
            mMenuLayout.startAnimation(mAniUp);
            mMenuLayout.setVisibility(View.VISIBLE);
            if (mHideHandler == null) {
                mHideHandler = new Handler(mMenuLayout.getContext().getMainLooper());
            }
            // Runs even without a timeout, so an untimed show() cancels an earlier auto-hide.
            mHideHandler.removeCallbacks(mHideRunnable);
            if(hasTimeout) {
                // Posting to the main looper keeps hide() on the UI thread. Every timed show()
                // replaces any pending hide with one 5000 ms later.
                mHideHandler.postDelayed(mHideRunnable, DELAY_TIMEMS);
            }
        }
    }

    /**
     * Pending auto-hide callbacks are not removed here, so one already posted still runs hide()
     * later.
     */
    public void hide() {
        if (mMenuLayout != null) {
            mMenuLayout.startAnimation(mAniDown);
            mMenuLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // Layout, image and text ids that share a suffix all map to the same menu bit; any other
        // id is ignored.
        switch(v.getId()) {
        case R.id.bottom_menu_child_layout1:
        case R.id.bottom_menu_imageview1:
        case R.id.bottom_menu_textview1:
            if(mCallback != null) { mCallback.onClickMenu(v, MENU_RECENTLY); }
            break;
        case R.id.bottom_menu_child_layout2:
        case R.id.bottom_menu_imageview2:
        case R.id.bottom_menu_textview2:
            if(mCallback != null) { mCallback.onClickMenu(v, MENU_FAVORITE); }
            break;
        case R.id.bottom_menu_child_layout3:
        case R.id.bottom_menu_imageview3:
        case R.id.bottom_menu_textview3:
            if(mCallback != null) { mCallback.onClickMenu(v, MENU_CATEGORY); }
            break;
        case R.id.bottom_menu_child_layout4:
        case R.id.bottom_menu_imageview4:
        case R.id.bottom_menu_textview4:
            if(mCallback != null) { mCallback.onClickMenu(v, MENU_BOOKMARK); }
            break;
        case R.id.bottom_menu_child_layout5:
        case R.id.bottom_menu_imageview5:
        case R.id.bottom_menu_textview5:
            if(mCallback != null) { mCallback.onClickMenu(v, MENU_TOP); }
            break;
        }
    }

}
