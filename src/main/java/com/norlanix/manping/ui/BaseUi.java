/*
 * Static helpers that show toasts, confirmation dialogs and an app chooser. popupText posts each
 * toast to the main looper of the given context. The confirm dialogs are built with
 * AlertDialog.Builder, shown, and then registered with DialogManager under the context.
 * showNewestSoftwareConfirm joins the checkbox confirm to the version and settings helpers.
 * showIntentChooser lists the activities that can handle an intent, filters them by a search
 * field, and passes the picked one to a listener as an explicit intent.
 */
package com.norlanix.manping.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.norlanix.manping.R;
import com.norlanix.manping.data.AppInfo;
import com.norlanix.manping.data.ClientVersion;
import com.norlanix.manping.data.DialogManager;
import com.norlanix.manping.data.IconAdapter;
import com.norlanix.manping.interfaces.OnIntentListener;
import com.norlanix.manping.util.CommonUtils;
import com.norlanix.manping.util.DataHelper;
import com.norlanix.manping.util.DisplayHelper;
import com.norlanix.manping.util.SearchUtils;
import com.norlanix.manping.util.SettingHelper;
import com.norlanix.manping.util.VersionManager;

import java.util.ArrayList;
import java.util.List;

public class BaseUi
{
    /**
     * Shortcut that uses the long toast duration.
     */
    public static void popupText(final Context context, String text)
    {
        popupText(context, text, Toast.LENGTH_LONG);
    }

    public static void popupText(final Context context, int resId)
    {
        // The string resource is resolved on the calling thread, before the toast is posted.
        popupText(context, context.getString(resId), Toast.LENGTH_LONG);
    }

    public static void popupText(final Context context, final String text, final int duration)
    {
        // Posting to the main looper lets callers on any thread show a toast. The toast appears
        // once the main thread reaches the posted task, not during this call.
        Handler handler = new Handler(context.getMainLooper());
        handler.post(new Runnable()
        {
            public void run()
            {
                Toast.makeText(context, text, duration).show();
            }
        });
    }

    public static void showWaiting(Context context, int resTitle, WaitDialog.WaitCallBack callback)
    {
    	// Builds, configures and shows the wait dialog in one chain; the callback decides what
    	// work runs while it is visible.
    	WaitDialog.build(context).setPromptString(resTitle).setCallBack(callback).show();
    }

    public static void showConfirm(Context context, int resTitle, int resMessage)
    {
        // With a null listener, both buttons just close the dialog, which is AlertDialog's default
        // behaviour.
        showConfirm(context, resTitle, resMessage, null);
    }

    public static void showConfirm(Context context, int resTitle, int resMessage,
            DialogInterface.OnClickListener listener)
    {
        Dialog dialog = new AlertDialog.Builder(context)
                .setIcon(R.drawable.ic_dialog)
                .setTitle(resTitle)
                .setMessage(resMessage)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .create();

        dialog.show();
        // The dialog is already showing when DialogManager starts tracking it under the given
        // context.
        DialogManager.getInstance().add(context, dialog);
    }

    public static void showConfirm(Context context, int resTitle, int resMessage, int resCheckbox, boolean defValue,
            DialogInterface.OnClickListener clickListener,
            CompoundButton.OnCheckedChangeListener checkListener)
    {
        // Passes the launcher icon, which replaces the ic_dialog icon that the builder sets first.
        showConfirm(context, resTitle, resMessage, R.drawable.ic_launcher, resCheckbox, defValue, clickListener,
                checkListener);
    }

