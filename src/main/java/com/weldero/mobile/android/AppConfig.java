package com.weldero.mobile.android;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;

/**
 * Stores and provides access to build properties and configuration values
 * read from the app resources.
 */
public class AppConfig {

    // General Build Properties
    private String appName;
    private String runtimeSpecifier;
    /**
     * The default server and default user are read only on custom builds. Otherwise they keep
     * their earlier value, which is null on a fresh instance.
     */
    private String defaultServer;
    private String defaultUser;
    private boolean allowGatewayChange;
    private boolean enableNotificationBadge;
    private int notificationIntervalMinutes;
    private String singleAppName;
    /**
     * Forced to false by init on non-custom builds, but setInSingleAppMode can still turn it on
     * afterwards.
     */
    private boolean inSingleAppMode;
    private boolean isSingleAppAutoUpdate;
    /**
     * Not backed by a resource. It is false until setSingleAppDidUpdate is called, and a later
     * init does not reset it.
     */
    private boolean singleAppDidUpdate;
    private String privacyPolicyUrl;
    private boolean allowDebugLogs;
    private String anonymousUrl;
    private boolean isAnonymousUser;
    private boolean allowRotationPhone;
    private boolean allowRotationTablet;
    /**
     * Not loaded by init. It stays null until setApplicationId is called.
     */
    private String applicationId;

    // Login Configuration
    private String loginHeading;
    private boolean showLoginLogo;
    private boolean loginUseCombinedImage;

    // Container Header
    private boolean isCustomBuild;
    /**
     * Kept as the raw resource string, unlike headerStart and headerEnd, which are resolved color
     * ints.
     */
    private String headerFG;
    private int headerStart;
    private int headerEnd;
    private boolean showHeaderBorder;
    private boolean isHeaderMagnification;

    // Background
    private int backgroundStart, backgroundEnd;

    // Side Menu
    private String sideMenuHeading;
    private boolean sideMenuEnabled;
    private int sideMenuBG;
    private int sideMenuHeaderBG;
    private int sideMenuHeaderFG;
    private int sideMenuSubHeaderBG;
    private int sideMenuSubHeaderFG;
    private int sideMenuItemBG;
    private int sideMenuItemFG;
    private int sideMenuItemPressed;
    private int sideMenuSectionSeparator;
    private int sideMenuWelcomeTextSize;
    private boolean sideMenuShowSubHeaders;
    private boolean sideMenuWelcomePrefix;

    // Open Apps
    private int maxAllowedOpenApps;

    // Custom URI scheme
    private String customUriScheme;


