/*
 * Styles the side navigation menu from an AppConfig. setSideMenuVisual looks up each menu view
 * under a root view and passes them to smaller helpers. These set text colours, pressed and normal
 * background state lists, sub-header colours and visibility, the separator colour and a header
 * fade gradient. Each styled item gets its own StateListDrawable, newly built by
 * getItemStateDrawableList.
 */
package com.weldero.mobile.android.helpers;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import com.weldero.mobile.android.AppConfig;
import com.weldero.mobile.android.R;

/**
 * A helper class for customising the side menu
 *
 */
public class CustomiseSideMenu {
    /**
     * The root view must contain every id looked up here. findViewById gives null for a missing
     * id, and the setter calls below would then throw a NullPointerException.
     */
    public static void setSideMenuVisual(AppConfig appConfig, View v){
        TextView sideMenuHeader = CustomiseSideMenu.getSideMenuHeader(v);
        View sideMenuHeaderGradient = CustomiseSideMenu.getSideMenuHeaderGradient(v);
        View sideMenuContainer = CustomiseSideMenu.getSideMenuContainer(v);
        View sideMenuScrollview = CustomiseSideMenu.getSideMenuScrollview(v);
        TextView sideMenuRuntimeVersionSubHeader = CustomiseSideMenu.getSideMenuRuntimeSubHeader(v);
        TextView sideMenuAppSubHeader = CustomiseSideMenu.getSideMenuAppSubHeader(v);
        View sideMenuUpdateApp = CustomiseSideMenu.getSideMenuUpdateItem(v);
        TextView sideMenuUpdateAppTextView = CustomiseSideMenu.getSideMenuUpdateItemTextView(v);
        View sideMenuNotifications = CustomiseSideMenu.getSideMenuNotificationItem(v);
        TextView sideMenuNotificationsTextView = CustomiseSideMenu.getSideMenuNotificationItemTextView(v);
        TextView sideMenuCloseApp = CustomiseSideMenu.getSideMenuCloseAppItem(v);
        TextView sideMenuLibrary = CustomiseSideMenu.getSideMenuLibraryItem(v);
        TextView sideMenuSettings = CustomiseSideMenu.getSideMenuSettingsItem(v);
        TextView sideMenuSignOut = CustomiseSideMenu.getSideMenuSignOutItem(v);
        View sideMenuFileSystemSize = CustomiseSideMenu.getSideMenuActivityItem(v);
        TextView sideMenuFileSystemSizeTextView = CustomiseSideMenu.getSideMenuActivityItemTextView(v);
        View sideMenuGroupSeparator = CustomiseSideMenu.getSideMenuGroupSeparator(v);

        sideMenuHeader.setBackgroundColor(appConfig.getSideMenuHeaderBG());
        sideMenuHeader.setTextColor(appConfig.getSideMenuHeaderFG());

        // The configured size is applied in scale-independent pixels, so it follows the user's
        // font-size setting.
        sideMenuHeader.setTextSize(TypedValue.COMPLEX_UNIT_SP, appConfig.getSideMenuWelcomeTextSize());

        // Passing the header background colour makes the gradient end in exactly that colour at
        // full opacity.
        CustomiseSideMenu.setHeaderGradient(sideMenuHeaderGradient, appConfig.getSideMenuHeaderBG());

        CustomiseSideMenu.setItemColors(appConfig, sideMenuCloseApp);
        CustomiseSideMenu.setItemColors(appConfig, sideMenuLibrary);
        CustomiseSideMenu.setItemColors(appConfig, sideMenuSettings);
        CustomiseSideMenu.setItemColors(appConfig, sideMenuSignOut);
        CustomiseSideMenu.setItemColors(appConfig, sideMenuUpdateAppTextView);
        // Container views get only a background state list, while their inner text views are
        // styled separately through setItemColors.
        CustomiseSideMenu.setViewItemBackgroundStateList(appConfig, sideMenuNotifications);
        CustomiseSideMenu.setItemColors(appConfig, sideMenuNotificationsTextView);
        CustomiseSideMenu.setViewItemBackgroundStateList(appConfig, sideMenuUpdateApp);
        CustomiseSideMenu.setItemColors(appConfig, sideMenuUpdateAppTextView);
        CustomiseSideMenu.setViewItemBackgroundStateList(appConfig, sideMenuFileSystemSize);
        CustomiseSideMenu.setItemColors(appConfig, sideMenuFileSystemSizeTextView);
        // When sub-headers are disabled they are set to GONE rather than INVISIBLE, so they take
        // no layout space.
        CustomiseSideMenu.setSubHeaderColors(appConfig, sideMenuRuntimeVersionSubHeader);
        CustomiseSideMenu.setSubHeaderVisibility(appConfig, sideMenuRuntimeVersionSubHeader);
        CustomiseSideMenu.setSubHeaderColors(appConfig, sideMenuAppSubHeader);
        CustomiseSideMenu.setSubHeaderVisibility(appConfig, sideMenuAppSubHeader);
        CustomiseSideMenu.setGroupSeparator(appConfig, sideMenuGroupSeparator);

        // The container and the scroll view both get the menu background, so no other colour shows
        // behind or around the scrolled items.
        sideMenuContainer.setBackgroundColor(appConfig.getSideMenuBG());
        sideMenuScrollview.setBackgroundColor(appConfig.getSideMenuBG());

    }

