/*
 * Checks and requests runtime permissions for a given activity and reports a request's outcome
 * through a PermissionCallback. requestPermission stores the callback and asks under request code
 * 10; onRequestPermissionsResult answers the callback when a result for that code arrives. Only
 * the first permission's result decides which callback method runs.
 */
package com.weldero.mobile.android.activities;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

public class PermissionsActivity extends Activity {

    private PermissionCallback mPermissionCallback;

    public boolean hasPermission(String[] permissions, Activity activity) {
        // Before Android 6.0 permissions are granted at install, so every check passes; an empty
        // array also returns true.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return true;
        else {
            for (String permission : permissions) {
                if (PackageManager.PERMISSION_DENIED ==
                        ContextCompat.checkSelfPermission(activity, permission))
                    return false;
            }
            return true;
        }
    }

    public void requestPermission(String[] permissions, Activity activity, PermissionCallback callback) {
        // Only one callback is kept, so a second request replaces the callback of the first.
        mPermissionCallback = callback;
        ActivityCompat.requestPermissions(activity, permissions, 10);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case 10: {
                // grantResults[0] alone decides the outcome; an empty result array counts as
                // denied.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    if (mPermissionCallback != null)
                        mPermissionCallback.success();

                } else {
                    // permission denied
                    if (mPermissionCallback != null)
                        mPermissionCallback.error();
                }
                return;
            }
        }
    }

    public interface PermissionCallback {
        void success();

        void error();
    }

}
