package com.weldero.mobile.android.appControllers;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.widget.Toast;

import com.weldero.mobile.android.activities.PermissionsActivity;

/**
 * Singleton that tracks the device location from the network provider, falling back to the passive
 * provider's last fix.
 */
public class LocationController implements LocationListener {
    /**
     * Location permissions.
     */
    public static final String[] PERMISSIONS = new String[] {
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
    };

    /**
     * Default location when location is not available.
     */
    private static final String DEFAULT_LOCATION = "";

    /**
     * Last known device location.
     */
    private Location mLocation = null;

    /**
     * Location manager.
     */
    private LocationManager mLocationManager;

    /**
     * Location callback
     */
    private LocationListener mLocationListener = null;

    /**
     * Location permission callback
     */
    private LocationPermissionCallback mPermissionCallback = null;

    /**
     * Singleton instance.
     */
    private static volatile LocationController mInstance;

    /**
     * Gets the only instance of the controller.
     *
     * @return The only instance of the controller
     */
    public static LocationController getInstance() {
        if (mInstance == null) {
            synchronized (LocationController.class) {
                if (mInstance == null) {
                    mInstance = new LocationController();
                }
            }
        }
        return mInstance;
    }

    /**
     * Private constructor to prevent external instances.
     */
    private LocationController() {

    }

    public interface LocationPermissionCallback {
        void onComplete();
    }

    /**
     * Call this method to handle location permission and start monitoring
     *
     * @param activity The application's activity
     * @param callback The callback
     */
    public void startMonitoring(final Activity activity, LocationPermissionCallback callback) {
        // This replaces any callback still pending. It fires once, either after updates are
        // enabled or after permission is denied.
        mPermissionCallback = callback;

        // Check location permissions
        if (hasPermissions(PERMISSIONS, activity)) {
            enableLocationManager(activity);
        }
        else {
            requestPermissions(PERMISSIONS, activity);
        }
    }

    /**
     * Notify the callback
     */
    private void notifyCallback() {
        if (mPermissionCallback != null) {
            mPermissionCallback.onComplete();
            // Cleared after firing, so a later enable does not call it again.
            mPermissionCallback = null;
        }
    }

    /**
     * Enables location updates
     *
     * @param activity The parent activity
     */
    private void enableLocationManager(final Activity activity) {

        // Remove any listener registered by an earlier call
        stopMonitoring();

        // Get the location manager
        mLocationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // The callback runs at the end, after the location below has been read.
        boolean isNetworkEnabled = mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // create a new listener for mLocation updates
        mLocationListener = new LocationListener() {

            // This inner listener, not the controller itself, is the one registered, so the
            // controller's own onLocationChanged is not reached through this registration.
            @Override
            public void onLocationChanged(Location location) {
                mLocation = location;
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(String provider) {

            }

            @Override
            public void onProviderDisabled(String provider) {

            }
        };

        // Check if coarse permissions are granted
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED) {

            // Set the LAST_KNOWN location as a fallback solution
            mLocation = mLocationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);

            // Try to get get mLocation from network
            if (isNetworkEnabled) {

                // A minimum time and distance of 0 delivers every network update. Only coarse
                // permission is checked before this.
                mLocationManager.requestLocationUpdates(
                        LocationManager.NETWORK_PROVIDER, 0, 0, mLocationListener);

                // Get the mLocation
                Location lastLocation = mLocationManager.getLastKnownLocation(
                        LocationManager.NETWORK_PROVIDER);
                // A network fix replaces the passive fallback only when one exists.
                if (lastLocation != null) {
                    mLocation = lastLocation;
                }
            }
        }

        // Notify the callback
        notifyCallback();
    }

    /**
     * Stops mLocation monitoring
     */
    public void stopMonitoring() {
        if (mLocationManager != null) {
            // This must be the same listener object passed to requestLocationUpdates. Nulling the
            // manager makes repeat calls no-ops.
            mLocationManager.removeUpdates(mLocationListener);
            mLocationManager = null;
        }
    }

    /**
     * Get a String with current Lat. and Lng.
     */
    public String getCoordinates() {
        // Latitude and longitude are joined by one space: 43.65 and -79.38 give "43.65 -79.38".
        return mLocation == null ? DEFAULT_LOCATION : mLocation.getLatitude() + " " + mLocation.getLongitude();
    }

    /**
     * Method called when location change is observed.
     * Sets the mLocation to defined values.
     * @param location Location
     */
    @Override
    public void onLocationChanged(Location location) {
        mLocation = location;
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {

    }

    @Override
    public void onProviderEnabled(String s) {

    }

    @Override
    public void onProviderDisabled(String s) {

    }

    /**
     * Checks whether permissions are granted
     *
     * @param permissions An array of permissions to check.
     * @param activity The calling activity
     * @return True if permissions are already granted, otherwise false.
     */
    public boolean hasPermissions(String[] permissions, Activity activity) {

        // Only needed on Android M and higher
        if (Build.VERSION.SDK_INT < 23) {
            // Runtime permissions start at API 23; before that they are granted at install.
            return true;
        }

        // Check if permissions are granted
        PermissionsActivity permissionsActivity = new PermissionsActivity();
        return permissionsActivity.hasPermission(permissions, activity);
    }

    /**
     * Requests the required permissions.
     *
     * @param permissions An array of permissions required.
     * @param activity The calling activity.
     */
    public void requestPermissions(final String[] permissions, final Activity activity) {
        PermissionsActivity permissionsActivity = new PermissionsActivity();
        permissionsActivity.requestPermission(permissions, activity, new PermissionsActivity.PermissionCallback() {
            @Override
            public void success() {
                // A grant takes the same path as already-held permissions.
                enableLocationManager(activity);
            }

            @Override
            public void error() {
                // Denial still completes the callback, so the caller is not left waiting.
                // Monitoring is stopped first.
                Toast.makeText(activity, "Permission Denied", Toast.LENGTH_SHORT).show();
                stopMonitoring();
                notifyCallback();
            }
        });
    }
}
