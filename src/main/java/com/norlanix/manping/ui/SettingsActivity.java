/*
 * Settings screen whose preferences are stored in a shared-preferences file named after the
 * package. Each resume refreshes the summaries for cache size and download speed. Clicks are
 * dispatched by preference key to the upgrade check, help, feedback, about dialog and cache
 * cleaning. Cache cleaning and the upgrade check run inside a WaitDialog: doWork does the job and
 * doFinal shows the outcome. After cleaning, the cache size is read again.
 */
package com.norlanix.manping.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.view.View;
import android.view.Window;

import com.norlanix.manping.R;
import com.norlanix.manping.data.CacheManager;
import com.norlanix.manping.data.DialogManager;
import com.norlanix.manping.util.DataHelper;
import com.norlanix.manping.util.DownloadHelper;
import com.norlanix.manping.util.StringHelper;
import com.norlanix.manping.util.VersionManager;

public class SettingsActivity extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before any content is set, so this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.app_settings_list);

        // The shared-preferences name has to be set before the XML is added, so that the
        // preferences read and write that file.
        getPreferenceManager().setSharedPreferencesName(getPackageName());
        addPreferencesFromResource(R.xml.settings);
    }

    @Override
    protected void onResume() {
        // Refreshing here, rather than only in onCreate, keeps both summaries up to date when the
        // user returns to this screen.
        super.onResume();

        // update cache size and download speed
        updateCacheSize();
        updateDownloadSpeed();
    }

    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen screen, Preference preference) {
        // Keys not listed here still go to the superclass, which handles any nested screens.
        if (preference.getKey().equals("key_upgrade_checking")) {
            doUpgradeChecking();
        } else if (preference.getKey().equals("key_help")) {
            doShowHelpPage();
        } else if (preference.getKey().equals("key_feedback")) {
            DataHelper.openPageFeedback(this);
        } else if (preference.getKey().equals("key_about")) {
            doShowAboutDialog();
        } else if (preference.getKey().equals("key_clean_cache")) {
            doCleanCache();
        }
        return super.onPreferenceTreeClick(screen, preference);
    }

    private void updateCacheSize() {
        final Preference preference = findPreference("key_clean_cache");
        if (preference != null) {
            long usedSize = CacheManager.getUsedSize();
            // The summary shows the current cache usage in bytes, formatted by
            // StringHelper.formatBytes.
            preference.setSummary(getString(R.string.setting_clean_cache_summary, StringHelper.formatBytes(usedSize)));
        }
    }

    private void updateDownloadSpeed() {
        final Preference preference = findPreference("key_download_speed");
        if (preference != null) {
            float speed = DownloadHelper.getDownloadSpeed();
            preference.setSummary(getString(R.string.setting_download_speed_summary, StringHelper.formatSpeed(speed)));
        }
    }

    private void doCleanCache() {
        WaitDialog dialog = WaitDialog.build(this)
            .setPromptString(R.string.setting_cleaning)
            .setCallBack(new WaitDialog.WaitCallBack() {
                @Override
                public boolean doWork(Context context, Object data, Object permission) {
                    CacheManager.clearAll();
                    return true;
                }

                @Override
                public void doFinal(Context context, Object data, Object permission, boolean result) {
                    updateCacheSize();
                }
            });

            dialog.show();
    }

    private void doUpgradeChecking() {
        WaitDialog dialog = WaitDialog.build(this)
            .setPromptString(R.string.setting_wait_upgrade_checking)
            .setCallBack(new WaitDialog.WaitCallBack() {
                @Override
                public boolean doWork(Context context, Object data, Object permission) {
                    VersionManager.getInstance();
                    // true means a newer client is available, and doFinal then offers it; false
                    // shows the "latest version" message.
                    return VersionManager.checkClientUpdate();
                }
                @Override
                public void doFinal(Context context, Object data, Object permission, boolean result) {
                    if (result) {
                        BaseUi.showNewestSoftwareConfirm(context);
                    } else {
                        BaseUi.popupText(context, R.string.setting_is_latest_version);
                    }
                }
            });

            dialog.show();
    }

    /**
     * Passes the clicked view's id to DataHelper.openMenu.
     */
    public void onMenuItemClick(View view) {
        DataHelper.openMenu(this, view.getId());
    }

    private void doShowHelpPage() {
        DataHelper.doHelp(this);
    }

    private void doShowAboutDialog() {
        PackageInfo packInfo = VersionManager.getPackageInfo();

        // Fallback text used when VersionManager has no package info.
        String version = "1.0.0";
        String build = "1";

        if (packInfo != null) {
            version = packInfo.versionName;
            build = String.valueOf(packInfo.versionCode);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(DialogManager.getParentContext(this))
                 .setIcon(R.drawable.ic_dialog)
                 .setTitle(R.string.app_name)
                 .setMessage(String.format("%s:%s\n%s:%s\n%s:%s\n%s",
                    getString(R.string.setting_release_date), "2015-09-17",
                    getString(R.string.setting_version), version,
                    getString(R.string.setting_build_id), build,
                    getString(R.string.setting_copyright)))
                .setPositiveButton(android.R.string.ok, null);
        builder.create().show();
    }
}