    /**
     * Loads every value from the app resources and overwrites what was there before. Colors go
     * through ContextCompat with the given context, so they are resolved against that context's
     * theme. All other values come from the resources argument. A missing resource id throws
     * Resources.NotFoundException, and any fields set before that point keep their new values. The
     * fields applicationId and singleAppDidUpdate are never touched here.
     */
    public void init(Context context, Resources resources) {
        // If this is a custom build
        if (resources.getBoolean(R.bool.isCustomBuild)) {
            // Only custom builds take single app mode, the login logo, the badge flag and the
            // default server and user from resources.
            setIsCustomBuild(true);

            // Force SingleAppMode if required
            setInSingleAppMode(resources.getBoolean(R.bool.single_app_mode));
            // The login logo flag comes from the powered-by resource, not from a resource named
            // after the logo.
            setShowLoginLogo(resources.getBoolean(R.bool.native_login_config_show_powered_by));
            setEnableNotificationBadge(resources.getBoolean(R.bool.general_build_properties_enable_notification_badge));
            setDefaultServer(resources.getString(R.string.general_build_properties_default_gateway));
            setDefaultUser(resources.getString(R.string.general_build_properties_default_username));
        } else {
            // Do not allow single app mode or showing the login logo if this
            // is a not a custom build
            setIsCustomBuild(false);
            // Non-custom builds ignore those resources. Single app mode and the logo are forced
            // off and the badge is forced on. The default server and user are left as they were.
            setInSingleAppMode(false);
            setShowLoginLogo(false);
            setEnableNotificationBadge(true);
        }
        // Read on both branches, so the name is set even when single app mode is off.
        setSingleAppName(resources.getString(R.string.general_build_properties_single_app_name));
        String runtimeSpecifier = resources.getString(R.string.general_build_properties_runtime);
        setRuntimeSpecifier(runtimeSpecifier);
        setSideMenuHeading(resources.getString(R.string.side_bar_config_runtime_title));
        setLoginHeading(resources.getString(R.string.native_login_config_title));
        setAppName(resources.getString(R.string.general_build_properties_app_file_name));

        // General Build Properties
        setAllowGatewayChange(resources.getBoolean(R.bool.general_build_properties_allow_gateway_change));

        // Allow rotation for specified platforms
        setAllowRotationPhone(resources.getBoolean(R.bool.general_build_properties_allow_rotation_phone));
        setAllowRotationTablet(resources.getBoolean(R.bool.general_build_properties_allow_rotation_tablet));

        // Notification Interval
        setNotificationIntervalMinutes(resources.getInteger(R.integer.general_build_properties_notification_poll_interval));

        // Background
        setBackgroundStart(ContextCompat.getColor(context, R.color.bg_color_config_start_color));
        setBackgroundEnd(ContextCompat.getColor(context, R.color.bg_color_config_end_color));

        // Open Apps
        setMaxAllowedOpenApps(resources.getInteger(R.integer.max_allowed_open_apps));

        // Container Header
        setHeaderFG(resources.getString(R.string.container_header_config_fg));
        setHeaderStart(ContextCompat.getColor(context, R.color.container_header_config_start_color));
        setHeaderEnd(ContextCompat.getColor(context, R.color.container_header_config_end_color));
        setShowHeaderBorder(resources.getBoolean(R.bool.container_header_config_show_border));
        setHeaderMagnification(resources.getBoolean(R.bool.container_header_config_magnification));

        // Side Menu
        setSideMenuEnabled(resources.getBoolean(R.bool.side_bar_config_enabled));
        // These colors are stored as ARGB ints at read time. A theme or configuration change is
        // only picked up by calling init again.
        setSideMenuBG(ContextCompat.getColor(context, R.color.side_bar_config_bg_color));
        setSideMenuHeaderBG(ContextCompat.getColor(context, R.color.side_bar_config_header_bg_color));
        setSideMenuHeaderFG(ContextCompat.getColor(context, R.color.side_bar_config_header_fg_color));
        setSideMenuSubHeaderBG(ContextCompat.getColor(context, R.color.side_bar_config_sub_header_bg_color));
        setSideMenuSubHeaderFG(ContextCompat.getColor(context, R.color.side_bar_config_sub_header_fg_color));
        setSideMenuItemBG(ContextCompat.getColor(context, R.color.side_bar_config_item_bg_color));
        setSideMenuItemFG(ContextCompat.getColor(context, R.color.side_bar_config_item_fg_color));
        setSideMenuItemPressed(ContextCompat.getColor(context, R.color.side_bar_config_item_pressed_color));
        setSideMenuSectionSeparator(ContextCompat.getColor(context, R.color.side_bar_config_section_separator_color));
        // Read with getInteger, not as a dimension, so no density scaling is applied to this size.
        setSideMenuWelcomeTextSize(resources.getInteger(R.integer.side_bar_config_welcome_text_size));
        setSideMenuShowSubHeaders(resources.getBoolean(R.bool.side_bar_config_show_sub_headers));
        setSideMenuWelcomePrefix(resources.getBoolean(R.bool.side_bar_config_welcome_prefix));

        // Privacy policy URL for app configurations
        setPrivacyPolicyUrl(resources.getString(R.string.general_build_properties_privacy_policy_url));
        setAllowDebugLogs(resources.getBoolean(R.bool.general_build_properties_allow_debug_logs));
        setLoginUseCombinedImage(resources.getBoolean(R.bool.native_login_config_use_combined_image));
        // Read whatever the custom build or single app mode flags say.
        setIsSingleAppAutoUpdate(resources.getBoolean(R.bool.general_build_properties_single_app_mode_auto_update));
        // The anonymous URL and the anonymous user flag are loaded independently. Neither one
        // depends on the other here.
        setAnonymousUrl(resources.getString(R.string.general_build_properties_anonymous_url));
        setIsAnonymousUser(resources.getBoolean(R.bool.general_build_properties_anonymous_user));
        // Stored exactly as read, with no scheme syntax check or case change.
        setCustomUriScheme(resources.getString(R.string.general_build_properties_custom_uri_scheme));
    }

