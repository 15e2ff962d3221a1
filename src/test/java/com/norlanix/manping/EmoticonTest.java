/*
 * Robolectric tests drive the emoticon screens from start to finish. Each test sets up sample data
 * and fake apps (install), starts a screen, and follows the flow with the grid, click and chooser
 * helpers and the base class's next and started. Pictures are compared byte for byte with the
 * sample images under stubs/server/data/images, so tapEmoticon only taps once the downloaded file
 * matches. A finished child's result is handed to its parent by returnResult. WeChat flows go
 * through the open SDK's intents and the WXEntryActivity callbacks onReq and onResp.
 */
package com.norlanix.manping;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.net.Uri;
import android.os.*;
import android.view.ViewGroup;
import android.widget.*;

import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.norlanix.manping.data.CacheManager;
import com.norlanix.manping.data.DownloadItem;
import com.norlanix.manping.data.PackageIconItem;
import com.norlanix.manping.data.RemoteFileInfo;
import com.norlanix.manping.database.ManPingSQLiteOpenHelper;
import com.norlanix.manping.ui.*;
import com.norlanix.manping.util.DataHelper;
import com.norlanix.manping.wxapi.WXEntryActivity;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.*;
import java.time.Duration;
import java.util.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

/** Emoticon screens, pickers for other apps, sharing and WeChat. */
public class EmoticonTest extends AppTestBase {
    /**
     * Package names that install treats specially: the emoticon app gets a stub APK and an icon,
     * and WeChat gets the SDK's signature.
     */
    static final String EMO_APP = "com.example.emoticons", WECHAT = "com.tencent.mm";
    /**
     * Answering this action is what makes an installed app show up as an emoticon source tile.
     */
    static final String SHARE_EMOTICONS = "com.norlanix.manping.action.SHARE_EMOTICONS";

    /** Another app answering the action; the emoticon app has its resources, WeChat its signature. */
    private void install(String pkg, String action) throws Exception {
        // A bare PackageInfo is enough for any other package; such an app only answers the action.
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        if (pkg.equals(EMO_APP)) {
            // The emoticon app points at a stub APK, so its icon and pictures can be loaded from
            // that file.
            info.applicationInfo.sourceDir = info.applicationInfo.publicSourceDir =
                    new File("stubs/emoticonapp/emoticonapp.apk").getAbsolutePath();
            info.applicationInfo.icon = 0x7f020002;
        } else if (pkg.equals(WECHAT)) {
            // WeChat is signed with the value held in the SDK's WX_APP_SIGNATURE field, read by
            // reflection whatever its access, so it carries the signature that field holds.
            Field sig = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
            sig.setAccessible(true);
            info.signatures = new Signature[] {new Signature((String) sig.get(null))};
        }
        // Installing the package alone gives queries nothing to match; the activity and its intent
        // filter are registered as well.
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        pm.installPackage(info);
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(c);
        IntentFilter filter = new IntentFilter(action);
        // Without CATEGORY_DEFAULT, queries made with MATCH_DEFAULT_ONLY would skip this filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (action.equals(Intent.ACTION_SEND)) filter.addDataType("image/*");
        pm.addIntentFilterForActivity(c, filter);
    }

    /**
     * A screen's app_list is either a PullToRefreshGridView, whose inner grid holds the adapter,
     * or a plain AdapterView.
     */
    private static AdapterView<?> grid(Activity a) {
        Object v = a.findViewById(R.id.app_list);
        return v instanceof PullToRefreshGridView ? ((PullToRefreshGridView) v).getRefreshableView() : (AdapterView<?>) v;
    }

    private static int count(Activity a) {
        return grid(a).getAdapter().getCount();
    }

    private static void click(AdapterView<?> grid, int position) {
        // A null view with the position reused as id still fires the screen's item listener
        // without a laid-out child.
        grid.performItemClick(null, position, position);
    }

    /** Taps the emoticon once the grid shows it (its picture loads into the file a tap hands on). */
    private static void tapEmoticon(AdapterView<?> grid, int position, String name) throws Exception {
        // The item's id and url rebuild the local path its picture downloads to.
        DownloadItem item = (DownloadItem) grid.getAdapter().getItem(position);
        Path path = Paths.get(new RemoteFileInfo(item.getId(), item.getUrl(), 2).getPath());
        // Waiting for the exact sample bytes, not just the file, keeps the tap from handing on a
        // partial download.
        waitFor(() -> Files.exists(path) && Arrays.equals(image(name), Files.readAllBytes(path)));
        click(grid, position);
    }

