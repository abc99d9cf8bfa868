/*
 * Shows a notification list made of section header rows and notification item rows, building a
 * fresh row view on every getView call instead of recycling. Taps and deletions go back to the
 * caller through OnTouchCallback. Item rows get a swipe gesture: swiping left slides the row over
 * by the width of its delete button to uncover it, and any later tap, cancel or other swipe slides
 * it back. Each row's ItemViewHolder keeps the revealed flag that decides whether a tap opens the
 * item or only closes the row.
 */
package com.weldero.mobile.android.adapters;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.weldero.mobile.android.R;
import com.weldero.mobile.android.StringUtil;
import com.weldero.mobile.android.models.NotificationsRowModel;
import com.weldero.mobile.android.views.SwipeListItemLayout;

import java.util.ArrayList;

public class NotificationsAdapter extends BaseAdapter {

    public static final String TAG = NotificationsAdapter.class.getSimpleName();

    private Context mContext;
    private ArrayList<NotificationsRowModel> mDataSource;
    private LayoutInflater mInflater;
    private OnTouchCallback mTouchCallback;

    /**
     * Lets the owning screen react to a row being opened or deleted. Each call passes the model
     * object found at that row's position.
     */
    public interface OnTouchCallback {
        void onMainTap(Object item);
        void onDeleteTap(Object item);
    }

    public NotificationsAdapter(Context context, ArrayList<NotificationsRowModel> items, OnTouchCallback callback) {
        mContext = context;
        mDataSource = items;
        mTouchCallback = callback;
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        NotificationsRowModel item = (NotificationsRowModel) getItem(position);
        // The row type alone picks the builder. Any value other than HEADER is drawn as an item
        // row.
        boolean isHeaderView = NotificationsRowModel.ROW_TYPE.HEADER.equals(item.getRowType());
        return isHeaderView? createHeaderRow(item, position, convertView, parent): createItemRow(item, position, convertView, parent);
    }