    /**
     * Records the flag only. The single app mode, logo and badge overrides that init applies for
     * non-custom builds are not re-run.
     */
    public void setIsCustomBuild(boolean val) {
        this.isCustomBuild = val;
    }

    public boolean getIsCustomBuild() {
        return isCustomBuild;
    }

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getLoginHeading() {
        return loginHeading;
    }

    public void setLoginHeading(String loginHeading) {
        this.loginHeading = loginHeading;
    }

    public String getSideMenuHeading() {
        return sideMenuHeading;
    }

    public void setSideMenuHeading(String sideMenuHeading) {
        this.sideMenuHeading = sideMenuHeading;
    }

    public String getHeaderFG() {
        return headerFG;
    }

    public void setHeaderFG(String headerFG) {
        this.headerFG = headerFG;
    }

    public void setHeaderStart(int backgroundHeaderStart) {
        this.headerStart = backgroundHeaderStart;
    }

    public void setHeaderEnd(int backgroundHeaderEnd) {
        this.headerEnd = backgroundHeaderEnd;
    }

    public int getHeaderStart() {
        return headerStart;
    }

    public int getHeaderEnd() {
        return headerEnd;
    }

    public void setEnableNotificationBadge(boolean enableNotificationBadge) {
        this.enableNotificationBadge = enableNotificationBadge;
    }

    public boolean getEnableNotificationBadge() {
        return enableNotificationBadge;
    }

    public void setSingleAppName(String name) {
        this.singleAppName = name;
    }

    public String getSingleAppName() {
        return singleAppName;
    }

    public boolean isInSingleAppMode() {
        return inSingleAppMode;
    }

    public void setInSingleAppMode(boolean inSingleAppMode) {
        this.inSingleAppMode = inSingleAppMode;
    }

    public void setIsSingleAppAutoUpdate(boolean val) {
        this.isSingleAppAutoUpdate = val;
    }

    public boolean getIsSingleAppAutoUpdate() {
        return this.isSingleAppAutoUpdate;
    }

    public String getRuntimeSpecifier() {
        return runtimeSpecifier;
    }

    public void setRuntimeSpecifier(String runtimeSpecifier) {
        this.runtimeSpecifier = runtimeSpecifier;
    }

    public boolean isShowLoginLogo() {
        return showLoginLogo;
    }

    public void setShowLoginLogo(boolean showLoginLogo) {
        this.showLoginLogo = showLoginLogo;
    }

    public boolean isSingleAppDidUpdate() {
        return singleAppDidUpdate;
    }

    /**
     * The only writer of this flag. Because init never resets it, the value survives a reload of
     * the configuration.
     */
    public void setSingleAppDidUpdate(boolean singleAppDidUpdate) {
        this.singleAppDidUpdate = singleAppDidUpdate;
    }

    public String getDefaultServer() {
        return defaultServer;
    }

    public void setDefaultServer(String defaultServer) {
        this.defaultServer = defaultServer;
    }

    public String getDefaultUser() {
        return defaultUser;
    }

    public void setDefaultUser(String defaultUser) {
        this.defaultUser = defaultUser;
    }

    public boolean getSideMenuEnabled() {
        return sideMenuEnabled;
    }


    public int getSideMenuBG() {
        return sideMenuBG;
    }

    public int getSideMenuHeaderBG() {
        return sideMenuHeaderBG;
    }

    public int getSideMenuHeaderFG() {
        return sideMenuHeaderFG;
    }

    public int getSideMenuSubHeaderBG() {
        return sideMenuSubHeaderBG;
    }

    public int getSideMenuSubHeaderFG() {
        return sideMenuSubHeaderFG;
    }

    public int getSideMenuItemBG() {
        return sideMenuItemBG;
    }

