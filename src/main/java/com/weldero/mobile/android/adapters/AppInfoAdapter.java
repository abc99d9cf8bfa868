/*
 * Binds a list of app-info rows to a list view, using one of two row layouts depending on each
 * row's type. Rows of type APP get a name and a version field, and every other type gets a single
 * link-style text. getView recycles a passed-in row only when its layout matches the kind of item
 * now being shown, and a ViewHolder stored in the row's tag carries the looked-up text views
 * between calls.
 */
package com.weldero.mobile.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.weldero.mobile.android.R;
import com.weldero.mobile.android.appControllers.AppInfoController;
import com.weldero.mobile.android.models.AppInfoRowModel;

import java.util.ArrayList;

public class AppInfoAdapter extends BaseAdapter {

    public static final String TAG = SettingsAdapter.class.getSimpleName();

    private Context mContext;
    private ArrayList<AppInfoRowModel> mDataSource;
    private LayoutInflater mInflater;

    public AppInfoAdapter(Context context, ArrayList<AppInfoRowModel> items) {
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
        AppInfoRowModel item = (AppInfoRowModel) getItem(position);
        // reuse views
        if (rowView == null || (item.getAppInfoType() == AppInfoController.AppInfoType.APP)
                != (((ViewHolder) rowView.getTag()).appVersionTextView != null)) {
            holder = new ViewHolder();
            if (item.getAppInfoType() == AppInfoController.AppInfoType.APP) {
                rowView = mInflater.inflate(R.layout.settings_app_info_list_item, parent, false);
                holder.appDisplayNameTextView = (TextView) rowView.findViewById(R.id.appinfo_app_display_name);
                holder.appVersionTextView = (TextView) rowView.findViewById(R.id.appinfo_app_version);
            } else {
                rowView = mInflater.inflate(R.layout.settings_list_item_link, parent, false);
                holder.appDisplayNameTextView = (TextView) rowView.findViewById(R.id.settings_link);
            }
            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.appDisplayNameTextView.setText(item.getAppDisplayName());

        // The version is written only for APP rows, since link rows have no version field to write
        // to.
        if (item.getAppInfoType() == AppInfoController.AppInfoType.APP) {
            holder.appVersionTextView.setText(item.getAppVersion());
        }
        return rowView;
    }

    /**
     * Caches the looked-up views so recycled rows skip findViewById, and its version field doubles
     * as the row-kind marker used above.
     */
    private static class ViewHolder {
        TextView appDisplayNameTextView;
        TextView appVersionTextView;
    }
}
