package com.weldero.mobile.android;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;

/**
 * Brings the platform's security provider up to date through Google Play services, so https
 * connections get current TLS support. AWContainerApp runs it once, directly, at start-up.
 */
public class GooglePlayStoreSecurity extends AbstractThreadedSyncAdapter {

    private static final String TAG = GooglePlayStoreSecurity.class.getSimpleName();

    public GooglePlayStoreSecurity(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
    }

    /**
     * Without Google Play services (or with one that needs repair) the provider stays as it is;
     * this is counted as an I/O error in syncResult and start-up goes on.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
                              ContentProviderClient provider, SyncResult syncResult) {
        try {
            ProviderInstaller.installIfNeeded(getContext());
        } catch (GooglePlayServicesRepairableException e) {
            Log.w(TAG, "Security provider not updated: Google Play services needs repair", e);
            syncResult.stats.numIoExceptions++;
        } catch (GooglePlayServicesNotAvailableException e) {
            Log.w(TAG, "Security provider not updated: Google Play services not available", e);
            syncResult.stats.numIoExceptions++;
        }
    }
}