    /** The app's own chooser (BaseUi.showIntentChooser), once shown. */
    private static AdapterView<?> chooser() throws Exception {
        // An earlier dialog can still be the latest, so this also waits for one that is showing
        // and holds the install-app list.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.installapp_list) != null);
        return ShadowDialog.getLatestDialog().findViewById(R.id.installapp_list);
    }

    /** Hands the finished child's result to the parent, as Android does. */
    private static void returnResult(Activity parent, Activity child) throws Exception {
        // The result is passed on only after the child finishes, keyed by the child's own intent
        // as the request.
        waitFor(child::isFinishing);
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
    }

    private static byte[] image(String name) throws Exception { // from the server's sample
        return Files.readAllBytes(Paths.get("stubs/server/data/images/" + name));
    }

    private static void assertFile(String serverImage, String path) throws Exception {
        assertArrayEquals(image(serverImage), Files.readAllBytes(Paths.get(path)));
    }

    @Test
    public void emoticonSourcesOpenTheirScreens() throws Exception {
        importData();
        install(EMO_APP, SHARE_EMOTICONS);
        MainActivity home = start(MainActivity.class, null);
        home.playHeaderView(false); // as LaunchTest: the gallery's own paging never ends here
        home.findViewById(R.id.menu_emoticons).performClick();
        EmoticonRelAppGridActivity sources = next(home);
        AdapterView<?> tiles = grid(sources);
        assertEquals(3, count(sources)); // the app, the built-in emoticons, more packs
        click(tiles, 0);
        // Tile 0 is the installed app, and the screen it opens gets that app's package in
        // extra_package.
        assertEquals(EMO_APP, next(sources).getIntent().getStringExtra("extra_package"));
        click(tiles, 1);
        assertEquals(3, count(next(sources))); // EmoticonGridActivity

        click(tiles, 2); // more packs: a pack from the list is downloaded and its pictures shown
        Activity packs = next(sources); // the emoticon packs list (category,emoticonpack)
        click(grid(packs), 0);
        Activity set = next(packs);
        // The pack's pictures arrive only after its download, hence the wait for 3.
        waitFor(() -> count(set) == 3);

        // Resuming the sources screen by hand makes it rebuild its tiles: 3 before, 4 now, with
        // the downloaded set first.
        new Instrumentation().callActivityOnResume(sources); // back: the downloaded set has its tile
        waitFor(() -> count(sources) == 4);
        assertTrue(((PackageIconItem) tiles.getAdapter().getItem(0)).getPath().endsWith("downloads/epack_cats"));
        click(tiles, 0);
        assertEquals(3, count(next(sources)));
    }

