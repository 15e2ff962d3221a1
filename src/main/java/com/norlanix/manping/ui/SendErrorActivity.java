/*
 * Asks the user whether to send a crash report. On Send, it loads a properties file named by the
 * "extra_filename" extra from the app's private files, posts each entry to the error-report URL
 * while a wait dialog runs, deletes the crash files, and then opens LauncherActivity. On Close, it
 * goes to the launcher at once. Both routes call finish on this activity.
 */
package com.norlanix.manping.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.norlanix.manping.R;
import com.norlanix.manping.util.DownloadHelper;
import com.norlanix.manping.util.HostUtils;
import com.norlanix.manping.util.NotificationHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import org.apache.http.message.BasicNameValuePair;

public class SendErrorActivity extends Activity {
    /**
     * App files directory, set in onCreate; deleteCrashFiles scans it.
     */
    String mFilePath = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        NotificationHelper.cancel(this, 10004);

        mFilePath = getFilesDir().getAbsolutePath();

        new AlertDialog.Builder(this).setIcon(R.drawable.ic_dialog)
                .setTitle(R.string.dialog_title_send_error)
                .setMessage(R.string.dialog_title_desc)
                .setPositiveButton(R.string.button_send, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        sendReport();
                    }
                })
                .setNegativeButton(R.string.button_close, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startLauncher();
                    }
                })
                .create().show();
    }

    private void startLauncher() {
        Intent launcher = new Intent(this, LauncherActivity.class);
        startActivity(launcher);
        finish();
    }

    /**
     * doWork starts with result "0", so a missing file or an IO error gives false, and only a
     * server reply of exactly "1" gives true. Crash files are deleted only after submitPost
     * returns. doFinal opens the launcher whatever doWork returned.
     */
    private void sendReport() {
        final String fileName = getIntent().getStringExtra("extra_filename");
        WaitDialog.build(this, getString(R.string.dialog_report_sending), new WaitDialog.WaitCallBack() {
            @Override
            public boolean doWork(Context context, Object data, Object permission) {
                FileInputStream fin = null;
                Properties properties = new Properties();
                String result = "0";

                try {
                    fin = openFileInput(fileName);
                    properties.load(fin);

                    Enumeration<?> en = properties.propertyNames();
                    ArrayList<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
                    BasicNameValuePair kv = null;
                    String key = null;

                    if (en.hasMoreElements()) {
                        while (en.hasMoreElements()) {
                            key = (String) en.nextElement();
                            if (key.equals("TIME")) {
                                // TIME holds epoch milliseconds. It is sent as local time in
                                // year-month-day hour:minute:second form, adding 1900 to getYear
                                // and 1 to getMonth, because those getters count from 1900 and
                                // from 0.
                                Date date = new Date(Long.parseLong(properties.getProperty(key)));
                                String time = String.format("%04d-%02d-%02d %02d:%02d:%02d", 
                                        date.getYear() + 1900,
                                        date.getMonth() + 1,
                                        date.getDate(),
                                        date.getHours(),
                                        date.getMinutes(),
                                        date.getSeconds());
                                kv = new BasicNameValuePair(key, time);
                                params.add(kv);
                            } else {
                                // Every other key is sent with its value exactly as read from the
                                // file.
                                kv = new BasicNameValuePair(key, properties.getProperty(key));
                                params.add(kv);
                            }
                        }
                    }

                    result = DownloadHelper.submitPost(HostUtils.getUrlErrorReport(), params);

                    deleteCrashFiles();
                } catch (FileNotFoundException e) {

                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    if (fin != null) {
                        try {
                            fin.close();
                        } catch (IOException e) {
                        }
                    }
                }
                // A null reply from submitPost counts as failure, in the same way as any reply
                // other than "1".
                return (result == null ? false : result.equals("1") ? true : false);
            }

            @Override
            public void doFinal(Context context, Object data, Object permission, boolean finished) {
                startLauncher();
            }
        }, this).show();
    }

    /**
     * Deletes only regular files in the files directory whose names end in ".cr". Other files and
     * subdirectories are left alone.
     */
    private void deleteCrashFiles() {
        File folder = new File(mFilePath);
        if (folder.isDirectory()) {
            File[] files = folder.listFiles();
            for (File file : files) {
                if (file.isFile() && file.getName().endsWith(".cr")) {
                    file.delete();
                }
            }
        }
    }
}
