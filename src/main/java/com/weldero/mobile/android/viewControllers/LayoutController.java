/*
 * Builds an activity's screen frame and moves its parts around at run time: the side drawer, a top
 * panel that slides down over the content, a header bar with four image buttons and two text
 * buttons, and a page content area. The constructor sets the activity's layout and finds the
 * containers, and the load methods then inflate a resource into each container and keep its first
 * child. The top panel's show and hide paths share the mTopViewShown flag and move the content
 * container through moveContentContainer, so both slide together over the same duration. Header
 * button images and text follow the foreground colour chosen in setHeaderTheme. For that reason
 * loadHeaderLayout must run before any button, mask or getter of header parts is used, and
 * loadSideLayout must run before the drawer is toggled or queried.
 */
package com.weldero.mobile.android.viewControllers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.weldero.mobile.android.AWContainerApp;
import com.weldero.mobile.android.AppConfig;
import com.weldero.mobile.android.DebugLog;
import com.weldero.mobile.android.R;
import com.weldero.mobile.android.activities.AppViewActivity;
import com.weldero.mobile.android.helpers.CustomiseSideMenu;
import com.weldero.mobile.android.models.AppDataModel;
import com.weldero.mobile.android.views.StylableTextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LayoutController {
    private static final String TAG = "LayoutController";

    public enum ForegroundColor {
        BLACK, WHITE
    }

    public enum ButtonName {
        LEFT_ONE(0), LEFT_TWO(1),
        RIGHT_ONE(2), RIGHT_TWO(3);
        private int index;
        ButtonName(int index) {
            this.index = index;
        }

        /**
         * Linear search by the stored index; any index with no match, such as 7 or -1, falls back
         * to LEFT_ONE rather than failing.
         */
        public static ButtonName getButtonName(int index) {
            for (ButtonName image : ButtonName.values()) {
                if (image.index == index) {
                    return image;
                }
            }
            return ButtonName.LEFT_ONE;
        }

        /**
         * Returns the constant's own index, e.g. RIGHT_ONE gives 2; a null argument matches no
         * constant and yields 0.
         */
        public static int getIndexByName(ButtonName ba) {
            for(ButtonName b : ButtonName.values()) {
                if (b == ba) return b.index;
            }
            return 0;
        }


    }

    public enum ButtonImage {
        HAMBURGER(0), BACK(1), SETTINGS(2), APPMENU(3), CUSTOM(4), NONE(5), DOTS(6), SEARCH(7), APPMENU_HIGHLIGHT(8), CLOSE(9), DISMISS_ALL(10), EDIT(11);
        private int index;
        ButtonImage(int index) {
            this.index = index;
        }

        /**
         * Unknown indexes, such as 12, resolve to HAMBURGER, so a caller cannot tell a bad index
         * from a real 0.
         */
        public static ButtonImage getButtonImage(int index) {
            for (ButtonImage image : ButtonImage.values()) {
                if (image.index == index) {
                    return image;
                }
            }
            return ButtonImage.HAMBURGER;
        }

        /**
         * A null argument matches nothing and returns 0, the same value as HAMBURGER.
         */
        public static int getIndexByName(ButtonImage ba) {
            for(ButtonImage b : ButtonImage.values()) {
                if (b == ba) return b.index;
            }
            return 0;
        }
    }

    /**
     * Only this exact string from the header foreground setting selects black; any other value,
     * including a different case, selects white.
     */
    public static final String kBlack = "black";

    /**
     * Set once in the constructor from dimension resources and used as the slide distance of both
     * the top panel and the content container.
     */
    private final int mTopViewHeight;
    private final int mSideViewWidth;

    /**
     * Duration in milliseconds shared by the top panel and content container animations, so the
     * two finish together.
     */
    private final int mTransitionTime = 180;


    private final Activity mActivity;

    private ViewGroup mSideViewContainer;
    private View mSideView = null;
    /**
     * Read by the top panel code to offset content sideways by the sidebar width; no method in
     * this class sets it to true, so that offset stays 0 here.
     */
    private boolean mSideViewShown = false;

    private ViewGroup mTopViewContainer;
    private View mTopView = null;
    /**
     * True from the moment showTopView is called and false as soon as hideTopView is called, even
     * while the slide animation is still running.
     */
    private boolean mTopViewShown = false;

    private ViewGroup mHeaderViewContainer;
    private View mHeaderView = null;
    /**
     * Public copies of the header gradient colours, written by setHeaderTheme when the header is
     * loaded; they stay 0 until then.
     */
    public int mStartColor = 0;
    public int mEndColor = 0;
    private ForegroundColor mForegroundColor = ForegroundColor.BLACK;

    private ViewGroup mContentContainer;
    private ViewGroup mPageViewContainer;
    private View mPageView = null;

    private ImageButton mLeftButtonOne = null;
    private ImageButton mLeftButtonTwo = null;
    private ImageButton mRightButtonOne = null;
    private ImageButton mRightButtonTwo = null;
    private StylableTextView mLeftTextButton = null;
    private StylableTextView mRightTextButton = null;

    private DrawerLayout mDrawerLayout =null;
    /**
     * May stay null; each tap helper checks it and ignores the tap when no handler is set.
     */
    public ButtonTapHandler mButtonTapHandler = null;
    /**
     * Notified on every showTopView and hideTopView call, including calls that change nothing
     * because the panel was already in that state.
     */
    public SwitcherToggle mSwitcherToggleCallback = null;

    /**
     * Provides an interface between tapping header buttons and what should happen in response
     */
    public interface ButtonTapHandler {
        void onLeftButtonOneTap();
        void onLeftButtonTwoTap();
        void onRightButtonOneTap();
        void onRightButtonTwoTap();
    }

    /**
     * Provides a way to handle actions relating to the top nav being toggled open or closed.
     */
    public interface SwitcherToggle {
        void onSwitcherDidOpen();
        void onSwitcherDidClose();
    }

    public interface LayoutTransitionCallback {
        void onTransitionComplete();
    }

    /**
     * setContentView must come before the findViewById calls, or every container lookup returns
     * null.
     */
    public LayoutController(Activity activity, int activityLayoutResource) {
        mActivity = activity;
        mActivity.setContentView(activityLayoutResource);
        
        mSideViewContainer = (ViewGroup)mActivity.findViewById(R.id.main_sidebar);
        mTopViewContainer = (ViewGroup)mActivity.findViewById(R.id.main_app_switcher);
        mHeaderViewContainer = (ViewGroup)mActivity.findViewById(R.id.main_top_bar);
        mContentContainer = (ViewGroup)mActivity.findViewById(R.id.main_view_container);       
        mPageViewContainer = (ViewGroup)mActivity.findViewById(R.id.main_content_area);
        // The switcher height is rounded after adding 2 pixels, e.g. a 60.4 px dimension gives
        // round(62.4) = 62.
        mTopViewHeight = Math.round(mActivity.getResources().getDimension(R.dimen.app_switcher_height) + 2f);
        mSideViewWidth = Math.round(mActivity.getResources().getDimension(R.dimen.sidebar_width));
    }

    /**
     * Populates a specified text view with some text containing the users best familiar name
     * @param appConfig The config deciding whether the welcome prefix is added
     * @param textView The TextView to populate with name text
     */
    private void setWelcomeText(AppConfig appConfig, TextView textView) {
        // A layout without the header text view is tolerated; nothing is written then.
        if(textView != null) {
            String name = AWContainerApp.mUserData.getBestFamiliarName();
            if(appConfig.getSideMenuWelcomePrefix()) {
                //If we want to add the welcome prefix to the best familiar name
                String welcomeText = mActivity.getResources().getString(R.string.activity_title);
                // Every "$" in the title string is replaced by the user's name, and the result is
                // cut to its first 19 characters, so a 25-character greeting keeps characters 0 to
                // 18 and a 12-character one is kept whole.
                welcomeText = welcomeText.replace("$", name);
                textView.setText(welcomeText.length() > 19 ? welcomeText.substring(0, 19) : welcomeText);
            } else {
                textView.setText(name);
            }
        }
    }

    public View loadSideLayout(int sideViewResource) {
        // Inflation attaches to the container, so the side view is taken as the container's first
        // child; repeated loads append and the first child is still returned.
        mActivity.getLayoutInflater().inflate(sideViewResource, mSideViewContainer, true);
        mSideView = mSideViewContainer.getChildAt(0);
        // On the first load mDrawerLayout is still null here, so this only closes the drawer when
        // the side layout is loaded again.
        hideSideView();
        TextView textView = (TextView) mSideViewContainer.findViewById(R.id.side_nav_header);
        setWelcomeText(AWContainerApp.appConfig, textView);
        // The drawer is looked up from the activity, so the activity layout must contain the
        // drawer id or the listener registration below throws.
        mDrawerLayout = getDrawerView();

            mDrawerLayout.addDrawerListener(new DrawerLayout.DrawerListener() {
                @Override
                public void onDrawerSlide(View drawerView, float slideOffset) {

                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    // Opening the drawer first collapses the top panel, so the two never stay open
                    // together, and then hides the soft keyboard.
                    if(mTopViewShown) {
                        hideTopView(null);
                    }
                    dismissKeyboard();

                }

                @Override
                public void onDrawerClosed(View drawerView) {

                }

                @Override
                public void onDrawerStateChanged(int newState) {

                }
            });



        CustomiseSideMenu.setSideMenuVisual(AWContainerApp.appConfig, getSideViewContainer());
        return mSideView;
    }

    /**
     * Needs a loaded content view for its window token; before loadContentLayout runs, the
     * keyboard is left as it is.
     */
    private void dismissKeyboard() {
        InputMethodManager imm = (InputMethodManager) mActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null && mPageView != null) {
            imm.hideSoftInputFromWindow(mPageView.getWindowToken(), 0);
        }
    }

    public void enableDrawerView(boolean enabled) {
        // Disabling locks the drawer closed, so it cannot be swiped open; enabling restores normal
        // swiping.
        getDrawerView().setDrawerLockMode(
                enabled ? DrawerLayout.LOCK_MODE_UNLOCKED : DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Looks the drawer up again on every call instead of using the cached field, so it works even
     * before loadSideLayout.
     */
    public DrawerLayout getDrawerView() {
        return (DrawerLayout) mActivity.findViewById(R.id.drawer_layout);
    }
    public View getSideViewContainer() {
        return mSideViewContainer;
    }

    public View getSideView() {
        return mSideView;
    }

    public View loadTopLayout(int topViewResource) {
        // The panel is inflated and then immediately hidden without animation, since mTopViewShown
        // is still false; if a switcher callback is already set, this also fires its close event.
        mActivity.getLayoutInflater().inflate(topViewResource, mTopViewContainer, true);
        mTopView = mTopViewContainer.getChildAt(0);
        hideTopView(null);
        return mTopView;
    }

    public View getTopView() {
        return mTopView;
    }

    public View loadContentLayout(int pageViewResource) {
        // Same first-child rule as the side layout; the returned view also provides the window
        // token used to dismiss the keyboard.
        mActivity.getLayoutInflater().inflate(pageViewResource, mPageViewContainer, true);
        mPageView = mPageViewContainer.getChildAt(0);
        return mPageView;
    }

    public View getContentView() {
        return mPageView;
    }

    public View loadHeaderLayout(int headerViewResource) {
        mActivity.getLayoutInflater().inflate(headerViewResource, mHeaderViewContainer, true);
        // The header resource must contain a view with the settings_header id whose background is
        // a GradientDrawable, because setHeaderTheme casts it.
        mHeaderView = mHeaderViewContainer.findViewById(R.id.settings_header);
        // The theme is applied before the buttons are looked up, so mForegroundColor is set before
        // any later setButtonAppearance or setButtonText call.
        setHeaderTheme();
        mLeftButtonOne = (ImageButton)mHeaderView.findViewById(R.id.leftButtonOne);
        mLeftButtonTwo = (ImageButton)mHeaderView.findViewById(R.id.leftButtonTwo);
        mRightButtonOne = (ImageButton)mHeaderView.findViewById(R.id.rightButtonOne);
        mRightButtonTwo = (ImageButton)mHeaderView.findViewById(R.id.rightButtonTwo);
        mLeftTextButton = (StylableTextView)mHeaderView.findViewById(R.id.leftTextButton);
        mRightTextButton = (StylableTextView)mHeaderView.findViewById(R.id.rightTextButton);
        mLeftButtonOne.setOnClickListener( v -> leftButtonOneTapHandler());
        // Each text button shares the tap handler of button one on its side, so a text button and
        // its image button trigger the same action.
        mLeftTextButton.setOnClickListener( v -> leftButtonOneTapHandler());
        mLeftButtonTwo.setOnClickListener( v -> leftButtonTwoTapHandler());
        mRightButtonOne.setOnClickListener( v -> rightButtonOneTapHandler() );
        mRightTextButton.setOnClickListener( v -> rightButtonOneTapHandler());
        mRightButtonTwo.setOnClickListener( v -> rightButtonTwoTapHandler());
        return mHeaderView;
    }

    /**
     * Helper function that will display the header border if showHeaderBorder is true.
     * @param appConfig - the appConfig to use
     * @param headerView - the header view containing the border
     */
    private void setHeaderBorderVisibility(AppConfig appConfig, View headerView) {
        // The header layout must contain the border view; otherwise setVisibility is called on
        // null.
        View headerBorder = headerView.findViewById(R.id.header_border);
        int visibility = appConfig.getShowHeaderBorder() ? View.VISIBLE : View.GONE;
        headerBorder.setVisibility(visibility);
    }

    public View getHeaderView() {
        return mHeaderView;
    }

    private void setMargins(View view, int left, int top, int right, int bottom) {
        // Views whose parameters carry no margins are left untouched rather than failing.
        if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            p.setMargins(left, top, right, bottom);
            // Changing the parameters in place does not trigger layout by itself, so a layout pass
            // is requested.
            view.requestLayout();
        }
    }
    
    private void showSideView() {
        if (mDrawerLayout != null) {
            mDrawerLayout.openDrawer(Gravity.START);
        }
    }

    /**
     * Does nothing until loadSideLayout has stored the drawer; the open state is read from the
     * drawer itself rather than from a field.
     */
    public void toggleSideView() {
        if (mDrawerLayout != null ) {
            if (mDrawerLayout.isDrawerOpen(Gravity.START)) {
                hideSideView();
            } else {
                showSideView();
            }
        }
    }

    public void hideSideView() {
        if (mDrawerLayout != null) {
            mDrawerLayout.closeDrawer(Gravity.START);
        }
    }

    public boolean isSideMenuOpen() {
        // Unlike the toggle methods this has no null check, so it throws if loadSideLayout has not
        // run.
        return mDrawerLayout.isDrawerOpen(Gravity.START);
    }
    
        public void toggleTopView() {
        // Opening is skipped whenever mSideViewShown is true, so the panel cannot open beside a
        // shown sidebar; closing is always allowed.
        if (appMenuIsDisplayed()) {
            hideTopView(null);
        } else if (mSideViewShown == false) {
            showTopView(null);
        }
    }

    public boolean appMenuIsDisplayed() {
        return mTopViewShown;
    }

    private void showTopView(LayoutTransitionCallback onComplete) {
        if (mTopViewShown == false) {
            Point newOrigin = new Point();
            // The content moves down by the panel height and across by the sidebar width only when
            // the sidebar is flagged as shown, e.g. (0, 62) with the sidebar hidden.
            newOrigin.x = mSideViewShown ? mSideViewWidth : 0;
            newOrigin.y = mTopViewHeight;
            moveContentContainer(newOrigin);
        
            // The panel's left margin is aligned with the content's new x; the top margin is reset
            // to 0, undoing the negative top margin left by hideTopView.
            setMargins(mTopViewContainer, newOrigin.x, 0, 0, 0);
        
            // Slides the panel from one full height above its resting place down to 0 while the
            // content slides down in parallel.
            TranslateAnimation animation = new TranslateAnimation(0, 0, -mTopViewHeight, 0);
        
            mTopViewContainer.setVisibility(View.VISIBLE);
            if (null != mTopView) {
                mTopView.setVisibility(View.VISIBLE);
            }
        
            animation.setDuration(mTransitionTime);
        
            animation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation a) {
                    if (onComplete != null) {
                        onComplete.onTransitionComplete();
                    }
                }
                public void onAnimationRepeat(Animation a) { }
                public void onAnimationStart(Animation a) { }
            });
            mTopViewContainer.startAnimation(animation);
        }
        // The flag is set and the open callback fires even when the panel was already shown and
        // nothing moved.
        mTopViewShown = true;
        if (mSwitcherToggleCallback != null) {
            mSwitcherToggleCallback.onSwitcherDidOpen();
        }
    }

    public void hideTopView(LayoutTransitionCallback onComplete) {
        // Only an open panel is animated; a closed one is simply forced to GONE, which is how
        // loadTopLayout hides a freshly inflated panel.
        if (mTopViewShown) {
            final Point newOrigin = new Point();
            newOrigin.x = mSideViewShown ? mSideViewWidth : 0;
            newOrigin.y = 0;

            moveContentContainer(newOrigin);

            TranslateAnimation animation = new TranslateAnimation(0, 0, 0, -mTopViewHeight);

            animation.setDuration(mTransitionTime);

            animation.setAnimationListener(new Animation.AnimationListener() {
                public void onAnimationEnd(Animation a) {
                    // Visibility and the negative top margin are applied only after the slide
                    // ends, otherwise the panel would vanish before it visibly moved up.
                    setMargins(mTopViewContainer, newOrigin.x, -mTopViewHeight, 0, 0);
            
                    mTopViewContainer.setVisibility(View.GONE);
                    if (null != mTopView) {
                        mTopView.setVisibility(View.GONE);
                    }
            
                    if (onComplete != null) {
                        onComplete.onTransitionComplete();
                    }
                }
                
                public void onAnimationRepeat(Animation a) { }
                public void onAnimationStart(Animation a) { }
            });
        
            mTopViewContainer.startAnimation(animation);
        } else {
            mTopViewContainer.setVisibility(View.GONE);
            if (null != mTopView) {
                mTopView.setVisibility(View.GONE);
            }
        }
        // Cleared immediately rather than at animation end, so a toggle during the hide sees the
        // panel as closed and can start a show.
        mTopViewShown = false; 
        if (mSwitcherToggleCallback != null) {
            mSwitcherToggleCallback.onSwitcherDidClose();
        }
    }

    /**
     * Applies the configured header colours to the header view.
     */
    private void setHeaderTheme(){
        // Reads the configured foreground first, because it picks the page title colour here and
        // every later button image and text colour.
        mForegroundColor = AWContainerApp.appConfig.getHeaderFG().equals(kBlack) ? ForegroundColor.BLACK : ForegroundColor.WHITE;
        // The array initialiser also stores both configured colours in the public fields, so they
        // match the gradient exactly.
        int[] colors = {mStartColor = AWContainerApp.appConfig.getHeaderStart(), mEndColor = AWContainerApp.appConfig.getHeaderEnd()};
        // The cast requires the header background to be a GradientDrawable; setColors then
        // replaces its colours with the configured start and end pair.
        GradientDrawable gradientDrawable = (GradientDrawable) mHeaderView.getBackground();
        gradientDrawable.setColors(colors);
        TextView v = getHeaderView().findViewById(R.id.page_title);
        if(null != v) {
            if (mForegroundColor.equals(ForegroundColor.WHITE)) {
                v.setTextColor(Color.WHITE);
            } else {
                v.setTextColor(Color.BLACK);
            }
        }
        setHeaderBorderVisibility(AWContainerApp.appConfig, getHeaderView());
    }
        

    private void moveContentContainer(Point newOrigin) {
        // Assumes the content container sits in a FrameLayout; other parent layouts throw
        // ClassCastException on this cast.
        FrameLayout.LayoutParams p = (FrameLayout.LayoutParams) mContentContainer.getLayoutParams();
        
        Point oldOrigin = new Point();
        oldOrigin.x = p.leftMargin;
        oldOrigin.y = p.topMargin;

        // The negative right and bottom margins offset the positive ones, so the container keeps
        // its size and is shifted instead of shrunk.
        p.setMargins(newOrigin.x, newOrigin.y, -newOrigin.x, -newOrigin.y);
        mContentContainer.setLayoutParams(p);
        
        // The animation starts at the old position relative to the new layout and ends at 0, e.g.
        // old y 0 and new y 62 starts at -62 and slides down into place.
        TranslateAnimation animation = new TranslateAnimation(oldOrigin.x - newOrigin.x, 
                                                              0, 
                                                              oldOrigin.y - newOrigin.y, 
                                                              0);
        animation.setDuration(mTransitionTime);
        mContentContainer.startAnimation(animation);        
    }

    public void showAppControls() {
        // Requires the hosting activity to be an AppViewActivity; other activities throw
        // ClassCastException.
        final AppViewActivity app = (AppViewActivity)mActivity;
        ViewGroup viewgroup = (ViewGroup)mSideViewContainer.findViewById(R.id.side_nav_app_group);
        // Old command tiles are removed before the group is shown, so a previous app's commands
        // are not displayed.
        clearAppNavigation();
        viewgroup.setVisibility(View.VISIBLE);

        TextView textView = (TextView) mSideViewContainer.findViewById(R.id.side_nav_app_subhead);
        String appUid = app.getAppName();
        String appType = app.getType();
        // Type "app" selects the apps map and any other type selects the components map; an id
        // absent from the chosen map leaves the subhead text unchanged.
        AppDataModel appItem = ("app".equals(appType) ? AWContainerApp.mAppsListData : AWContainerApp.mComponentsListData).get(appUid);
        if (null != appItem) {
            textView.setText(appItem.displayName);
        }

        View notifications = mSideViewContainer.findViewById(R.id.side_nav_notifications);
        // The drawer is closed before the notification list is shown, so the list is not covered
        // by the open menu.
        notifications.setOnClickListener( v -> {
            hideSideView();
            app.showNotificationList();
        } );
    }

    public void clearAppNavigation() {
        ViewGroup viewgroup = (ViewGroup) mSideViewContainer.findViewById(R.id.side_nav_app_commands);

        viewgroup.removeAllViews();
    }

    /**
     * A null array returns early and keeps any existing tiles, while a non-null array replaces
     * them all.
     */
    public void buildAppNavigation(JSONArray commands) {
        if (null == commands) return;

        try {
            ViewGroup viewgroup = (ViewGroup) mSideViewContainer.findViewById(R.id.side_nav_app_commands);

            viewgroup.removeAllViews();

            LayoutInflater inflater = mActivity.getLayoutInflater();

            for(int i = 0; i < commands.length(); i += 1) {
                // Each entry must be an object with string fields title and action; if entry 3 is
                // malformed, tiles 0 to 2 stay added and the rest are skipped.
                JSONObject command = commands.getJSONObject(i);

                TextView textView = (TextView) inflater.inflate(R.layout.nav_command_tile, viewgroup, false);
                textView.setText(command.getString("title"));
                // The action string is kept on the tile's tag and read back on tap, so one
                // listener form serves every tile.
                textView.setTag(command.getString("action"));
                textView.setOnClickListener(v -> doAppMenuCommand((String)v.getTag()));

                CustomiseSideMenu.setItemColors(AWContainerApp.appConfig, textView);

                viewgroup.addView(textView);
            }
        }
        catch (JSONException e) {
            DebugLog.d(TAG, "Decoding app menu items", e);
        }
    }

    public void setGroupSeparatorVisibility() {
        View groupSeparator = mActivity.findViewById(R.id.side_group_separator);
        View quitApp = mActivity.findViewById(R.id.side_nav_app_close);
        View updateApp = mActivity.findViewById(R.id.side_nav_update);
        View notifications = mActivity.findViewById(R.id.side_nav_notifications);
        ViewGroup commands = mSideViewContainer.findViewById(R.id.side_nav_app_commands);
        // The separator is shown if any of the three fixed items is visible or at least one
        // command tile exists; it is hidden only when all four are absent.
        if (quitApp.getVisibility() == View.VISIBLE ||
                updateApp.getVisibility() == View.VISIBLE ||
                notifications.getVisibility() == View.VISIBLE ||
                commands.getChildCount() > 0) {
            groupSeparator.setVisibility(View.VISIBLE);
        } else {
            groupSeparator.setVisibility(View.GONE);
        }
    }

    /**
     * Closes the drawer first, then hands the action string to the hosting activity, which must be
     * an AppViewActivity.
     */
    private void doAppMenuCommand(String action) {
        hideSideView();
        AppViewActivity app = (AppViewActivity)mActivity;
        app.doAppMenuCommand(action);
    }

    public void setButtonAppearance(ButtonName whichButton, ButtonImage buttonImageType) {
        // The side's text button is hidden first, so an image and a text button do not show
        // together on one side. whichButton must be non-null, because switching on a null enum
        // throws NullPointerException.
        hideTextButtonForImageButton(whichButton);
        int imageResource = -1;
        ImageButton button;
        switch (whichButton) {
            case LEFT_ONE:
                button = mLeftButtonOne;
                break;
            case LEFT_TWO:
                button = mLeftButtonTwo;
                break;
            case RIGHT_ONE:
                button = mRightButtonOne;
                break;
            case RIGHT_TWO:
                button = mRightButtonTwo;
                break;
            default:
                button = null;
        }
        // Header buttons are null until loadHeaderLayout runs, so an early call changes nothing.
        if (button == null) {
            return;
        }
        if (buttonImageType == ButtonImage.NONE) {
            // INVISIBLE rather than GONE keeps the button's space, so the other header items do
            // not shift.
            button.setVisibility(View.INVISIBLE);
        } else {
            switch (buttonImageType) {
                case APPMENU:
                    if (mForegroundColor == ForegroundColor.BLACK) {
                        imageResource = R.drawable.nav_favourite;
                    } else {
                        imageResource = R.drawable.nav_favourite_white;
                    }
                    break;
                case CLOSE:
                    if (mForegroundColor == ForegroundColor.BLACK) {
                        imageResource = R.drawable.nav_close;
                    } else {
                        imageResource = R.drawable.nav_close_white;
                    }
                    break;
                case DISMISS_ALL:
                    if (mForegroundColor == ForegroundColor.BLACK) {
                        imageResource = R.drawable.nav_dismiss_notifications;
                    } else {
                        imageResource = R.drawable.nav_dismiss_notifications_white;
                    }
                    break;
                case EDIT:
                    if (mForegroundColor == ForegroundColor.BLACK) {
                        imageResource = R.drawable.nav_edit;
                    } else {
                        imageResource = R.drawable.nav_edit_white;
                    }
                    break;
                case SETTINGS:
                    if (mForegroundColor == ForegroundColor.BLACK) {
                        imageResource = R.drawable.sprocket;
                    } else {
                        imageResource = R.drawable.sprocket_white;
                    }
                    break;
                // The highlighted icon uses one drawable regardless of the foreground colour.
                case APPMENU_HIGHLIGHT:
                    imageResource = R.drawable.favourite_on;
                    break;
                case DOTS:
                    if (mForegroundColor == ForegroundColor.BLACK) {
                        imageResource = R.drawable.nav_dots;
                    } else {
                        imageResource = R.drawable.nav_dots_white;
                    }
                    break;
                case HAMBURGER:
                    if (mForegroundColor == ForegroundColor.BLACK) {
                        imageResource = R.drawable.nav_hamburger;
                    } else {
                        imageResource = R.drawable.nav_hamburger_white;
                    }
                    break;
                case SEARCH:
                    if (mForegroundColor == ForegroundColor.BLACK) {
                        imageResource = R.drawable.nav_search;
                    } else {
                        imageResource = R.drawable.nav_search_white;
                    }
                    break;
                case BACK:
                    if (mForegroundColor == ForegroundColor.BLACK) {
                        imageResource = R.drawable.nav_back;
                    } else {
                        imageResource = R.drawable.nav_back_white;
                    }
                    break;
            }
            // Types with no case above, such as CUSTOM, leave the value at -1 and hide the button
            // as NONE does.
            if (imageResource != -1) {
                button.setImageResource(imageResource);
                button.setVisibility(View.VISIBLE);
            } else {
                button.setVisibility(View.INVISIBLE);
            }
        }
    }

    public void setButtonText(ButtonName whichButton, String text) {
        // Both image buttons on that side are hidden, because a single text button stands for
        // either slot.
        hideImageButtonForTextButton(whichButton);
        StylableTextView button;
        switch (whichButton) {
            // LEFT_ONE and LEFT_TWO share the one left text button, as do RIGHT_ONE and RIGHT_TWO,
            // and its taps go to button one's handler.
            case LEFT_ONE:
                button = mLeftTextButton;
                break;
            case LEFT_TWO:
                button = mLeftTextButton;
                break;
            case RIGHT_ONE:
                button = mRightTextButton;
                break;
            case RIGHT_TWO:
                button = mRightTextButton;
                break;
            default:
                button = null;
        }
        if (button == null) {
            return;
        }
        button.setText(text);
        // Text colour follows the header foreground so it matches the image buttons.
        int color = mForegroundColor == ForegroundColor.BLACK ? Color.BLACK : Color.WHITE;
        button.setTextColor(color);
        button.setVisibility(View.VISIBLE);
    }

    private void hideTextButtonForImageButton(ButtonName whichButton) {
        // Uses GONE, unlike the INVISIBLE used for image buttons, so the hidden text button takes
        // no space.
        if (ButtonName.LEFT_ONE.equals(whichButton) || ButtonName.LEFT_TWO.equals(whichButton)) {
            mLeftTextButton.setVisibility(View.GONE);
        }
        if (ButtonName.RIGHT_ONE.equals(whichButton) || ButtonName.RIGHT_TWO.equals(whichButton)) {
            mRightTextButton.setVisibility(View.GONE);
        }
    }

    private void hideImageButtonForTextButton(ButtonName whichButton) {
        if (ButtonName.LEFT_ONE.equals(whichButton) || ButtonName.LEFT_TWO.equals(whichButton)) {
            mLeftButtonOne.setVisibility(View.GONE);
            mLeftButtonTwo.setVisibility(View.GONE);
        }
        if (ButtonName.RIGHT_ONE.equals(whichButton) || ButtonName.RIGHT_TWO.equals(whichButton)) {
            mRightButtonOne.setVisibility(View.GONE);
            mRightButtonTwo.setVisibility(View.GONE);
        }
    }

    private void leftButtonOneTapHandler() {
        if (mButtonTapHandler != null) {
            mButtonTapHandler.onLeftButtonOneTap();
        }
    }

    private void leftButtonTwoTapHandler() {
        if (mButtonTapHandler != null) {
            mButtonTapHandler.onLeftButtonTwoTap();
        }
    }

    private void rightButtonOneTapHandler() {
        if (mButtonTapHandler != null) {
            mButtonTapHandler.onRightButtonOneTap();
        }
    }

    private void rightButtonTwoTapHandler() {
        if (mButtonTapHandler != null) {
            mButtonTapHandler.onRightButtonTwoTap();
        }
    }

    /**
     * Displays or removes a mask over the header.
     * @param show - if true, shows the mask. Otherwise, remove mask.
     */
    public void maskHeader(boolean show) {
        // The mask is looked up on the calling thread and then changed on the UI thread, so this
        // may be called from a background thread once the header is loaded.
        View mask = getHeaderMask();
        mActivity.runOnUiThread( () -> {
            if (show) {
                // Made visible before fading in, so the 200 ms fade toward 0.5 alpha can be seen;
                // the end action pins alpha at exactly 0.5.
                mask.setVisibility(View.VISIBLE);
                mask.animate()
                        .alpha(0.5f)
                        .setDuration(200)
                        .withEndAction( () -> mask.setAlpha(0.5f));
            } else {
                mask.animate()
                        .alpha(0f)
                        .setDuration(200)
                        .withEndAction( () -> {
                            mask.setAlpha(0f);
                            mask.setVisibility(View.GONE);
                        });
            }
        });
    }

    /**
     * Gets the mask view for the header
     * @return the mask view
     */
    public View getHeaderMask() {
        // Throws if loadHeaderLayout has not run, since mHeaderView is still null.
        return mHeaderView.findViewById(R.id.header_mask);
    }

    public StylableTextView getLeftTextButton() {
        return mLeftTextButton;
    }

    public StylableTextView getRightTextButton() {
        return mRightTextButton;
    }

    public ImageButton getLeftButtonOne() {
        return mLeftButtonOne;
    }

    public ImageButton getLeftButtonTwo() {
        return mLeftButtonTwo;
    }

    public ImageButton getRightButtonOne() {
        return mRightButtonOne;
    }

    public ImageButton getRightButtonTwo() {
        return mRightButtonTwo;
    }
}