    @Test
    public void emoticonGridFiltersAndShares() throws Exception {
        importData();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the started app registers with WeChat's SDK
        install("com.example.mail", Intent.ACTION_SEND);
        install(WECHAT, Intent.ACTION_SEND);
        // Opens the grid directly on the emoticon category with filter id 31.
        Intent open = new Intent(context, EmoticonGridActivity.class)
                .putExtra("extra_keys", "category,emoticon").putExtra("extra_filter_id", 31);
        EmoticonGridActivity screen = start(EmoticonGridActivity.class, open);
        // 3 emoticons before filtering; the second filter leaves 1.
        assertEquals(3, count(screen));
        screen.findViewById(R.id.softkey_button1).performClick(); // filter
        waitFor(() -> shadowOf((Application) context).getLatestPopupWindow() != null);
        // The filter choices live in a popup, reached through the latest popup window.
        GridView filters = shadowOf((Application) context).getLatestPopupWindow().getContentView().findViewById(R.id.listView);
        click(filters, 1); // happy, sad, love
        waitFor(() -> count(screen) == 1);

        tapEmoticon(grid(screen), 0, "emo_tear.png"); // the tear: offered to the apps that take a picture
        AdapterView<?> apps = chooser();
        // Two apps take an image share: the mail app and WeChat.
        assertEquals(2, apps.getAdapter().getCount());
        EditText search = ShadowDialog.getLatestDialog().findViewById(R.id.search);
        // Matching ignores case: MAIL leaves the mail app only, and an empty query brings back
        // both.
        search.setText("MAIL");
        assertEquals(1, apps.getAdapter().getCount());
        search.setText("");
        assertEquals(2, apps.getAdapter().getCount());
        search.setText("mail");
        // With "mail" typed, position 0 of the filtered list is the mail app.
        click(apps, 0);
        Intent sent = shadowOf(screen).getNextStartedActivity(); // ACTION_SEND
        assertEquals("com.example.mail", sent.getComponent().getPackageName());
        // The EXTRA_STREAM Uri is a file path holding the tear picture's bytes.
        assertFile("emo_tear.png", ((Uri) sent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());

        // Runs the WeChat share once ending in success and once in failure; resetting ShadowDialog
        // makes chooser() wait for each round's new dialog.
        for (int errCode : new int[] {BaseResp.ErrCode.ERR_OK, BaseResp.ErrCode.ERR_SENT_FAILED}) {
            ShadowDialog.reset();
            tapEmoticon(grid(screen), 0, "emo_tear.png");
            click(chooser(), 1); // WeChat: the emoticon goes through the SDK, the plain share is held
            assertEquals(2, started(screen).getIntExtra("_wxapi_command_type", 0)); // SendMessageToWX
            WXEntryActivity entry = start(WXEntryActivity.class, null);
            SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
            resp.errCode = errCode;
            entry.onResp(resp); // WeChat's answer ends the share
            assertTrue(entry.isFinishing());
            // A replayed ACTION_SEND must appear exactly when errCode is not ERR_OK.
            Intent replay = shadowOf(entry).getNextStartedActivity(); // the held share, after a failure only
            assertEquals(errCode != BaseResp.ErrCode.ERR_OK, replay != null && replay.getAction().equals(Intent.ACTION_SEND));
        }

        // an update that finds the category emptied empties the grid
        ManPingSQLiteOpenHelper.getInstance(context).getWritableDatabase()
                .delete("item_rel", "cid IN (SELECT remote_id FROM category_data WHERE key=?)", new String[] {"emoticon"});
        // The item cache is cleared along with the rows, so the update is checked against the
        // emptied database.
        CacheManager.clearItems();
        screen.onUpdateActivity(1);
        assertEquals(0, count(screen));
    }

    @Test
    public void anotherAppGetsEmoticonThroughSourcesScreen() throws Exception {
        importData();
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").addCategory(Intent.CATEGORY_DEFAULT);
        List<String> answering = new ArrayList<>();
        // Keeps only the emoticon-related activities that answer an image pick and strips the ui
        // package, so the list holds short class names in the resolver's order.
        for (ResolveInfo ri : context.getPackageManager().queryIntentActivities(pick, 0))
            if (ri.activityInfo.name.matches(".*(Emoticon|PackageIcon).*"))
                answering.add(ri.activityInfo.name.replace("com.norlanix.manping.ui.", ""));
        assertEquals(Arrays.asList("EmoticonRelAppGridActivity", "SelectEmoticonRelAppActivity"), answering);

        // setClass makes the pick explicit but keeps ACTION_GET_CONTENT, so the screen still
        // treats it as a request from another app.
        pick.setClass(context, EmoticonRelAppGridActivity.class);
        EmoticonRelAppGridActivity sources = start(EmoticonRelAppGridActivity.class, pick);
        assertEquals(1, count(sources)); // no "more packs" tile for another app
        click(grid(sources), 0);
        Activity emoticons = next(sources);
        // Position 1 of the built-in emoticons is the wink gif.
        tapEmoticon(grid(emoticons), 1, "emo_wink.gif");
        // The chosen picture's file comes back in the pick result's data Uri.
        returnResult(sources, emoticons);
        assertEquals(Activity.RESULT_OK, shadowOf(sources).getResultCode());
        assertFile("emo_wink.gif", shadowOf(sources).getResultIntent().getData().getPath());
    }

    @Test
    public void packageIconsOfApkFileExtractedAndShared() throws Exception {
        install("com.example.mail", Intent.ACTION_SEND);
        File apk = new File(context.getFilesDir(), "pkg_faces.apk");
        Files.copy(Paths.get("stubs/server/data/apks/pkg_faces.apk"), apk.toPath());
        Activity host = start(Activity.class, null);
        for (int open = 0; open < 2; open++) { // extracted on first open, read from the cache after
            // The KEY_EMOTICON_PACK_PATH key makes openFile show the APK's pictures in
            // PackageIconGridActivity.
            DataHelper.openFile(host, apk.getPath(), DataHelper.KEY_EMOTICON_PACK_PATH);
            PackageIconGridActivity icons = next(host);
            // Extraction finishes after the screen starts, so the wait for items comes first.
            waitFor(() -> count(icons) > 0);
            assertEquals(3, count(icons)); // icon.png, pic_1, pic_2; not the manifest
            click(grid(icons), 0);
            assertEquals(1, chooser().getAdapter().getCount()); // shared from the app itself
            // Dismissing makes the next round's chooser() wait for a new dialog instead of finding
            // this one.
            ShadowDialog.getLatestDialog().dismiss();
        }
    }

    @Test
    public void browserSwitchesWithNavigationIcons() throws Exception {
        importData();
        install(EMO_APP, SHARE_EMOTICONS);
        File zip = new File(context.getFilesDir(), "epack_dogs.zip");
        Files.copy(Paths.get("stubs/server/data/raw/epack_dogs.zip"), zip.toPath());
        // package_list lists local packs: emoticons0 is the copied zip, and emoticons1 is a text
        // file that gets no navigation icon (4 icons, not 5).
        context.getSharedPreferences("package_list", 0).edit().putString("emoticons0", zip.getPath())
                .putString("emoticons1", "readme.txt").commit();
        Activity browser = start(EmoticonPackageBrowserActivity.class, null);
        ViewGroup navi = browser.findViewById(R.id.packageList);
        assertEquals(4, navi.getChildCount()); // single emoticons, the app, the zip, remote packs
        // icons[i] is the navigation child tapped and counts[i] the grid size it must show; the
        // last two taps hit the icon already shown, which keeps it selected with 3 items.
        int[] icons = {0, 1, 2, 3, 0, 0}, counts = {3, 2, 2, 2, 3, 3}; // the shown one again: it stays
        for (int i = 0; i < icons.length; i++) {
            navi.getChildAt(icons[i]).performClick();
            // Runs the posted UI work before selection and count are checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(navi.getChildAt(icons[i]).isSelected());
            assertEquals(counts[i], count(browser));
        }
    }

    @Test
    public void pickerReturnsEmoticonOrAppIconToAnotherApp() throws Exception {
        importData();
        install(EMO_APP, SHARE_EMOTICONS);
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT).setType("image/*").setClass(context, SelectEmoticonRelAppActivity.class);
        for (int tile = 1; tile >= 0; tile--) { // the built-in emoticons (the smile), then the app (its gif)
            SelectEmoticonRelAppActivity picker = start(SelectEmoticonRelAppActivity.class, pick);
            // Two tiles here: the emoticon app at 0 and the built-in emoticons at 1.
            assertEquals(2, count(picker));
            click(grid(picker), tile);
            Activity pictures = next(picker);
            if (tile == 1) {
                tapEmoticon(grid(pictures), 0, "emo_smile.png");
            } else { // PackageIconGridActivity
                assertEquals(2, count(pictures)); // emo_1, emo_2 (a gif); not the app's icon
                grid(pictures).getAdapter().getView(1, null, grid(pictures)); // the gif plays from the app's resources
                // Position 1 is the gif, emo_2.
                click(grid(pictures), 1);
            }
            // Both rounds end with the picture's file handed back in the result's data Uri.
            returnResult(picker, pictures);
            assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
            assertFile(tile == 1 ? "emo_smile.png" : "emo_wink.gif", shadowOf(picker).getResultIntent().getData().getPath());
        }
    }

