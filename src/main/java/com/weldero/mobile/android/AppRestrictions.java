/*
 * Copies a gateway URL set through Android managed app restrictions into the app's preferences.
 * consumeRestrictions walks the restriction entries that the app manifest declares. When an
 * entry's key is "gatewayUrl" and the applied value passes StringUtil's null-or-empty check, the
 * value is stored under "ServerAddress" through PrefsController.
 */
package com.weldero.mobile.android;

import android.content.Context;
import android.content.RestrictionEntry;
import android.content.RestrictionsManager;
import android.os.Bundle;
import android.util.Log;

import com.weldero.mobile.android.appControllers.PrefsController;

import java.util.List;

/**
 * For Android app restrictions. Gateway URL can be set as a key in mdm server.
 */
public class AppRestrictions {

    private static final String TAG = "AppRestrictions";

    private static final String KEY_GATEWAY = "gatewayUrl";

    public void consumeRestrictions(Context context, PrefsController prefsController) {
        RestrictionsManager manager =
                (RestrictionsManager) context.getSystemService(Context.RESTRICTIONS_SERVICE);
        // The restrictions service can be unavailable, and then the stored preferences stay as
        // they were.
        if (manager == null) {
            return;
        }

        Bundle restrictions = manager.getApplicationRestrictions();
        List<RestrictionEntry> restrictionEntryList =
                manager.getManifestRestrictions(context.getApplicationContext().getPackageName());

        // Only keys declared in the manifest are visited, so an applied value whose key is
        // undeclared is never stored.
        for (RestrictionEntry restrictionEntry : restrictionEntryList) {
            String key = restrictionEntry.getKey();
            Log.d(TAG, "key: " + key + " | value: " + restrictions.getString(KEY_GATEWAY));

            // Store the gateway address if one is set
            if (key.equals(KEY_GATEWAY)
                    && !StringUtil.isNullEmptyOrNullValue(restrictions.getString(KEY_GATEWAY))) {
                // This replaces any server address that is already saved.
                prefsController.setPrefString("ServerAddress",
                        restrictions.getString(KEY_GATEWAY));
            }
        }
    }
}
