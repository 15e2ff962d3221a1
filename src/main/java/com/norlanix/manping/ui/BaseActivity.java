/*
 * Base for plain activities: it creates one BaseActivityImpl over itself and forwards lifecycle
 * callbacks, key handling, progress, softkey and window-feature calls to it, so subclasses such as
 * AppListActivity share that behaviour. Subclasses must call setWindowFeature before
 * super.onCreate, because the impl requests the feature there, and super.onCreate before
 * setContentView. They must also call setKeys so that BaseActivityImpl.onResume can check their
 * keys for updates. It also adds a main-thread Handler for postUi and reads the 'extra_keys'
 * intent string.
 */
package com.norlanix.manping.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import com.norlanix.manping.R;
import com.norlanix.manping.interfaces.BaseInterface;
import com.norlanix.manping.util.DataHelper;
import com.norlanix.manping.widget.SoftkeyBarView;

public class BaseActivity extends Activity implements ProgressCallback, BaseInterface, BaseActivityImpl.ImplInterface{

    BaseActivityImpl mImpl = new BaseActivityImpl(this);

    Handler mHandler = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mImpl.onCreate(savedInstanceState);

        mHandler = new Handler(getMainLooper());
    }

    /**
     * mHandler is null until onCreate, so postUi must not be called before it.
     */
    public void postUi(Runnable r) {
        mHandler.post(r);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mImpl.onNewIntent(intent);
    }

    /**
     * super runs first so the impl can set the custom title layout after the content view exists.
     */
    @Override
    public void setContentView(int resId) {
        super.setContentView(resId);
        mImpl.setContentView(resId);
    }

    @Override
    public void onResume() {
        super.onResume();
        mImpl.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mImpl.onPause();
    }

    /**
     * The impl runs before super so its dialogs are dismissed while the activity window still
     * exists.
     */
    public void onDestroy() {
        mImpl.onDestory();
        super.onDestroy();
    }

    @Override
    public BaseActivityImpl getImpl() {
        return mImpl;
    }

    @Override
    public void onUpdateActivity(int mask) {
        mImpl.onUpdateActivity(mask);
    }

    public void showProgress() {
        mImpl.showProgress();
    }

    public void hideProgress() {
        mImpl.hideProgress();
    }

    public int toPixel(int res) {
        return mImpl.toPixel(res);
    }

    public void setSoftkeyClickListener(SoftkeyBarView.SoftkeyListener listener) {
        mImpl.setSoftkeyClickListener(listener);
    }

    @Override
    public String getKeys() {
        return mImpl.getKeys();
    }

    public void setKeys(String keys) {
        mImpl.setKeys(keys);
    }

    public void setKeys(String[] keys) {
        mImpl.setKeys(keys);
    }

    /**
     * Reads straight from the current intent, so it returns null when the launcher put no
     * 'extra_keys' string.
     */
    public String getIntentKeys() {
        return getIntent().getStringExtra("extra_keys");
    }

    @Override
    public int getFromType() {
        return mImpl.getFromType();
    }

    @Override
    public void setWindowFeature(int feature) {
        mImpl.setWindowFeature(feature);
    }

    public String[] getKeysList() {
        return mImpl.getKeysList();
    }

    public void onMenuItemClick(View v) {
        DataHelper.openMenu(this, v.getId());
    }

    /**
     * Does nothing when the current layout has no empty_content view.
     */
    public void setEmptyContent() {
        View v = findViewById(R.id.empty_content);
        if (v != null) {
            v.setVisibility(View.VISIBLE);
        }
    }
}