    @Test
    public void weChatGetsEmoticonAsAnswerToItsRequest() throws Exception {
        importData();
        install(WECHAT, Intent.ACTION_SEND);
        install("com.example.icons", "com.norlanix.manping.action.SHARE_ICONS"); // an icon pack is no emoticon app
        GetMessageFromWX.Req req = new GetMessageFromWX.Req();
        // The transaction id must come back unchanged in the response.
        req.transaction = "tx42";
        Bundle fromWeChat = new Bundle();
        req.toBundle(fromWeChat);
        // The request's bundle is copied into the starting intent.
        Intent wx = new Intent(context, WXEntryActivity.class).putExtras(fromWeChat); // as WeChat starts it

        WXEntryActivity entry = start(WXEntryActivity.class, wx);
        // onReq is called directly, with the same request that was packed into the intent.
        entry.onReq(req);
        SelectEmoticonActivity picker = next(entry);
        tapEmoticon(grid(picker), 0, "emo_smile.png"); // handed to the SDK, which passes it to WeChat
        Intent toWeChat = started(picker);
        assertEquals(3, toWeChat.getIntExtra("_wxapi_command_type", 0)); // the get-message response
        // Rebuilds the response from the extras the SDK put into the outgoing intent.
        GetMessageFromWX.Resp resp = new GetMessageFromWX.Resp(toWeChat.getExtras());
        assertEquals("tx42", resp.transaction);
        assertArrayEquals(image("emo_smile.png"), ((WXEmojiObject) resp.message.mediaObject).emojiData);

        // With an emoticon app installed, the same request opens the sources picker instead.
        install(EMO_APP, SHARE_EMOTICONS);
        entry = start(WXEntryActivity.class, wx);
        entry.onReq(req);
        assertTrue(next(entry) instanceof SelectEmoticonRelAppActivity);
    }
}
