/*
 * Holds the screen logic shared by BaseActivity and BaseFragmentActivity, each of which creates
 * one instance over itself and forwards its lifecycle callbacks to it. onCreate reads the window
 * feature, source type and extras from the intent and registers the activity with ManPing.
 * onResume asks VersionManager which of the activity's keys have pending updates, clears those
 * keys and calls back the activity's onUpdateActivity with a bit mask indexed by key position. It
 * also keeps one dialog at a time, runs the progress spinners, sets softkey bar properties and
 * resizes views from design-pixel values.
 */
package com.norlanix.manping.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norlanix.manping.ManPing;
import com.norlanix.manping.R;
import com.norlanix.manping.data.DialogManager;
import com.norlanix.manping.interfaces.BaseInterface;
import com.norlanix.manping.util.CommonUtils;
import com.norlanix.manping.util.DataHelper;
import com.norlanix.manping.util.DisplayHelper;
import com.norlanix.manping.util.StringHelper;
import com.norlanix.manping.util.VersionManager;
import com.norlanix.manping.widget.SoftkeyBarView;

import java.util.HashMap;
import java.util.Set;

/**
 * Implements BaseInterface so it can take the same update mask as the activity; mBase must itself
 * implement BaseInterface, since onResume casts it.
 */
public class BaseActivityImpl implements BaseInterface{

    private LinearLayout mProgressLayout = null;
    private ImageView mProgressView = null;
    private Animation mProgressAnim = null;
    private Animation mTitleProgressAnim = null;
    /**
     * Handler() binds to the looper of the thread that constructs it; instances are built as
     * activity field initializers, so this is the main thread, and showTitleProcess posts its view
     * work through it.
     */
    private Handler mAdHandler = new Handler();
    private boolean mCheckData = true;
    /**
     * The one dialog this screen owns; showDialog and setDialog dismiss the previous one before
     * replacing it.
     */
    private Dialog mDialog = null;

    /**
     * Keys of this screen in order; index i corresponds to bit 1 << i in update masks. Null until
     * setKeys is called.
     */
    private String[] mKeysList = null;

    private CharSequence mTitle = null;
    /**
     * Requested in onCreate, so setWindowFeature only takes effect if it is called before that,
     * which means before super.onCreate in the activity.
     */
    protected int mFeatures = Window.FEATURE_NO_TITLE;
    protected int mFromWhere = 0;
    protected Bundle mBundle = null;

    Activity mBase;

    public BaseActivityImpl(Activity base) {
        mBase = base;
    }

    private Runnable mAdRunnable = new Runnable() {

        @Override
        public void run() {
        }
    };

    /**
     * Must run before the activity's setContentView, since requestWindowFeature throws once
     * content has been added; mBundle stays null when the intent carries no extras.
     */
    public void onCreate(Bundle savedInstanceState) {
        if (getIntent().getBooleanExtra("extra_no_title", false)) {
            mFeatures = Window.FEATURE_NO_TITLE;
        }
        mFromWhere = getIntent().getIntExtra("extra_from", 0);
        mBundle = getIntent().getExtras();
        requestWindowFeature(mFeatures);
        ManPing.getInstance().addActivity(mBase);
    }

    private void requestWindowFeature(int featureId) {
        mBase.requestWindowFeature(featureId);
    }

    private Intent getIntent() {
        return mBase.getIntent();
    }

    public Bundle getBundle() {
        return mBundle;
    }

    /**
     * Returns the default when there are no extras or the key is absent or maps to null; the
     * explicit null check is needed because getString(key) has no default of its own.
     */
    public String getStringFromBundle(String key, String defaultValue) {
        String value = defaultValue;
        if (mBundle != null) {
            value = mBundle.getString(key);
            if (value == null) {
                value = defaultValue;
            }
        }
        return value;
    }

    public int getIntFromBundle(String key, int defaultValue) {
        int value = defaultValue;
        if (mBundle != null) {
            value = mBundle.getInt(key, defaultValue);
        }
        return value;
    }

    /**
     * Only the source type and extras are refreshed; the window feature and keys keep the values
     * set earlier.
     */
    public void onNewIntent(Intent intent) {
        mFromWhere = intent.getIntExtra("extra_from", 0);
        mBundle = intent.getExtras();
    }

