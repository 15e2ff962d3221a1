/*
 * Shows a pull-to-refresh grid of downloadable icons, a preview of the icon in use, and a settings
 * dialog, and controls a group of animation services that live in a separate helper package and
 * are reached through explicit intents. Tapping a downloaded grid item copies its file to the
 * image path held by the shared FlowiconData singleton, then restarts the matching service. The
 * make button instead runs a pick, crop and decorate chain through onActivityResult before the
 * same restart. The settings dialog reads each option from FlowiconData into radio-style image
 * views; each click writes the new value back and, when enabled, rebuilds the preview and restarts
 * the service chosen by the trans value. If the helper package is missing, an AsyncTask downloads
 * its installer and hands it to the system package installer.
 */
package com.norlanix.manping.ui.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.TextUtils.TruncateAt;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.peldatia.punchpangpang.ImageCropActivity;
import com.peldatia.punchpangpang.ImageIconDecorateActivity;
import com.peldatia.utillity.imageeditor.ImageUtil;
import com.peldatia.utillity.imageeditor.Util;
import com.norlanix.manping.R;
import com.norlanix.manping.data.DataManager;
import com.norlanix.manping.data.DataManager.DataCallback;
import com.norlanix.manping.data.DownloadItemAdapter;
import com.norlanix.manping.data.FlowiconData;
import com.norlanix.manping.data.ItemBase;
import com.norlanix.manping.data.RemoteFileInfo;
import com.norlanix.manping.database.DbUtils;
import com.norlanix.manping.services.FlowiconService;
import com.norlanix.manping.ui.BaseUi;
import com.norlanix.manping.ui.CustomProgressDialog;
import com.norlanix.manping.ui.CustomQuestionDialog;
import com.norlanix.manping.ui.CustomSelectDialog;
import com.norlanix.manping.ui.controller.BottomMenuController;
import com.norlanix.manping.ui.controller.BottomMenuController.Callback;
import com.norlanix.manping.util.CommonUtils;
import com.norlanix.manping.util.DisplayHelper;
import com.norlanix.manping.util.FileHelper;
import com.norlanix.manping.util.HostUtils;
import com.norlanix.manping.util.SortHelper;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshBase.OnRefreshListener;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * The lint check is suppressed because the class has a constructor that takes arguments; when the
 * framework recreates the fragment it uses the no-argument constructor, which falls back to the
 * default key string.
 */
@SuppressLint("ValidFragment")
public class FlowiconFragment extends BaseFragment implements OnClickListener, Callback {

    /**
     * Log tag, used only by the download progress logging in APKinstall.
     */
    private static final String TAG = "FlowconFragment";
    private static final String VERSION_PREFERENCE = "version";
    /**
     * Serves as both the name of the preferences file and the key of the stored preview title
     * inside it; the apply step also writes the same title under this key plus "_en".
     */
    private static final String TITLE_PREFERENCE = "title";

    /**
     * Holds the same view as make_ll; both lookups register this fragment as the click listener,
     * so a second registration only replaces the first.
     */
    View mMakeFlowicon = null;
    /**
     * Confirm opens the settings dialog and cancel runs the delete flow; both are routed through
     * onClick by view id.
     */
    Button
            mConfirm = null,
            mCancel = null;
    ImageView mReview = null;
    PullToRefreshGridView mGridView;
    /**
     * Rebuilt from scratch in each initialize call, and refilled in place by onUpdateActivity
     * after a pull-to-refresh.
     */
    DownloadItemAdapter mAdapter = null;
    /**
     * True while a pull-to-refresh is running; the sort menu actions do nothing while it is set.
     */
    boolean mAsyncTask = false;
    /**
     * The dialog widget fields below are assigned only inside showSettingDialog and stay null
     * until that dialog has been shown once. Each option group is a row of LinearLayout click
     * targets, ImageView radio markers and TextView labels.
     */
    private LinearLayout size_ll1, size_ll2, size_ll3;
    private ImageView size_iv1, size_iv2, size_iv3;
    private TextView size_tv1, size_tv2, size_tv3;
    private LinearLayout speed_ll1, speed_ll2, speed_ll3;
    private ImageView speed_iv1, speed_iv2, speed_iv3;
    private TextView speed_tv1, speed_tv2, speed_tv3;
    private LinearLayout randomsize_ll1, randomsize_ll2;
    private ImageView randomsize_iv1, randomsize_iv2;
    private TextView randomsize_tv1, randomsize_tv2;
    private LinearLayout kind_ll1, kind_ll2, kind_ll3, kind_ll4;
    private ImageView kind_iv1, kind_iv2, kind_iv3, kind_iv4;
    private TextView kind_tv1, kind_tv2, kind_tv3, kind_tv4;
    private LinearLayout floating_animation_ll1, floating_animation_ll2, floating_animation_ll3;
    private ImageView floating_animation_iv1, floating_animation_iv2, floating_animation_iv3;
    private TextView floating_animation_tv1, floating_animation_tv2, floating_animation_tv3;
    private LinearLayout floating_size_ll1, floating_size_ll2, floating_size_ll3;
    private ImageView floating_size_iv1, floating_size_iv2, floating_size_iv3;
    private TextView floating_size_tv1, floating_size_tv2, floating_size_tv3;
    private LinearLayout flowcon_ll;
    private LinearLayout gravity_flowcon_ll;
    private LinearLayout normal_flowcon_ll;
    private LinearLayout floating_ll;
    private LinearLayout down_ll, left_ll, right_ll;
    private ImageView down_iv, left_iv, right_iv;
    private TextView down_tv, left_tv, right_tv;
    LinearLayout up_ll;
    ImageView up_iv;
    TextView up_tv;
    private TextView count_tv;
    private TextView flowcon_count_tv;
    private Button minus_btn, plus_btn;
    private LinearLayout gravity_down_ll, gravity_up_ll;
    private ImageView gravity_down_iv, gravity_up_iv;
    private TextView gravity_down_tv, gravity_up_tv;
    private LinearLayout rotate_ll1, rotate_ll2, rotate_ll3;
    private ImageView rotate_iv1, rotate_iv2, rotate_iv3;
    private TextView rotate_tv1, rotate_tv2, rotate_tv3;
    private Button floating_minus_btn, floating_plus_btn;
    private TextView floating_tra_tv;
    private LinearLayout make_ll;

    private TextView review_tv;
    /**
     * Each intent names one service class in the helper package explicitly. flowiconStart stops
     * and starts them by trans value, and flowiconStop stops all six.
     */
    private Intent
            serviceintent,
            gravityintent,
            bounceintent,
            starintent,
            flotingintent,
            rotateintent;
    private Button
            tab1,
            tab2;
    /**
     * Replaced by a new Dialog on every showSettingDialog call.
     */
    private Dialog mFlowiconSettingDialog = null;
    private ImageView review_iv;
    SharedPreferences version_sp;
    SharedPreferences.Editor version_edit;
    /**
     * Holds the title shown under the preview image, written when a decorated icon is applied and
     * read by initialize and updateFlowicon.
     */
    SharedPreferences title_sp;
    SharedPreferences.Editor title_edit;
    private SharedPreferences sp;
    protected int click_position;
    int total_length;
    private float touchY;
    /**
     * Set when the picker is launched and then passed to the crop and decorate activities, so it
     * must survive across the separate onActivityResult calls of one make flow.
     */
    private String outputImagePath = null;

    /**
     * Filesystem path read from the MediaStore DATA column of the picked image.
     */
    private String selectedImagePath = null;
    private ArrayList<Integer> star_floating = new ArrayList<Integer>();
    public int tab1_click = 0;
    /**
     * Time-based title built when the decorate step returns; the apply button listener reads it
     * later.
     */
    private String name;
    boolean update_check = false;
    public boolean upgrade = false;
    /**
     * The three dialogs are created lazily and reused. QuestionDialog serves the install, delete
     * and apply prompts, and each prompt rebinds its texts and button listeners before use.
     */
    CustomProgressDialog ProgressDialog = null;
    CustomQuestionDialog QuestionDialog = null;
    CustomSelectDialog SelectDialog = null;
    /**
     * Cleared when the settings dialog is dismissed.
     */
    boolean click = false;
    /**
     * Key string passed to DataManager both for reading the cached list and for refreshing it.
     */
    private String mKeys = null;
    /**
     * Shared settings and state object; every option click writes into it, and flowiconStart reads
     * its trans value.
     */
    private FlowiconData mData = null;
    private ArrayList<ItemBase> mIconData = null;
    private BottomMenuController mBottomMenus = null;
    /**
     * Grid cell height, worked out once in onCreateView and applied to the adapter in initialize.
     */
    private int mItemHeight = 0;

