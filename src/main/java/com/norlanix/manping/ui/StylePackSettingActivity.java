/*
 * Lets the user turn the images in an archive, named by the "extra_filepath" intent extra, into
 * home-screen shortcuts for chosen apps, and optionally set one of its wallpapers. onCreate moves
 * wallpaper items into mWallpapers and adds one row per remaining image, with mIconInfos kept
 * index-parallel to mFileItems. Tapping a row's app icon opens a picker fed by AppListAsync, then
 * a naming dialog that records the app and name in that row's IconInfos. The confirm button starts
 * CreateShutcutIconsAsync, which applies the chosen wallpaper and sends an uninstall and then an
 * install shortcut broadcast for each valid row.
 */
package com.norlanix.manping.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.norlanix.manping.R;
import com.norlanix.manping.data.AppInfo;
import com.norlanix.manping.data.FileItem;
import com.norlanix.manping.data.IconAdapter;
import com.norlanix.manping.util.DataHelper;
import com.norlanix.manping.util.DisplayHelper;
import com.norlanix.manping.util.SearchUtils;
import com.norlanix.manping.widget.PackageNaviIcon;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class StylePackSettingActivity extends BaseActivity implements OnClickListener
{

	/**
	 * After onCreate this holds only non-wallpaper items; position i here is row i on screen and
	 * entry i in mIconInfos.
	 */
	private ArrayList<FileItem> mFileItems;
	/**
	 * Only the first two entries get views, even when the archive holds more wallpapers.
	 */
	private ArrayList<FileItem> mWallpapers;
	/**
	 * One IconInfos per icon image, added in the same loop pass as the image it describes, so
	 * indexes line up with mFileItems.
	 */
	private ArrayList<IconInfos> mIconInfos;
	private int mScreenWidth = 0;

	private LinearLayout mContainerView = null;
	private TextView mConfirmBtn = null;

	private IconAdapter mAdapter;
	private AppListAsync mAppListLoader;
	private ListView mInstallAppList;
	private EditText mSearch;

	/**
	 * -1 means no wallpaper chosen; otherwise an index into both mWallpapers and
	 * mWallpaperConfirms.
	 */
	private int mSelectedWallpaperIndex = -1;
	/**
	 * Check views for the shown wallpapers (one or two); stays null when the archive has none.
	 */
	private View[] mWallpaperConfirms = null;

	@Override
	public void onCreate(Bundle icicle)
	{
		super.onCreate(icicle);

		String path = getIntent().getStringExtra("extra_filepath");
		mFileItems = PackageNaviIcon.getArchiveFileItems(this, path);
		mScreenWidth = DisplayHelper.getDisplayWidth(this);
		mIconInfos = new ArrayList<IconInfos>();

		mWallpapers = new ArrayList<FileItem>();

		// i advances only when nothing was removed, because remove(i) shifts the next item into
		// slot i. Example: [W, A, W, B] ends as mFileItems [A, B], mWallpapers [W, W] and two
		// IconInfos.
		for (int i = 0; i < mFileItems.size();)
		{
			FileItem fi = mFileItems.get(i);
			if (fi.isWallpaper())
			{
				FileItem item = mFileItems.remove(i);
				mWallpapers.add(item);
				continue;
			}
			i++;
			mIconInfos.add(new IconInfos());
		}

		// The wallpaper count picks one of three layouts, which differ in how many wallpaper slots
		// they offer.
		if (mWallpapers.size() > 1)
		{
			setContentView(R.layout.stylepack_icon_job_2);
			ImageView iv = (ImageView) findViewById(R.id.background_1);
			if (iv != null)
			{
				FileItem item = mWallpapers.get(0);
				item.displayImage(this, iv);
				iv.setOnClickListener(this);
			}
			iv = (ImageView) findViewById(R.id.background_2);
			if (iv != null)
			{
				FileItem item = mWallpapers.get(1);
				item.displayImage(this, iv);
				iv.setOnClickListener(this);
			}

			mWallpaperConfirms = new View[2];
			mWallpaperConfirms[0] = findViewById(R.id.confirm1);
			mWallpaperConfirms[1] = findViewById(R.id.confirm2);
		}
		else if (mWallpapers.size() == 1)
		{
			setContentView(R.layout.stylepack_icon_job_1);
			ImageView iv = (ImageView) findViewById(R.id.background_1);
			if (iv != null)
			{
				FileItem item = mWallpapers.get(0);
				item.displayImage(this, iv);
				iv.setOnClickListener(this);
			}
			mWallpaperConfirms = new View[1];
			mWallpaperConfirms[0] = findViewById(R.id.confirm1);
		}
		else
		{
			setContentView(R.layout.stylepack_icon_job_0);
		}

		// Loading starts before the rows are built; getAppList waits on the lock that
		// doInBackground holds while the list fills.
		mAppListLoader = (AppListAsync) new AppListAsync(StylePackSettingActivity.this).execute("nosearch");

		mContainerView = (LinearLayout) findViewById(R.id.parentView);
		mConfirmBtn = (TextView) findViewById(R.id.confirm_tv);
		mConfirmBtn.setOnClickListener(StylePackSettingActivity.this);

		// Passing i as the index ties each row's tagged views to the matching mIconInfos entry.
		for (int i = 0; i < mFileItems.size(); i++)
		{
			createIconSet(mFileItems.get(i), i);
		}
	}

	/**
	 * Inflates one row, shrinks it on narrow screens, tags its views with the row index, shows the
	 * archive image and starts the row with a disabled check.
	 */
	public void createIconSet(FileItem item, int index)
	{
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// inflate stylepack_icon_row xml
		View TableRow = inflater.inflate(R.layout.stylepack_icon_row, null);

		final RelativeLayout rl = (RelativeLayout) TableRow.findViewById(R.id.rl);
		final ImageView icon = (ImageView) TableRow.findViewById(R.id.icon_iv);
		final ImageView appIcon = (ImageView) TableRow.findViewById(R.id.app_icon);
		final Button btnEnable = (Button) TableRow.findViewById(R.id.enable_btn);

		// On displays at most 480 px wide, fixed dp sizes replace the layout's own; each value is
		// converted to pixels with the current display metrics.
		if (mScreenWidth <= 480)
		{
			int h1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65,
					getResources().getDisplayMetrics());
			int w2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
					getResources().getDisplayMetrics());
			int h2 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60,
					getResources().getDisplayMetrics());
			int m1 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 14,
					getResources().getDisplayMetrics());
			int w3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45,
					getResources().getDisplayMetrics());
			int h3 = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 45,
					getResources().getDisplayMetrics());

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, h1, 17);
			rl.setLayoutParams(lp);
			RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(w2, h2);
			lp1.setMargins(m1, 0, 0, 0);
			icon.setLayoutParams(lp1);
			RelativeLayout.LayoutParams lp3 = new RelativeLayout.LayoutParams(w3, h3);
			lp3.addRule(RelativeLayout.CENTER_VERTICAL);
			lp3.addRule(RelativeLayout.RIGHT_OF, R.id.arrow);
			appIcon.setLayoutParams(lp3);
		}
		OnClickListener setListener = new OnClickListener()
		{

			@Override
			public void onClick(View paramView)
			{
				// The tag set below holds the row index, so the click finds its row without a
				// lookup.
				int index = (Integer) paramView.getTag();
				showInstallListDialog(index, paramView, appIcon, btnEnable);
			}
		};
		appIcon.setOnClickListener(setListener);
		icon.setTag(index);
		appIcon.setTag(index);
		btnEnable.setTag(index);

		// Rows start with the check_disable2 image; onEnableClick later compares against this same
		// resource's bitmap to tell on from off.
		final BitmapDrawable checkDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.check_disable2);
		item.displayImage(this, icon);
		btnEnable.setBackgroundDrawable(checkDrawable);
		mContainerView.addView(TableRow);
	}

	/**
	 * Opens the app picker for row index. showList is what the list shows and what a tap indexes
	 * into; the search box refilters it, and picking an app fills the row's IconInfos and moves on
	 * to the naming dialog.
	 */
	public void showInstallListDialog(final int index, final View paramView, final ImageView appIcon,
			final Button btnEnable)
	{
		final Dialog dialog = new Dialog(StylePackSettingActivity.this); // 创建Dialog对象
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A fully transparent background, so only the inflated layout's own shape is visible.
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.getWindow().getAttributes().windowAnimations = R.style.CustomDialogAnimation; // 添加动画
		final View view = View.inflate(StylePackSettingActivity.this, R.layout.install_list_dialog, null);
		dialog.setContentView(view);
		dialog.setCancelable(true);
		dialog.show();

		RelativeLayout localRelativeLayout = (RelativeLayout) view.findViewById(R.id.rl);
		// The picker is 270x400 dp on displays up to 480 px wide and 300x500 dp otherwise.
		if (mScreenWidth <= 480)
		{
			localRelativeLayout.setLayoutParams(new LinearLayout.LayoutParams((int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 270, getResources().getDisplayMetrics()), (int) TypedValue
					.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 400, getResources().getDisplayMetrics()),
					17));
		}
		else
		{
			localRelativeLayout.setLayoutParams(new LinearLayout.LayoutParams((int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 300, getResources().getDisplayMetrics()), (int) TypedValue
					.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 500, getResources().getDisplayMetrics()),
					17));
		}
		// getAppList returns a fresh copy, so clearing and refilling showList never alters the
		// loader's own list.
		final ArrayList<AppInfo> showList = mAppListLoader.getAppList();
		final PackageManager packageManager = getPackageManager();

		mSearch = (EditText) view.findViewById(R.id.search);
		mSearch.setImeOptions(EditorInfo.IME_ACTION_DONE);
		mSearch.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				AppInfo temp = null;
				// Each change rebuilds from the full list; both label and query are upper-cased so
				// matching ignores case.
				ArrayList<AppInfo> list = mAppListLoader.getAppList();
				showList.clear();
				if (s.length() != 0)
				{
					for (int j = 0; j < list.size(); j++)
					{
						temp = list.get(j);
						boolean text = SearchUtils.matchString(temp.getApp_label().toString().toUpperCase(), s
								.toString().toUpperCase());
						if (text)
						{
							AppInfo app_info = new AppInfo(temp, true);
							showList.add(app_info);

						}
					}
					if (showList.size() >= 0)
					{
						mAdapter = new IconAdapter(StylePackSettingActivity.this, showList);
						mInstallAppList.setAdapter(mAdapter);
						mAdapter.notifyDataSetChanged();
					}
				}
				else
				{
					// With an empty query the full list is shown while showList stays cleared,
					// which onItemClick relies on below.
					mAdapter = new IconAdapter(StylePackSettingActivity.this, list);
					mInstallAppList.setAdapter(mAdapter);
					mAdapter.notifyDataSetChanged();
				}
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
		});
		ImageView eraser_iv = (ImageView) view.findViewById(R.id.eraser_icon);
		eraser_iv.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View paramView)
			{
				mSearch.setText("");
			}
		});
		// The watcher above reads this field only when text changes, which can happen only after
		// this assignment.
		mInstallAppList = (ListView) view.findViewById(R.id.installapp_list);
		mAdapter = new IconAdapter(StylePackSettingActivity.this, showList);
		mInstallAppList.setAdapter(mAdapter);
		mInstallAppList.setOnItemClickListener(new OnItemClickListener()
		{

			@SuppressLint("NewApi")
			@Override
			public void onItemClick(AdapterView<?> paramAdapterView, View paramView, int paramInt, long paramLong)
			{
				dialog.dismiss();
				IconInfos iconInfo = mIconInfos.get(index);
				// An empty showList means the full list is showing (the query was cleared), so the
				// tapped position indexes a fresh copy of the loader list instead. Example: clear
				// the query, tap position 3, and the fourth app by label order is used.
				if (showList.isEmpty())
				{
					AppInfo app_info = mAppListLoader.getAppList().get(paramInt);

					iconInfo.app_name = app_info.getApp_label();
					iconInfo.apppack_name = app_info.getPackageName();
					iconInfo.appclass_name = app_info.getClassName();
					// The field holds the app's launcher icon as a Drawable, loaded from the
					// resolved activity.
					iconInfo.appicon_url = app_info.getIcon().activityInfo.loadIcon(packageManager);
				}
				else
				{
					AppInfo app_info = showList.get(paramInt);
					iconInfo.app_name = app_info.getApp_label();
					iconInfo.apppack_name = app_info.getPackageName();
					iconInfo.appclass_name = app_info.getClassName();
					iconInfo.appicon_url = app_info.getIcon().activityInfo.loadIcon(packageManager);
				}
				// The naming dialog comes next; cancelling it reopens this picker for the same
				// row.
				showRenameDialog(iconInfo.app_name, index, paramView, appIcon, btnEnable);

			}
		});
		Button cancel = (Button) view.findViewById(R.id.cancel);
		cancel.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View paramView)
			{
				dialog.dismiss();
			}
		});
	}

	/**
	 * Asks for a shortcut name for row index. Its "cancel" button commits the choice: it stores
	 * the name, shows the app icon on the row and switches both the row check and the confirm
	 * button to their enabled images. Cancelling the dialog itself reopens the picker without
	 * committing.
	 */
	public void showRenameDialog(final CharSequence app_name, final int index, final View v, final ImageView appIcon,
			final Button btnEnable)
	{
		final Dialog dialog = new Dialog(StylePackSettingActivity.this); // 创建Dialog对象
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
		dialog.getWindow().getAttributes().windowAnimations = R.style.CustomDialogAnimation; // 添加动画
		final View view = View.inflate(StylePackSettingActivity.this, R.layout.naming_dialog, null);
		dialog.setContentView(view);
		dialog.setCancelable(true);
		dialog.show();

		final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);

		ImageView imageView = (ImageView) view.findViewById(R.id.icon);
		IconInfos item = mIconInfos.get(index);
		if (item != null)
		{
			imageView.setImageDrawable(item.appicon_url);
		}

		final EditText editText = (EditText) view.findViewById(R.id.editor);
		editText.setHint(app_name);
		editText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		editText.setOnEditorActionListener(new OnEditorActionListener()
		{

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
			{
				// Only hides the keyboard; returning false leaves the editor's default Done
				// handling in place.
				if (actionId == EditorInfo.IME_ACTION_DONE)
				{
					inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
				}
				return false;
			}
		});

		Button cancel = (Button) view.findViewById(R.id.cancel);
		cancel.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				IconInfos iconInfo = mIconInfos.get(index);

				// An empty field falls back to the app label shown as the hint.
				if (editText.getText().toString().equals(""))
				{
					iconInfo.input_name = app_name;
					appIcon.setBackgroundDrawable(iconInfo.appicon_url);
				}
				else
				{
					iconInfo.input_name = editText.getText().toString();
					appIcon.setBackgroundDrawable(iconInfo.appicon_url);

				}
				appIcon.setVisibility(View.VISIBLE);
				// Marks the row as selected; together with the package name stored by the picker
				// this makes isValid true.
				iconInfo.check_select = true;

				btnEnable.setBackgroundResource(R.drawable.check_enable2);
				mConfirmBtn.setBackgroundResource(R.drawable.style_make);
				inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
				dialog.dismiss();
			}
		});
		// Fires on back or a touch outside, not on dismiss(), so committing via the button does
		// not reopen the picker.
		dialog.setOnCancelListener(new OnCancelListener()
		{

			@Override
			public void onCancel(DialogInterface paramDialogInterface)
			{
				showInstallListDialog(index, v, appIcon, btnEnable);

			}
		});

	}

	/**
	 * Selection state for one icon row: the app chosen in the picker, the name typed for the
	 * shortcut, and whether the row is checked.
	 */
	@SuppressLint("NewApi")
	class IconInfos
	{

		CharSequence app_name = null; // application label
		String apppack_name = null; // package name
		String appclass_name = null; // app class name
		Drawable appicon_url = null; // application icon
		CharSequence input_name = null;
		boolean check_select = false;

		public IconInfos()
		{
		}

		public boolean isValid()
		{
			// A row checked without ever picking an app has no package name and is skipped when
			// shortcuts are made.
			return check_select && (apppack_name != null) && !apppack_name.isEmpty();
		}

		@SuppressLint("NewApi")
		public String getName()
		{
			// A non-empty typed name wins; otherwise the app label is used.
			return (input_name != null && input_name.length() > 0) ? input_name.toString() : app_name.toString();
		}
	}

	/**
	 * Handles two kinds of views: wallpaper checks, matched by the confirm1 or confirm2 ids, and
	 * row checks, which carry their row index as a tag.
	 */
	public void onEnableClick(View paramView)
	{
		if (paramView.getId() == R.id.confirm1 || paramView.getId() == R.id.confirm2)
		{
			if (mWallpaperConfirms != null)
			{
				// One pass both updates the selection and repaints every check, so choosing one
				// wallpaper clears the other. Example: index 0 selected, tap confirm2 gives 1; tap
				// confirm2 again gives -1.
				for (int i = 0; i < mWallpaperConfirms.length; i++)
				{
					if (paramView.getId() == mWallpaperConfirms[i].getId())
					{
						if (mSelectedWallpaperIndex == i)
							mSelectedWallpaperIndex = -1;
						else
							mSelectedWallpaperIndex = i;
					}
					if (mSelectedWallpaperIndex == i)
					{
						mWallpaperConfirms[i].setBackgroundResource(R.drawable.check_enable);
					}
					else
					{
						mWallpaperConfirms[i].setBackgroundResource(R.drawable.check_disable);
					}
				}
			}

			updateConfirmButton();
		}
		else
		{
			int index = (Integer) paramView.getTag();
			IconInfos iconInfos = mIconInfos.get(index);
			iconInfos.check_select = !iconInfos.check_select;
			// The row's final state follows its current background: if its bitmap is the disabled
			// check's bitmap, the row becomes checked; any other background becomes unchecked.
			BitmapDrawable selectDrawable = (BitmapDrawable) paramView.getBackground();
			BitmapDrawable disableDrawable = (BitmapDrawable) getResources().getDrawable(R.drawable.check_disable2);
			if (selectDrawable.getBitmap() == disableDrawable.getBitmap())
			{
				iconInfos.check_select = true;
				paramView.setBackgroundResource(R.drawable.check_enable2);
			}
			else
			{
				iconInfos.check_select = false;
				paramView.setBackgroundResource(R.drawable.check_disable2);
			}
			updateConfirmButton();
		}
	}

	/**
	 * Shows the confirm button as active when any row is checked or a wallpaper is chosen. It
	 * looks at check_select only, while onClick counts rows that pass isValid.
	 */
	private void updateConfirmButton()
	{
		boolean disable = true;
		for (int i = 0; i < mIconInfos.size(); i++)
		{
			if (mIconInfos.get(i).check_select)
			{
				disable = false;
				break;
			}
		}
		if (mSelectedWallpaperIndex >= 0)
		{
			disable = false;
		}
		if (disable)
		{
			mConfirmBtn.setBackgroundResource(R.drawable.style_make_not);
		}
		else
		{
			mConfirmBtn.setBackgroundResource(R.drawable.style_make);
		}
	}

	/**
	 * Loads every launcher activity once in the background. The task itself is the lock that
	 * guards mAppList, shared by the loader and getAppList.
	 */
	public class AppListAsync extends AsyncTask<String, String, String>
	{
		Context mContext;
		ArrayList<AppInfo> mAppList;

		public AppListAsync(Context context)
		{
			mContext = context;
			mAppList = new ArrayList<AppInfo>();
		}

		public ArrayList<AppInfo> getAppList()
		{
			// Copies under the lock so callers never see the list while it is being filled or
			// sorted.
			synchronized (this)
			{
				ArrayList<AppInfo> rp = new ArrayList<AppInfo>();

				for (int i = 0; i < mAppList.size(); i++)
				{
					rp.add(mAppList.get(i));
				}
				return rp;
			}
		}

		@Override
		protected String doInBackground(String... params)
		{
			synchronized (this)
			{
				try
				{
					final PackageManager pm = mContext.getPackageManager();
					Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
					mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);

					// Only activities matching MAIN plus LAUNCHER are listed, the same set a home
					// screen shows.
					List<ResolveInfo> ril = pm.queryIntentActivities(mainIntent, 0);
					ResolveInfo info = null;
					AppInfo info_temp = null;
					for (int i = 0; i < ril.size(); i++)
					{
						info = ril.get(i);
						info_temp = new AppInfo(info, info.activityInfo.name,
								info.activityInfo.applicationInfo.packageName, info.loadLabel(pm), true);

						mAppList.add(info_temp);
					}
					// Sorts by label with the default-locale Collator, so the order follows the
					// language's rules rather than raw character codes.
					Collections.sort(mAppList, new Comparator<AppInfo>()
					{

						private final Collator collator = Collator.getInstance();

						@Override
						public int compare(AppInfo object1, AppInfo object2)
						{
							return collator.compare(object1.getApp_label(), object2.getApp_label());
						}

					});
				}
				catch (Exception e)
				{
				}
				// The result string carries nothing; callers read the list through getAppList.
				return "";
			}
		}

		@Override
		protected void onPostExecute(String result)
		{
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
		}

	}

	@Override
	public void onClick(View v)
	{
		// Only the confirm button is handled here; work starts when at least one row is valid or a
		// wallpaper is chosen.
		if (v == mConfirmBtn)
		{
			int count = 0;
			for (int i = 0; i < mIconInfos.size(); i++)
			{
				IconInfos iconInfo = mIconInfos.get(i);
				if (iconInfo.isValid())
				{
					count++;
				}
			}
			if (count > 0 || (mSelectedWallpaperIndex >= 0))
			{
				new CreateShutcutIconsAsync(this).execute();
			}
		}
	}

	/**
	 * Applies the chosen wallpaper, then rebuilds one shortcut per valid row, behind a progress
	 * dialog whose button can stop the loop between rows.
	 */
	public class CreateShutcutIconsAsync extends AsyncTask<String, Integer, Integer>
	{
		/**
		 * Set by the dialog's button on the main thread and read by the background loop before
		 * each row.
		 */
		boolean cancel = false;
		Context mContext;
		ProgressDialog dialog = null;
		long mStartTime = 0;

		CreateShutcutIconsAsync(Context context)
		{
			mContext = context;
		}

		@Override
		protected Integer doInBackground(String... arg0)
		{
			// The wallpaper is set first, before any shortcut work, and is not affected by cancel.
			if (mSelectedWallpaperIndex >= 0 && mSelectedWallpaperIndex < mWallpapers.size())
			{
				FileItem item = mWallpapers.get(mSelectedWallpaperIndex);
				DataHelper.setWallpaper(mContext, item.getFile());
			}
			int counter = 0;
			for (int i = 0; i < mIconInfos.size(); i++)
			{
				// Stops at whichever list is shorter, and stops early once cancel is set.
				if (i >= mFileItems.size() || cancel)
					break;
				IconInfos iconInfo = mIconInfos.get(i);
				if (iconInfo.isValid())
				{
					FileItem item = mFileItems.get(i);
					Bitmap bm = item.getBitmap(mContext);
					// Without a bitmap the install broadcast cannot be built, so the row is skipped
					// before the original shortcut is removed.
					if (bm == null)
						continue;
					// delete icon and add icon again
					shortcutIntent(iconInfo.getName(), "uninstall", iconInfo.apppack_name, iconInfo.appclass_name, bm);
					shortcutIntent(iconInfo.getName(), "install", iconInfo.apppack_name, iconInfo.appclass_name, bm);
					counter++;
					// Progress counts rows actually sent, against the maximum computed in
					// onPreExecute.
					publishProgress(counter);
				}
			}
			// The progress dialog stays up at least one second; the rest is waited here, off the
			// main thread.
			long rest = 1000 - (SystemClock.uptimeMillis() - mStartTime);
			if (rest > 0)
			{
				SystemClock.sleep(rest);
			}
			return counter;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			super.onPostExecute(result);
			// The cancel button already dismisses the dialog itself, hence the isShowing check.
			if (cancel)
			{
				Toast.makeText(mContext, R.string.cancel_create_shutcut_icon, Toast.LENGTH_SHORT).show();
			}
			if (dialog.isShowing())
			{
				dialog.dismiss();
			}
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// calculate count of one job
			mStartTime = SystemClock.uptimeMillis();
			// Counts with the same filter as doInBackground (bounded by both lists, isValid) to
			// size the progress bar; rows later skipped for a missing bitmap leave the bar short
			// of its maximum.
			int count = 0;
			for (int i = 0; i < mIconInfos.size(); i++)
			{
				if (i >= mFileItems.size())
					break;
				IconInfos iconInfo = mIconInfos.get(i);
				if (mIconInfos.get(i).isValid())
				{
					count++;
				}
			}
			// The holo light theme constructor exists only from Honeycomb on; older systems get
			// the default dialog.
			if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
			{
				dialog = new ProgressDialog(mContext, ProgressDialog.THEME_HOLO_LIGHT);
			}
			else
			{
				dialog = new ProgressDialog(mContext);
			}
			dialog.setTitle(getString(R.string.making_icon));
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setMax(count);
			// Back cannot close it; stopping goes only through the button, which also sets cancel.
			dialog.setCancelable(false);
			dialog.setProgressDrawable(getResources().getDrawable(R.drawable.custom_progress));
			dialog.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.dialog_cancel),
					new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							dialog.dismiss();
							cancel = true;
						}
					});
			dialog.show();

		}

		@Override
		protected void onProgressUpdate(Integer... progress)
		{
			dialog.setProgress(progress[0]);
		}

	}

	/**
	 * Builds an explicit launch intent for packageName/className and wraps it in a launcher
	 * INSTALL_SHORTCUT or UNINSTALL_SHORTCUT broadcast; any opType other than "install"
	 * uninstalls. Uninstall matches by name and intent, so the same name and class must be passed
	 * for both calls. Exceptions are dropped.
	 */
	public void shortcutIntent(String name, String opType, String packageName, String className, Bitmap image)
	{
		try
		{
			Intent shortcutIntent = new Intent(Intent.ACTION_MAIN);
			shortcutIntent.putExtra("isShortcutType", true);
			shortcutIntent.putExtra("timestamp", System.currentTimeMillis());
			shortcutIntent.putExtra("duplicate", true);

			shortcutIntent.setClassName(packageName, className);
			shortcutIntent.addCategory(Intent.CATEGORY_DEFAULT);
			Intent addShortcutIntent = null;

			if (opType.equals("install"))
			{
				addShortcutIntent = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");

				addShortcutIntent.putExtra("isShortcutType", true);
				addShortcutIntent.putExtra("timestamp", System.currentTimeMillis());
				addShortcutIntent.putExtra("duplicate", true);

				// getDimension returns pixels for the platform's launcher icon size, and the image
				// is scaled to that square before being attached.
				int size = (int) getResources().getDimension(android.R.dimen.app_icon_size);
				image = Bitmap.createScaledBitmap(image, size, size, true);
				addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON, image);

				addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);
				addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			}
			else
			{
				addShortcutIntent = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");

				addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, name);

				addShortcutIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
			}
			// Sent as an ordinary broadcast; whether a shortcut actually appears depends on the
			// installed launcher handling these actions.
			sendBroadcast(addShortcutIntent);
		}
		catch (Exception e)
		{
		}
	}
}
