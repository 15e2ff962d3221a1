/*
 * Fragment base that captures its host activity in onCreateView and offers lookups against two
 * sources. The getParent* methods and getFromType read from the host's BaseActivityImpl when the
 * host implements BaseActivityImpl.ImplInterface, and return the given default or 0 otherwise.
 * getString and getInt read the fragment's own argument bundle. Subclasses must call
 * super.onCreateView before using these helpers, because mBase is only set there.
 */
package com.norlanix.manping.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.norlanix.manping.ui.BaseActivityImpl;

public class BaseFragment extends Fragment {
    /**
     * Null until onCreateView runs.
     */
    private Activity mBase = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {
        mBase = getActivity();
        return super.onCreateView(inflater, container, saveInstanceState);
    }

    /**
     * Returns the activity captured in onCreateView, or null before that.
     */
    public Context getContext() {
        return mBase;
    }

    /**
     * Returns null when the host does not implement ImplInterface, so callers that use the result
     * directly need such a host.
     */
    public BaseActivityImpl getImpl() {
        if(mBase instanceof BaseActivityImpl.ImplInterface) {
            return ((BaseActivityImpl.ImplInterface)mBase).getImpl();
        }
        return null;
    }

    public String getParentString(String key) {
        return getParentString(key, null);
    }

    /**
     * Reads from the host's bundle through its impl rather than from this fragment's arguments.
     */
    public String getParentString(String key, String def) {
        if(mBase instanceof BaseActivityImpl.ImplInterface) {
            return ((BaseActivityImpl.ImplInterface)mBase).getImpl().getStringFromBundle(key, def);
        }
        return def;
    }

    public int getParentInt(String key, int def) {
        if(mBase instanceof BaseActivityImpl.ImplInterface) {
            return ((BaseActivityImpl.ImplInterface)mBase).getImpl().getIntFromBundle(key, def);
        }
        return def;
    }

    public String getString(String key) {
        return getString(key, null);
    }

    /**
     * Returns def when there are no arguments or the key maps to null, e.g. getString("k", "x")
     * with no "k" gives "x".
     */
    public String getString(String key, String def) {
        Bundle bundle = this.getArguments();
        String s = def;
        return bundle != null ? (s = bundle.getString(key)) == null ? def : s : def;
    }
    /**
     * The bundle's own default applies when the key is absent.
     */
    public int getInt(String key, int def) {
        Bundle bundle = this.getArguments();
        return bundle != null ? bundle.getInt(key, def) : def;
    }

    /**
     * Returns 0 when the host has no impl.
     */
    public int getFromType() {
        if(mBase instanceof BaseActivityImpl.ImplInterface) {
            return ((BaseActivityImpl.ImplInterface)mBase).getImpl().getFromType();
        }
        return 0;
    }
}
