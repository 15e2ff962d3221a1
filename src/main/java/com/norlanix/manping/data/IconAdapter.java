/*
 * Shows a list of AppInfo entries as rows, each with an app icon and a scrolling label.
 */
package com.norlanix.manping.data;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlanix.manping.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class IconAdapter extends BaseAdapter {
	class ViewHolder {
		ImageView	icon;
		TextView	name;
	}

	Context					context;
	LayoutInflater			inflater;
	ArrayList<AppInfo>		installList		= new ArrayList<AppInfo>();
	private ArrayList<WeakReference<View>>	mRecycleList	= new ArrayList<WeakReference<View>>();

	public IconAdapter(Context con, ArrayList<AppInfo> appInfos) {
		this.context = con;
		// Keeps the caller's list itself, not a copy, so clear and replace also change that list.
		this.installList = appInfos;
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public int getCount() {
		return installList.size();
	}

	public Object getItem(int position) {
		return installList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	@SuppressWarnings("deprecation")
	public View getView(int position, View convertView, ViewGroup parent) {
		// A new row is inflated on every call and convertView is not reused, so the ViewHolder is
		// only used locally.
		convertView = inflater.inflate(R.layout.getview_install_list, null);

		ViewHolder viewHolder = new ViewHolder();
		viewHolder.icon = (ImageView) convertView.findViewById(R.id.main_img);
		viewHolder.name = (TextView) convertView.findViewById(R.id.main_name);
		viewHolder.name.setSingleLine(true);
		// A marquee only scrolls while its TextView is selected, so setSelected(true) is needed
		// for long labels to move.
		viewHolder.name.setSelected(true);
		viewHolder.name.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		viewHolder.name.setTextColor(Color.BLACK);
		// The icon is loaded through the package manager again on every call.
		Drawable iconDrawable = (installList.get(position).getIcon().activityInfo.loadIcon(context.getPackageManager()));

		viewHolder.icon.setImageDrawable(iconDrawable);
		viewHolder.name.setText(installList.get(position).getApp_label());

		return convertView;
	}

	public void clear() {
		installList.clear();
		notifyDataSetChanged();
	}

	public void replace(ArrayList<AppInfo> appInfos) {
		// If appInfos is the same list as installList, clearing first empties both lists, and the
		// adapter then shows nothing.
		installList.clear();
		installList.addAll(appInfos);
		notifyDataSetChanged();
	}
}
