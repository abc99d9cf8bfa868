/*
 * Fills a list of start-page choices, each row showing a title and a mark when that choice is
 * selected. getView reuses a passed-in row when one is given and reaches its views through a
 * ViewHolder stored in the tag. Which entry is marked comes only from each model's isSelected
 * flag.
 */
package com.weldero.mobile.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldero.mobile.android.R;
import com.weldero.mobile.android.models.StartPageRowModel;

import java.util.ArrayList;

public class StartPageAdapter extends BaseAdapter {

    public static final String TAG = SettingsAdapter.class.getSimpleName();

    private Context mContext;
    private ArrayList<StartPageRowModel> mDataSource;
    private LayoutInflater mInflater;

    public StartPageAdapter(Context context, ArrayList<StartPageRowModel> items) {
        mContext = context;
        mDataSource = items;
        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mDataSource.size();
    }

    @Override
    public Object getItem(int position) {
        return mDataSource.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = convertView;
        ViewHolder holder;
        // reuse views
        if (rowView == null) {
            rowView = mInflater.inflate(R.layout.settings_startpage_list_item, parent, false);
            holder = new ViewHolder();
            holder.displayTitleTextView = (TextView) rowView.findViewById(R.id.startpage_display_title);
            holder.selectedImageView = (ImageView) rowView.findViewById(R.id.startpage_list_item_selected);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        TextView displayTitleTextView = holder.displayTitleTextView;
        ImageView selectedImageView = holder.selectedImageView;
        StartPageRowModel item = (StartPageRowModel) getItem(position);

        displayTitleTextView.setText(item.getDisplayTitle());
        // INVISIBLE keeps the mark's space, so titles stay aligned whether or not a row is
        // selected. Visibility is set on every bind because recycled rows carry the old state.
        selectedImageView.setVisibility(item.isSelected() ? View.VISIBLE : View.INVISIBLE);

        return rowView;
    }

    /**
     * Caches the title and selection views so that rebinding a recycled row needs no lookups.
     */
    private static class ViewHolder {
        TextView displayTitleTextView;
        ImageView selectedImageView;
    }
}