    public int getSideMenuItemFG() {
        return sideMenuItemFG;
    }

    public int getSideMenuItemPressed() {
        return sideMenuItemPressed;
    }

    public int getSideMenuSectionSeparator() {
        return sideMenuSectionSeparator;
    }

    public boolean getSideMenuShowSubHeaders() {
        return sideMenuShowSubHeaders;
    }

    public boolean getSideMenuWelcomePrefix() {
        return sideMenuWelcomePrefix;
    }

    public void setSideMenuEnabled(boolean sideMenuEnabled) {
        this.sideMenuEnabled = sideMenuEnabled;
    }


    public void setSideMenuBG(int sideMenuBG) {
        this.sideMenuBG = sideMenuBG;
    }

    public void setSideMenuHeaderBG(int sideMenuHeaderBG) {
        this.sideMenuHeaderBG = sideMenuHeaderBG;
    }

    public void setSideMenuHeaderFG(int sideMenuHeaderFG) {
        this.sideMenuHeaderFG = sideMenuHeaderFG;
    }

    public void setSideMenuSubHeaderBG(int sideMenuSubHeaderBG) {
        this.sideMenuSubHeaderBG = sideMenuSubHeaderBG;
    }

    public void setSideMenuSubHeaderFG(int sideMenuSubHeaderFG) {
        this.sideMenuSubHeaderFG = sideMenuSubHeaderFG;
    }

    public void setSideMenuItemBG(int sideMenuItemBG) {
        this.sideMenuItemBG = sideMenuItemBG;
    }

    public void setSideMenuItemFG(int sideMenuItemFG) {
        this.sideMenuItemFG = sideMenuItemFG;
    }

    public void setSideMenuItemPressed(int sideMenuItemPressed) {
        this.sideMenuItemPressed = sideMenuItemPressed;
    }

    public void setSideMenuSectionSeparator(int sideMenuSectionSeparator) {
        this.sideMenuSectionSeparator = sideMenuSectionSeparator;
    }

    public void setSideMenuShowSubHeaders(boolean sideMenuShowSubHeaders) {
        this.sideMenuShowSubHeaders = sideMenuShowSubHeaders;
    }

    public void setSideMenuWelcomePrefix(boolean sideMenuWelcomePrefix) {
        this.sideMenuWelcomePrefix = sideMenuWelcomePrefix;
    }

    public boolean getShowHeaderBorder() {
        return showHeaderBorder;
    }

    public boolean getHeaderMagnification() {
        return isHeaderMagnification;
    }

    public void setShowHeaderBorder(boolean showHeaderBorder) {
        this.showHeaderBorder = showHeaderBorder;
    }

    public void setHeaderMagnification(boolean isHeaderMagnification) {
        this.isHeaderMagnification = isHeaderMagnification;
    }

    /**
     * Sets the max number of apps allowed open at one time
     * 
     * @param max
     */
    public void setMaxAllowedOpenApps(int max) {
        // Stored as given. Zero or negative values are not rejected here.
        maxAllowedOpenApps = max;
    }

    /**
     * Returns the max number of apps allowed open at one time
     * 
     * @return
     */
    public int getMaxAllowedOpenApps() {
        return maxAllowedOpenApps;
    }

    /**
     * Sets the starting color for the background gradient
     * 
     * @param color
     */
    public void setBackgroundStart(int color) {
        backgroundStart = color;
    }

    /**
     * Sets the ending color for the background gradient
     * 
     * @param color
     */
    public void setBackgroundEnd(int color) {
        backgroundEnd = color;
    }

    /**
     * Returns the starting color for the background gradient
     * 
     * @return
     */
    public int getBackgroundStart() {
        return backgroundStart;
    }

    /**
     * Returns the ending color for the background gradient
     * 
     * @return
     */
    public int getBackgroundEnd() {
        return backgroundEnd;
    }

    /**
     * Sets the number of minutes between notification polls. 
     * @param minutes
     */
    public void setNotificationIntervalMinutes(int minutes) {
        // No bounds check. Zero or negative minutes are stored unchanged.
        notificationIntervalMinutes = minutes;
    }
    
