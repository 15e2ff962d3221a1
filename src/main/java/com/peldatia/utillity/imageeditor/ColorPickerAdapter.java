package com.peldatia.utillity.imageeditor;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;

/**
 * Stroke colour palette for the decorate screen's GridView. Each cell is a plain swatch view built
 * in code, and its tag is the Integer ARGB colour that ImageIconDecorateActivity reads on click.
 */
public class ColorPickerAdapter extends BaseAdapter {

    private static final int[] COLORS = {
            0xFFB9E4D0, // default stroke colour
            0xFFFFFFFF, 0xFF000000, 0xFF9E9E9E,
            0xFFF44336, 0xFFFF9800, 0xFFFFEB3B, 0xFF8BC34A,
            0xFF2196F3, 0xFF3F51B5, 0xFF9C27B0, 0xFFE91E63,
    };

    private final Context mContext;
    private final int mCellSize;

    public ColorPickerAdapter(Context context) {
        mContext = context;
        // 36dp square swatches
        mCellSize = (int) (36 * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    @Override
    public int getCount() {
        return COLORS.length;
    }

    @Override
    public Object getItem(int position) {
        return COLORS[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = new View(mContext);
            view.setLayoutParams(new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT, mCellSize));
        }
        view.setBackgroundColor(COLORS[position]);
        view.setTag(Integer.valueOf(COLORS[position]));
        return view;
    }
}
