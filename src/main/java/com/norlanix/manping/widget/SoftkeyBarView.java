/*
 * A bar of three soft keys, each an optional text plus an optional image, inflated from a layout.
 * Each SoftkeyItem wraps one button view and keeps a two-bit mask of which parts have content.
 * Every content setter updates the mask and then recomputes visibility, hiding the whole button
 * when both parts are empty. The constructor fills texts and drawables from XML attributes,
 * picking one of two drawable sets by the locale's country. Clicks on the buttons reach this view
 * and go to the SoftkeyListener along with the key's index.
 */
package com.norlanix.manping.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlanix.manping.R;

public class SoftkeyBarView extends LinearLayout implements View.OnClickListener{

    private static final int SOFTKEY_NUM = 3;
    /**
     * These values are both the mItems slot and the index passed to SoftkeyListener.
     */
    public static final int SOFTKEY_LEFT = 0;
    public static final int SOFTKEY_RIGHT = 1;
    public static final int SOFTKEY_MIDDLE = 2;
    
    private View mView = null;
    private SoftkeyItem[] mItems = new SoftkeyItem[SOFTKEY_NUM];
    private SoftkeyListener mListener = null;
    public SoftkeyBarView(Context context) {
        this(context, null);
    }
    public SoftkeyBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        boolean isNoImage;
        