    /**
     * A custom title layout has to be set after the content view, which is why BaseActivity calls
     * this after super.setContentView.
     */
    public void setContentView(int resId) {
        if (mFeatures == Window.FEATURE_CUSTOM_TITLE) {
            mBase.getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        }
    }

    /**
     * The mask is read by key position: a mask of 5 means indices 0 and 2, so with keys [a, b, c]
     * the update keys a and c are removed here first, then the activity's own onUpdateActivity
     * reloads its data. Only a positive mask triggers either call.
     */
    public void onResume() {

        ManPing.getInstance().setLastActivity(mBase);

        int keysMask = VersionManager.checkUpdateKey(mKeysList);
        if (keysMask > 0) {
            onUpdateActivity(keysMask);
            ((BaseInterface) mBase).onUpdateActivity(keysMask);
        }
        ManPing.getInstance().cleanDirtyViews();

    }

    /**
     * Progress is hidden on every pause, but dialogs are dismissed only when the activity is
     * finishing, so a paused screen keeps its dialog; mDialog stays set until onDestory clears it.
     */
    public void onPause() {

        hideProgress();

        if (mBase.isFinishing()) {

            if (mDialog != null) {
                mDialog.dismiss();
            }
            DialogManager.getInstance().dismiss(mBase);
        }
    }

    /**
     * Closes and drops the owned dialog and any that DialogManager holds for this activity; the
     * owning activity calls this before super.onDestroy.
     */
    public void onDestory() {

        if (mDialog != null) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mDialog = null;
        }

