package com.norlanix.manping.widget;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The page title strip of the multi-page browsers. The ViewPagerIndicator library's
 * TitlePageIndicator does the work: setViewPager binds it as the pager's page-change listener,
 * it draws the adapter's getPageTitle titles, and setOnPageChangeListener receives the forwarded
 * page events.
 */
public class TitlePageIndicator extends com.viewpagerindicator.TitlePageIndicator {

    public TitlePageIndicator(Context context) {
        super(context);
    }

    public TitlePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TitlePageIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
