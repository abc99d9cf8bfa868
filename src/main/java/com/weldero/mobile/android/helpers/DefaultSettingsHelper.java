/*
 * Decides whether the login screen's gateway should be reset to the configured default gateway.
 */
package com.weldero.mobile.android.helpers;

import com.weldero.mobile.android.StringUtil;

/**
 * A helper class for configuring default settings for login screen
 */
public class DefaultSettingsHelper {
    public static boolean shouldSetGatewayToDefault(String defaultGateway, String currentGateway, boolean gatewayLocked) {
        if (StringUtil.isNullOrEmpty(defaultGateway))
            return false;

        // When a non-empty default exists, an unlocked gateway is always reset. A locked one is
        // reset only when StringUtil.isNullEmptyOrNullValue accepts the current gateway.
        if (!gatewayLocked)
            return true;
        else if (StringUtil.isNullEmptyOrNullValue(currentGateway))
            return true;

        return false;
    }
}
