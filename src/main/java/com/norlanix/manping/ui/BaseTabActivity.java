/*
 * Hosts several child activities inside this activity's view and switches between them with
 * clickable tab views. Subclasses register each tab view with initRadioBtn from initRadioBtns,
 * supply the hosting view through getContainer, and map tab ids to screens in switchTab. A click
 * or a selectTab call marks the chosen tab selected, unselects the others and calls switchTab.
 * setContainerView starts a named child through the LocalActivityManager, puts its decor view into
 * the container and pushes it onto a most-recent-first history, which onBackPressed pops to show
 * the previous child again.
 */
package com.norlanix.manping.ui;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.norlanix.manping.ManPing;

import java.util.ArrayList;

abstract public class BaseTabActivity extends ActivityGroup implements View.OnClickListener
{
    /**
     * Fetched lazily on the first setContainerView call. onBackPressed uses it without a null
     * check, which works because history entries are only added in setContainerView, after this
     * field is set.
     */
    private LocalActivityManager localActivityManager;
    private ViewGroup container;   

    /**
     * Registered tabs in registration order; both selectTab and onClick scan this list linearly.
     */
    private ArrayList<TabSpec> mTabSpecs = new ArrayList<TabSpec>();
    
    /**
     * The current screen is at index 0. Each name appears at most once, because setContainerView
     * removes an older entry with the same name before inserting at the front.
     */
    private ArrayList<ActivityContent> mHistory = new ArrayList<ActivityContent>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        ManPing.getInstance().addActivity(this);
        initRadioBtns();
    }
    
    /**
     * The methods should be implemented for the purpose to group and click radio buttons.
     */
    abstract protected void initRadioBtns();
    
    public void selectTab(int resId)
    {
    	boolean selected = false;
    	// Index of the tab that was selected before this call, kept so that selection can be
    	// restored when resId matches no registered tab.
    	int lastSelectId = -1;
    	for(int i = 0; i < mTabSpecs.size(); i++)
    	{
    		if (resId == mTabSpecs.get(i).mResId)
    		{
                switchTab(resId);
                mTabSpecs.get(i).mView.setSelected(true);
                selected = true;
    		}
    		else
    		{
    			if(mTabSpecs.get(i).mView.isSelected())
    				lastSelectId = i;
                mTabSpecs.get(i).mView.setSelected(false);
    		}
    	}
    	
    	// Example: with tabs A and B and B selected, selectTab(unknownId) unselects both in the
    	// loop but records B, and B is re-selected here, so an unknown id leaves the selection
    	// unchanged.
    	if(!selected && lastSelectId >= 0)
    		mTabSpecs.get(lastSelectId).mView.setSelected(true);
    }
    
    protected void initRadioBtn(int id)
    {
    	// The id must exist in the current content view; otherwise findViewById returns null and
    	// the next line throws.
    	View btn = findViewById(id);
    	btn.setOnClickListener(this);
    	mTabSpecs.add(new TabSpec(id, btn));
    }

    /**
     * Start the target Activity according to respondent resource.
     * @param resId The resource id of the target Activity created in the implementer class.
     */
    abstract protected void switchTab(int resId);
    
    public  Intent initIntent(Class<?> cls)
    {
        // Every tab intent built here carries FLAG_ACTIVITY_CLEAR_TOP.
        return new Intent(this, cls).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
    
    /**
     * Sets the container view of LocalActivityManager.
     * @param activityName
     * @param activityClassTye
     */
    protected void setContainerView(String activityName, Class<?> activityClassTye)
    {
        setContainerView(activityName, initIntent(activityClassTye));
    }    
    
    /**
     * Sets the container view of LocalActivityManager.
     * @param activityName
     * @param intent
     */
    protected void setContainerView(String activityName, Intent intent)
    {
        if (localActivityManager == null)
            localActivityManager = this.getLocalActivityManager();
        if (container == null)
            container = getContainer();

        intent.putExtra("extra_no_title", true);
        // Only one child view is shown at a time, so the old one is detached before the new decor
        // view is added.
        container.removeAllViews();
        localActivityManager.startActivity(activityName, intent);
        localActivityManager.getActivity(activityName);
        container.addView(localActivityManager.getActivity(activityName).getWindow().getDecorView(),
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        
        // Removing the name first keeps history entries unique. Reopening A from history [B, A]
        // gives [A, B] rather than [A, B, A].
        removeHistory(activityName);
        mHistory.add(0, new ActivityContent(activityName, intent));
    }
    
    /**
     * Provides the view that hosts the tab activities.
     * @return the container view
     */
    abstract protected ViewGroup getContainer();
    
    public void onBackPressed()
    {
    	// With only one entry there is nothing to go back to, and the press does nothing at all,
    	// because super.onBackPressed is never called.
    	if(mHistory.size() > 1)
    	{
        	// Drops the current screen. The new head is the previous screen, which is restarted
        	// with its stored intent and shown in place of the current view.
        	removeHistory(0);
        	
            localActivityManager.startActivity(mHistory.get(0).mName, mHistory.get(0).mIntent);
            Activity contentActivity = localActivityManager.getActivity(mHistory.get(0).mName);
            if (contentActivity != null)
            {
                container.removeAllViews();            	
                container.addView(contentActivity.getWindow().getDecorView(),
                        new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
            }
    	}
    }
    
    public void removeHistory(String name)
    {
    	// The loop breaks right after the removal, so iteration never continues over the changed
    	// list, which would throw ConcurrentModificationException.
    	for(ActivityContent content:mHistory)
    	{
    		if(content.mName.equals(name))
    		{
    			mHistory.remove(content);
    			break;
    		}
    	}
    }
    
    public void removeHistory(int index)
    {
    	// Indexes past the end are ignored; a negative index would still throw.
    	if(index < mHistory.size())
    		mHistory.remove(index);
    }
    
    /**
     * Performs the same selection update as selectTab, but without restoring an earlier selection.
     * Views registered through initRadioBtn use this listener, so their id matches an entry.
     */
    public void onClick(View v)
    {
    	for(int i = 0; i < mTabSpecs.size(); i++)
    	{
    		if (v.getId() == mTabSpecs.get(i).mResId)
    		{
                switchTab(v.getId());
                mTabSpecs.get(i).mView.setSelected(true);
    		}
    		else
    		{
                mTabSpecs.get(i).mView.setSelected(false);
    		}
    	}
    }
    
    /**
     * Pairs a tab's resource id with its view so the tab's selected state can be toggled.
     */
    class TabSpec
    {
    	int mResId;
    	View mView;
    	public TabSpec(int resId, View view)
    	{
    		mResId = resId;
    		mView = view;
    	}
    	
    }
    
    /**
     * A history entry: the LocalActivityManager id and the intent used to start it, kept so the
     * screen can be restarted when going back.
     */
    class ActivityContent
    {
    	String mName;
    	Intent mIntent;
    	public ActivityContent(String name, Intent intent)
    	{
    		mName = name;
    		mIntent = intent;
    	}
    }
}
