/*
 * Resizes an ImageView's measured size to the width-to-height ratio of its drawable. onMeasure
 * first lets ImageView measure itself. It then derives the free dimension from the ratio,
 * depending on which dimension the parent fixes EXACTLY. When neither dimension is exact, it keeps
 * ImageView's size and reports that size to an optional DrawCallback.
 */
package com.norlanix.manping.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.norlanix.manping.util.CommonUtils;

@SuppressLint("WrongCall")
public class AutoFitImageView extends ImageView {

    /**
     * Optional listener. It is called only when neither measure spec is EXACTLY; null means no
     * notification.
     */
    private DrawCallback mDrawCallback;
    
    public AutoFitImageView(Context context, AttributeSet attrs) {
        super(context,attrs);
    }

    public AutoFitImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);
    }

    public void setDrawCallback(DrawCallback callback){
        mDrawCallback = callback;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Super measurement runs first so getMeasuredWidth/Height below hold ImageView's own
        // result. That result is the starting size, and it stays as the answer whenever no branch
        // rewrites it.
        super.onMeasure(widthMeasureSpec,heightMeasureSpec);
        
        int wMode = MeasureSpec.getMode(widthMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        
        Drawable drawable = getDrawable();
        float aspectRatio = 1.0f;/* width/height */
        // A missing drawable or zero intrinsic height gives a ratio of 1, and so does a drawable
        // reporting -1 for both sides. A zero width with nonzero height gives 0, which skips the
        // whole adjustment below.
        if(drawable!=null){
            final int dw = drawable.getIntrinsicWidth();
            final int dh = drawable.getIntrinsicHeight();
            aspectRatio = dh != 0 ? ((float)dw) / ((float)dh) : 1.0f;
        }
        
        if(aspectRatio != 0.0f) {
            int originWidth = getMeasuredWidth();
            int originHeight = getMeasuredHeight();
            
            // Both sides fixed: the box shrinks so the ratio fits inside it. E.g. 400x300 (ratio
            // 1.33) with a 200x100 drawable (ratio 2.0) keeps width 400 and cuts height to 200. A
            // 100x200 drawable (ratio 0.5) keeps height 300 and narrows width to 150.
            if((wMode == MeasureSpec.EXACTLY) && hMode == MeasureSpec.EXACTLY) {
                float specAR = (originHeight != 0) ? ((float)originWidth)/((float)originHeight) :1.0f;
                if(aspectRatio > specAR) {
                    originHeight = (int)(((float)originWidth)/aspectRatio);
                }else {
                    originWidth = (int)(((float)originHeight)*aspectRatio);
                }
                setMeasuredDimension(originWidth, originHeight);
            }else if(wMode == MeasureSpec.EXACTLY) {
                originHeight = (int)(((float)originWidth)/aspectRatio);
            }else if(hMode == MeasureSpec.EXACTLY) {
                originWidth = (int)(((float)originHeight)*aspectRatio);
            } else {
                if(mDrawCallback != null){
                    mDrawCallback.onMeasure(originWidth, originHeight);
                }
                
                return;
            }
            CommonUtils.LOGI("wMode="+mode2String(wMode)+", hMode="+mode2String(hMode)+";width="+originWidth+",height="+originHeight);
            setMeasuredDimension(originWidth, originHeight);
        }
    }
    /**
     * Values other than the three MeasureSpec modes print as "Unknow(n)" instead of failing.
     */
    public String mode2String(int mod){
        if(mod == MeasureSpec.AT_MOST){
            return "AT_MOST";
        }else if(mod == MeasureSpec.EXACTLY){
            return "EXACTLY";
        }else if(mod == MeasureSpec.UNSPECIFIED){
            return "UNSPECIFIED";
        }else{
            return "Unknow(" + mod + ")";
        }
    }
    
    public interface DrawCallback{
        
        public void onMeasure(int width, int height);
    }

}