        // Read through index by index below and recycled only after the last read.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Softkey, 0, 0);
        // Inflating with this as root attaches the layout here and returns this view, so
        // findViewById searches the bar.
        mView = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.softkey_view, this);
        
        // Country "CN" selects attribute indices 6-8 for drawables. Any other country, including
        // none, selects 3-5.
        isNoImage = context.getResources().getConfiguration().locale.getCountry().equals("CN")?false:true;
        
        // styleable indices: 0-2 texts, 3-5 default drawables, 6-8 alternative drawables
        mItems[SOFTKEY_LEFT] = new SoftkeyItem(context,mView.findViewById(R.id.softkey_button1));
        // A missing attribute gives 0, which setText treats as no text.
        mItems[SOFTKEY_LEFT].setText(a.getResourceId(0, 0));
        mItems[SOFTKEY_LEFT].setDrawable(getDrawable(a, isNoImage, 3, 6));
        
        mItems[SOFTKEY_RIGHT] = new SoftkeyItem(context,mView.findViewById(R.id.softkey_button2));
        mItems[SOFTKEY_RIGHT].setText(a.getResourceId(1, 0));
        mItems[SOFTKEY_RIGHT].setDrawable(getDrawable(a, isNoImage, 4, 7));
        
        mItems[SOFTKEY_MIDDLE] = new SoftkeyItem(context,mView.findViewById(R.id.softkey_button3));
        mItems[SOFTKEY_MIDDLE].setText(a.getResourceId(2, 0));
        mItems[SOFTKEY_MIDDLE].setDrawable(getDrawable(a, isNoImage, 5, 8));
        a.recycle();
    }
    /**
     * Prefers the locale's index and falls back to the other when that one is unset. E.g. in China
     * with only index 3 given, index 6 is null and index 3 is used. If both are unset, the key has
     * no image.
     */
    private Drawable getDrawable(TypedArray a, boolean isNoImage, int idNoImage, int idHasImage){
        Drawable result = a.getDrawable(isNoImage?idNoImage:idHasImage);
        if(result == null){
            result = a.getDrawable(!isNoImage?idNoImage:idHasImage);
        }
        return result;
    }
    
    private boolean validIndex(int index){
        return (index>=0 && index < SOFTKEY_NUM);
    }
    
    /**
     * A direct override. The next text or drawable setter recomputes visibility from the mask and
     * can undo it.
     */
    public void setSoftkeyVisible(int index, boolean visible){
        if(validIndex(index)){
            mItems[index].setVisibility(visible);
        }
    }
    
    public void setSoftkeyText(int index, String text){
        if(validIndex(index)){
            mItems[index].setText(text);
        }
    }
    
    public void setSoftkeyText(int index, int resId){
        if(validIndex(index)){
            mItems[index].setText(resId);
        }
    }
    
    public void setSoftkeyDrawable(int index, int resId) {
        if (validIndex(index)) {
            mItems[index].setDrawable(resId);
        }
    }
    
    /**
     * texts[0] goes to the left key, [1] to the right, [2] to the middle. Missing entries become
     * null, so a 2-element array clears the middle text. A null array changes nothing.
     */
    public void setSoftkeys(String[] texts){
        int index = 0;
        if(texts == null){
            return;
        }
        for(index=0; index<SOFTKEY_NUM; index++){
            mItems[index].setText(index<texts.length?texts[index]:null);
        }
    }

    /**
     * Same order as the String version. Missing entries become 0 and clear that key's text.
     */
    public void setSoftkeys(int[] resIds){
        int index = 0;
        if(resIds == null){
            return;
        }
        for(index=0; index<SOFTKEY_NUM; index++){
            mItems[index].setText(index < resIds.length?resIds[index]:0);
        }
    }

    /**
     * Passing 0 clears the middle key's text.
     */
    public void setSoftkeys(int leftSoftkey, int rightSoftkey){
        setSoftkeys(leftSoftkey,rightSoftkey,0);
    }
    public void setSoftkeys(int leftSoftkey, int rightSoftkey, int middleSoftkey){
        mItems[SOFTKEY_LEFT].setText(leftSoftkey);
        mItems[SOFTKEY_RIGHT].setText(rightSoftkey);
        mItems[SOFTKEY_MIDDLE].setText(middleSoftkey);
    }
    
    public void setSoftkeyClickListener(SoftkeyListener listener){
        mListener = listener;
    }
    @Override
    public void onClick(View v) {
        int index = 0;
        for(index=0;index<mItems.length; index++){
            if(mItems[index].getView() == v){
                if(mListener!=null){
                    mListener.onSoftkeyClick(this, index);
                }
                break;
            }
        }
    }
    private class SoftkeyItem{
        private static final int TYPE_TEXT    = 0x01;
        private static final int TYPE_IMAGE   = 0x02;
        
        View  mButton      = null;
        TextView mTextButton  = null;
        ImageView mImageButton = null;
        /**
         * Bit mask of TYPE_TEXT and TYPE_IMAGE. It starts with the text bit set, so a key counts
         * as having text until a setter clears it.
         */
        int   mType        = TYPE_TEXT;
        
        /**
         * A null button view leaves every view null, so setters only change the mask and getView
         * returns null.
         */
        public SoftkeyItem(Context context, View buttonView){
            mButton = buttonView;
            if(mButton != null){
                mTextButton = (TextView)mButton.findViewById(R.id.softkey_textbutton);
                mImageButton = (ImageView)mButton.findViewById(R.id.softkey_imagebutton);
                mButton.setOnClickListener(SoftkeyBarView.this);
            }
        }
        
        /**
         * A null text or missing TextView clears the text bit but leaves the old text in the
         * TextView; only its visibility changes.
         */
        private void setButtonText(String text){
            if(mTextButton!=null && text!=null){
                mTextButton.setText(text);
                mType |= TYPE_TEXT;
            }else{
                mType &= ~TYPE_TEXT;
            }
        }
        
        private void setButtonText(int textId){
            if(mTextButton!=null && textId!=0){
                mTextButton.setText(textId);
                mType |= TYPE_TEXT;
            }else{
                mType &= ~TYPE_TEXT;
            }
        }
        
        private void setButtonImage(Drawable drawable){
            if(mImageButton!=null && drawable!=null){
                mImageButton.setImageDrawable(drawable);
                mType |= TYPE_IMAGE;
            }else{
                mType &= ~TYPE_IMAGE;
            }
        }
        
        private void setButtonImage(int drawableId){
            if(mImageButton!=null && drawableId!=0){
                mImageButton.setImageResource(drawableId);
                mType |= TYPE_IMAGE;
            }else{
                mType &= ~TYPE_IMAGE;
            }
        }
        
        /**
         * The button shows when either bit is set. E.g. mask 0x02 shows the button with just the
         * image. Mask 0 hides the whole button and leaves the children's visibility as it was.
         */
        private void updateVisibility(){
            if(mButton!=null){
                mButton.setVisibility(mType!=0?View.VISIBLE:View.GONE);
                if(mType!=0){
                    if(mTextButton!=null){
                        mTextButton.setVisibility(((mType&TYPE_TEXT)==TYPE_TEXT)?View.VISIBLE:View.GONE);
                    }
                    if(mImageButton!=null){
                        mImageButton.setVisibility(((mType&TYPE_IMAGE)==TYPE_IMAGE)?View.VISIBLE:View.GONE);
                    }
                }
            }
        }
        
        public void setText(String text){
            setButtonText(text);
            updateVisibility();
        }
        
        public void setText(int textId){
            setButtonText(textId);
            updateVisibility();
        }

        public void setDrawable(Drawable drawable){
            setButtonImage(drawable);
            updateVisibility();
        }
        public void setDrawable(int drawableId){
            setButtonImage(drawableId);
            updateVisibility();
        }
        public View getView(){
            return mButton;
        }
        public void setVisibility(boolean visible){
            if(mButton!=null){
                mButton.setVisibility(visible?View.VISIBLE:View.GONE);
            }
        }
    }
    
    /**
     * The view argument is the whole bar, not the pressed button.
     */
    public interface SoftkeyListener{
        public void onSoftkeyClick(View view, int index);
    }
}