    /**
     * Replaces the view's background with a newly built pressed/normal state list and sets the
     * configured item text colour.
     */
    public static void setItemColors (AppConfig appConfig, TextView view) {
        CustomiseSideMenu.setItemBackgroundStateList(view, CustomiseSideMenu.getItemStateDrawableList(appConfig));
        view.setTextColor(appConfig.getSideMenuItemFG());
    }

    /**
     * Each call builds a new drawable, so every view tracks its own pressed state.
     */
    public static void setViewItemBackgroundStateList (AppConfig appConfig, View view) {
        view.setBackground(CustomiseSideMenu.getItemStateDrawableList(appConfig));
    }

    public static void setItemBackgroundStateList (TextView view, StateListDrawable stateListDrawable) {
        view.setBackground(stateListDrawable);
    }

    /**
     * Builds a two-colour gradient that runs from a fully transparent to a fully opaque version of
     * one RGB colour. The view's current background must be a GradientDrawable, or the cast throws
     * a ClassCastException. Only its colours are replaced, and the changed drawable is set back on
     * the view.
     */
    public static void setHeaderGradient(View headerGradient, int bgColor) {
        // Removes the alpha byte so the colour can be rebuilt with an explicit alpha. For example,
        // 0x80336699 becomes 0x336699 and is formatted as "#336699".
        int bgColorRGB = bgColor & 0xFFFFFF;
        String hexFormat = String.format("#%06X", bgColorRGB);
        // Putting the alpha after '#' gives 8-digit ARGB strings, "#00336699" for transparent and
        // "#FF336699" for opaque, and Color.parseColor accepts both.
        String colorTransparent = hexFormat.toUpperCase().replace("#", "#00");
        String colorOpaque = hexFormat.toUpperCase().replace("#", "#FF");

        int[] colours = { Color.parseColor(colorTransparent), Color.parseColor(colorOpaque) };

        GradientDrawable drawable = (GradientDrawable)headerGradient.getBackground();
        drawable.setColors(colours);
        headerGradient.setBackground(drawable);
    }

    /**
     * Returns a new drawable on each call. It shows the pressed colour while the item is pressed
     * and the item background colour otherwise.
     */
    public static StateListDrawable getItemStateDrawableList(AppConfig appConfig) {
        StateListDrawable states = new StateListDrawable();

        ColorDrawable selector = new ColorDrawable();
        selector.setColor(appConfig.getSideMenuItemPressed());

        ColorDrawable normal = new ColorDrawable();
        normal.setColor(appConfig.getSideMenuItemBG());

        // The order matters: the first matching state set wins, and the empty set matches every
        // state, so the pressed entry has to be added before it.
        states.addState(new int[]{ android.R.attr.state_pressed}, selector);
        states.addState(new int[] {}, normal);
        return states;
    }

    private static void setSubHeaderColors(AppConfig appConfig, TextView view) {
        view.setBackgroundColor(appConfig.getSideMenuSubHeaderBG());
        view.setTextColor(appConfig.getSideMenuSubHeaderFG());
    }

    private static void setSubHeaderVisibility(AppConfig appConfig, TextView view) {
        view.setVisibility(appConfig.getSideMenuShowSubHeaders() ? View.VISIBLE : View.GONE);
    }

    private static void setGroupSeparator(AppConfig appConfig, View view) {
        view.setBackgroundColor(appConfig.getSideMenuSectionSeparator());
    }

    // Side Menu Item Getters
    public static TextView getSideMenuHeader(View v) { return (TextView)v.findViewById(R.id.side_nav_header); }
    /**
     * Each getter searches the subtree of v by id. A missing id gives null, and where a cast
     * follows, a view that is not a TextView throws a ClassCastException.
     */
    private static TextView getSideMenuAppSubHeader(View v) { return (TextView)v.findViewById(R.id.side_nav_app_subhead); }
    private static TextView getSideMenuUpdateItemTextView(View v) { return (TextView)v.findViewById(R.id.side_nav_update_textview); }
    private static View getSideMenuUpdateItem(View v) { return v.findViewById(R.id.side_nav_update); }
    private static View getSideMenuNotificationItem(View v) { return v.findViewById(R.id.side_nav_notifications); }
    private static TextView getSideMenuNotificationItemTextView(View v) { return (TextView)v.findViewById(R.id.side_nav_notifications_textview); }
    private static TextView getSideMenuCloseAppItem(View v) { return (TextView)v.findViewById(R.id.side_nav_app_close); }
    public static TextView getSideMenuRuntimeSubHeader(View v) { return (TextView)v.findViewById(R.id.side_nav_container_subhead); }
    private static View getSideMenuActivityItem(View v) { return v.findViewById(R.id.side_nav_activity_textview); }
    private static TextView getSideMenuActivityItemTextView(View v) { return (TextView)v.findViewById(R.id.side_nav_activity_textview); }
    private static TextView getSideMenuLibraryItem(View v) { return (TextView)v.findViewById(R.id.side_nav_library); }
    public static TextView getSideMenuSettingsItem(View v) { return (TextView)v.findViewById(R.id.side_nav_settings); }
    private static TextView getSideMenuSignOutItem(View v) { return (TextView)v.findViewById(R.id.side_nav_logout); }

    // Side Menu View Getters
    public static View getSideMenuGroupSeparator(View v) { return v.findViewById(R.id.side_group_separator); }
    public static View getSideMenuHeaderGradient(View v) { return v.findViewById(R.id.SideBarHeaderGradient); }

    // Side Menu Layout Getters
    public static View getSideMenuContainer(View v) { return v.findViewById(R.id.side_container); }
    private static View getSideMenuScrollview(View v) { return v.findViewById(R.id.side_scrollview); }
}