        DialogManager.getInstance().dismiss(mBase);
    }

    public void dismissDialog() {
        if (mDialog != null) {
            if (mDialog.isShowing()) {
                mDialog.dismiss();
            }
            mDialog = null;
        }
    }

    /**
     * A null argument just clears the current dialog, and a dialog that is already showing is kept
     * without a second show().
     */
    public void showDialog(Dialog dlg) {
        dismissDialog();
        mDialog = dlg;
        if (mDialog != null && !mDialog.isShowing()) {
            mDialog.show();
        }
    }

    /**
     * Takes ownership without showing, so onPause and onDestory will still close this dialog.
     */
    public void setDialog(Dialog dlg) {
        dismissDialog();
        mDialog = dlg;
    }

    public Dialog getDialog() {
        return mDialog;
    }

    public void setKeys(String[] keys) {
        mKeysList = keys;
    }

    public void setKeys(String keys) {
        // Splits the string with ';' as the separator passed to StringHelper.string2Array.
        mKeysList = StringHelper.string2Array(keys, ";");
    }

    public String[] getKeysList() {
        return mKeysList;
    }

    /**
     * Returns only the first entry, which AppListActivity uses to load and reload its list; null
     * when no keys are set.
     */
    public String getKeys() {
        if (mKeysList != null) {
            return mKeysList[0];
        }
        return null;
    }

    // check whether the mask has key listed in the activity
    public boolean maskHasKey(int mask, int keyidx) {
        // Shift binds before &, so this tests bit keyidx: mask 5 (binary 101) gives true for 0 and
        // 2 and false for 1.
        return (mask & 1 << keyidx) != 0;
    }

    public BaseActivityImpl getImpl() {
        return this;
    }

    @Override
    public void onUpdateActivity(int mask) {
        // remove update keys

        if (mKeysList != null) {
            // Bits beyond the key list are ignored: keys [a, b] with mask 7 removes only a and b.
            for (int i=0; i<mKeysList.length; i++) {
                if (maskHasKey(mask, i)) {
                    VersionManager.removeUpdateKey(mKeysList[i]);
                }
            }
        }
    }

    // check whether current activity's keys has some keys related to the input keys
    public int checkCurrentKeys(String[] keys) {
        int mask = 0;
        if (keys == null || mKeysList == null) {
            return mask;
        }

        // An own key matches when it splits into exactly as many parts as keys has and each
        // non-null entry of keys equals the part at the same place; a null entry matches anything,
        // so {x, null} matches a key split into [x, y]. Each match assigns rather than ORs, so the
        // result holds only the bit of the last matching key, or 0.
        for (int i=0; i<mKeysList.length; i++) {
            String[] keylist = StringHelper.string2Array(mKeysList[i]);

            if (keys.length == keylist.length) {
                int j = 0;
                for (j=0; j<keys.length; j++) {
                    if (keys[j] != null && !keys[j].equals(keylist[j])) {
                        break;
                    }
                }
                if (j == keys.length) {
                    mask = 1<<i;
                }
            }
        }
        return mask;
    }

    public void cancelDataCheck() {
        mCheckData = false;
    }

    protected void startDataCheck() {
        mCheckData = true;
    }

    public void setSoftkeyClickListener(SoftkeyBarView.SoftkeyListener listener) {
        SoftkeyBarView softkey = (SoftkeyBarView)mBase.findViewById(R.id.softkeyView);
        if (softkey != null) {
            softkey.setSoftkeyClickListener(listener);
        }
    }

    public void setSoftkeyVisible(int index, boolean visible) {
        SoftkeyBarView softkey = (SoftkeyBarView)mBase.findViewById(R.id.softkeyView);
        if (softkey != null) {
            softkey.setSoftkeyVisible(index, visible);
        }
    }

    public void setSoftkeyText(int index, String text) {
        SoftkeyBarView softkey = (SoftkeyBarView)mBase.findViewById(R.id.softkeyView);
        if (softkey != null) {
            softkey.setSoftkeyText(index, text);
        }
    }

    public void setSoftkeyText(int index, int textId) {
        SoftkeyBarView softkey = (SoftkeyBarView)mBase.findViewById(R.id.softkeyView);
        if (softkey != null) {
            softkey.setSoftkeyText(index, textId);
        }
    }

    public void setSoftkeyDrawable(int index, int drawableId) {
        SoftkeyBarView softkey = (SoftkeyBarView)mBase.findViewById(R.id.softkeyView);
        if (softkey != null) {
            softkey.setSoftkeyDrawable(index, drawableId);
        }
    }

    /**
     * The views are looked up lazily and cached, and a missing view is looked up again on the next
     * call. The rotation is built and started once per instance, repeating without end (-1); later
     * calls only show the layout again, and hideProgress only hides it.
     */
    public void showProgress() {

        if (mProgressView == null) {
            mProgressView = (ImageView)mBase.findViewById(R.id.progress_imageview);
        }
        if (mProgressLayout == null) {
            mProgressLayout = (LinearLayout)mBase.findViewById(R.id.progress_layout);
        }

        if (mProgressView != null && mProgressLayout != null) {
            if (mProgressAnim == null) {

                mProgressAnim = AnimationUtils.loadAnimation(mBase, R.anim.progress_rotate);
                mProgressAnim.setFillAfter(true);
                mProgressAnim.setRepeatMode(Animation.RESTART);
                mProgressAnim.setRepeatCount(-1);
                mProgressView.setAnimation(mProgressAnim);
                mProgressView.startAnimation(mProgressAnim);
            }
        }

        if (mProgressLayout != null) {
            mProgressLayout.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgress() {
        if (mProgressLayout != null) {
            mProgressLayout.setVisibility(View.GONE);
        }
    }

    public void setWindowFeature(int windowFeature) {
        mFeatures = windowFeature;
    }

    public void setTitle(int id) {
        setTitle(mBase.getString(id));
    }

    public void setTitle(CharSequence title) {
        mTitle = title;
        TextView titleText = (TextView)mBase.findViewById(R.id.title);
        if (titleText != null) {
            titleText.setText(title);
        }
    }

    /**
     * Posted through mAdHandler so callers need not be on the UI thread. Showing loads a fresh
     * endless rotation each time; hiding cancels the last one and uses INVISIBLE so the title
     * keeps its space.
     */
    public void showTitleProcess(boolean visible) {
        if (mAdHandler != null) {

            mAdHandler.post(new Runnable() {

                @Override
                public void run() {
                    ImageView loadingView = (ImageView)mBase.findViewById(R.id.loading_icon);
                    if (loadingView != null) {
                        if (visible) {
                            mTitleProgressAnim = AnimationUtils.loadAnimation(mBase, R.anim.progress_rotate);
                            mTitleProgressAnim.setFillAfter(true);
                            mTitleProgressAnim.setRepeatMode(Animation.RESTART);
                            mTitleProgressAnim.setRepeatCount(-1);
                            loadingView.setAnimation(mTitleProgressAnim);
                            loadingView.startAnimation(mTitleProgressAnim);

                            loadingView.setVisibility(View.VISIBLE);
                        }
                        else {
                            if (mTitleProgressAnim != null) {
                                mTitleProgressAnim.cancel();
                            }
                            loadingView.setAnimation(null);
                            loadingView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            });
        }
    }

    public void relayoutView(int viewId, HashMap<String, Object> opts) {
        View v = mBase.findViewById(viewId);
        if (v != null) {
            relayoutView(v, opts);
        }
    }

    /**
     * Flattens the map into alternating key and value entries, so {width=100} becomes [width,
     * 100]; every value must be an Integer. Map iteration order is not defined, so when 'padding'
     * and a single side are both given, which one wins is unpredictable.
     */
    public void relayoutView(View v, HashMap<String, Object> opts) {
        if (v != null) {
            Set<String> paramsSet = opts.keySet();

            Object[] params = new Object[opts.size()*2];

            // flatten to key/value pairs
            int index = 0;
            for (String key : paramsSet) {
                params[index++] = key;
                params[index++] = opts.get(key);
            }

            relayoutView(v, params);
        }
    }

    public void relayoutView(int viewId, Object[] opts) {
        View v = mBase.findViewById(viewId);
        if (v != null) {
            relayoutView(v, opts);
        }
    }

    /**
     * opts must have even length, with String keys and Integer values, and the view must already
     * have layout params. Unknown keys are skipped.
     */
    public void relayoutView(View v, Object[] opts) {
        if (v != null) {
            ViewGroup.LayoutParams llp = v.getLayoutParams();

            CommonUtils.LOGD("relayoutView from" + ":width=" + llp.width + ",height=" + llp.height);

            // Starts at zero, so any padding key resets the sides it does not name to 0 instead of
            // keeping the view's current padding.
            Rect padding = new Rect(0, 0, 0, 0);
            boolean hasPadding = false;

            for (int i=0; i<opts.length; i+=2) {

                String key = (String)opts[i];
                int value = (Integer)opts[i+1];

                if (key.equals("width")) {
                    // Positive sizes are design pixels scaled by DisplayHelper; 0 and negatives
                    // such as MATCH_PARENT (-1) or WRAP_CONTENT (-2) pass through unchanged.
                    llp.width = value > 0? DisplayHelper.scaleDesignPixel(mBase, value): value;
                }
                else if (key.equals("height")) {
                    llp.height = value > 0? DisplayHelper.scaleDesignPixel(mBase, value): value;
                }
                else if (key.equals("gravity")) {
                    // Gravity and margins are applied only to LinearLayout and FrameLayout params;
                    // for other params these keys have no effect.
                    if (llp instanceof LinearLayout.LayoutParams) {
                        ((LinearLayout.LayoutParams)llp).gravity = value;
                    }
                    else if (llp instanceof FrameLayout.LayoutParams) {
                        ((FrameLayout.LayoutParams)llp).gravity = value;
                    }
                }
                else if (key.equals("padding")) {
                    // The four-side value is used as given, without the scaling the per-side keys
                    // get; negative values are ignored.
                    if (value >= 0) {
                        padding.left = value;
                        padding.top = value;
                        padding.right = value;
                        padding.bottom = value;
                        hasPadding = true;
                    }
                }
                else if (key.equals("paddingLeft")) {
                    if (value >= 0) {
                        padding.left = DisplayHelper.scaleDesignPixel(mBase, value);
                        hasPadding = true;
                    }
                }
                else if (key.equals("paddingTop")) {
                    if (value >= 0) {
                        padding.top = DisplayHelper.scaleDesignPixel(mBase, value);
                        hasPadding = true;
                    }
                }
                else if (key.equals("paddingRight")) {
                    if (value >= 0) {
                        padding.right = DisplayHelper.scaleDesignPixel(mBase, value);
                        hasPadding = true;
                    }
                }
                else if (key.equals("paddingBottom")) {
                    if (value >= 0) {
                        padding.bottom = DisplayHelper.scaleDesignPixel(mBase, value);
                        hasPadding = true;
                    }
                }
                else if (key.equals("marginLeft")) {
                    // Negative margin values are skipped and leave the existing margin unchanged.
                    if (llp instanceof LinearLayout.LayoutParams) {
                        if (value >= 0)
                        ((LinearLayout.LayoutParams)llp).leftMargin = DisplayHelper.scaleDesignPixel(mBase, value);
                    }
                    else if (llp instanceof FrameLayout.LayoutParams) {
                        if (value >= 0)
                        ((FrameLayout.LayoutParams)llp).leftMargin = DisplayHelper.scaleDesignPixel(mBase, value);
                    }
                }
                else if (key.equals("marginTop")) {
                    if (llp instanceof LinearLayout.LayoutParams) {
                        if (value >= 0)
                        ((LinearLayout.LayoutParams)llp).topMargin = DisplayHelper.scaleDesignPixel(mBase, value);
                    }
                    else if (llp instanceof FrameLayout.LayoutParams) {
                        if (value >= 0)
                        ((FrameLayout.LayoutParams)llp).topMargin = DisplayHelper.scaleDesignPixel(mBase, value);
                    }
                }
                else if (key.equals("marginRight")) {
                    if (llp instanceof LinearLayout.LayoutParams) {
                        if (value >= 0)
                        ((LinearLayout.LayoutParams)llp).rightMargin = DisplayHelper.scaleDesignPixel(mBase, value);
                    }
                    else if (llp instanceof FrameLayout.LayoutParams) {
                        if (value >= 0)
                        ((FrameLayout.LayoutParams)llp).rightMargin = DisplayHelper.scaleDesignPixel(mBase, value);
                    }
                }
                else if (key.equals("marginBottom")) {
                    if (llp instanceof LinearLayout.LayoutParams) {
                        if (value >= 0)
                        ((LinearLayout.LayoutParams)llp).bottomMargin = DisplayHelper.scaleDesignPixel(mBase, value);
                    }
                    else if (llp instanceof FrameLayout.LayoutParams) {
                        if (value >= 0)
                        ((FrameLayout.LayoutParams)llp).bottomMargin = DisplayHelper.scaleDesignPixel(mBase, value);
                    }
                }
                else if (key.equals("minWidth")) {
                    if (value >= 0) {
                        v.setMinimumWidth(DisplayHelper.scaleDesignPixel(mBase, value));
                    }
                }
                else if (key.equals("minHeight")) {
                    if (value >= 0) {
                        v.setMinimumHeight(DisplayHelper.scaleDesignPixel(mBase, value));
                    }
                }
                else if (key.equals("textSize")) {
                    // Only TextViews with a positive size are changed.
                    if (v instanceof TextView) {
                        // The scaled value is already in pixels, so it is applied as px.
                        if (value > 0) {
                            value = DisplayHelper.scaleDesignPixel(mBase, value);
                            ((TextView)v).setTextSize(TypedValue.COMPLEX_UNIT_PX, value);
                        }
                    }
                }
            }

            if (hasPadding) {
                v.setPadding(padding.left, padding.top, padding.right, padding.bottom);
            }

            CommonUtils.LOGD("relayoutView to " + ":width=" + llp.width + ",height=" + llp.height);

            // Reassigning the params makes the view lay out again with its new size and margins.
            v.setLayoutParams(llp);
        }

    }

    public void onMenuItemClick(View v) {
        DataHelper.openMenu(mBase, v.getId());
    }

    /**
     * Converts a dimension resource id to whole pixels using getDimensionPixelSize.
     */
    public int toPixel(int res) {
        return mBase.getResources().getDimensionPixelSize(res);
    }

    /**
     * The 'extra_from' value from the last intent seen, or 0 when it is missing.
     */
    public int getFromType() {
        return mFromWhere;
    }

    /**
     * The forwarding methods both base activities expose, so callers can reach the shared impl
     * without knowing which base class they hold.
     */
    public interface ImplInterface{
        BaseActivityImpl getImpl();
        void setSoftkeyClickListener(SoftkeyBarView.SoftkeyListener listener);
        String getKeys();
        void setKeys(String keys);
        void setKeys(String[] keys);
        int getFromType();
        void setWindowFeature(int windowFeature);
    }
}
