/*
 * Drives the settings screen through its list rows and the feedback screen through its form, then
 * checks the effects: the cache folder, stored settings, started intents, dialogs, toasts and the
 * requests the test server receives. click finds a preference row by key in the settings ListView
 * adapter, performs an item click and drains the main looper. dialogOf narrows the latest dialog
 * to a showing AlertDialog owned by a given screen, so checks can poll for it. feedback opens a
 * new settings screen for each submission and hands back the feedback screen once send is tapped.
 */
package com.norlanix.manping;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norlanix.manping.ui.FeedbackActivity;
import com.norlanix.manping.ui.MainActivity;
import com.norlanix.manping.ui.SettingsActivity;
import com.norlanix.manping.util.FileHelper;
import com.norlanix.manping.util.HostUtils;
import com.norlanix.manping.util.SettingHelper;
import com.norlanix.manping.util.StringHelper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings screen and feedback. */
public class SettingsFeedbackTest extends AppTestBase {

    /**
     * Scans the adapter rather than the preference tree because performItemClick needs the row
     * position; rows that are not Preferences are skipped, and a key that matches no row throws
     * AssertionError here instead of failing later on a missing effect.
     */
    private static void click(SettingsActivity settings, String key) {
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey())) {
                list.performItemClick(null, i, adapter.getItemId(i));
                // Idling runs whatever the click posted to the main looper before the caller
                // checks its effects.
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    /**
     * A dialog's context wraps the activity, so its base context is compared with owner. Null
     * comes back for any other or closed dialog, which lets callers poll with waitFor until the
     * right one shows.
     */
    private static AlertDialog dialogOf(Activity owner) {
        Dialog latest = ShadowDialog.getLatestDialog();
        // the home screen behind may show its own update prompt meanwhile
        return latest instanceof AlertDialog && latest.isShowing()
                && ((ContextWrapper) latest.getContext()).getBaseContext() == owner ? (AlertDialog) latest : null;
    }

    /**
     * Walks the cache root recursively and sums the lengths of regular files only;
     * try-with-resources closes the walk stream, which holds directory handles open.
     */
    private static long cacheSize() throws Exception {
        try (Stream<Path> files = Files.walk(Paths.get(FileHelper.getCachePath()))) {
            return files.filter(Files::isRegularFile).mapToLong(p -> p.toFile().length()).sum();
        }
    }

    @Test
    public void settingsFromHomeMenu() throws Exception {
        importData();   // the server offers a newer client
        // the import deletes its zip just after it marks the data loaded
        waitFor(() -> !Files.exists(Paths.get(FileHelper.getCachePath("update_data_jsn.zip"))));
        // A 700-byte file makes the used size at least 700, which the assertion on the measured
        // size below relies on.
        Files.write(Paths.get(FileHelper.getCachePath("left.png")), new byte[700]);
        restartApp();   // a later start counts what is in the cache
        // setup runs create, start and resume, so home is in front before its menu is tapped.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class, new Intent(context, MainActivity.class)).setup();
        home.get().playHeaderView(false);   // see LaunchTest.launchImportsServerDataAndHomeShowsIt
        home.get().findViewById(R.id.slide_menu_info).performClick();
        SettingsActivity settings = next(home.get());
        home.pause();

        Preference cache = settings.findPreference("key_clean_cache");
        long used = cacheSize();
        assertTrue(used >= 700);
        // The summary must equal the size measured on disk just now, so any file written to the
        // cache in between would break this equality.
        assertEquals("Used: " + StringHelper.formatBytes(used), cache.getSummary().toString());
        click(settings, "key_clean_cache");
        // Cleaning does not finish within the click, so the test polls until the summary reads
        // zero bytes and then confirms the folder is empty.
        waitFor(() -> cache.getSummary().toString().equals("Used: 0 bytes"));
        assertEquals(0, cacheSize());

        // a switch shows what SettingHelper holds and stores its choice where SettingHelper reads it
        ListPreference hint = (ListPreference) settings.findPreference("key_version_update_hint");
        // The list preference stores the boolean as the string "true"; picking item 1 in its
        // dialog stores the choice that SettingHelper then reads as false.
        assertEquals("true", hint.getValue());
        click(settings, "key_version_update_hint");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(SettingHelper.getValue("key_version_update_hint", true));

        click(settings, "key_help");
        Intent help = started(settings);
        assertEquals(Intent.ACTION_VIEW, help.getAction());
        // The help link is the server host plus a fixed page path, so pointing the tests at
        // another host changes this expected URL as well.
        assertEquals(HostUtils.getHost() + "client_help.php?v=2", help.getDataString());

        click(settings, "key_about");
        String about = shadowOf(dialogOf(settings)).getMessage().toString();
        // Both the version name and the build number must appear; the message is passed as the
        // assertion text so a failure prints it.
        assertTrue(about, about.contains("Version:1.0.0") && about.contains("Build:1"));
        // Dismissed because dialogOf reads only the latest dialog, and the update check below must
        // find its own.
        dialogOf(settings).dismiss();

        click(settings, "key_upgrade_checking");
        String newVersion = context.getString(R.string.dialog_title_new_version);
        // The check completes later, so the wait ends only when a showing dialog of settings
        // carries the new-version title.
        waitFor(() -> dialogOf(settings) != null && newVersion.equals(String.valueOf(shadowOf(dialogOf(settings)).getTitle())));
        // the message and the check box read light on the dark dialog (inflated from the light screen)
        for (int id : new int[] {R.id.dialog_content, R.id.dialog_checkbox}) {
            assertEquals(Color.WHITE, ((TextView) dialogOf(settings).findViewById(id)).getCurrentTextColor());
        }
    }

    /**
     * Fills both fields and taps send, then returns the screen at once; callers wait on it because
     * the result arrives later.
     */
    private FeedbackActivity feedback(String email, String text) throws Exception {
        SettingsActivity settings = start(SettingsActivity.class, new Intent(context, SettingsActivity.class));
        click(settings, "key_feedback");
        FeedbackActivity feedback = next(settings);
        ((EditText) feedback.findViewById(R.id.fb_email)).setText(email);
        ((EditText) feedback.findViewById(R.id.fb_content)).setText(text);
        feedback.findViewById(R.id.fb_button).performClick();
        return feedback;
    }

    @Test
    public void feedbackIsPostedWithTokenOrFailsWithoutServer() throws Exception {
        // The stored token id goes out as the token field of the POST, as the serverGot check
        // below shows.
        SettingHelper.setValue("token_id", "7");
        FeedbackActivity sent = feedback("me@example.com", "Nice app");
        waitFor(sent::isFinishing);
        assertEquals(context.getString(R.string.fb_submit_success), ShadowToast.getTextOfLatestToast());
        waitFor(() -> serverGot("POST /client_feedback.php", "{token=7, email=me@example.com, content=Nice app}"));

        // With the host pointed at one that does not answer, the same form gives a
        // connection-error toast and the feedback screen stays open.
        pointAt(downHost());
        // Reset so the wait below sees only a toast from this second send, not the earlier success
        // toast.
        ShadowToast.reset();
        FeedbackActivity failed = feedback("me@example.com", "Again");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(context.getString(R.string.error_connect_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(failed.isFinishing());
    }
}
