package com.norlanix.manping.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

/**
 * The home screen's sliding menu. The first child is the menu, lying behind; the second child is
 * the main content. openMenu slides the content to the right by the menu width to reveal the
 * menu, closeMenu slides it back. While the menu is open a tap on the visible edge of the content
 * closes it.
 */
public class SlideMenu extends FrameLayout {
    private static final float MAX_MENU_FRACTION = 0.8f;
    private static final int ANIMATION_DURATION = 250;

    private boolean mMenuOpen = false;

    public SlideMenu(Context context) {
        super(context);
    }

    public SlideMenu(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlideMenu(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Hidden while closed, so taps cannot reach it through the content.
        if (getMenu() != null) {
            getMenu().setVisibility(View.INVISIBLE);
        }
    }

    private View getMenu() {
        return getChildAt(0);
    }

    private View getContent() {
        return getChildAt(1);
    }

    /**
     * The menu's own width, at most 80% of this view's width.
     */
    private int getMenuWidth() {
        int max = (int) (getWidth() * MAX_MENU_FRACTION);
        int width = getMenu().getWidth();
        return (width > 0 && width < max) ? width : max;
    }

    public void openMenu() {
        mMenuOpen = true;
        getMenu().setVisibility(View.VISIBLE);
        getContent().animate().translationX(getMenuWidth()).setDuration(ANIMATION_DURATION);
    }

    public void closeMenu() {
        mMenuOpen = false;
        getContent().animate().translationX(0).setDuration(ANIMATION_DURATION)
                .withEndAction(new Runnable() {
                    public void run() {
                        if (!mMenuOpen) {
                            getMenu().setVisibility(View.INVISIBLE);
                        }
                    }
                });
    }

    /**
     * True while the menu is closed.
     */
    public boolean isMainScreenShowing() {
        return !mMenuOpen;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // openMenu may run before the first layout, when the width is still unknown.
        if (mMenuOpen && changed) {
            getContent().setTranslationX(getMenuWidth());
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // While open, touches on the content are taken here and do not reach its children.
        if (mMenuOpen && ev.getAction() == MotionEvent.ACTION_DOWN && ev.getX() >= getMenuWidth()) {
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (mMenuOpen) {
            if (ev.getAction() == MotionEvent.ACTION_UP && ev.getX() >= getMenuWidth()) {
                closeMenu();
            }
            return true;
        }
        return super.onTouchEvent(ev);
    }
}
