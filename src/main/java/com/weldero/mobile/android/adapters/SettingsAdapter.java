/*
 * Fills a settings list with rows that show a title and an optional subtitle. getView reuses the
 * row handed in when there is one and finds its text views through a ViewHolder kept in the row's
 * tag. Every call sets both the text and the subtitle visibility, so a recycled row never keeps
 * the previous item's state.
 */
package com.weldero.mobile.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.weldero.mobile.android.R;
import com.weldero.mobile.android.StringUtil;
import com.weldero.mobile.android.models.SettingsRowModel;

import java.util.ArrayList;

public class SettingsAdapter extends BaseAdapter {

    public static final String TAG = SettingsAdapter.class.getSimpleName();

    private Context mContext;
    private ArrayList<SettingsRowModel> mDataSource;
    private LayoutInflater mInflater;

    public SettingsAdapter(Context context, ArrayList<SettingsRowModel> items) {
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
            rowView = mInflater.inflate(R.layout.settings_list_item, parent, false);
            holder = new ViewHolder();
            holder.displayTitleTextView = (TextView) rowView.findViewById(R.id.settings_display_title);
            holder.subtitleTextView = (TextView) rowView.findViewById(R.id.settings_display_subtitle);
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        TextView displayTitleTextView = holder.displayTitleTextView;
        TextView subtitleTextView = holder.subtitleTextView;
        SettingsRowModel item = (SettingsRowModel) getItem(position);

        displayTitleTextView.setText(item.getDisplayTitle());
        // A null or empty subtitle is removed with GONE so the title takes the whole row.
        // Visibility is also set back to VISIBLE in the other branch, because a recycled row may
        // have hidden it earlier.
        if (!StringUtil.isNullOrEmpty(item.getSubtitle())) {
            subtitleTextView.setText(item.getSubtitle());
            subtitleTextView.setVisibility(View.VISIBLE);
        } else {
            subtitleTextView.setVisibility(View.GONE);
        }

        return rowView;
    }

    /**
     * Keeps the two text views found at inflation so that recycled rows skip findViewById.
     */
    private static class ViewHolder {
        TextView displayTitleTextView;
        TextView subtitleTextView;
    }
}
