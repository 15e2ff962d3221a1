/*
 * Checks two app-wide paths against the content server. An uncaught exception on a background
 * thread must leave a report file and a notification whose intent opens SendErrorActivity.
 * Confirming that screen's dialog posts the report, which the server log must show, and removes
 * the .cr files. Push messages are simulated by broadcasting the receive action to the app's own
 * package. The app's start registers and stores a token, and each message type either loads the
 * server data or posts a notification that opens MainActivity.
 */
package com.norlanix.manping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.norlanix.manping.data.DataManager;
import com.norlanix.manping.ui.LauncherActivity;
import com.norlanix.manping.ui.MainActivity;
import com.norlanix.manping.ui.SendErrorActivity;
import com.norlanix.manping.util.SettingHelper;

import java.io.FileInputStream;
import java.text.SimpleDateFormat;
import java.util.Properties;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNotificationManager;

/** Crash reports and push. */
public class CrashPushTest extends AppTestBase {

    /**
     * The shadow is looked up on each call, so it reflects notifications posted or cancelled since
     * the last call.
     */
    private ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    /** A push message as the push service hands it to the app's receiver. */
    private void push(String type, String message) {
        context.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(context.getPackageName())
                .setPackage(context.getPackageName()).putExtra("type", type).putExtra("message", message));
    }

    @Test
    public void uncaughtExceptionIsReportedAndSent() throws Exception {
        // The thread has no handler of its own, so the process-wide default handler gets the
        // exception. join() makes the checks below run only after that handler has returned.
        Thread crashing = new Thread(() -> {
            throw new IllegalStateException("boom");
        });
        crashing.start();
        crashing.join();

        // the report, and its notification that opens SendErrorActivity through the action
        Intent open = shadowOf(notifications().getNotification(10004).contentIntent).getSavedIntent();
        // The report is a Properties file named by the notification intent's extra_filename.
        // STACK_TRACE holds the trace, and TIME holds the crash time in milliseconds, which is
        // used again below.
        Properties report = new Properties();
        try (FileInputStream in = context.openFileInput(open.getStringExtra("extra_filename"))) {
            report.load(in);
        }
        assertTrue(report.getProperty("STACK_TRACE").contains("boom"));
        // Resolving through the package manager checks that the intent reaches SendErrorActivity
        // the way the system would route it.
        String target = context.getPackageManager().resolveActivity(open, 0).activityInfo.name;
        assertEquals(SendErrorActivity.class.getName(), target);
        SendErrorActivity send = Robolectric.buildActivity(SendErrorActivity.class, open).setup().get();
        // Setting up the send screen must already have cancelled the crash notification.
        assertNull(notifications().getNotification(10004));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        assertEquals(LauncherActivity.class.getName(), started(send).getComponent().getClassName());
        // the server's log line may follow its answer
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(Long.parseLong(report.getProperty("TIME")));
        waitFor(() -> serverGot("POST /client_error_report.php", "boom") && serverGot("POST /client_error_report.php", "TIME=" + time));
        // After the report is sent, no file ending in .cr is left in the app's files directory.
        assertEquals(0, context.getFilesDir().listFiles((dir, name) -> name.endsWith(".cr")).length);
    }

    @Test
    public void pushRegistersAndItsMessagesAct() throws Exception {
        // the start registers with the push service; the server's token answer is kept
        Robolectric.buildActivity(LauncherActivity.class, context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())).setup();
        // Waiting on token_id waits for the server's answer to the registration, not just for the
        // push service's registration id.
        waitFor(() -> SettingHelper.getValue("token_id", null) != null);
        String rid = SettingHelper.getValue("registration_id", "");
        assertTrue(rid.startsWith("stub-"));
        waitFor(() -> serverGot("POST /client_insert_token.php", "rid=" + rid));
        assertTrue(Integer.parseInt(SettingHelper.getValue("token_id", "")) > 0);

        // "update" loads the server's data
        assertTrue(DataManager.getListItems("header").isEmpty());
        push("update", null);
        // The header list was empty before the push because importData was not called. After the
        // update message it holds the server's three header items.
        waitFor(() -> SettingHelper.isVersionListsDownloaded() && DataManager.getListItems("header").size() == 3);

        // the other messages each show their own notification, opening home with its extras
        push("client", null);
        push("items", null);
        push("notify", "Hello");
        // The three notifications must all exist before their intents are read. Posting may happen
        // off the main thread, so the looper is run until they are there.
        waitFor(() -> notifications().size() == 3);
        // The ids follow the push order: 10001 for client, 10002 for items and 10003 for notify.
        // Each intent carries extra_from 5 and repeats its own notification id in extra_id.
        for (int id = 10001; id <= 10003; id++) {
            Intent open = shadowOf(notifications().getNotification(id).contentIntent).getSavedIntent();
            assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
            assertEquals(5, open.getIntExtra("extra_from", 0));
            assertEquals(id, open.getIntExtra("extra_id", 0));
        }
        assertEquals(context.getString(R.string.notification_client), shadowOf(notifications().getNotification(10001)).getContentText());
        assertEquals("Hello", shadowOf(notifications().getNotification(10003)).getContentText());

        // the new client's notification opens home, which clears it and prompts for the update
        // even with the hint turned off
        SettingHelper.setValue("key_version_update_hint", false);
        Intent client = shadowOf(notifications().getNotification(10001).contentIntent).getSavedIntent();
        MainActivity home = Robolectric.buildActivity(MainActivity.class, client).setup().get();
        home.playHeaderView(false);   // see LaunchTest.launchImportsServerDataAndHomeShowsIt
        // Building MainActivity from the client notification's intent must cancel notification
        // 10001.
        assertNull(notifications().getNotification(10001));
        // The new-version dialog can appear after setup returns, so the looper is run until one is
        // showing.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals(context.getString(R.string.dialog_title_new_version),
                shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
    }
}
