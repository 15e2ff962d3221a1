/*
 * Gives FragmentActivity screens the same shared behaviour as BaseActivity by holding its own
 * BaseActivityImpl and forwarding lifecycle, key, progress, softkey and window-feature calls to
 * it. It has no setContentView override and no Handler, so the impl's custom title step and postUi
 * are not used here. The same order applies: setWindowFeature before super.onCreate, and setKeys
 * before onResume so the impl can check the keys.
 */
package com.norlanix.manping.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.norlanix.manping.interfaces.BaseInterface;
import com.norlanix.manping.util.DataHelper;
import com.norlanix.manping.widget.SoftkeyBarView;

/**
 * FragmentActivity counterpart of BaseActivity: the lifecycle calls are passed to the impl.
 */
public class BaseFragmentActivity extends FragmentActivity implements ProgressCallback, BaseInterface, BaseActivityImpl.ImplInterface{

    BaseActivityImpl mImpl = new BaseActivityImpl(this);

    @Override
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        mImpl.onCreate(savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        mImpl.onNewIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mImpl.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mImpl.onPause();
    }

    /**
     * The impl runs before super so its dialogs close while the window still exists.
     */
    @Override
    protected void onDestroy() {
        mImpl.onDestory();
        super.onDestroy();
    }

    @Override
    public BaseActivityImpl getImpl() {
        return mImpl;
    }

    @Override
    public void setSoftkeyClickListener(SoftkeyBarView.SoftkeyListener listener) {
        mImpl.setSoftkeyClickListener(listener);
    }

    @Override
    public String getKeys() {
        return mImpl.getKeys();
    }

    @Override
    public void setKeys(String keys) {
        mImpl.setKeys(keys);
    }

    /**
     * By default this only removes the masked update keys; subclasses override it to reload their
     * data.
     */
    @Override
    public void onUpdateActivity(int mask) {
        mImpl.onUpdateActivity(mask);
    }

    @Override
    public void showProgress() {
        mImpl.showProgress();
    }

    @Override
    public void hideProgress() {
        mImpl.hideProgress();
    }

    @Override
    public void setKeys(String[] keys) {
        mImpl.setKeys(keys);
    }

    @Override
    public int getFromType() {
        return mImpl.getFromType();
    }

    @Override
    public void setWindowFeature(int windowFeature) {
        mImpl.setWindowFeature(windowFeature);
    }

    /**
     * Returns the impl's own array of keys, the same one whose positions index the update mask
     * bits.
     */
    public String[] getKeysList() {
        return mImpl.getKeysList();
    }

    public void onMenuItemClick(View v) {
        DataHelper.openMenu(this, v.getId());
    }
}