    public static void showConfirm(Context context, int resTitle, int resMessage, int resIcon, int resCheckbox,
            boolean defValue,
            DialogInterface.OnClickListener clickListener,
            CompoundButton.OnCheckedChangeListener checkListener)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);    
        // Inflated with a null root and later placed with setView, so no parent layout params are
        // applied at inflation.
        View content = inflater.inflate(R.layout.checkdialog_content, null);
        TextView tv = (TextView) content.findViewById(R.id.dialog_content);
        // The null checks let the layout omit the text or the checkbox; the dialog still shows
        // without it.
        if (tv != null)
            tv.setText(resMessage);
        CheckBox cb = (CheckBox) content.findViewById(R.id.dialog_checkbox);
        if (cb != null)
        {
            cb.setText(resCheckbox);
            cb.setChecked(defValue);
            cb.setOnCheckedChangeListener(checkListener);
        }

        // The builder uses DialogManager's parent context, while the registration below uses the
        // original context.
        AlertDialog.Builder build = new AlertDialog.Builder(DialogManager.getParentContext(context))
                .setIcon(R.drawable.ic_dialog)
                .setTitle(resTitle)
                .setView(content)
                .setPositiveButton(android.R.string.yes, clickListener)
                .setNegativeButton(android.R.string.no, clickListener);

        // Example: passing 0 keeps ic_dialog; any other id replaces it, because the second setIcon
        // overrides the first.
        if(resIcon != 0)
            build.setIcon(resIcon);

        Dialog dialog = build.create();

        dialog.show();
        DialogManager.getInstance().add(context, dialog);
    }   

    public static void showNewestSoftwareConfirm(final Context context)
    {
        showConfirm(context, R.string.dialog_title_new_version,
                R.string.dialog_description_new_version, R.string.dialog_description_new_version_check, false,
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Only the positive button opens the recommended URL; both buttons dismiss
                        // the dialog.
                        if(which == DialogInterface.BUTTON_POSITIVE)
                        {
                            // The getInstance result is unused; only the static getter below
                            // supplies the version data.
                            VersionManager.getInstance();
                            ClientVersion versionInfos = VersionManager.getSoftwareVersion();
                            DataHelper.openUrl(context, versionInfos.getRecommendUrl());
                        }
                        dialog.dismiss();
                    }
                }, new CompoundButton.OnCheckedChangeListener()
                {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                    {
                        CommonUtils.LOGI("isChecked="+ isChecked);
                        SettingHelper.getInstance();
                        // The stored value is the inverse of the checkbox. Ticking it stores false
                        // under key_version_update_hint, and unticking stores true.
                        SettingHelper.setValue("key_version_update_hint", !isChecked);
                    }
                });
    }

    public static void showIntentChooser(Context context, final Intent intent, int titleId, final OnIntentListener listener)
    {
        // A plain Dialog with no title and a transparent background, so the inflated layout
        // provides the whole visible frame.
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.getWindow().getAttributes().windowAnimations = R.style.CustomDialogAnimation;
        View view = View.inflate(context, R.layout.install_list_dialog, null);
        TextView title = (TextView) view.findViewById(R.id.title);

        if(title != null)
            title.setText(titleId);
        dialog.setContentView(view);
        dialog.setCancelable(true);
        // The dialog is shown before its list is filled; the adapter and listeners below attach to
        // the view that is already visible.
        dialog.show();

        RelativeLayout relativeLayout = (RelativeLayout) view.findViewById(R.id.rl);
        final Resources resources = context.getResources();
        // Example: at a display width of 480 the panel is 270 by 400 dp, which is 405 by 600
        // pixels at a density of 1.5, with any fractions dropped by the int casts. Wider displays
        // get 300 by 500 dp.
        if (DisplayHelper.getWidth() <= 480) {
            relativeLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 270, resources
                    .getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400,
                        resources.getDisplayMetrics()), Gravity.CENTER));
        } else {
            relativeLayout.setLayoutParams(new LinearLayout.LayoutParams(
                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 300, resources
                    .getDisplayMetrics()), (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 500,
                        resources.getDisplayMetrics()), Gravity.CENTER));
        }

        PackageManager pm = context.getPackageManager();
        // MATCH_DEFAULT_ONLY keeps only activities that declare the default category, which are
        // the ones startActivity could pick for this intent.
        List<ResolveInfo> resolveInfo = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        // Holds the visible entries in adapter order. The item click handler indexes into this
        // list, so it must stay in step with the adapter.
        final ArrayList<AppInfo> mShowList = new ArrayList<AppInfo>();
        final EditText mSearch = (EditText) view.findViewById(R.id.search);
        final ListView mInstallAppList = (ListView) view.findViewById(R.id.installapp_list);
        for (ResolveInfo info : resolveInfo)
        {
            AppInfo appInfo = new AppInfo(info, pm);
            mShowList.add(appInfo);
        }
        // The search filters this full list; the adapter keeps its own copy of what is shown.
        final ArrayList<AppInfo> mAllList = new ArrayList<AppInfo>(mShowList);
        final IconAdapter mAdapter = new IconAdapter(context, new ArrayList<AppInfo>(mShowList));
        mSearch.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mSearch.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
            {
            }

            @Override
            public void afterTextChanged(Editable editable)
            {
                // An empty text matches every app, so erasing the search shows the full list again.
                mShowList.clear();
                for (int i = 0; i < mAllList.size(); i++)
                {
                    AppInfo info = mAllList.get(i);

                    // Both the label and the query are upper-cased first, so case does not affect
                    // matching; what counts as a match is decided by SearchUtils.matchString.
                    if (SearchUtils.matchString(info.getApp_label().toString().toUpperCase(),
                            editable.toString().toUpperCase()))
                    {
                        // Each match is added as a new AppInfo built from the stored entry, not as
                        // the entry itself.
                        AppInfo app_info = new AppInfo(info, true);
                        mShowList.add(app_info);
                    }
                }
                if (mShowList.size() >= 0)
                    mAdapter.replace(mShowList);
            }
        });
        
        ImageView mEraserIcon = (ImageView) view.findViewById(R.id.eraser_icon);
        mEraserIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                // Setting the text goes through the TextWatcher above, so the list is refreshed as
                // well.
                mSearch.setText("");
            }
        });

        mInstallAppList.setAdapter(mAdapter);
        mInstallAppList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The dialog closes on any item click; without a listener the choice is dropped.
                dialog.dismiss();
                if(listener != null)
                {
                    AppInfo appInfo = mShowList.get(position);
                    // Works on a copy, so the caller's intent is not changed. Setting the
                    // component makes the copy explicit, aimed at the chosen activity.
                    Intent i = new Intent(intent);
                    i.setComponent(appInfo.getComponentName());

                    listener.onClickIntent(i);
                }
            }
        });

        Button cancel = (Button) view.findViewById(R.id.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the chooser without calling the listener.
                dialog.dismiss();
            }
        });
    }
}