    private View createHeaderRow(NotificationsRowModel item, final int position, View convertView, ViewGroup parent) {
        View rowView = mInflater.inflate(R.layout.app_notifications_list_header, parent, false);
        HeaderViewHolder holder = new HeaderViewHolder();
        holder.displayTitleTextView = (TextView) rowView.findViewById(R.id.app_notification_header_title);
        holder.wrapper = rowView.findViewById(R.id.app_notification_header_wrapper);
        holder.deleteButton = (ImageButton) rowView.findViewById(R.id.app_notification_header_delete_button);
        holder.displayTitleTextView.setText(item.getSectionDisplay());

        // set wrapper tint
        Drawable background = holder.wrapper.getBackground().getConstantState().newDrawable().mutate();
        background.setAlpha(32);
        holder.wrapper.setBackground(background);

        // delete button
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is captured when the row is built, so the item passed back is
                // whatever the list holds at that index when the click happens.
                mTouchCallback.onDeleteTap(getItem(position));
            }
        });
        return rowView;
    }

    private View createItemRow(NotificationsRowModel item, final int position, View convertView, ViewGroup parent) {
        View rowView = mInflater.inflate(R.layout.app_notifications_list_item, parent, false);
        ItemViewHolder holder = new ItemViewHolder();
        holder.displayTitleTextView = (TextView) rowView.findViewById(R.id.app_notification_title);
        holder.subtitleTextView = (TextView) rowView.findViewById(R.id.app_notification_summary);
        holder.timeTextView = (TextView) rowView.findViewById(R.id.app_notification_time);
        holder.divider = rowView.findViewById(R.id.app_notification_item_divider);
        holder.touchableView = (SwipeListItemLayout) rowView.findViewById(R.id.app_notification_touchable_view);

        holder.displayTitleTextView.setText(item.getNotificationDataModel().title);
        // A null or empty body becomes an empty string, so the summary never shows stale or null
        // text.
        holder.subtitleTextView.setText(StringUtil.isNullOrEmpty(item.getNotificationDataModel().body) ? "" : item.getNotificationDataModel().body);
        holder.subtitleTextView.setAlpha(0.8f);

        long now = System.currentTimeMillis();
        // Gives a relative, abbreviated label such as "5 min. ago", rounded down to whole minutes.
        String timeAgo = DateUtils.getRelativeTimeSpanString(item.getNotificationDataModel().created, now, DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE).toString();
        holder.timeTextView.setText(timeAgo);
        holder.timeTextView.setAlpha(0.5f);

        // in case of title being too long, ellipsize
        holder.displayTitleTextView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        holder.timeTextView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int titleWidth = parent.getWidth() - holder.timeTextView.getMeasuredWidth() - 200;
        if (holder.displayTitleTextView.getMeasuredWidth() > titleWidth) {
            ViewGroup.LayoutParams params = holder.displayTitleTextView.getLayoutParams();
            params.width = titleWidth;
            holder.displayTitleTextView.setLayoutParams(params);
            holder.displayTitleTextView.setEllipsize(TextUtils.TruncateAt.END);
        }

        // if next item is a header or there is none, don't show divider
        if (position < mDataSource.size() - 1) {
            NotificationsRowModel nextItem = (NotificationsRowModel) getItem(position + 1);
            if (NotificationsRowModel.ROW_TYPE.ITEM.equals(nextItem.getRowType())) {
                holder.divider.setAlpha(0.2f);
            } else {
                holder.divider.setVisibility(View.GONE);
            }
        } else {
            holder.divider.setVisibility(View.GONE);
        }

        // delete button
        final View deleteButton = rowView.findViewById(R.id.app_notification_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTouchCallback.onDeleteTap(getItem(position));
            }
        });

        // The holder passed here is created for this row only, so its revealed flag belongs to
        // this row view alone.
        addTouchGesture(holder.touchableView, deleteButton, holder, mTouchCallback, position);
        return rowView;
    }

    /**
     * Implement main touch feature:
     * tap for main item,
     * swipe left to reveal delete
     */
    private void addTouchGesture(final SwipeListItemLayout view, final View deleteView, final ItemViewHolder holder, final OnTouchCallback callback, final int index) {
        try {
            view.setSwipeCallback(new SwipeListItemLayout.SwipeCallback() {
                @Override
                public void onSwipe(MotionEvent event, SwipeListItemLayout.Direction direction) {
                    // A LEFT swipe reveals the delete button. Any other direction closes the row
                    // again.
                    holder.isRevealed = (direction == SwipeListItemLayout.Direction.LEFT);
                    toggleRevealForView(view, deleteView, direction);
                }

                @Override
                public void onTap(MotionEvent event) {
                    // A tap while the row is revealed only closes it. The item is opened only from
                    // the closed state.
                    if (!holder.isRevealed) {
                        // if not revealed
                        callback.onMainTap(getItem(index));
                    }
                    holder.isRevealed = false;
                    toggleRevealForView(view, deleteView, SwipeListItemLayout.Direction.RIGHT);
                }

                @Override
                public void onCancel() {
                    holder.isRevealed = false;
                    toggleRevealForView(view, deleteView, SwipeListItemLayout.Direction.RIGHT);
                }
            });
        } catch (ClassCastException e) {
            Log.e(TAG, e.getLocalizedMessage());
        }
    }

    /**
     * Handle touch animation
     */
    private void toggleRevealForView(final ViewGroup view, View deleteView, SwipeListItemLayout.Direction direction) {
        final int animationDuration = 250;
        // The slide distance equals the delete view's current width. If that view has not been
        // laid out yet, its width is 0 and the row does not move.
        int targetX = deleteView.getWidth();
        float offsetX = (direction == SwipeListItemLayout.Direction.LEFT) ? -targetX : 0;
        // The row must sit in a RelativeLayout, because its layout params are cast to that type to
        // read the starting left margin.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
        // Animates from wherever the margin is now, so a reveal that is interrupted reverses
        // smoothly. For example, with a 200-pixel delete button, LEFT animates the left margin
        // from 0 to -200 over 250 ms, and RIGHT animates it back to 0.
        ValueAnimator animator = ValueAnimator.ofInt(params.leftMargin, (int) offsetX);

        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                int margin = (Integer) animation.getAnimatedValue();
                int width = layoutParams.width;
                // The right margin is the params' width minus the animated left margin.
                layoutParams.setMargins((Integer)animation.getAnimatedValue(), layoutParams.topMargin, width - margin, layoutParams.bottomMargin);
                // A layout pass is needed for the new margins to take effect on each animation
                // frame.
                view.requestLayout();
            }
        });
        animator.setDuration(animationDuration);
        animator.start();
    }

    /**
     * isRevealed starts false because every item row is built closed.
     */
    private static class ItemViewHolder {
        TextView displayTitleTextView;
        TextView subtitleTextView;
        TextView timeTextView;
        View divider;
        SwipeListItemLayout touchableView;
        boolean isRevealed = false;
    }

    private static class HeaderViewHolder {
        TextView displayTitleTextView;
        View wrapper;
        ImageButton deleteButton;
    }

}
