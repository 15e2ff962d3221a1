package com.norlanix.manping.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.GridView;

import com.norlanix.manping.ui.OnDrawListener;

/**
 * A GridView that reports its first draw, so callers can size the cells once the display size is
 * known.
 */
public class CustomGridView extends GridView {

    private OnDrawListener mOnDrawListener;

    public CustomGridView(Context context) {
        super(context);
    }

    public CustomGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The listener is called once, on the next draw after it is set.
     */
    public void setOnDrawListener(OnDrawListener l) {
        mOnDrawListener = l;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        if (mOnDrawListener != null) {
            OnDrawListener l = mOnDrawListener;
            mOnDrawListener = null;
            l.onFirstDraw(this, canvas);
        }
    }
}