    /**
     * The framework recreates fragments through this constructor, so a recreated instance always
     * uses the default key string "category,flowicon".
     */
    public FlowiconFragment() {
        this("category,flowicon");
    }

    public FlowiconFragment(String keys) {
        mKeys = keys;
    }

    /**
     * Inflates a layout chosen by screen width, builds the service intents, wires the grid refresh
     * and item clicks, then calls initialize to fill the preview and the adapter. The order
     * matters: initialize writes to the review views and the grid, and reads mItemHeight, so all
     * of these must be set first.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View v = null;
        // Cell height is the usable width minus a margin on each side, divided by the column count
        // picked below. For example, a width of 1080 and a margin of 8 gives 1064, and 1064 / 4 =
        // 266 in the four-column layout.
        mItemHeight = DisplayHelper.getWidth() - DisplayHelper.getPixel(getActivity(), R.dimen.grid_item_item_margin) * 2;
        // Displays wider than 480 use the four-column layout, except a width of exactly 768, which
        // shares the three-column layout with narrow screens.
        if (DisplayHelper.getDisplayWidth(getContext()) > 480) {
            if (DisplayHelper.getDisplayWidth(getContext()) != 768) {
                v = inflater.inflate(R.layout.wallpaper_flowcon_layout, null);
                mItemHeight /= 4;
            } else {
                v = inflater.inflate(R.layout.wallpaper_flowcon_layout_ldpi, null);
                mItemHeight /= 3;
            }
        } else {
            v = inflater.inflate(R.layout.wallpaper_flowcon_layout_ldpi, null);
            mItemHeight /= 3;
        }

        // Mode 0 is MODE_PRIVATE; the editor is kept so the apply step can write the title later.
        title_sp = getContext().getSharedPreferences(TITLE_PREFERENCE, 0);
        title_edit = title_sp.edit();

        // The null checks let the same code run with layouts that leave out these controls.
        mMakeFlowicon = v.findViewById(R.id.make_ll);
        if (mMakeFlowicon != null) {
            mMakeFlowicon.setOnClickListener(this);
        }
        mConfirm = (Button) v.findViewById(R.id.confirm);
        if (mConfirm != null) {
            mConfirm.setOnClickListener(this);
        }
        mCancel = (Button) v.findViewById(R.id.cancel);
        if (mCancel != null) {
            mCancel.setOnClickListener(this);
        }
        // The intents are built once here and reused for every start and stop, so the stop calls
        // target the same components that were started.
        serviceintent = new Intent();
        serviceintent.setClassName("com.sunny.flowconhelper",
                "com.sunny.flowconhelper.services.DropService");
        serviceintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        gravityintent = new Intent();
        gravityintent.setClassName("com.sunny.flowconhelper",
                "com.sunny.flowconhelper.services.GravityService");
        gravityintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        bounceintent = new Intent();
        bounceintent.setClassName("com.sunny.flowconhelper",
                "com.sunny.flowconhelper.services.BounceService");
        bounceintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        starintent = new Intent();
        starintent.setClassName("com.sunny.flowconhelper",
                "com.sunny.flowconhelper.services.StarService");
        starintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        flotingintent = new Intent();
        flotingintent.setClassName("com.sunny.flowconhelper",
                "com.sunny.flowconhelper.services.FlotingService");
        flotingintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        rotateintent = new Intent();
        rotateintent.setClassName("com.sunny.flowconhelper",
                "com.sunny.flowconhelper.services.ServiceOnOFF");
        rotateintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mData = FlowiconData.getInstance();
        mGridView = (PullToRefreshGridView) v.findViewById(R.id.grid);
        // A pull sets the busy flag and asks DataManager to refresh the list for mKeys. The
        // callback posts its work to the main looper, so the adapter, the grid and the bottom menu
        // are always touched on the UI thread.
        mGridView.setOnRefreshListener(new OnRefreshListener<GridView>() {

            @Override
            public void onRefresh(PullToRefreshBase<GridView> refreshView) {
                mAsyncTask = true;
                DataManager.refreshItem(getContext(), mKeys, new DataCallback() {

                    @Override
                    public void onResult(Context context, Object obj,
                            boolean success) {
                        new Handler(context.getMainLooper()).post(new Runnable() {

                            @Override
                            public void run() {
                                // Replaces the adapter contents with the refreshed list, ends the
                                // pull animation, shows the bottom menu again and clears the flag
                                // so sorting is allowed once more.
                                onUpdateActivity(0);
                                mGridView.onRefreshComplete();
                                mBottomMenus.show();
                                mAsyncTask = false;
                            }

                        });
                    }

                });
            }

        });
        // Only items whose icon file already exists are applied. The file is copied over the image
        // path in FlowiconData, and updateFlowicon then turns the feature on and restarts the
        // service; a failed copy or a missing file only shows a popup.
        mGridView.getRefreshableView().setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View v, int position, long row) {
                ItemBase item = (ItemBase) arg0.getItemAtPosition(position);
                RemoteFileInfo info = item.getIconFileInfo();
                if (info.exists()) {
                    if (FileHelper.copy(info.getPath(), mData.getImagePath())) {
                        updateFlowicon();
                    } else {
                        BaseUi.popupText(getContext(), R.string.flowcon_setting_icon_fail);
                    }
                } else {
                    BaseUi.popupText(getContext(), R.string.flowcon_icon_downloading);
                }
            }

        });
        review_iv = (ImageView) v.findViewById(R.id.review_iv);
        review_tv = (TextView) v.findViewById(R.id.review_tv);
        make_ll = (LinearLayout) v.findViewById(R.id.make_ll);
        // A marquee only scrolls while the TextView is selected, so the title scrolls when it is
        // longer than one line.
        review_tv.setSelected(true);
        review_tv.setSingleLine(true);
        review_tv.setEllipsize(TruncateAt.MARQUEE);
        // The empty view is a centered TextView with no text, so an empty list shows a blank grid
        // area.
        TextView empty = new TextView(getContext());
        empty.setGravity(Gravity.CENTER);
        mGridView.setEmptyView(empty);
        // Runs after the review views and the grid are found, because it writes the preview and
        // sets the grid adapter.
        initialize();
        View[] listenerViews = {
                make_ll,
        };
        for (int i = 0; i < listenerViews.length; i++) {
            listenerViews[i].setOnClickListener(this);
        }
        // The controller reports menu taps back through onClickMenu. It is created after
        // initialize, and the refresh callback calls show on it.
        mBottomMenus = new BottomMenuController(v, this);
        mBottomMenus.disable(12);
        mReview = (ImageView) v.findViewById(R.id.review_iv);
        tab1_click = 0;
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Entry point of the make flow. Without the helper package it offers to download it, and with
     * it, it creates an output image file and opens the gallery picker under request code 1.
     */
    public void onClickMakeFlowicon() {
        click_position = 9999;
        if (! isInstalledApplication("com.sunny.flowconhelper")) {
            if (QuestionDialog == null) {
                QuestionDialog = new CustomQuestionDialog(getActivity());
            }
            // The dialog is shown first and its texts and listeners are set afterwards; because
            // the one instance is shared, these listeners replace whatever the last prompt bound.
            if (!QuestionDialog.isShowing()) {
                QuestionDialog.show();
            }
            QuestionDialog.setButtonText1(getString(R.string.flowcon_dialog_install));
            QuestionDialog.setButtonText2(getString(R.string.flowcon_dialog_cancel));
            QuestionDialog.setContent(getString(R.string.flowcon_dialog_install_content));
            QuestionDialog.getButton1().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    QuestionDialog.dismiss();
                    if (HostUtils.checkNetwork(getActivity())) {
                        // Below API 11 a plain execute already runs tasks in parallel. From API 11
                        // on, execute is serial, so executeOnExecutor with THREAD_POOL_EXECUTOR
                        // keeps the download off the shared serial queue.
                        if (Build.VERSION.SDK_INT < 11) {
                            new APKinstall().execute();
                        } else {
                            new APKinstall().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                        }
                    } else {
                        Toast.makeText(getActivity(), R.string.dialog_not_network,
                            Toast.LENGTH_SHORT).show();
                    }

                }
            });
            QuestionDialog.getButton2().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    QuestionDialog.dismiss();

                }
            });

        } else {
            try {
                // The output file is created before the picker opens so that its path can travel
                // through the crop and decorate steps. If creation throws, the exception is logged
                // and no picker is launched.
                outputImagePath = ImageUtil.createImageFile(getActivity()).getPath();
                Intent intentAdf = new Intent(Intent.ACTION_PICK);
                intentAdf.setType("image/*");
                intentAdf.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intentAdf, 1);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Deleting is offered only while at least one of the checked helper services is running.
     * Confirming turns the feature off in FlowiconData, puts the placeholder back in the preview
     * and stops every service; otherwise only a toast is shown.
     */
    public void onClickDelete() {
        if (isMyServiceRunning(getActivity())) {
            if (QuestionDialog == null) {
                QuestionDialog = new CustomQuestionDialog(getActivity());
            }
            if (!QuestionDialog.isShowing()) {
                QuestionDialog.show();
            }
            QuestionDialog.setButtonText1(getString(R.string.flowcon_dialog_delete));
            QuestionDialog.setButtonText2(getString(R.string.flowcon_dialog_cancel));
            QuestionDialog.setContent(getString(R.string.flowcon_dialog_content_delete));
            QuestionDialog.getButton1().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    QuestionDialog.dismiss();
                    mData.setEnable(false);
                    review_iv.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                        R.drawable.flowcon_review));
                    // Sets a literal string here, whereas initialize uses the flowcon_empty
                    // resource for the same state.
                    review_tv.setText("Empty");
                    flowiconStop();
                }
            });
            QuestionDialog.getButton2().setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    QuestionDialog.dismiss();
                }
            });
        } else {
            Toast.makeText(getContext(), R.string.flowcon_off_2, Toast.LENGTH_SHORT).show();
        }
    }

    private void goDownload(Context mContext, int free_pay, int coin, int price, int position) {
    }

    /**
     * Reports whether the package manager knows pkgName. Any exception counts as not installed,
     * while isInstalledApplication catches only NameNotFoundException.
     */
    private boolean isExistApp(String pkgName) {

        PackageManager pkgMgr = getActivity().getPackageManager();

        boolean ret = false;

        try {
            pkgMgr.getApplicationInfo(pkgName, PackageManager.GET_META_DATA);
            ret = true;
        } catch (Exception e) {

        }

        return ret;
    }

    /**
     * Returns true only when getApplicationInfo returns a non-null record; a missing package ends
     * in the NameNotFoundException branch and returns false.
     */
    protected boolean isInstalledApplication(String PackageName) {
        boolean flag = false;
        PackageManager localPackageManager = this.getContext().getPackageManager();
        try {
            ApplicationInfo localApplicationInfo = localPackageManager.getApplicationInfo(
                PackageName, PackageManager.GET_META_DATA);
            if (localApplicationInfo != null) {
                flag = true;
            }

        } catch (PackageManager.NameNotFoundException localNameNotFoundException) {
            flag = false;
        }
        return flag;

    }

    /**
     * Scans the running services for five of the helper's service classes and returns on the first
     * match. The ServiceOnOFF class that rotateintent starts is not among them, so that service
     * alone does not count as running.
     */
    private boolean isMyServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        for (RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            String className = service.service.getClassName();
            if (className.equals("com.sunny.flowconhelper.services.FlotingService")
                    || className.equals("com.sunny.flowconhelper.services.DropService")
                    || className.equals("com.sunny.flowconhelper.services.GravityService")
                    || className.equals("com.sunny.flowconhelper.services.BounceService")
                    || className.equals("com.sunny.flowconhelper.services.StarService")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Builds a new dialog on each call. It reloads FlowiconData, looks up every option widget,
     * marks each radio group from the stored values, registers this fragment as their click
     * listener, and adds swipe-down dismissal.
     */
    public void showSettingDialog() {
        mFlowiconSettingDialog = new Dialog(getContext());
        mFlowiconSettingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        mFlowiconSettingDialog.getWindow()
                .setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Dialog enter and exit animations come from a style resource set on the window
        // attributes.
        mFlowiconSettingDialog.getWindow().getAttributes().windowAnimations = R.style.CustomDialogAnimation;
        View view = View.inflate(getContext(), R.layout.flowcon_setting_dialog, null);
        mFlowiconSettingDialog.setContentView(view);
        mFlowiconSettingDialog.setCancelable(true);
        mFlowiconSettingDialog.setCanceledOnTouchOutside(true);
        mFlowiconSettingDialog.setOnDismissListener(new OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                click = false;
            }
        });
        mFlowiconSettingDialog.show();
        // The reload happens after show but before any value is read, so the radio states and
        // labels below reflect the stored settings.
        mData.reload();
        LinearLayout content = (LinearLayout) view.findViewById(R.id.content);
        ImageView setting = (ImageView) view.findViewById(R.id.setting_handle);
        setting.setBackgroundResource(R.drawable.flowcon_setting_close);
        ImageView
                setting_dis_1 = (ImageView) view.findViewById(R.id.setting_handle_diable1),
                setting_dis_2 = (ImageView) view.findViewById(R.id.setting_handle_diable2),
                setting_dis_3 = (ImageView) view.findViewById(R.id.setting_handle_diable3),
                setting_dis_4 = (ImageView) view.findViewById(R.id.setting_handle_diable4);
        setting.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                mFlowiconSettingDialog.dismiss();

            }
        });

        // The disabled handles swallow clicks
        setting_dis_1.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });
        setting_dis_2.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });
        setting_dis_3.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });
        setting_dis_4.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });

        flowcon_ll = (LinearLayout) view.findViewById(R.id.flowcon_ll);
        floating_ll = (LinearLayout) view.findViewById(R.id.floating_ll);
        // The dialog always opens on the first tab; onClickTab switches the two panels and the tab
        // colors.
        floating_ll.setVisibility(View.GONE);
        tab1 = (Button) view.findViewById(R.id.tab1);
        tab2 = (Button) view.findViewById(R.id.tab2);
        tab1.setBackgroundColor(getResources().getColor(R.color.main_color));
        tab2.setBackgroundColor(getResources().getColor(R.color.main_back));
        kind_ll1 = (LinearLayout) view.findViewById(R.id.kind_ll1);
        kind_iv1 = (ImageView) view.findViewById(R.id.kind_iv1);
        kind_tv1 = (TextView) view.findViewById(R.id.kind_tv1);

        kind_ll2 = (LinearLayout) view.findViewById(R.id.kind_ll2);
        kind_iv2 = (ImageView) view.findViewById(R.id.kind_iv2);
        kind_tv2 = (TextView) view.findViewById(R.id.kind_tv2);

        kind_ll3 = (LinearLayout) view.findViewById(R.id.kind_ll3);
        kind_iv3 = (ImageView) view.findViewById(R.id.kind_iv3);
        kind_tv3 = (TextView) view.findViewById(R.id.kind_tv3);

        kind_ll4 = (LinearLayout) view.findViewById(R.id.kind_ll4);
        kind_iv4 = (ImageView) view.findViewById(R.id.kind_iv4);
        kind_tv4 = (TextView) view.findViewById(R.id.kind_tv4);

        gravity_flowcon_ll = (LinearLayout) view.findViewById(R.id.gravity_ll);
        normal_flowcon_ll = (LinearLayout) view.findViewById(R.id.setting_content3);
        randomsize_ll1 = (LinearLayout) view.findViewById(R.id.randomsize_ll1);
        randomsize_iv1 = (ImageView) view.findViewById(R.id.randomsize_iv1);
        randomsize_tv1 = (TextView) view.findViewById(R.id.randomsize_tv1);

        randomsize_ll2 = (LinearLayout) view.findViewById(R.id.randomsize_ll2);
        randomsize_iv2 = (ImageView) view.findViewById(R.id.randomsize_iv2);
        randomsize_tv2 = (TextView) view.findViewById(R.id.randomsize_tv2);

        floating_size_ll1 = (LinearLayout) view.findViewById(R.id.floating_size_ll1);
        floating_size_ll2 = (LinearLayout) view.findViewById(R.id.floating_size_ll2);
        floating_size_ll3 = (LinearLayout) view.findViewById(R.id.floating_size_ll3);
        floating_size_iv1 = (ImageView) view.findViewById(R.id.floating_size_iv1);
        floating_size_iv2 = (ImageView) view.findViewById(R.id.floating_size_iv2);
        floating_size_iv3 = (ImageView) view.findViewById(R.id.floating_size_iv3);
        floating_size_tv1 = (TextView) view.findViewById(R.id.floating_size_tv1);
        floating_size_tv2 = (TextView) view.findViewById(R.id.floating_size_tv2);
        floating_size_tv3 = (TextView) view.findViewById(R.id.floating_size_tv3);
        floating_animation_ll1 = (LinearLayout) view.findViewById(R.id.floating_animation_ll1);
        floating_animation_ll2 = (LinearLayout) view.findViewById(R.id.floating_animation_ll2);
        floating_animation_ll3 = (LinearLayout) view.findViewById(R.id.floating_animation_ll3);
        floating_animation_iv1 = (ImageView) view.findViewById(R.id.floating_animation_iv1);
        floating_animation_iv2 = (ImageView) view.findViewById(R.id.floating_animation_iv2);
        floating_animation_iv3 = (ImageView) view.findViewById(R.id.floating_animation_iv3);
        floating_animation_tv1 = (TextView) view.findViewById(R.id.floating_animation_tv1);
        floating_animation_tv2 = (TextView) view.findViewById(R.id.floating_animation_tv2);
        floating_animation_tv3 = (TextView) view.findViewById(R.id.floating_animation_tv3);
        size_ll1 = (LinearLayout) view.findViewById(R.id.size_ll1);
        size_ll2 = (LinearLayout) view.findViewById(R.id.size_ll2);
        size_ll3 = (LinearLayout) view.findViewById(R.id.size_ll3);
        size_iv1 = (ImageView) view.findViewById(R.id.size_iv1);
        size_iv2 = (ImageView) view.findViewById(R.id.size_iv2);
        size_iv3 = (ImageView) view.findViewById(R.id.size_iv3);
        size_tv1 = (TextView) view.findViewById(R.id.size_tv1);
        size_tv2 = (TextView) view.findViewById(R.id.size_tv2);
        size_tv3 = (TextView) view.findViewById(R.id.size_tv3);

        speed_ll1 = (LinearLayout) view.findViewById(R.id.speed_ll1);
        speed_ll2 = (LinearLayout) view.findViewById(R.id.speed_ll2);
        speed_ll3 = (LinearLayout) view.findViewById(R.id.speed_ll3);
        speed_iv1 = (ImageView) view.findViewById(R.id.speed_iv1);
        speed_iv2 = (ImageView) view.findViewById(R.id.speed_iv2);
        speed_iv3 = (ImageView) view.findViewById(R.id.speed_iv3);
        speed_tv1 = (TextView) view.findViewById(R.id.speed_tv1);
        speed_tv2 = (TextView) view.findViewById(R.id.speed_tv2);
        speed_tv3 = (TextView) view.findViewById(R.id.speed_tv3);
        down_ll = (LinearLayout) view.findViewById(R.id.down_ll);
        up_ll = (LinearLayout) view.findViewById(R.id.up_ll);
        left_ll = (LinearLayout) view.findViewById(R.id.left_ll);
        right_ll = (LinearLayout) view.findViewById(R.id.right_ll);
        down_iv = (ImageView) view.findViewById(R.id.down_iv);
        up_iv = (ImageView) view.findViewById(R.id.up_iv);
        left_iv = (ImageView) view.findViewById(R.id.left_iv);
        right_iv = (ImageView) view.findViewById(R.id.right_iv);
        down_tv = (TextView) view.findViewById(R.id.down_tv);
        up_tv = (TextView) view.findViewById(R.id.up_tv);
        left_tv = (TextView) view.findViewById(R.id.left_tv);
        right_tv = (TextView) view.findViewById(R.id.right_tv);
        gravity_down_ll = (LinearLayout) view.findViewById(R.id.gravity_down_ll);
        gravity_down_iv = (ImageView) view.findViewById(R.id.gravity_down_iv);
        gravity_down_tv = (TextView) view.findViewById(R.id.gravity_down_tv);
        gravity_up_ll = (LinearLayout) view.findViewById(R.id.gravity_up_ll);
        gravity_up_iv = (ImageView) view.findViewById(R.id.gravity_up_iv);
        gravity_up_tv = (TextView) view.findViewById(R.id.gravity_up_tv);
        rotate_ll1 = (LinearLayout) view.findViewById(R.id.rotate_ll1);
        rotate_ll2 = (LinearLayout) view.findViewById(R.id.rotate_ll2);
        rotate_ll3 = (LinearLayout) view.findViewById(R.id.rotate_ll3);
        rotate_iv1 = (ImageView) view.findViewById(R.id.rotate_iv1);
        rotate_iv2 = (ImageView) view.findViewById(R.id.rotate_iv2);
        rotate_iv3 = (ImageView) view.findViewById(R.id.rotate_iv3);
        rotate_tv1 = (TextView) view.findViewById(R.id.rotate_tv1);
        rotate_tv2 = (TextView) view.findViewById(R.id.rotate_tv2);
        rotate_tv3 = (TextView) view.findViewById(R.id.rotate_tv3);
        minus_btn = (Button) view.findViewById(R.id.minus_btn);
        plus_btn = (Button) view.findViewById(R.id.plus_btn);
        flowcon_count_tv = (TextView) view.findViewById(R.id.flowcon_count_tv);
        // The count label is filled here and refreshed by onClickKindLayout and onClickMinusPlus
        // whenever the count changes.
        flowcon_count_tv.setText(String.valueOf(mData.getCount()));
        count_tv = (TextView) view.findViewById(R.id.count_tv);
        count_tv.setSingleLine(true);
        count_tv.setSelected(true);
        count_tv.setEllipsize(TruncateAt.MARQUEE);
        floating_minus_btn = (Button) view.findViewById(R.id.floating_minus_btn);
        floating_plus_btn = (Button) view.findViewById(R.id.floating_plus_btn);

        floating_tra_tv = (TextView) view.findViewById(R.id.floating_tra_tv);
        // Transparency is kept as a step value and shown as ten times that value with a percent
        // sign; a step of 7 shows "70%".
        floating_tra_tv.setText(new StringBuilder(String.valueOf(mData.getFloatingTransparency() * 10)).append("%").toString());

        // Stored values are turned into radio indexes by the toIndex overloads. A stored gravity
        // value of 2 becomes index 1, so only gravity_down_iv is marked on.
        selectRadioBackgroundResource(gravity_up_iv, toIndex(mData.getGravityTrans()), 0);
        selectRadioBackgroundResource(gravity_down_iv, toIndex(mData.getGravityTrans()), 1);
        selectRadioBackgroundResource(randomsize_iv1, toIndex(mData.getRandomsize()), 0);
        selectRadioBackgroundResource(randomsize_iv2, toIndex(mData.getRandomsize()), 1);
        // Size is stored as the value itself. A stored 15 finds index 1 in {5, 15, 30} and marks
        // size_iv2; a value not in the array falls back to index 0.
        selectRadioBackgroundResource(size_iv1, toIndex(new int[]{5, 15, 30}, mData.getSize()), 0);
        selectRadioBackgroundResource(size_iv2, toIndex(new int[]{5, 15, 30}, mData.getSize()), 1);
        selectRadioBackgroundResource(size_iv3, toIndex(new int[]{5, 15, 30}, mData.getSize()), 2);
        selectRadioBackgroundResource(floating_size_iv1, toIndex(mData.getFloatingSize()), 0);
        selectRadioBackgroundResource(floating_size_iv2, toIndex(mData.getFloatingSize()), 1);
        selectRadioBackgroundResource(floating_size_iv3, toIndex(mData.getFloatingSize()), 2);
        selectRadioBackgroundResource(floating_animation_iv1,
            toIndex(mData.getFloatingAnimation()), 0);
        selectRadioBackgroundResource(floating_animation_iv2,
            toIndex(mData.getFloatingAnimation()), 1);
        selectRadioBackgroundResource(floating_animation_iv3,
            toIndex(mData.getFloatingAnimation()), 2);
        // Speed uses the same lookup over {5, 30, 50}; a stored 50 marks speed_iv3.
        selectRadioBackgroundResource(speed_iv1, toIndex(new int[]{5, 30, 50}, mData.getSpeed()),
            0);
        selectRadioBackgroundResource(speed_iv2, toIndex(new int[]{5, 30, 50}, mData.getSpeed()),
            1);
        selectRadioBackgroundResource(speed_iv3, toIndex(new int[]{5, 30, 50}, mData.getSpeed()),
            2);
        selectRadioBackgroundResource(rotate_iv1, toIndex(mData.getTurn()), 0);
        selectRadioBackgroundResource(rotate_iv2, toIndex(mData.getTurn()), 1);
        selectRadioBackgroundResource(rotate_iv3, toIndex(mData.getTurn()), 2);
        // Trans values below 5 are directions and mark the direction radios at trans - 1, so 3
        // marks left_iv. They do not mark the kind radios.
        if (mData.getTrans() < 5) {
            selectRadioBackgroundResource(down_iv, toIndex(mData.getTrans()), 0);
            selectRadioBackgroundResource(up_iv, toIndex(mData.getTrans()), 1);
            selectRadioBackgroundResource(left_iv, toIndex(mData.getTrans()), 2);
            selectRadioBackgroundResource(right_iv, toIndex(mData.getTrans()), 3);
        } else {
            visibleSwicher(0, 1, 1, 1, 0, 1);
            // For trans 5 and above, the kind radio at trans - 4 is marked: 5 marks kind_iv2, 6
            // kind_iv3 and 7 kind_iv4. A value of 8 gives index 4, which matches none of the four
            // radios.
            selectRadioBackgroundResource(kind_iv1, mData.getTrans() - 4, 0);
            selectRadioBackgroundResource(kind_iv2, mData.getTrans() - 4, 1);
            selectRadioBackgroundResource(kind_iv3, mData.getTrans() - 4, 2);
            selectRadioBackgroundResource(kind_iv4, mData.getTrans() - 4, 3);
            // Trans 5 swaps in the gravity panel in place of the normal settings panel; every
            // other value of 5 or more shows the normal panel.
            if (mData.getTrans() == 5) {
                visibleSwicher(0, 1, 1, 1, 0, 1);
                normal_flowcon_ll.setVisibility(View.GONE);
                gravity_flowcon_ll.setVisibility(View.VISIBLE);
            } else {
                if (mData.getTrans() == 6) {
                    visibleSwicher(1, 1, 1, 0, 0, 1);
                } else if (mData.getTrans() == 7) {
                    visibleSwicher(1, 1, 0, 0, 0, 1);
                } else if (mData.getTrans() == 8) {
                    visibleSwicher(1, 1, 1, 1, 1, 1);
                }
                normal_flowcon_ll.setVisibility(View.VISIBLE);
                gravity_flowcon_ll.setVisibility(View.GONE);
            }
        }
        // One listener array covers every option of both tabs, and all clicks are routed through
        // onClick by view id.
        View[] listener = {
                kind_ll1,
                kind_ll2,
                kind_ll3,
                kind_ll4,

                randomsize_ll1,
                randomsize_ll2,

                size_ll1,
                size_ll2,
                size_ll3,

                speed_ll1,
                speed_ll2,
                speed_ll3,

                gravity_down_ll,
                gravity_up_ll,

                down_ll,
                up_ll,
                left_ll,
                right_ll,

                rotate_ll1,
                rotate_ll2,
                rotate_ll3,

                minus_btn,
                plus_btn,

                tab1,
                tab2,

                floating_size_ll1,
                floating_size_ll2,
                floating_size_ll3,

                floating_animation_ll1,
                floating_animation_ll2,
                floating_animation_ll3,

                floating_minus_btn,
                floating_plus_btn,
        };
        for (int i = 0; i < listener.length; i++) {
            listener[i].setOnClickListener(this);
        }
        // Swiping down on the content closes the dialog
        content.setOnTouchListener(new OnTouchListener() {

            // onDown returns true so the detector keeps receiving the rest of the gesture; without
            // it, onFling would never fire.
            GestureDetector gesture = new GestureDetector(getContext(),
                    new GestureDetector.SimpleOnGestureListener() {

                        @Override
                        public boolean onDown(MotionEvent e) {
                            return true;
                        }

                        @Override
                        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                                float velocityY) {
                            try {
                                float distance_x = e2.getX() - e1.getX();
                                float distance_y = e2.getY() - e1.getY();

                                // Only mostly vertical flings count, and both the distance and the
                                // vertical speed must exceed 100. A drag of dy = 150, dx = 20 at
                                // velocityY = 400 dismisses the dialog; the same drag upward (dy =
                                // -150) does nothing.
                                if (Math.abs(distance_x) < Math.abs(distance_y)) {
                                    if (Math.abs(distance_y) > 100
                                            && Math.abs(velocityY) > 100) {
                                        if (distance_y > 0) {
                                            mFlowiconSettingDialog.dismiss();
                                        }
                                    }
                                }
                            } catch (Exception e) {
                            }
                            // Returning false leaves the fling unconsumed; any exception while
                            // reading the event coordinates is swallowed.
                            return false;
                        }
                    });

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Every touch on the content area goes to the detector, and its result decides
                // whether the touch is consumed.
                return gesture.onTouchEvent(event);

            }
        });
    }

    public void visibleSwicher(int visible1, int visible2, int visible3, int visible4, int visible5, int visible6) {

    }

    /**
     * Tab 0 shows the flowcon panel and tab 1 the floating panel. The active tab gets the main
     * color and the other the background color, so any other number greys both tabs and leaves the
     * panels as they were.
     */
    private void onClickTab(int number) {
        if (number == 0) {
            flowcon_ll.setVisibility(View.VISIBLE);
            floating_ll.setVisibility(View.GONE);
        } else if (number == 1) {
            flowcon_ll.setVisibility(View.GONE);
            floating_ll.setVisibility(View.VISIBLE);
        }
        tab1.setBackgroundColor(getContext().getResources().getColor(
            (number == 0) ? R.color.main_color : R.color.main_back));
        tab2.setBackgroundColor(getContext().getResources().getColor(
            (number == 1) ? R.color.main_color : R.color.main_back));
    }

    /**
     * Marks the chosen kind, stores a count and trans pair through setTransCount, and switches
     * between the normal and gravity panels. Kind 1 stores 5 and shows the gravity panel, kind 2
     * stores 6, and kind 3 stores 7 together with 12. Unlike the other option handlers, it always
     * restarts the service, whether or not the feature is enabled.
     */
    public void onClickKindLayout(int number) {
        selectRadioBackgroundResource(kind_iv1, number, 0);
        selectRadioBackgroundResource(kind_iv2, number, 1);
        selectRadioBackgroundResource(kind_iv3, number, 2);
        selectRadioBackgroundResource(kind_iv4, number, 3);
        int visibles[] = {
                1,
                1,
                1,
                1,
                1,
                1,
        };
        // The defaults show the normal panel and hide the gravity panel; only kind 1 swaps them.
        int flowconVis = View.VISIBLE, gravityVis = View.GONE;
        if (number == 0) {
            mData.setTransCount(8, 1);
        } else if (number == 1) {
            mData.setTransCount(8, 5);
            visibles[0] = 0;
            visibles[4] = 0;
            flowconVis = View.GONE;
            gravityVis = View.VISIBLE;
        } else if (number == 2) {
            mData.setTransCount(8, 6);
            visibles[3] = 0;
            visibles[4] = 0;
        } else if (number == 3) {
            mData.setTransCount(12, 7);
            visibles[2] = 0;
            visibles[3] = 0;
            visibles[4] = 0;
        }
        // Refreshed here because setTransCount can change the count shown in the dialog.
        flowcon_count_tv.setText(String.valueOf(mData.getCount()));
        visibleSwicher(visibles[0], visibles[1], visibles[2], visibles[3], visibles[4], visibles[5]);
        normal_flowcon_ll.setVisibility(flowconVis);
        gravity_flowcon_ll.setVisibility(gravityVis);
        updateFlowconParams(true);
    }

    /**
     * Index 0 (up) stores 1 and index 1 (down) stores 2, so that toIndex(int) maps the stored
     * value back to the same radio when the dialog reopens.
     */
    private void onClickGravity(int number) {
        selectRadioBackgroundResource(gravity_up_iv, number, 0);
        selectRadioBackgroundResource(gravity_down_iv, number, 1);
        // Restarts the service unconditionally, like the kind handler, rather than only when
        // enabled.
        mData.setGravityTrans((number == 0) ? 1 : 2);
        updateFlowconParams(true);
    }

    public void onClickRandomSize(int number) {
        selectRadioBackgroundResource(randomsize_iv1, number, 0);
        selectRadioBackgroundResource(randomsize_iv2, number, 1);
        // Index 0 stores true, and toIndex(boolean) maps true back to index 0 on reload.
        mData.setRandomsize((number == 0));
        updateFlowconParams(true);
    }

    public void onClickDirection(int number) {
        selectRadioBackgroundResource(down_iv, number, 0);
        selectRadioBackgroundResource(up_iv, number, 1);
        selectRadioBackgroundResource(left_iv, number, 2);
        selectRadioBackgroundResource(right_iv, number, 3);
        // Directions are stored 1-based: left, at index 2, stores 3, and any stored value up to 4
        // makes flowiconStart run the drop service.
        mData.setTrans(number + 1);
        // Options from here on restart the service only while the feature is enabled; otherwise
        // they just save the value and refresh the preview text.
        updateFlowconParams(mData.getEnable());
    }

    public void onClickSize(int number) {
        selectRadioBackgroundResource(size_iv1, number, 0);
        selectRadioBackgroundResource(size_iv2, number, 1);
        selectRadioBackgroundResource(size_iv3, number, 2);
        // Maps index 0, 1, 2 to 5, 15, 30; an index outside that range stores 0.
        mData.setSize(fromIndex(new int[]{5, 15, 30}, number));
        updateFlowconParams(mData.getEnable());
    }

    public void onClickSpeed(int number) {
        selectRadioBackgroundResource(speed_iv1, number, 0);
        selectRadioBackgroundResource(speed_iv2, number, 1);
        selectRadioBackgroundResource(speed_iv3, number, 2);
        // Maps index 0, 1, 2 to 5, 30, 50.
        mData.setSpeed(fromIndex(new int[]{5, 30, 50}, number));
        updateFlowconParams(mData.getEnable());
    }

    public void onClickRotate(int number) {
        selectRadioBackgroundResource(rotate_iv1, number, 0);
        selectRadioBackgroundResource(rotate_iv2, number, 1);
        selectRadioBackgroundResource(rotate_iv3, number, 2);
        // Stores 1, 2 or 3, which reads back through toIndex(int) as index 0, 1 or 2.
        mData.setTurn(fromIndex(new int[]{1, 2, 3}, number));
        updateFlowconParams(mData.getEnable());
    }

    /**
     * Index 0 decrements the count and any other value increments it. The service is restarted if
     * enabled, and the label then shows the count as FlowiconData now reports it.
     */
    public void onClickMinusPlus(int number) {
        if (number == 0) {
            mData.decCount();
        } else {
            mData.incCount();
        }
        updateFlowconParams(mData.getEnable());
        flowcon_count_tv.setText(String.valueOf(mData.getCount()));
    }

    public void onClickFloatingSize(int number) {
        selectRadioBackgroundResource(floating_size_iv1, number, 0);
        selectRadioBackgroundResource(floating_size_iv2, number, 1);
        selectRadioBackgroundResource(floating_size_iv3, number, 2);
        // Stored 1-based, so index 0 to 2 becomes 1 to 3, matching toIndex(int) on reload.
        mData.setFloatingSize(number + 1);
        updateFlowconParams(mData.getEnable());
    }

    public void onClickFloatingAnimation(int number) {
        selectRadioBackgroundResource(floating_animation_iv1, number, 0);
        selectRadioBackgroundResource(floating_animation_iv2, number, 1);
        selectRadioBackgroundResource(floating_animation_iv3, number, 2);
        mData.setFloatingAnimation(number + 1);
        updateFlowconParams(mData.getEnable());

    }

    /**
     * Index 0 lowers the transparency step and any other value raises it; the label then shows the
     * new step times 10 as a percentage.
     */
    public void onClickFloatingMinusPlus(int number) {
        if (number == 0) {
            mData.decFloatingTransparency();
        } else {
            mData.incFloatingTransparency();
        }
        updateFlowconParams(mData.getEnable());
        floating_tra_tv.setText(new StringBuilder(String.valueOf(mData.getFloatingTransparency() * 10)).append("%").toString());
    }

    /**
     * The fragment's own buttons and every settings dialog widget share this handler, keyed by
     * view id; ids not listed are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        // FLOATING TAB
        case R.id.floating_size_ll1:
            onClickFloatingSize(0);
            break;
        case R.id.floating_size_ll2:
            onClickFloatingSize(1);
            break;
        case R.id.floating_size_ll3:
            onClickFloatingSize(2);
            break;
        case R.id.floating_animation_ll1:
            onClickFloatingAnimation(0);
            break;
        case R.id.floating_animation_ll2:
            onClickFloatingAnimation(1);
            break;
        case R.id.floating_animation_ll3:
            onClickFloatingAnimation(2);
            break;
        case R.id.floating_minus_btn:
            onClickFloatingMinusPlus(0);
            break;
        case R.id.floating_plus_btn:
            onClickFloatingMinusPlus(1);
            break;
        // NORMAL SETTING TAB
        case R.id.kind_ll1:
            onClickKindLayout(0);
            break;
        case R.id.kind_ll2:
            onClickKindLayout(1);
            break;
        case R.id.kind_ll3:
            onClickKindLayout(2);
            break;
        case R.id.kind_ll4:
            onClickKindLayout(3);
            break;
        case R.id.randomsize_ll1:
            onClickRandomSize(0);
            break;
        case R.id.randomsize_ll2:
            onClickRandomSize(1);
            break;
        case R.id.size_ll1:
            onClickSize(0);
            break;
        case R.id.size_ll2:
        case R.id.size_iv2:
            onClickSize(1);
            break;
        case R.id.size_ll3:
            onClickSize(2);
            break;
        case R.id.speed_ll1:
            onClickSpeed(0);
            break;
        case R.id.speed_ll2:
            onClickSpeed(1);
            break;
        case R.id.speed_ll3:
        case R.id.speed_iv3:
            onClickSpeed(2);
            break;
        case R.id.gravity_down_ll:
            onClickGravity(1);
            break;
        case R.id.gravity_up_ll:
            onClickGravity(0);
            break;
        case R.id.down_ll:
            onClickDirection(0);
            break;
        case R.id.up_ll:
            onClickDirection(1);
            break;
        case R.id.left_ll:
            onClickDirection(2);
            break;
        case R.id.right_ll:
            onClickDirection(3);
            break;
        case R.id.rotate_ll1:
            onClickRotate(0);
            break;
        case R.id.rotate_ll2:
            onClickRotate(1);
            break;
        case R.id.rotate_ll3:
            onClickRotate(2);
            break;
        case R.id.minus_btn:
            onClickMinusPlus(0);
            break;
        case R.id.plus_btn:
            onClickMinusPlus(1);
            break;
        case R.id.tab1:
            onClickTab(0);
            break;
        case R.id.tab2:
            onClickTab(1);
            break;
        case R.id.cancel:
            onClickDelete();
            break;
        case R.id.make_ll:
            onClickMakeFlowicon();
            break;
        case R.id.confirm:
            showSettingDialog();
            break;

        }
    }

    /**
     * Linear search for value in values, returning the first matching index. For speed 30 in {5,
     * 30, 50} it returns 1; a value that is absent, such as 40, returns 0, so the first radio is
     * marked.
     */
    private int toIndex(int[] values, int value) {
        for (int i = 0; i < values.length; ++i) {
            if (values[i] == value)
                return i;
        }
        return 0;
    }

    /**
     * Turns a 1-based stored value into a 0-based radio index; a stored 0 gives -1, which marks no
     * radio.
     */
    private int toIndex(int value) {
        return value - 1;
    }

    /**
     * true maps to the first radio and false to the second, mirroring onClickRandomSize and
     * setRandomsize.
     */
    private int toIndex(boolean value) {
        return (value) ? 0 : 1;
    }

    /**
     * Reverse of the array lookup. An index outside the array returns 0 instead of throwing, so
     * index 3 for {5, 15, 30} gives 0.
     */
    private int fromIndex(int[] array, int index) {
        if (index < 0 || index >= array.length)
            return 0;
        return array[index];
    }

    /**
     * Called once per radio in a group with the same onIndex. Exactly one radio is marked on when
     * onIndex is in range and none when it is not; onIndex 1 over indexes 0 to 2 marks only the
     * second.
     */
    private void selectRadioBackgroundResource(ImageView iv, int onIndex, int index) {
        iv.setBackgroundResource((onIndex == index) ? R.drawable.today_radio_on
                : R.drawable.today_radio_off);
    }

    /**
     * When on, initialize reloads the preview and rebuilds the grid adapter, and then the service
     * chosen by trans is restarted. review_tv_init runs in both cases.
     */
    private void updateFlowconParams(boolean on) {
        if (on) {
            initialize();
            flowiconStart();
        }
        review_tv_init();
    }

    private void review_tv_init() {
    }

    /**
     * Chooses the service from trans: up to 4 starts the drop service, 5 gravity, 6 bounce, 7
     * star, and any other value the floating and rotate services. Each branch stops the chosen
     * service just before starting it, so a running instance is stopped and started anew.
     */
    private void flowiconStart() {
        // The first four branches also stop the other three of these four services, so only one of
        // them runs after the call.
        if (mData.getTrans() <= 4) {
            getActivity().stopService(starintent);
            getActivity().stopService(bounceintent);
            getActivity().stopService(gravityintent);
            getActivity().stopService(serviceintent);
            getActivity().startService(serviceintent);
        } else if (mData.getTrans() == 5) {
            getActivity().stopService(starintent);
            getActivity().stopService(bounceintent);
            getActivity().stopService(serviceintent);
            getActivity().stopService(gravityintent);
            getActivity().startService(gravityintent);
        } else if (mData.getTrans() == 6) {
            getActivity().stopService(starintent);
            getActivity().stopService(gravityintent);
            getActivity().stopService(serviceintent);
            getActivity().stopService(bounceintent);
            getActivity().startService(bounceintent);
        } else if (mData.getTrans() == 7) {
            getActivity().stopService(bounceintent);
            getActivity().stopService(serviceintent);
            getActivity().stopService(gravityintent);
            getActivity().stopService(starintent);
            getActivity().startService(starintent);
        } else {
            getActivity().stopService(flotingintent);
            getActivity().startService(flotingintent);

            getActivity().stopService(rotateintent);
            getActivity().startService(rotateintent);

        }
    }

    /**
     * Cancels the restart alarm that updateFlowicon registers, then stops all six helper services,
     * whichever are running.
     */
    public void flowiconStop() {
        FlowiconService.unregisterRestartAlarm(getActivity());
        getActivity().stopService(flotingintent);
        getActivity().stopService(rotateintent);
        getActivity().stopService(serviceintent);
        getActivity().stopService(gravityintent);
        getActivity().stopService(bounceintent);
        getActivity().stopService(starintent);
    }

    /**
     * Sets the preview from helper state, then rebuilds the grid. If the helper is installed, the
     * enabled check runs first, but the running-services check after it always overwrites the
     * preview, so the final image and title depend only on whether a helper service is running.
     */
    private void initialize() {
        if (! isExistApp("com.sunny.flowconhelper")) {
            review_iv.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                R.drawable.flowcon_review));
            review_tv.setText(R.string.flowcon_empty);
        } else {
            if (mData.getEnable()) {
                review_iv.setImageBitmap(BitmapFactory.decodeFile(mData.getImagePath()));
                // An empty stored title falls back to the flowcon_empty string.
                review_tv.setText(title_sp.getString(TITLE_PREFERENCE, "").equals("")?getString(R.string.flowcon_empty):title_sp.getString(TITLE_PREFERENCE, ""));
            }
            if (isMyServiceRunning(getActivity())) {
                review_iv.setImageBitmap(BitmapFactory.decodeFile(mData.getImagePath()));
                review_tv.setText(title_sp.getString(TITLE_PREFERENCE, ""));
            } else {
                review_iv.setImageBitmap(BitmapFactory.decodeResource(getResources(),
                    R.drawable.flowcon_review));
                review_tv.setText(R.string.flowcon_empty);
            }
        }

        // A new adapter is made on each call, with the grid item layout and rows of mItemHeight,
        // then filled from the cached list for mKeys.
        mIconData = DataManager.getListItems(mKeys);
        mAdapter = new DownloadItemAdapter(getActivity());
        mAdapter.setLayoutId(R.layout.four_cols_grid_item);
        mAdapter.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, mItemHeight));
        mAdapter.addAll(mIconData);
        mGridView.setAdapter(mAdapter);
    }

    /**
     * Turns the feature on, shows the current image and stored title, starts the service matching
     * trans, and registers the restart alarm. It runs after a grid icon is copied into place and
     * when the apply prompt is confirmed.
     */
    public void updateFlowicon() {
        mData.setOnOff(true);
        review_iv.setImageBitmap(BitmapFactory.decodeFile(mData.getImagePath()));
        review_tv.setText(title_sp.getString(TITLE_PREFERENCE, ""));
        flowiconStart();
        FlowiconService.registerRestartAlarm(getActivity());
    }

    /**
     * Drives the make chain: request 1 (picker) leads to 5 (crop), 5 leads to 9 (decorate), and 9
     * opens the apply prompt. Each step launches the next activity with the next request code, so
     * all requests arrive back here in turn.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
            case 1:
                // The content URI from the picker is resolved to a file path through the DATA
                // column; a null cursor ends the step without launching the crop.
                Uri originalUri = data.getData();
                if (originalUri != null) {
                    Cursor c = getActivity().getContentResolver().query(originalUri,
                        new String[]{MediaStore.Images.Media.DATA}, null, null, null);
                    if (c == null) {
                        break;
                    }
                    try {
                        // Reads the first row; the cursor is closed in finally even if reading
                        // throws.
                        c.moveToFirst();
                        selectedImagePath = DbUtils.getString(c, 0);
                    } finally {
                        c.close();
                    }
                    Intent itu = new Intent();
                    itu.setClass(getActivity(), ImageCropActivity.class);
                    // The crop activity gets the source path, the output path created when the
                    // picker opened, and the flowicon flag.
                    itu.putExtra("flowicon", true);
                    itu.putExtra("selectedImagePath", selectedImagePath);
                    itu.putExtra("outputImagePath", outputImagePath);
                    startActivityForResult(itu, 5);
                }

                break;
            case 5:

                // Reuses the intent returned by the crop step: it adds the flag and output path
                // and redirects that intent to the decorate activity, so any extras the crop
                // activity put there are passed on too.
                data.putExtra("flowicon", true);
                data.putExtra("outputImagePath", outputImagePath);
                data.setClass(getActivity(), ImageIconDecorateActivity.class);
                startActivityForResult(data, 9);
                break;
            case 9:
                Calendar c = Calendar.getInstance();
                // The title is the current time on the 12-hour HOUR field, zero padded; 3:07:09 in
                // the afternoon gives "03:07:09".
                name=String.format("%02d:%02d:%02d",c.get(Calendar.HOUR),c.get(Calendar.MINUTE),c.get(Calendar.SECOND));

                if (QuestionDialog == null)QuestionDialog = new CustomQuestionDialog(getActivity());
                if (!QuestionDialog.isShowing())QuestionDialog.show();

                QuestionDialog.setButtonText1(getString(R.string.flowcon_dialog_ok));
                QuestionDialog.setButtonText2(getString(R.string.flowcon_dialog_cancel));
                QuestionDialog.setContent(getString(R.string.flowcon_dialog_content_apply));
                QuestionDialog.getButton1().setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View arg0) {
                            // The title is saved under both keys, with a commit after each, before
                            // updateFlowicon reads it back for the preview.
                            title_edit.putString(TITLE_PREFERENCE,name);
                            title_edit.commit();
                            title_edit.putString(TITLE_PREFERENCE+"_en",name);
                            title_edit.commit();
                            updateFlowicon();
                            QuestionDialog.dismiss();
                        }
                    }
                );
                QuestionDialog.getButton2().setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            QuestionDialog.dismiss();

                        }
                    }
                );

                break;
            }
        } else if (resultCode == 101) {
            switch (requestCode) {
            case 5: {
                Intent intent5 = new Intent(Intent.ACTION_PICK);
                intent5.setType("image/*");
                intent5.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent5, 1);

            }
                break;
            case 6: {
                Intent intent6 = new Intent(Intent.ACTION_PICK);
                intent6.setType("image/*");
                intent6.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent6, 2);

            }
                break;
            case 7: {
                Intent intent7 = new Intent(Intent.ACTION_PICK);
                intent7.setType("image/*");
                intent7.setData(MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(intent7, 3);

            }
                break;

            default:
                break;
            }
        }

    }

    /**
     * Downloads the helper installer to external storage, showing its progress in the reused
     * progress dialog, and then opens the downloaded file with the system installer unless the
     * download was cancelled or failed.
     */
    private class APKinstall extends AsyncTask<Void, Integer, String> {

        URL url;

        File apk_path = null;

        InputStream is = null;
        FileOutputStream fos = null;
        int totalFileSize = 0;
        int downloadedSize;
        /**
         * Set from the dialog button on the UI thread and read by the download loop between reads.
         */
        boolean cancel = false;

        APKinstall() {

        }

        /**
         * Before starting background thread Show Progress Bar Dialog
         */
        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground: it stops every helper service, then
            // shows the progress dialog and binds its button to dismiss the dialog and set the
            // cancel flag.
            flowiconStop();
            if (ProgressDialog == null)
                ProgressDialog = new CustomProgressDialog(getActivity());
            if (!ProgressDialog.isShowing()) {
                ProgressDialog.show();
            }
            ProgressDialog.setButtonText(getString(R.string.dialog_cancel));
            ProgressDialog.getButton().setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    ProgressDialog.dismiss();
                    cancel = true;
                }
            });
        }

        /**
         * Downloading apk in background thread
         */
        @Override
        protected String doInBackground(Void... params) {

            // Creates the Download folder under external storage when it does not exist yet.
            File sdcard_path = new File(Environment.getExternalStorageDirectory() + "/Download/");
            if (! sdcard_path.exists()) {
                sdcard_path.mkdirs();
            }

            HttpURLConnection c = null;
            try {
                url = new URL(CommonUtils.getFlowconHelperUrl());

                c = (HttpURLConnection) url.openConnection();
                c.connect();

                // The file name is fixed, so each download overwrites the previous file.
                apk_path = new File(sdcard_path + "/Flowconhelper.apk");
                fos = new FileOutputStream(apk_path);

                is = c.getInputStream();
                totalFileSize = c.getContentLength();

                downloadedSize = 0;

                byte[] apk_byte_buffer = new byte[1024];

                while (true) {
                    int length = is.read(apk_byte_buffer);
                    // read returns -1 at end of stream; a 0 result also ends the loop.
                    if (length <= 0) {
                        break;
                    }
                    // Cancel is checked after each read and before the write, so the task stops
                    // within one 1024-byte block. The partly written file stays on disk, and the
                    // null result makes onPostExecute skip the install.
                    if (cancel)
                        return null;
                    fos.write(apk_byte_buffer, 0, length);
                    downloadedSize += length;
                    // Percent of the reported length, in float arithmetic: 512 of 2048 bytes gives
                    // 25.
                    Integer prog = (int) (100.0F * downloadedSize / totalFileSize);
                    publishProgress(prog);
                }
                // The finally block below still closes the streams and the connection after this
                // return.
                return apk_path.getPath();
            } catch (MalformedURLException e) {

                e.printStackTrace();
            } catch (IOException e) {

                e.printStackTrace();
            } catch (Exception e) {

                e.printStackTrace();
            } finally {
                Util.closeSilently(is);
                Util.closeSilently(fos);
                if (c != null) {
                    c.disconnect();
                }
            }

            // Reached only after an exception was caught and logged, so the null result skips the
            // install.
            return null;

        }

        /**
         * Dismisses the progress dialog and, when the download completed, starts the installer
         * for the downloaded apk
         */
        @Override
        protected void onPostExecute(String result) {
            try {
                if (ProgressDialog != null) {
                    if (ProgressDialog.isShowing()) {
                        ProgressDialog.dismiss();
                    }
                }
                // Nothing is installed when the download failed or was cancelled, but the dialog
                // is dismissed either way.
                if (result == null || cancel) {
                    return;
                }

                Intent intent = new Intent(Intent.ACTION_VIEW);
                // This MIME type makes the view intent open the system package installer for the
                // file.
                intent.setDataAndType(Uri.fromFile(apk_path),
                    "application/vnd.android.package-archive");

                getActivity().startActivityForResult(intent, 100);

            } catch (Exception e) {

                e.printStackTrace();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            // Each progress value is logged and passed to the dialog.
            Log.i(TAG, "prog=" + values[0]);
            ProgressDialog.setProgress(values[0]);
        }
    }

    /**
     * The flags argument is ignored; if the cached list for mKeys is null, the adapter keeps its
     * current contents.
     */
    public void onUpdateActivity(int flags) {
        ArrayList<ItemBase> item = DataManager.getListItems(mKeys);
        if (item != null) {
            mAdapter.replace(item);
        }
    }

    /**
     * Menu flag 1 sorts by newest, 2 by popularity and 16 scrolls back to the top; any other flag
     * does nothing.
     */
    @Override
    public void onClickMenu(View v, int flag) {
        switch (flag) {
        case 1:
            doRecentlyFilter();
            break;
        case 2:
            doFavoriteFilter();
            break;
        case 16:
            gotoTop();
            break;
        }

    }

    /**
     * Sorting is skipped while a pull-to-refresh is replacing the adapter contents.
     */
    private void doFavoriteFilter() {
        if (! mAsyncTask) {
            SortHelper.doSortPopular(mAdapter);
        }
    }

    private void doRecentlyFilter() {
        if (! mAsyncTask) {
            SortHelper.doSortNewest(mAdapter);
        }
    }

    /**
     * Selects the first row and forces a layout, then notifies the adapter and sets it on the grid
     * again.
     */
    private void gotoTop() {
        mGridView.getRefreshableView().setSelection(0);
        mGridView.getRefreshableView().requestLayout();
        mAdapter.notifyDataSetChanged();
        mGridView.setAdapter(mAdapter);
    }
}