    /**
     * Returns the number of minutes between notification polls. 
     * @return
     */
    public int getNotificationIntervalMinutes() {
        return notificationIntervalMinutes;
    }

    /**
     * Sets whether or not the user's gateway server url can be changed.
     * @param allowGatewayChange
     */
    public void setAllowGatewayChange(boolean allowGatewayChange) {
        this.allowGatewayChange = allowGatewayChange;
    }

    /**
     * Returns whether or not the app allows the gateway server to be changed
     * @return
     */
    public boolean getAllowGatewayChange() {
        return allowGatewayChange;
    }

    /**
     * Sets the privacy policy URL for app configurations
     * @param url
     */
    public void setPrivacyPolicyUrl(String url) {
        this.privacyPolicyUrl = url;
    }

    /**
     * Returns whether or not to allow debug logs.
     * @return
     */
    public boolean getAllowDebugLogs() {
        return allowDebugLogs;
    }

    /**
     * Sets whether or not to allow debug logs.
     * @param allowDebugLogs
     */
    public void setAllowDebugLogs(boolean allowDebugLogs) {
        this.allowDebugLogs = allowDebugLogs;
    }

    /**
     * Returns the privacy policy URL for app configurations
     * @return
     */
    public String getPrivacyPolicyUrl() {
        return this.privacyPolicyUrl;
    }

    /**
     * Sets the side menu welcome text size.
     * @param size
     */
    public void setSideMenuWelcomeTextSize(int size) {
        sideMenuWelcomeTextSize = size;
    }

    /**
     * Returns the side menu welcome text size.
     * @return
     */
    public int getSideMenuWelcomeTextSize() {
        return sideMenuWelcomeTextSize;
    }

    /**
     * Sets whether or not to use the combined image on the login page.
     * @param useOverlay
     */
    public void setLoginUseCombinedImage(boolean useOverlay) {
        loginUseCombinedImage = useOverlay;
    }

    /**
     * Returns whether or not to use the combined image on the login page.
     * @return
     */
    public boolean getLoginUseCombinedImage() {
        return loginUseCombinedImage;
    }

    /**
     * Sets whether to allow rotation on Phones
     * @param allowRotationPhone
     */
    public void setAllowRotationPhone(boolean allowRotationPhone) {
        this.allowRotationPhone = allowRotationPhone;
    }

    /**
     * Sets whether to allow rotation on Tablets
     * @param allowRotationTablet
     */
    public void setAllowRotationTablet(boolean allowRotationTablet) {
        this.allowRotationTablet = allowRotationTablet;
    }

    /**
     * Returns whether to allow rotation on Phones
     * @return
     */
    public boolean getAllowRotationPhone() {
        return allowRotationPhone;
    }

    /**
     * Returns whether to allow rotation on Tablets
     * @return
     */
    public boolean getAllowRotationTablet() {
        return allowRotationTablet;
    }

    /**
     * Sets whether to log in an anonymous user for this app.
     * @param isAnonymousUser
     */
    public void setIsAnonymousUser(boolean isAnonymousUser) {
        this.isAnonymousUser = isAnonymousUser;
    }

    /**
     * Returns whether to log in an anonymous user for this app.
     * @return
     */
    public boolean getIsAnonymousUser() {
        return isAnonymousUser;
    }

    /**
     * Sets the URL to use with an anonymous user.
     * @param anonymousUrl
     */
    public void setAnonymousUrl(String anonymousUrl) {
        this.anonymousUrl = anonymousUrl;
    }

    /**
     * Returns the anonymous URL.
     * @return
     */
    public String getAnonymousUrl() {
        return anonymousUrl;
    }

    /**
     * Sets the custom URI scheme to use in this app
     * @param scheme
     */
    public void setCustomUriScheme(String scheme) {
        customUriScheme = scheme;
    }

    /**
     * Returns the custom URI scheme to use in this app
     * @return
     */
    public String getCustomUriScheme() {
        return customUriScheme;
    }

    /**
     * Sets the application id
     * @param applicationId
     */
    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    /**
     * Returns the application id
     * @return
     */
    public String getApplicationId() {
        return applicationId;
    }
}
